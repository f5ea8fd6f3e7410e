/*
 * Stand-in for the Google Drive Android API (play-services-drive), which is no longer served and
 * whose server is gone: a small Drive kept in a folder on this machine (see Drive.java).
 */
package com.google.android.gms.drive;

import android.content.Context;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.Scope;

import java.io.File;

/**
 * Entry point. Each signed-in account's Drive is the folder files/drive/<account id or email>
 * under the app's files; every resource is a folder there holding its metadata (and its contents
 * for a file), and folders hold their children.
 */
public final class Drive {

    public static final Scope SCOPE_FILE = new Scope("https://www.googleapis.com/auth/drive.file");
    public static final Scope SCOPE_APPFOLDER = new Scope("https://www.googleapis.com/auth/drive.appdata");

    private Drive() {
    }

    public static DriveClient getDriveClient(Context context, GoogleSignInAccount account) {
        return new DriveClient();
    }

    public static DriveResourceClient getDriveResourceClient(Context context, GoogleSignInAccount account) {
        String name = account.getId() != null ? account.getId() : String.valueOf(account.getEmail());
        File root = new File(new File(context.getFilesDir(), "drive"), name);
        root.mkdirs();
        return new DriveResourceClient(root);
    }
}
