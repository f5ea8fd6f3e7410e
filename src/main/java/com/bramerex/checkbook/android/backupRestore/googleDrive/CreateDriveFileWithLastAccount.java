/*
 * Uploads a local file into a given Drive folder with the last signed-in account and keeps one
 * earlier copy. Control passes through callbacks. It first queries for a file with the backup's
 * title. If one is found, it queries for one with the -old suffix and deletes it if found, renames
 * the current backup to the -old title, and then creates the new file. A missing or trashed match
 * skips ahead to the next step. The fields set in uploadFile are read by every later step, so one
 * instance holds the state of one upload, and the caller learns the outcome only through onSuccess
 * or onFailure.
 */
package com.bramerex.checkbook.android.backupRestore.googleDrive;

import android.content.Context;
import android.util.Log;

import com.google.android.gms.common.util.IOUtils;
import com.google.android.gms.drive.DriveContents;
import com.google.android.gms.drive.DriveFile;
import com.google.android.gms.drive.DriveFolder;
import com.google.android.gms.drive.DriveId;
import com.google.android.gms.drive.DriveResource;
import com.google.android.gms.drive.DriveResourceClient;
import com.google.android.gms.drive.MetadataBuffer;
import com.google.android.gms.drive.MetadataChangeSet;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;

public abstract class CreateDriveFileWithLastAccount {  private static final String LOG_TAG = "CreateFileLastAccount";
    /**
     * Set by uploadFile and read by the later callbacks; driveResourceClient stays unset when no
     * account is found.
     */
    private File file;
    private DriveFolder parentFolder;
    private DriveResourceClient driveResourceClient;

    /**
     * Stores the file and folder for the later asynchronous steps. Without a usable last account,
     * onFailure runs at once.
     */
    public void uploadFile(Context context, String backupFileName, File path, DriveFolder backupsFolder) {
        file = path;
        parentFolder = backupsFolder;
        GoogleClientFactory googleClientFactory = new GoogleClientFactory(context);
        boolean lastAccountFound = googleClientFactory.initializeDriveClientWithLastAccount();
        // A missing account is logged and reported through onFailure, like the folder helper does.
        if (!lastAccountFound) {
            Log.e(LOG_TAG, "Unable to create file.");
            onFailure(new Exception());
            return;
        }
        driveResourceClient = googleClientFactory.getDriveResourceClient();

        queryBackupFile(backupFileName);
    }

    private void queryBackupFile(String backupFileName) {
        QueryFile queryFile = new QueryFile() {
            @Override
            protected void onFailureListener(Exception e) {
                onFailure(e);
            }

            @Override
            protected void onSuccessListener(MetadataBuffer metadataBuffer) {
                // Only the first match is checked. An empty result or a trashed first match means
                // there is no current backup to keep, so the new file is created directly; for
                // example, a first run into an empty Backups folder does no rename.
                if (metadataBuffer.getCount() == 0 || metadataBuffer.get(0).isTrashed()) {
                    createFile(backupFileName);
                    // Released after its entries are read; createFile only starts an asynchronous
                    // request and does not use the buffer.
                    metadataBuffer.release();
                    return;
                }
                // The id is copied out before release frees the buffer.
                DriveId driveId = metadataBuffer.get(0).getDriveId();
                metadataBuffer.release();
                DriveFile oldBackupFile = driveId.asDriveFile();
                // For a backup titled B, the earlier copy is looked up under the title B-old.
                queryOldBackupFile(backupFileName, backupFileName + "-old", oldBackupFile);
            }
        };
        queryFile.submit(backupFileName, parentFolder, driveResourceClient);
    }

    private void queryOldBackupFile(String backupFileName, String oldBackupFileName, DriveFile driveFileToRename) {
        QueryFile queryFile = new QueryFile() {
            @Override
            protected void onFailureListener(Exception e) {
                onFailure(e);
            }

            @Override
            protected void onSuccessListener(MetadataBuffer metadataBuffer) {
                // There is no usable -old file, so the current backup can be renamed at once.
                if (metadataBuffer.getCount() == 0 || metadataBuffer.get(0).isTrashed()) {
                    renameFiles(driveFileToRename, backupFileName);
                    metadataBuffer.release();
                    return;
                }
                DriveId driveId = metadataBuffer.get(0).getDriveId();
                metadataBuffer.release();
                DriveResource driveResource = driveId.asDriveResource();
                // An existing -old copy is deleted first, so only one file keeps that title.
                deleteOldFile(driveResource, driveFileToRename, backupFileName);
            }
        };
        queryFile.submit(oldBackupFileName, parentFolder, driveResourceClient);
    }

    private void deleteOldFile(DriveResource resourceToDelete, DriveFile backupToRenameOldBackup, String backupFileName) {
        // Uses the complete listener, so the rename goes ahead whether or not the delete
        // succeeded.
        driveResourceClient.delete(resourceToDelete).addOnCompleteListener(task -> renameFiles(backupToRenameOldBackup, backupFileName));
    }

    private void renameFiles(DriveFile driveFile, String backupFileName) {
        // Renames the existing backup by setting its title to the -old name. The new backup is
        // created only after the rename succeeds, and a rename failure reaches onFailure with no
        // upload.
        driveResourceClient.createContents()
                .continueWithTask(oldBackupTask -> {
                    MetadataChangeSet changeSet = new MetadataChangeSet.Builder()
                            .setTitle(backupFileName + "-old")
                            .build();
                    return driveResourceClient.updateMetadata(driveFile.getDriveId().asDriveResource(), changeSet);
                })
                .addOnSuccessListener(m -> createFile(backupFileName))
                .addOnFailureListener(e -> onFailure(e));
    }

    private void createFile(String backupFileName) {
        driveResourceClient.createContents()
                .continueWithTask(task -> {
                    // getResult throws if createContents failed, which sends the chain to
                    // onFailure.
                    DriveContents contents = task.getResult();
                    // Reads the whole local file into memory. An open, read or write failure throws
                    // from the continuation and reaches onFailure.
                    FileInputStream fileInputStream = new FileInputStream(file);
                    try {
                        byte[] buffer = IOUtils.toByteArray(fileInputStream);
                        OutputStream outputStream = contents.getOutputStream();
                        outputStream.write(buffer);
                        fileInputStream.close();
                    } catch (IOException e) {
                        Log.e(LOG_TAG, "Unable to copy file contents.", e);
                        fileInputStream.close();
                        throw e;
                    }
                    // Same title as the file just renamed, and text/plain, so the next QueryFile
                    // run matches this file.
                    MetadataChangeSet changeSet = new MetadataChangeSet.Builder()
                            .setTitle(backupFileName)
                            .setMimeType("text/plain")
                            .build();
                    return driveResourceClient.createFile(parentFolder, changeSet, contents);
                })
                .addOnSuccessListener(driveFile -> onSuccess(driveFile))
                .addOnFailureListener(e -> onFailure(e));
    }

    /**
     * Receives a bare Exception when no account is found, and otherwise the error of the Drive
     * task or I/O step that failed.
     */
    protected abstract void onFailure(Exception e);
    protected abstract void onSuccess(DriveFile driveFile);
}
