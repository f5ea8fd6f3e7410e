package com.bramerex.checkbook.android.backupRestore.sdCard;

import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.util.Log;

import com.evernote.android.job.Job;
import com.bramerex.checkbook.android.R;
import com.bramerex.checkbook.android.backupRestore.SimpleJobManager;
import com.bramerex.checkbook.android.backupRestore.Utils;
import com.bramerex.checkbook.android.database.DBController;

import java.io.File;

public class AutoBackupSDJob extends Job {

    public static final String TAG = "job_auto_backup_sd_tag";

    /**
     * Runs when JobManager fires a job with TAG.
     */
    @Override
    protected Result onRunJob(Params params) {
        Context context = getContext();

        if (!processBackupSD(context))
            return Result.FAILURE;
        SimpleJobManager.saveLastBackupDateJob(TAG, context);
        if (params.getExtras().getBoolean(SimpleJobManager.NOTIFY_STATUS_BAR, false)) {
            Utils.sendBackupNotification(context, TAG);
        }
        return Result.SUCCESS;
    }

    /**
     * Copies the database into the folder that BackupRestoreActivity backs up to and restores
     * from, under the file name stored for TAG.
     */
    private boolean processBackupSD(Context context) {
        File baseDir = Build.VERSION.SDK_INT < Build.VERSION_CODES.Q
                ? Environment.getExternalStorageDirectory() : context.getExternalFilesDir(null);
        if (baseDir == null) {
            Log.e("AutoBackupSDJob", "Could not get external dir.");
            return false;
        }
        File backupDir = new File(baseDir, context.getString(R.string.backup_folder_sd));
        if (!(backupDir.mkdirs() || backupDir.exists()))
            return false;

        Utils.backupSettings(context);
        DBController dbController = DBController.getInstance(context);
        String file = dbController.getJobsHash().get(TAG).getFile();
        return dbController.copyDB(context.getDatabasePath(DBController.DB_NAME), new File(backupDir, file));
    }
}
