/*
 * Robolectric tests for the automatic backup jobs to device storage, Dropbox and Google Drive.
 * Each job is switched on through AutomaticBackupActivity, as a user does. It is then run on its
 * own thread through JobProxy.Common while the test idles the main looper. Each test checks the
 * job result, the written copy and the last-backup date shown by BackupRestoreActivity. Dropbox
 * files are written into a temporary folder named by the checkbook.dropbox.folder system property.
 * Drive files appear under the app's files directory, one directory per resource, each with a
 * metadata.properties file holding its title. The failure cases check that no date is recorded.
 */
package com.bramerex.checkbook.android.backupRestore;

import static com.bramerex.checkbook.android.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import com.bramerex.checkbook.android.R;
import com.bramerex.checkbook.android.backupRestore.googleDrive.AuthDrive;
import com.bramerex.checkbook.android.backupRestore.googleDrive.CreateDriveFile;
import com.bramerex.checkbook.android.tinyDB.TinyDB;
import com.dropbox.core.oauth.DbxCredential;
import com.evernote.android.job.Job;
import com.evernote.android.job.JobManager;
import com.evernote.android.job.JobProxy;
import com.evernote.android.job.JobRequest;
import com.evernote.android.job.util.JobCat;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.internal.zbn;
import com.google.android.gms.drive.Drive;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.FutureTask;

@RunWith(RobolectricTestRunner.class)
public class AutomaticBackupJobsTest {

    /**
     * Job tags. AutomaticBackupActivity receives one of them as its "tag" extra, and JobManager
     * requests are looked up by it.
     */
    private static final String SD = "job_auto_backup_sd_tag";
    private static final String DROPBOX = "job_auto_backup_dropbox_tag";
    private static final String DRIVE = "job_auto_backup_drive_tag";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Before
    public void setUp() throws Exception {
        reset();
        // System properties outlive a single test, so a folder set by an earlier Dropbox test is
        // cleared here.
        System.clearProperty("checkbook.dropbox.folder");
        startApp();
        // Adds the account that the storage test later reads back from the copied database.
        account("Checking");
    }

    /**
     * Switches the job on through AutomaticBackupActivity, as a user does.
     */
    private void switchOn(String tag, String file, boolean periodic) {
        AutomaticBackupActivity activity = Robolectric.buildActivity(AutomaticBackupActivity.class,
                new Intent(context(), AutomaticBackupActivity.class).putExtra("tag", tag)).setup().get();
        ((SwitchCompat) activity.findViewById(R.id.autoBackupSwitchView)).setChecked(true);
        ((RadioButton) activity.findViewById(periodic ? R.id.periodicRadioButton : R.id.delayRadioButton)).performClick();
        ((EditText) activity.findViewById(R.id.editTextAutoBackupFile)).setText(file);
        ((CheckBox) activity.findViewById(R.id.checkBox_notify_backup)).setChecked(true);
        // Saving schedules the job and finishes the activity; the assertion fails if validation
        // refused the save.
        shadowOf(activity).clickMenuItem(R.id.action_save);
        assertTrue(activity.isFinishing());
    }

    /**
     * Runs the job on a thread of its own, as JobManager does, while the main looper serves the
     * Drive answers.
     */
    private Job.Result run(String tag) throws Exception {
        // Takes the only request for the tag; a second save replaces the earlier request instead
        // of adding one, as oneTimeJobIsScheduledOnSaveAndAfterAChange checks.
        JobRequest request = JobManager.instance().getAllJobRequestsForTag(tag).iterator().next();
        // The job runs off the main thread because it waits for Drive answers that are delivered
        // on the main looper. The loop below idles that looper until the task finishes, so the two
        // threads do not wait on each other forever.
        FutureTask<Job.Result> job = new FutureTask<>(() ->
                new JobProxy.Common(context(), new JobCat("test"), request.getJobId()).executeJobRequest(request, null));
        new Thread(job).start();
        while (!job.isDone())
            shadowOf(Looper.getMainLooper()).idle();
        // get rethrows any exception from the job, wrapped in an ExecutionException.
        return job.get();
    }

    private String lastBackupText(int viewId) {
        // A new BackupRestoreActivity is built, so the text comes from the stored job data and not
        // from an earlier screen.
        BackupRestoreActivity activity = Robolectric.buildActivity(BackupRestoreActivity.class).setup().get();
        return ((TextView) activity.findViewById(viewId)).getText().toString();
    }

