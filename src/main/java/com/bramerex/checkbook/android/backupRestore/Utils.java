/*
 * Helpers for the automatic backup jobs. sendBackupNotification posts a status bar notice whose
 * text depends on the job tag. backupSettings copies two preference values into the database, so
 * that they travel inside the copied database file.
 */
package com.bramerex.checkbook.android.backupRestore;

import android.content.Context;

import com.bramerex.checkbook.android.R;
import com.bramerex.checkbook.android.database.DBController;
import com.bramerex.checkbook.android.tinyDB.TinyDB;
import com.bramerex.checkbook.android.utils.SimpleNotification;

import java.security.InvalidParameterException;

public class Utils {
    /**
     * Accepts only the three backup job tags; any other tag throws InvalidParameterException
     * before a notification is built.
     */
    public static void sendBackupNotification(Context context, String tag) {

        String message;
        if (tag.contentEquals("job_auto_backup_sd_tag")) {
            message = context.getString(R.string.automatic_backup_to_sdcard);
        } else if (tag.contentEquals("job_auto_backup_dropbox_tag")) {
            message = context.getString(R.string.automatic_backup_to_dropbox);
        } else if (tag.contentEquals("job_auto_backup_drive_tag")) {
            message = context.getString(R.string.automatic_backup_to_drive);
        } else {
            throw new InvalidParameterException("Invalid tag for sending notification");
        }

        SimpleNotification.send(
                context,
                R.drawable.ic_logo_notification_plain,
                context.getString(R.string.bramerex_checkbook),
                message,
                BackupRestoreActivity.class);
    }

    public static void backupSettings(Context context) {
        DBController dbController = DBController.getInstance(context);
        dbController.openDB();
        TinyDB prefs = new TinyDB(context);
        // currentAccount is written as text, and an unset value becomes "-1".
        dbController.updateColumnGeneral("column_general_three", String.valueOf(prefs.getInt("currentAccount", -1)));
        // The flag is written only when it is true, so a false value leaves the column as it was.
        if (prefs.getBoolean("flag_dont_show", false)) {
            dbController.updateColumnGeneral("column_general_five", String.valueOf(true));
        }
    }
}
