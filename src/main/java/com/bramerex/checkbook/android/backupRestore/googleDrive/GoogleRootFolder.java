/*
 * Fetches the Drive root folder with the last signed-in account and reports it through
 * onSuccessListener. onFailureListener gets a bare Exception when no account holds both Drive
 * scopes, and otherwise the task's error.
 */
package com.bramerex.checkbook.android.backupRestore.googleDrive;

import android.content.Context;

import com.google.android.gms.drive.DriveFolder;

public abstract class GoogleRootFolder {

    public void get(Context context) {
        GoogleClientFactory googleClientFactory = new GoogleClientFactory(context);
        boolean lastAccountFound = googleClientFactory.initializeDriveClientWithLastAccount();
        if (!lastAccountFound) {
            onFailureListener(new Exception());
            return;
        }
        // The client is built on each call, so every get uses the account that is current at that
        // moment.
        googleClientFactory.getDriveResourceClient()
                .getRootFolder()
                .addOnSuccessListener(driveFolder -> onSuccessListener(driveFolder))
                .addOnFailureListener(e -> onFailureListener(e));
    }

    protected abstract void onFailureListener(Exception e);
    protected abstract void onSuccessListener(DriveFolder driveFolder);
}