    @Test
    public void storageJobCopiesDatabaseShowsDateAndNotifies() throws Exception {
        switchOn(SD, "auto.db", true);
        assertEquals(Job.Result.SUCCESS, run(SD));
        // The storage job writes under the app's external files directory, in
        // BramerexCheckbook/Backups, using the file name given in switchOn.
        File copy = new File(context().getExternalFilesDir(null), "BramerexCheckbook/Backups/auto.db");
        // Opening the copy read-only as SQLite shows that it is a usable database holding the
        // account added in setUp.
        try (SQLiteDatabase backup = SQLiteDatabase.openDatabase(copy.getPath(), null, SQLiteDatabase.OPEN_READONLY);
             Cursor accounts = backup.rawQuery("SELECT account_name FROM accounts", null)) {
            assertTrue(accounts.moveToFirst());
            assertEquals("Checking", accounts.getString(0));
        }
        // Once a date is stored, the last-backup view no longer shows the no_backup_yet text.
        assertFalse(lastBackupText(R.id.autoBackupSDLastDateTextView).contains(context().getString(R.string.no_backup_yet)));
        NotificationManager notifications = (NotificationManager) context().getSystemService(Context.NOTIFICATION_SERVICE);
        // The notify box was checked in switchOn, so exactly one notification is posted.
        assertEquals(1, shadowOf(notifications).getAllNotifications().size());
    }

    @Test
    public void oneTimeJobIsScheduledOnSaveAndAfterAChange() {
        // A periodic save and then a one-time save: the second save replaces the first request.
        switchOn(SD, "auto.db", true);
        switchOn(SD, "auto.db", false);
        Set<JobRequest> requests = JobManager.instance().getAllJobRequestsForTag(SD);
        assertEquals(1, requests.size());
        assertFalse(requests.iterator().next().isPeriodic());
        // Scheduling the one-time job for every tag still leaves a single request for SD, so the
        // job is not scheduled twice.
        SimpleJobManager.scheduleOneTimeJobAllTags(context());
        assertEquals(1, JobManager.instance().getAllJobRequestsForTag(SD).size());
    }

    @Test
    public void dropboxJobUploadsIntoTheLocalReplacement() throws Exception {
        System.setProperty("checkbook.dropbox.folder", folder.getRoot().getPath());
        // The stored credential lets the job reach Dropbox; the failure test below leaves it out.
        new TinyDB(context()).putObject("dropbox-credential", new DbxCredential("access", -1L, "refresh", "key"));
        switchOn(DROPBOX, "box.db", true);
        assertEquals(Job.Result.SUCCESS, run(DROPBOX));
        // Exactly one entry appears under the root, and the backup is at Backups/box.db inside it.
        File[] accounts = Objects.requireNonNull(folder.getRoot().listFiles());
        assertEquals(1, accounts.length);
        assertTrue(new File(accounts[0], "Backups/box.db").isFile());
        assertFalse(lastBackupText(R.id.autoBackupDropboxLastDateTextView).contains(context().getString(R.string.no_backup_yet)));
    }

    @Test
    public void dropboxJobFailsWithoutCredentialAndKeepsNoDate() throws Exception {
        System.setProperty("checkbook.dropbox.folder", folder.getRoot().getPath());
        switchOn(DROPBOX, "box.db", true);
        assertEquals(Job.Result.FAILURE, run(DROPBOX));
        // When the job fails, getLastBackupCal stays null.
        assertNull(db().getJobsHash().get(DROPBOX).getLastBackupCal());
    }

    /**
     * Stores a signed-in account with both Drive scopes in the sign-in singletons, which reset
     * clears before each test. The account id 1234 names the account's Drive directory.
     */
    private GoogleSignInAccount signInToGoogle() {
        // The sign-in service is not rebuilt: the account it would keep, with both Drive scopes.
        GoogleSignInAccount account = GoogleSignInAccount.zaa("1234", null, "user@example.com", "User", null, null, null,
                Long.MAX_VALUE / 1000, "user", new HashSet<>(Arrays.asList(Drive.SCOPE_FILE, Drive.SCOPE_APPFOLDER)));
        zbn.zbc(context()).zbe(GoogleSignInOptions.DEFAULT_SIGN_IN, account);
        return account;
    }

