/*
 * Stand-in for the Dropbox server, which can't be reached from here. It answers the calls the app
 * makes through the real dropbox-core-sdk (files/upload, users/get_current_account, and the
 * OAuth token refresh the SDK makes before them), keeping each account's files in a folder on
 * this machine. It is handed to the SDK as its request transport (DbxRequestConfig's
 * HttpRequestor) when the system property checkbook.dropbox.folder names that folder.
 */
package com.bramerex.checkbook.stubs.dropbox;

import com.dropbox.core.http.HttpRequestor;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

public class LocalDropboxRequestor extends HttpRequestor {

    /**
     * Each account keeps its files in root/<account id>; the account is the one the bearer token
     * names.
     */
    private final File root;

    public LocalDropboxRequestor(File root) {
        this.root = root;
    }

    @Override
    public Response doGet(String url, Iterable<Header> headers) {
        // Every GET gets a 404 here, whatever its URL, where Dropbox would answer the request.
        return error(404, "not_found");
    }

    @Override
    public Uploader startPost(String url, Iterable<Header> headers) {
        return new Uploader() {
            private final ByteArrayOutputStream body = new ByteArrayOutputStream();

            @Override
            public OutputStream getBody() {
                return body;
            }

            @Override
            public void close() {
            }

            @Override
            public void abort() {
            }

            @Override
            public Response finish() throws IOException {
                return answer(url, headers, body.toByteArray());
            }
        };
    }

    @Override
    public Uploader startPut(String url, Iterable<Header> headers) {
        return startPost(url, headers);
    }

    private Response answer(String url, Iterable<Header> headers, byte[] body) throws IOException {
        String path = url.substring(url.indexOf('/', url.indexOf("//") + 2));
        // The token endpoint hands back the refresh token itself as the access token, where
        // Dropbox issues a new short-lived one; the same refresh token therefore always maps to
        // the same account folder.
        if (path.startsWith("/oauth2/token"))
            return refresh(new String(body, StandardCharsets.UTF_8));
        String token = null;
        String arg = null;
        for (Header header : headers) {
            if (header.getKey().equalsIgnoreCase("Authorization") && header.getValue().startsWith("Bearer "))
                token = header.getValue().substring(7);
            else if (header.getKey().equalsIgnoreCase("Dropbox-API-Arg"))
                arg = header.getValue();
        }
        if (token == null || token.isEmpty())
            return error(401, "invalid_access_token");
        // Each distinct bearer token is its own account here, whereas Dropbox gives every token of
        // one user the same account id.
        String accountId = accountId(token);
        if (path.equals("/2/users/get_current_account"))
            return json(account(accountId));
        if (path.equals("/2/files/upload") && arg != null)
            return upload(accountId, new Gson().fromJson(arg, JsonObject.class).get("path").getAsString(), body);
        // Any other endpoint, including ones Dropbox serves, gets this 400 error.
        return error(400, "unsupported_call");
    }

    /**
     * A refresh token is itself accepted as an access token.
     */
    private Response refresh(String form) throws IOException {
        for (String pair : form.split("&")) {
            if (pair.startsWith("refresh_token=")) {
                JsonObject token = new JsonObject();
                token.addProperty("access_token", URLDecoder.decode(pair.substring(14), "UTF-8"));
                token.addProperty("expires_in", 14400);
                token.addProperty("token_type", "bearer");
                return json(token);
            }
        }
        return error(400, "invalid_grant");
    }

    /**
     * Writes the file, replacing one with the same path, and answers with its metadata.
     */
    private Response upload(String accountId, String path, byte[] contents) throws IOException {
        File file = new File(new File(root, accountId), path);
        if (!(file.getParentFile().mkdirs() || file.getParentFile().isDirectory()))
            return error(409, "path/no_write_permission/");
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(contents);
        }
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        String now = format.format(new Date(file.lastModified()));
        JsonObject metadata = new JsonObject();
        metadata.addProperty("name", file.getName());
        metadata.addProperty("id", "id:" + sha1(accountId + path).substring(0, 22));
        metadata.addProperty("client_modified", now);
        metadata.addProperty("server_modified", now);
        metadata.addProperty("rev", sha1(path + file.lastModified() + contents.length).substring(0, 12));
        metadata.addProperty("size", contents.length);
        metadata.addProperty("path_lower", path.toLowerCase(Locale.ROOT));
        metadata.addProperty("path_display", path);
        return json(metadata);
    }

    private static JsonObject account(String accountId) {
        String shortName = accountId.substring(5, 13);
        JsonObject name = new JsonObject();
        name.addProperty("given_name", shortName);
        name.addProperty("surname", "");
        name.addProperty("familiar_name", shortName);
        name.addProperty("display_name", shortName);
        name.addProperty("abbreviated_name", shortName.substring(0, 2));
        JsonObject accountType = new JsonObject();
        accountType.addProperty(".tag", "basic");
        JsonObject rootInfo = new JsonObject();
        rootInfo.addProperty(".tag", "user");
        rootInfo.addProperty("root_namespace_id", shortName);
        rootInfo.addProperty("home_namespace_id", shortName);
        JsonObject account = new JsonObject();
        account.addProperty("account_id", accountId);
        account.add("name", name);
        account.addProperty("email", shortName + "@localhost");
        account.addProperty("email_verified", true);
        account.addProperty("disabled", false);
        account.addProperty("locale", "en");
        account.addProperty("referral_link", "");
        account.addProperty("is_paired", false);
        account.add("account_type", accountType);
        account.add("root_info", rootInfo);
        return account;
    }

    /**
     * Forty characters, as Dropbox account ids are: "dbid:" and a hash of the token.
     */
    private static String accountId(String token) {
        return "dbid:" + sha1(token).substring(0, 35);
    }

    private static String sha1(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-1").digest(text.getBytes(StandardCharsets.UTF_8));
            return String.format("%040x", new BigInteger(1, digest));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Response json(JsonObject body) {
        return response(200, body);
    }

    private static Response error(int status, String tag) {
        JsonObject error = new JsonObject();
        error.addProperty(".tag", tag);
        JsonObject body = new JsonObject();
        body.addProperty("error_summary", tag + "/");
        body.add("error", error);
        return response(status, body);
    }

    private static Response response(int status, JsonObject body) {
        Map<String, java.util.List<String>> headers = new HashMap<>();
        headers.put("Content-Type", Collections.singletonList("application/json"));
        return new Response(status, new ByteArrayInputStream(body.toString().getBytes(StandardCharsets.UTF_8)), headers);
    }
}
