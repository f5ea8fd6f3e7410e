/*
 * Drives the backup and restore screen through its dialogs under Robolectric. Each test starts
 * from a reset app with one account holding one transaction, mounted external storage and granted
 * storage permissions. Tests click rows, list items and dialog buttons, then check files, toasts,
 * started intents and transaction counts. The private helpers always act on the most recent
 * dialog, so they must follow the order in which the screen opens its dialogs. The helpers that
 * click also idle the main looper, so work posted by a click runs before the next step.
 */
package com.bramerex.checkbook.android.backupRestore;

import static com.bramerex.checkbook.android.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;

import com.bramerex.checkbook.android.R;
import com.bramerex.checkbook.android.database.DBController;
import com.evernote.android.job.JobManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class BackupRestoreActivityTest {

    private BackupRestoreActivity activity;
    private int account;
    /**
     * Backup folder under the external files directory, named by a string resource; backupAs
     * writes here and restore() lists it, so it must match where the activity writes.
     */
    private File folder;

    @Before
    public void setUp() throws Exception {
        reset();
        startApp();
        // The account starts with one transaction, so every restore check below compares against a
        // count of 1.
        account = account("Checking");
        add(account, 10, "20261201000000", "Salary", true);
        // Storage state and permissions are set before the activity is built, so its checks see
        // them from the start.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf((Application) context()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE);
        // setup() takes the activity through create, start and resume, so its rows are clickable
        // at once.
        activity = Robolectric.buildActivity(BackupRestoreActivity.class).setup().get();
        folder = new File(context().getExternalFilesDir(null), context().getString(R.string.backup_folder_sd));
    }

    private static void idle() {
        // Runs every message queued on the main looper, so dialogs, toasts and result callbacks
        // posted by a click happen now.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static AlertDialog latest() {
        // The cast throws ClassCastException if the newest dialog is not an AppCompat AlertDialog.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static void choose(int which) {
        // Clicks the item at position which, passing the same number as its id.
        latest().getListView().performItemClick(null, which, which);
        idle();
    }

    private static void press(int button) {
        latest().getButton(button).performClick();
        idle();
    }

    /**
     * Opens the backup choices, takes option 0, types the name into the first EditText in that
     * dialog and confirms.
     */
    private void backupAs(String name) {
        activity.findViewById(R.id.backupTextView).performClick();
        choose(0);
        find(latest().getWindow().getDecorView(), EditText.class).setText(name);
        press(DialogInterface.BUTTON_POSITIVE);
    }

    private void restore(String name) {
        activity.findViewById(R.id.restoreTextView).performClick();
        choose(0);
        // list() returns null if the folder does not exist, and the sort then throws, so a backup
        // or mkdirs must come first.
        String[] files = folder.list();
        java.util.Arrays.sort(files);
        // The index assumes the restore dialog shows files in sorted name order; a missing name
        // gives indexOf -1.
        choose(java.util.Arrays.asList(files).indexOf(name));
    }

    private int transactions() {
        return db().getCursorAllTransactions(account).getCount();
    }

    @Test
    public void backupAsksBeforeOverwritingAndRestoreBringsItBack() {
        backupAs("mine.db");
        assertTrue(new File(folder, "mine.db").isFile());
        // The help dialog fragment is shown after the first backup.
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("helpDialogBackupRestore"));

        add(account, 5, "20261202000000", "Gift", true);
        backupAs("mine.db");
        // Saving again under the same name asks first, with the positive button labelled replace;
        // cancelling keeps the first file, which held only the salary row.
        assertEquals(activity.getString(R.string.replace), latest().getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        press(DialogInterface.BUTTON_NEGATIVE);
        add(account, 7, "20261203000000", "Bonus", true);
        // 1 from setUp, plus Gift and Bonus, gives 3.
        assertEquals(3, transactions());

        restore("mine.db");
        assertEquals(activity.getString(R.string.restore_successful), ShadowToast.getTextOfLatestToast());
        // Back to 1: the file still held the first backup, so the cancelled overwrite left it
        // untouched and the restore replaced the live rows.
        assertEquals(1, transactions());
        // The current account id stored under currentAccount survives the restore.
        assertEquals(account, new com.bramerex.checkbook.android.tinyDB.TinyDB(context()).getInt("currentAccount", -1));
    }

    @Test
    public void aFileThatIsNotABackupIsRefusedAndChangesNothing() throws Exception {
        folder.mkdirs();
        // Plain text under a .db name; it is the only file in the folder, so restore picks index
        // 0.
        Files.write(new File(folder, "notes.db").toPath(), "not a database".getBytes());
        restore("notes.db");
        assertEquals(activity.getString(R.string.wrong_file_restore_failed), ShadowToast.getTextOfLatestToast());
        // The refused file leaves the single transaction in place.
        assertEquals(1, transactions());
    }

    private static void install(String packageName) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        // Registers a package that has only a name, so the package manager reports it as
        // installed.
        shadowOf(context().getPackageManager()).installPackage(info);
    }

    @Test
    public void cloudAppsGetTheDatabaseAndHandBackAPickedFile() throws Exception {
        activity.findViewById(R.id.backupTextView).performClick();
        choose(2);
        // With neither cloud app installed, option 2 starts no activity; the negative button then
        // closes the latest dialog.
        assertNull(shadowOf(activity).getNextStartedActivity());
        press(DialogInterface.BUTTON_NEGATIVE);

        install("com.dropbox.android");
        install("com.google.android.apps.docs");
        activity.findViewById(R.id.backupTextView).performClick();
        choose(2);
        Intent share = shadowOf(activity).getNextStartedActivity();
        // With both apps installed, the backup is shared by an intent addressed to the Dropbox
        // package.
        assertEquals("com.dropbox.android", share.getPackage());
        // The stream URI comes from the app's FileProvider authority, not a raw file path, and the
        // copy it points to lies under files/backupDB.
        assertEquals("com.bramerex.checkbook.android.fileprovider", ((Uri) share.getParcelableExtra(Intent.EXTRA_STREAM)).getAuthority());
        assertTrue(new File(context().getFilesDir(), "backupDB/checkbook.db").isFile());

        File picked = new File(context().getCacheDir(), "picked.db");
        // The copy is taken while only the salary row exists, so restoring it must give 1 even
        // after Gift is added.
        DBController.getInstance(context()).copyDB(context().getDatabasePath("checkbook.db"), picked);
        add(account, 5, "20261202000000", "Gift", true);
        activity.findViewById(R.id.restoreTextView).performClick();
        choose(1);
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals("com.google.android.apps.docs", pick.getPackage());
        // The picked file comes back as an activity result carrying a file URI, as the picker app
        // would return it.
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        assertEquals(1, transactions());
    }

    @Test
    public void helpAndSwitchingAnAutomaticBackupOff() {
        shadowOf(activity).clickMenuItem(R.id.action_help);
        idle();
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("helpDialogBackupRestore"));

        activity.findViewById(R.id.autoBackupSDTextView).performClick();
        Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
        // The settings screen is built from the same intent the main screen started for a result.
        AutomaticBackupActivity on = Robolectric.buildActivity(AutomaticBackupActivity.class, settings).setup().get();
        ((SwitchCompat) on.findViewById(R.id.autoBackupSwitchView)).setChecked(true);
        ((EditText) on.findViewById(R.id.editTextAutoBackupFile)).setText("");
        shadowOf(on).clickMenuItem(R.id.action_save);
        // An empty file name is refused with a toast while the switch is on.
        assertEquals(on.getString(R.string.file_name_cant_be_empty), ShadowToast.getTextOfLatestToast());
        on.findViewById(R.id.periodicRadioButton).performClick();
        ((EditText) on.findViewById(R.id.editTextAutoBackupFile)).setText("daily.db");
        shadowOf(on).clickMenuItem(R.id.action_save);
        BackupJobData data = db().getJobsHash().get("job_auto_backup_sd_tag");
        assertTrue(data.isON());
        assertEquals("daily.db", data.getFile());
        // The periodic radio with its interval left untouched stores DAILY, and exactly one job
        // request exists under the sd tag.
        assertEquals(SimpleJobManager.DAILY, data.getPeriodicOption());
        assertEquals(1, JobManager.instance().getAllJobRequestsForTag("job_auto_backup_sd_tag").size());

        // The saved result is handed back first; the second instance then shows the stored file
        // name.
        shadowOf(activity).receiveResult(settings, Activity.RESULT_OK, shadowOf(on).getResultIntent());
        AutomaticBackupActivity off = Robolectric.buildActivity(AutomaticBackupActivity.class, settings).setup().get();
        assertEquals("daily.db", ((EditText) off.findViewById(R.id.editTextAutoBackupFile)).getText().toString());
        ((SwitchCompat) off.findViewById(R.id.autoBackupSwitchView)).setChecked(false);
        shadowOf(off).clickMenuItem(R.id.action_save);
        // Switching off and saving stores isON false and leaves no job request under the tag.
        assertFalse(db().getJobsHash().get("job_auto_backup_sd_tag").isON());
        assertTrue(JobManager.instance().getAllJobRequestsForTag("job_auto_backup_sd_tag").isEmpty());
    }
}