    @Test
    public void driveAuthorizationOpensTheDriveSettings() {
        signInToGoogle();
        // With an account already stored, AuthDrive finishes at once with RESULT_OK.
        AuthDrive auth = Robolectric.buildActivity(AuthDrive.class).setup().get();
        assertEquals(Activity.RESULT_OK, shadowOf(auth).getResultCode());

        BackupRestoreActivity activity = Robolectric.buildActivity(BackupRestoreActivity.class).setup().get();
        // Tapping the Drive entry starts AuthDrive for a result. Returning RESULT_OK makes
        // BackupRestoreActivity open the automatic backup settings with the Drive tag.
        activity.findViewById(R.id.autoBackupDriveTextView).performClick();
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(AuthDrive.class.getName(), started.intent.getComponent().getClassName());
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, new Intent());
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(AutomaticBackupActivity.class.getName(), settings.getComponent().getClassName());
        assertEquals(DRIVE, settings.getStringExtra("tag"));
    }

    @Test
    public void driveUploadScreenUploadsOnceAfterSigningIn() {
        switchOn(DRIVE, "drive.db", true);
        // No account is stored yet, so setup makes the screen start the sign-in flow for a result.
        ActivityController<CreateDriveFile> controller = Robolectric.buildActivity(CreateDriveFile.class).setup();
        ShadowActivity.IntentForResult signIn = shadowOf(controller.get()).getNextStartedActivityForResult();
        // The account is stored only after sign-in was requested, as if the user signed in while
        // the screen was hidden.
        GoogleSignInAccount account = signInToGoogle();
        // Moves the activity to the background and back, as leaving for the sign-in screen would,
        // before its result arrives.
        controller.pause().stop().restart().start();
        // The result carries the account under the googleSignInAccount extra.
        shadowOf(controller.get()).receiveResult(signIn.intent, Activity.RESULT_OK, new Intent().putExtra("googleSignInAccount", account));
        controller.resume();
        shadowOf(Looper.getMainLooper()).idle();
        // Uploads appear under files/drive/1234, one directory per uploaded resource; exactly one
        // is expected.
        File[] uploads = Objects.requireNonNull(new File(context().getFilesDir(), "drive/1234").listFiles(File::isDirectory));
        assertEquals(1, uploads.length);
        assertEquals("drive.db", readTitle(uploads[0]));
        // The screen closes after its single upload.
        assertTrue(controller.get().isFinishing());
    }

    /**
     * Walks down from the account's Drive directory by title, first to BramerexCheckbook and then
     * to Backups, and returns that directory's subdirectories. If a title is not found, the walk
     * stays at the current level.
     */
    private File[] driveBackups() {
        File backups = new File(context().getFilesDir(), "drive/1234");
        for (String title : new String[]{"BramerexCheckbook", "Backups"}) {
            for (File child : Objects.requireNonNull(backups.listFiles())) {
                if (readTitle(child).equals(title))
                    backups = child;
            }
        }
        return Objects.requireNonNull(backups.listFiles(File::isDirectory));
    }

    /**
     * Reads a resource's title from its metadata.properties. Any failure, such as a missing file,
     * gives an empty string, which matches no title.
     */
    private static String readTitle(File resource) {
        try {
            java.util.Properties properties = new java.util.Properties();
            properties.load(Files.newInputStream(new File(resource, "metadata.properties").toPath()));
            return properties.getProperty("title");
        } catch (Exception e) {
            return "";
        }
    }

    @Test
    public void driveJobUploadsAndKeepsOneOlderCopy() throws Exception {
        signInToGoogle();
        switchOn(DRIVE, "drive.db", true);
        // Three runs of the same job. The assertion below shows that only the newest copy and one
        // copy renamed with "-old" remain.
        for (int i = 0; i < 3; i++) {
            assertEquals(Job.Result.SUCCESS, run(DRIVE));
            // Idles after each run so that work the run posted to the main looper finishes before
            // the next run.
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Sorting makes the comparison independent of the order in which files are listed.
        String[] titles = Arrays.stream(driveBackups()).map(AutomaticBackupJobsTest::readTitle).sorted().toArray(String[]::new);
        assertArrayEquals(new String[]{"drive.db", "drive.db-old"}, titles);
        assertNotNull(db().getJobsHash().get(DRIVE).getLastBackupCal());
    }

    @Test
    public void driveJobWithoutSignedInAccountFailsAndKeepsNoDate() throws Exception {
        // No account is stored, so the Drive job cannot sign in.
        switchOn(DRIVE, "drive.db", true);
        assertEquals(Job.Result.FAILURE, run(DRIVE));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(db().getJobsHash().get(DRIVE).getLastBackupCal());
        // No drive directory is created, so nothing was uploaded.
        assertFalse(new File(context().getFilesDir(), "drive").exists());
    }
}
