/*
 * Runs the Dropbox automatic backup as an android-job Job. It saves settings into the database,
 * copies the database file to a private temp file and uploads that copy under the file name stored
 * for this tag. On success it records the last backup date and posts a notification if the
 * request's extras ask for one. Any failed step makes the run return FAILURE without doing either.
 */
package com.bramerex.checkbook.android.backupRestore.dropbox;

import android.content.Context;
import android.util.Log;

import com.dropbox.core.DbxException;
import com.dropbox.core.v2.DbxClientV2;
import com.dropbox.core.v2.files.FileMetadata;
import com.dropbox.core.v2.files.WriteMode;
import com.evernote.android.job.Job;
import com.bramerex.checkbook.android.R;
import com.bramerex.checkbook.android.backupRestore.BackupJobData;
import com.bramerex.checkbook.android.backupRestore.SimpleJobManager;
import com.bramerex.checkbook.android.backupRestore.Utils;
import com.bramerex.checkbook.android.database.DBController;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.HashMap;

public class AutoBackupDropboxJob extends Job {

    //Dropbox Properties
    public static final String TAG = "job_auto_backup_dropbox_tag";

    private Context context;

    @Override
    protected Result onRunJob(Params params) {
        // Must be set before processBackupDropBox runs, since that method reads this field.
        context = getContext();

        if (!processBackupDropBox())
            return Result.FAILURE;
        else {
            SimpleJobManager.saveLastBackupDateJob(TAG, context);
            boolean sendNotification = params.getExtras().getBoolean(SimpleJobManager.NOTIFY_STATUS_BAR, false);
            if (sendNotification) {
                Utils.sendBackupNotification(context, TAG);
            }
            return Result.SUCCESS;
        }
    }

    private boolean processBackupDropBox() {

        // Does user have an active Dropbox credential?
        if (!DropboxClientFactory.hasDropboxCredential(context)) {
            return false;
        }

        // Create Dropbox client
        DbxClientV2 dropboxClient = DropboxClientFactory.getDropboxClient(context);

        // save backup, copy local database
        // to temp file
        Utils.backupSettings(context);
        // backupSettings runs first so the copy holds the saved settings; the upload then reads
        // temp.db in the app's private "tmp" directory, not checkbook.db itself.
        File db = context.getDatabasePath("checkbook.db");
        File tempDir = context.getDir("tmp", Context.MODE_PRIVATE);
        File temp = new File(tempDir, "temp.db");
        DBController dbController = DBController.getInstance(context);
        boolean result = dbController.copyDB(db, temp);

        if (!result) {
            Log.e("AutoBackupDropboxJob", "Can't copy database file to temp file.");
            return false;
        }

        try (FileInputStream inputStream = new FileInputStream(temp)) {
            dbController = DBController.getInstance(context);
            dbController.openDB();
            HashMap<String, BackupJobData> backupJobDataHashMap = dbController.getJobsHash();
            BackupJobData backupJobData = backupJobDataHashMap.get(TAG);
            String file = backupJobData.getFile();
            // The remote path is "/" + the backups string + "/" + the stored file name. OVERWRITE
            // replaces an earlier backup with the same name.
            FileMetadata metadata = dropboxClient.files().uploadBuilder("/" + context.getString(R.string.backups) + "/" + file)
                    .withMode(WriteMode.OVERWRITE)
                    .uploadAndFinish(inputStream);
            return true;
        } catch (DbxException | IOException e) {
            e.printStackTrace();
            return false;
        }
    }
}
