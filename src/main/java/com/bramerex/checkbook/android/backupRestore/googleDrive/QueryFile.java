/*
 * Lists the children of a Drive folder whose title equals the given name and whose MIME type is
 * text/plain, and passes the metadata buffer to onSuccessListener.
 */
package com.bramerex.checkbook.android.backupRestore.googleDrive;

import com.google.android.gms.drive.DriveFolder;
import com.google.android.gms.drive.DriveResourceClient;
import com.google.android.gms.drive.MetadataBuffer;
import com.google.android.gms.drive.query.Filters;
import com.google.android.gms.drive.query.Query;
import com.google.android.gms.drive.query.SearchableField;

public abstract class QueryFile {

    public void submit(String backupName, DriveFolder backupFolder, DriveResourceClient driveResourceClient) {

        // Must match the MIME type the upload code sets, or existing backups are not found.
        String mimeType = "text/plain";
        // The buffer reaches the subclass unreleased, so onSuccessListener has to release it; an
        // empty buffer means no match.
        driveResourceClient.queryChildren(backupFolder, new Query.Builder()
                .addFilter(Filters.and(
                        Filters.eq(SearchableField.TITLE, backupName),
                        Filters.eq(SearchableField.MIME_TYPE, mimeType)
                )).build())
                .addOnSuccessListener(driveMetadataBuffer -> onSuccessListener(driveMetadataBuffer))
                .addOnFailureListener(e -> onFailureListener(e));
    }

    protected abstract void onFailureListener(Exception e);
    protected abstract void onSuccessListener(MetadataBuffer metadataBuffer);
}
