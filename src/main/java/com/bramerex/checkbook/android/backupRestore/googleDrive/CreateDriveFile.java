/*
 * Activity that, once signed in, uploads the local checkbook database into the root of the user's
 * Drive. The file is plain text, and its title is the file name from the auto-backup job's entry
 * in the jobs hash. The root folder and new contents are requested in parallel. When both finish,
 * the continuation copies the database bytes into the contents and creates the file, and the
 * listeners show a toast and finish the activity. Unlike the last-account helper, it neither looks
 * for an existing backup nor renames one.
 */
package com.bramerex.checkbook.android.backupRestore.googleDrive;

import android.content.Context;
import android.util.Log;

import com.google.android.gms.common.util.IOUtils;
import com.google.android.gms.drive.DriveContents;
import com.google.android.gms.drive.DriveFile;
import com.google.android.gms.drive.DriveFolder;
import com.google.android.gms.drive.MetadataChangeSet;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.bramerex.checkbook.android.backupRestore.BackupJobData;
import com.bramerex.checkbook.android.backupRestore.Utils;
import com.bramerex.checkbook.android.database.DBController;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;

public class CreateDriveFile extends GoogleClientActivity {
    private static final String TAG = "CreateDriveFile";

    @Override
    protected void onDriveClientReady() {
        createDriveFile();
    }

    private void createDriveFile() {
        // Both requests start at once. continueWithTask runs even if one failed, and then
        // getResult throws and the chain goes to the failure listener.
        final Task<DriveFolder> rootFolderTask = getDriveResourceClient().getRootFolder();
        final Task<DriveContents> createContentsTask = getDriveResourceClient().createContents();
        Tasks.whenAll(rootFolderTask, createContentsTask)
                .continueWithTask(task -> {
                    DriveFolder parent = rootFolderTask.getResult();
                    DriveContents contents = createContentsTask.getResult();

                    Context context  = getApplicationContext();
                    Utils.backupSettings(context);
                    File file = context.getDatabasePath("checkbook.db");
                    // Opened outside the try, so a missing database file throws from the
                    // continuation and reaches the failure listener rather than the catch.
                    FileInputStream fileInputStream = new FileInputStream(file);
                    try {
                        // Reads the entire database into memory before writing it to the Drive
                        // contents stream.
                        byte[] buffer = IOUtils.toByteArray(fileInputStream);
                        OutputStream outputStream = contents.getOutputStream();
                        outputStream.write(buffer);
                        fileInputStream.close();
                    } catch (IOException e) {
                        Log.e(TAG, "Unable to write database file contents.", e);
                        showMessage("Unable to create file.");
                        fileInputStream.close();
                        finish();
                        // Already shown and closed: the chain stops without creating the file.
                        return Tasks.forCanceled();
                    }

                    //Key of jobs hash is jobs tag name
                    DBController dbController = DBController.getInstance(context);
                    dbController.openDB();
                    // The title comes from the auto-backup job's entry, so manual and automatic
                    // uploads give the file the same title.
                    String backupFileName = ((BackupJobData) dbController.getJobsHash().get(AutoBackupDriveJob.TAG)).getFile();

                    // text/plain is what QueryFile and pickTextFile filter on, so the file can be
                    // found by them later.
                    MetadataChangeSet changeSet = new MetadataChangeSet.Builder()
                            .setTitle(backupFileName)
                            .setMimeType("text/plain")
                            .build();
                    return getDriveResourceClient().createFile(parent, changeSet, contents);
                })
                .addOnSuccessListener(this, driveFile -> {
                    // The toast shows the encoded Drive id of the new file.
                    showMessage("File created" + driveFile.getDriveId().encodeToString());
                    finish();
                })
                .addOnFailureListener(this, e -> {
                    Log.e(TAG, "Unable to create file.", e);
                    showMessage("Unable to create file.");
                    finish();
                });
    }
}
