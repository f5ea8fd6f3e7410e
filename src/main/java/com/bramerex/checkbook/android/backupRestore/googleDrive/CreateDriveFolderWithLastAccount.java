/*
 * Finds a folder by title under a base folder with the last signed-in account, creates it when
 * none is usable, and hands the folder to onSuccessListener. Only the first child matching both
 * the title and the folder MIME type is looked at. A trashed match leads to a new folder being
 * made beside it. Each createFolder call builds its own client from the current last account.
 */
package com.bramerex.checkbook.android.backupRestore.googleDrive;

import android.content.Context;

import com.google.android.gms.drive.DriveFolder;
import com.google.android.gms.drive.DriveResourceClient;
import com.google.android.gms.drive.Metadata;
import com.google.android.gms.drive.MetadataChangeSet;
import com.google.android.gms.drive.query.Filters;
import com.google.android.gms.drive.query.Query;
import com.google.android.gms.drive.query.SearchableField;

public abstract class CreateDriveFolderWithLastAccount {
    public void createFolder(Context context, String folderName, DriveFolder baseFolder) {

        GoogleClientFactory googleClientFactory = new GoogleClientFactory(context);
        boolean lastAccountFound = googleClientFactory.initializeDriveClientWithLastAccount();
        // No last account with both Drive scopes: onFailure gets a bare Exception and no Drive
        // request is made.
        if (!lastAccountFound) {
            onFailure(new Exception());
            return;
        }

        DriveResourceClient driveResourceClient = googleClientFactory.getDriveResourceClient();

        queryFolder(folderName, baseFolder, driveResourceClient);
    }

    private void queryFolder(String folderName, DriveFolder baseFolder, DriveResourceClient driveResourceClient) {
        String mimeType = "application/vnd.google-apps.folder";
        driveResourceClient.queryChildren(baseFolder, new Query.Builder()
                .addFilter(Filters.and(
                        Filters.eq(SearchableField.TITLE, folderName),
                        Filters.eq(SearchableField.MIME_TYPE, mimeType)
                        )).build())
                .addOnSuccessListener(driveMetadataBuffer -> {
                    // No match, or a first match that is trashed directly or through a parent, is
                    // treated as missing, and a new folder is created.
                    if (driveMetadataBuffer.getCount() == 0 || driveMetadataBuffer.get(0).isExplicitlyTrashed() || driveMetadataBuffer.get(0).isTrashed()) {
                        // Released before createFolder, which needs nothing from the buffer.
                        driveMetadataBuffer.release();
                        createFolder(baseFolder, folderName, driveResourceClient);
                        return;
                    }

                    Metadata metadata = driveMetadataBuffer.get(0);

                    // The query already filters on the folder MIME type, so a match is expected to
                    // be a folder.
                    if (metadata.isFolder()) {
                        onSuccessListener(metadata.getDriveId().asDriveFolder());
                    }
                    driveMetadataBuffer.release();
                })
                .addOnFailureListener(e -> onFailure(e));
    }

    private void createFolder(DriveFolder baseFolder, String folderName, DriveResourceClient driveResourceClient) {
        // Same title and folder MIME type the query filters on, so the next run finds this folder
        // instead of making another.
        MetadataChangeSet changeSet = new MetadataChangeSet.Builder()
                .setTitle(folderName)
                .setMimeType("application/vnd.google-apps.folder")
                .build();
        driveResourceClient.createFolder(baseFolder, changeSet)
                .addOnSuccessListener(driveFolder -> onSuccessListener(driveFolder))
                .addOnFailureListener(e -> onFailure(e));
    }
    protected abstract void onFailure(Exception e);
    protected abstract void onSuccessListener(DriveFolder driveFolder);
}
