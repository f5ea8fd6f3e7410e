/*
 * Runs as a background job that finds or makes the BramerexCheckbook folder under the Drive root,
 * then the Backups folder inside it, and then uploads the local checkbook database there. Each
 * helper is an anonymous subclass. Its success callback starts the next step, and its failure
 * callback counts down the shared latch. onRunJob blocks on that latch, so the job's result is
 * read only after a step ends the chain or the wait is interrupted. The uploaded flag then tells
 * success from failure.
 */
package com.bramerex.checkbook.android.backupRestore.googleDrive;

import android.content.Context;
import android.util.Log;

import com.evernote.android.job.Job;
import com.google.android.gms.drive.DriveFile;
import com.google.android.gms.drive.DriveFolder;
import com.bramerex.checkbook.android.backupRestore.BackupJobData;
import com.bramerex.checkbook.android.backupRestore.SimpleJobManager;
import com.bramerex.checkbook.android.backupRestore.Utils;
import com.bramerex.checkbook.android.database.DBController;

import java.io.File;
import java.util.concurrent.CountDownLatch;

/**
 * Background job that uploads the database to Drive under BramerexCheckbook/Backups. It uses only
 * the last signed-in account.
 */
public class AutoBackupDriveJob extends Job {
    /**
     * Also the key into the jobs hash read here and in CreateDriveFile, and the tag passed when
     * saving the last backup date and sending the notification.
     */
    public static final String TAG = "job_auto_backup_drive_tag";
    private static final String LOG_TAG = "job_auto_backup_drive";
    /**
     * Saved in onRunJob so the callbacks, which run later, can reach the context and the job's
     * extras.
     */
    private Context context;
    private Params params;
    /**
     * Counted down by whichever step ends the chain; uploaded is set only by the upload's success.
     */
    private final CountDownLatch done = new CountDownLatch(1);
    /**
     * Written before countDown in the upload's success callback, so the await in onRunJob sees the
     * new value.
     */
    private boolean uploaded;

    @Override
    protected Result onRunJob(Params params) {
        context = getContext();
        this.params = params;

        // The steps are chained through callbacks: root folder, BramerexCheckbook, Backups, then
        // upload. Each step starts only after the previous one succeeds.
        new GoogleRootFolder() {
            @Override
            protected void onFailureListener(Exception e) {
                e.printStackTrace();
                Log.e(LOG_TAG,"Unable to create folder.");
                done.countDown();
            }

            @Override
            protected void onSuccessListener(DriveFolder driveFolder) {
                createBramerexFolder(driveFolder);
            }
        }.get(context);

        // The Drive calls answer on the main thread, while this job waits on its own thread for the
        // chain to end.
        try {
            done.await();
        } catch (InterruptedException e) {
            // An interrupt while waiting is reported as failure, even if the upload finishes
            // afterwards.
            return Result.FAILURE;
        }
        return uploaded ? Result.SUCCESS : Result.FAILURE;
    }

    /**
     * Finds or creates BramerexCheckbook under the root folder, and hands the result to
     * createBackupFolder.
     */
    private void createBramerexFolder(DriveFolder rootFolder){
        new CreateDriveFolderWithLastAccount() {
            @Override
            protected void onFailure(Exception e) {
                e.printStackTrace();
                Log.e(LOG_TAG,"Unable to create folder.");
                done.countDown();
            }

            @Override
            protected void onSuccessListener(DriveFolder driveFolder) {
                createBackupFolder(driveFolder);
            }
        }.createFolder(context, "BramerexCheckbook" , rootFolder);
    }

    /**
     * Finds or creates Backups inside BramerexCheckbook, and hands the result to createFile.
     */
    private void createBackupFolder(DriveFolder bramerexFolder){
        new CreateDriveFolderWithLastAccount() {
            @Override
            protected void onFailure(Exception e) {
                e.printStackTrace();
                Log.e(LOG_TAG,"Unable to create folder.");
                done.countDown();
            }

            @Override
            protected void onSuccessListener(DriveFolder driveFolder) {
                createFile(driveFolder);
            }
        }.createFolder(context, "Backups" , bramerexFolder);
    }

    private void createFile(DriveFolder backupsFolder){

        // The database is opened so its jobs hash can be read for the Drive file name;
        // backupSettings runs before the upload starts.
        DBController dbController = DBController.getInstance(context);
        dbController.openDB();
        Utils.backupSettings(context);
        // Needs a BackupJobData entry under TAG in the jobs hash; its file name becomes the title
        // of the Drive backup.
        String backupFileName = ((BackupJobData) dbController.getJobsHash().get(TAG)).getFile();
        File file = context.getDatabasePath("checkbook.db");

        new CreateDriveFileWithLastAccount() {
            @Override
            protected void onSuccess(DriveFile driveFile) {
                SimpleJobManager.saveLastBackupDateJob(TAG, context);
                // The status bar notice is opt-in through the job's extras; when the key is absent
                // it defaults to false.
                boolean notifyStatusBar = params.getExtras().getBoolean("notify_status_bar", false);
                if (notifyStatusBar){
                    Utils.sendBackupNotification(context, TAG);
                }
                uploaded = true;
                done.countDown();
            }

            @Override
            protected void onFailure(Exception e) {
                e.printStackTrace();
                Log.e(LOG_TAG,"Unable to create file.");
                done.countDown();
            }
        }.uploadFile(context,backupFileName,file,backupsFolder);
    }
}
