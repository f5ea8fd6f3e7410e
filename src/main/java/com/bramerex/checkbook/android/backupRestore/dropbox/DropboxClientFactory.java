/*
 * Keeps the Dropbox credential in TinyDB under one key and caches a single DbxClientV2 built from
 * it in a static field. Callers check hasDropboxCredential, then call getDropboxClient; the client
 * is built only when none is cached. dropboxCredentialIsValid either starts OAuth when no
 * credential is stored or tests the stored one with an account lookup. If that lookup fails while
 * the network is up, it removes the credential, clears the client and restarts OAuth;
 * getNewDropboxCredential stores what that flow returns.
 */
package com.bramerex.checkbook.android.backupRestore.dropbox;

import android.content.Context;
import android.util.Log;

import com.dropbox.core.android.Auth;
import com.dropbox.core.oauth.DbxCredential;
import com.dropbox.core.v2.DbxClientV2;
import com.dropbox.core.v2.users.FullAccount;
import com.bramerex.checkbook.android.R;
import com.bramerex.checkbook.android.tinyDB.TinyDB;
import com.bramerex.checkbook.android.utils.Network;

public class DropboxClientFactory {
    private static final String DROPBOX_CREDENTIAL_KEY = "dropbox-credential";
    /**
     * Shared by every caller until resetDropboxClient clears it.
     */
    private static DbxClientV2 sDbxClient;

    /**
     * Callers check hasDropboxCredential first. With no stored credential, initDropboxClient
     * throws NullPointerException.
     */
    static DbxClientV2 getDropboxClient(Context context) {
        initDropboxClient(context);
        return sDbxClient;
    }

    private static void initDropboxClient(Context context) {

        // The credential is read on every call but used only when no client is cached. After a new
        // credential is stored, resetDropboxClient must run before the client will use it.
        DbxCredential oldCredential = getDropboxCredential(context);

        // The rebuilt credential keeps the access token, refresh token and app key, with -1L as
        // its expiry.
        DbxCredential credential = new DbxCredential(oldCredential.getAccessToken(),
                -1L, oldCredential.getRefreshToken(), oldCredential.getAppKey());

        //Create Dropbox client
        if (sDbxClient == null) {
            sDbxClient = new DbxClientV2(DbxRequestConfigFactory.getRequestConfig(), credential);
        }
    }

    public static void resetDropboxClient() {
        sDbxClient = null;
    }

    public static void authenticateDropbox(Context context) {
        Auth.startOAuth2PKCE(context,
                context.getString(R.string.DROPBOX_APP_KEY), DbxRequestConfigFactory.getRequestConfig());
    }

    public static void dropboxCredentialIsValid(final Context context) {
        if (!hasDropboxCredential(context)) {
            authenticateDropbox(context);
        } else {
            new GetCurrentAccountTask(DropboxClientFactory.getDropboxClient(context),
                    new GetCurrentAccountTask.Callback() {
                        @Override
                        public void onComplete(FullAccount result) {
                        }

                        @Override
                        public void onError(Exception e) {
                            Log.e(getClass().getName(), "Failed to get account details.", e);

                            //Only re-authenticate when a network connection is available
                            if (Network.isAvailable(context)) {
                                removeDropboxCredential(context);
                                DropboxClientFactory.resetDropboxClient();
                                authenticateDropbox(context);
                            }
                        }
                    }).execute();
        }
    }

    /**
     * Called after the OAuth flow returns: stores the credential Auth holds, or returns false when
     * Auth gives null.
     */
    public static boolean getNewDropboxCredential(Context context) {
        DbxCredential dbxCredential = Auth.getDbxCredential();
        if (dbxCredential != null) {
            setDropboxCredential(dbxCredential, context);
            return true;
        } else {
            return false;
        }
    }

    public static boolean hasDropboxCredential(Context context) {
        return (getDropboxCredential(context) != null);
    }

    private static DbxCredential getDropboxCredential(Context context) {
        DbxCredential credential = null;
        TinyDB prefs = new TinyDB(context);

        try {
            // A NullPointerException from the lookup is swallowed and leaves credential null,
            // which hasDropboxCredential reports as no credential.
            credential = (DbxCredential) prefs.getObject(DROPBOX_CREDENTIAL_KEY, DbxCredential.class);
        } catch (NullPointerException ignored) {
        }

        return credential;
    }

    private static void setDropboxCredential(DbxCredential credential, Context context) {
        TinyDB prefs = new TinyDB(context);
        prefs.putObject(DROPBOX_CREDENTIAL_KEY, credential);
    }

    public static void removeDropboxCredential(Context context) {
        TinyDB prefs = new TinyDB(context);
        prefs.remove(DROPBOX_CREDENTIAL_KEY);
    }
}
