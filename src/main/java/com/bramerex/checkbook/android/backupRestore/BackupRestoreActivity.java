/*
 * Screen for backing up the app's SQLite file checkbook.db and restoring it, and for turning
 * automatic backup jobs on and off. A backup goes either to a folder on device storage or to the
 * Google Drive or Dropbox app through a share intent. Taps open list dialogs. Steps that need a
 * storage permission stop after the request, and onRequestPermissionsResult resumes them by
 * request code. Cloud picks, Drive sign-in and the auto-backup screen report back through
 * onActivityResult. Every restore path ends in restoreDB, which validates the file, overwrites the
 * live database, syncs preferences, reschedules jobs and relaunches the app.
 */
package com.bramerex.checkbook.android.backupRestore;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.text.Html;
import android.text.InputType;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.app.NavUtils;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.google.gson.Gson;
import com.bramerex.checkbook.android.R;
import com.bramerex.checkbook.android.backupRestore.dropbox.DropboxClientFactory;
import com.bramerex.checkbook.android.backupRestore.googleDrive.AuthDrive;
import com.bramerex.checkbook.android.database.DBController;
import com.bramerex.checkbook.android.main.MainActivity;
import com.bramerex.checkbook.android.password.PasswordActivity;
import com.bramerex.checkbook.android.tinyDB.TinyDB;
import com.bramerex.checkbook.android.utils.DismissDialogFragment;
import com.bramerex.checkbook.android.utils.FileUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Currency;
import java.util.HashMap;
import java.util.Locale;

public class BackupRestoreActivity extends PasswordActivity {

    /**
     * Intent extra key with two uses: it carries the job tag into AutomaticBackupActivity, and
     * onActivityResult reads the tag back from the result to refresh that job's labels.
     */
    public static final String TAG = "tag";

    /**
     * Bundle keys under which the two Dropbox flags are saved, so a pending authentication step
     * survives recreation of the activity.
     */
    private static final String CLICKED_AUTHENTICATION_DROPBOX = "clicked_authentication_dropbox";
    private static final String CLICKED_AUTO_BACKUP_DROPBOX = "clicked_auto_backup_dropbox";
    
    /**
     * Permission request codes. onRequestPermissionsResult switches on these to resume whichever
     * action was waiting for the permission.
     */
    private static final int REQUEST_WRITE_BACKUP_SD = 2;
    private static final int REQUEST_READ_RESTORE_DROPBOX = 3;
    private static final int REQUEST_READ_RESTORE_SD = 4;
    private static final int REQUEST_WRITE_AUTO_BACKUP_SD = 6;
    /**
     * Activity result codes checked in onActivityResult: RESTORE_CLOUD for a file picked in a
     * cloud app, AUTO_BACKUP for the auto-backup screen, and AUTH_ON_CLICK_DRIVE for the Drive
     * sign-in screen.
     */
    private static final int RESTORE_CLOUD = 1;
    private static final int AUTO_BACKUP = 5;
    private static final int AUTH_ON_CLICK_DRIVE = 7;
    /**
     * Set by the re-authenticate menu item. onResume clears it and requests a new credential.
     */
    private boolean clickedAuthenticationDropbox = false;
    /**
     * Set when Dropbox auto-backup is tapped while no credential exists. onResume then fetches a
     * credential and opens the auto-backup screen if that succeeds.
     */
    private boolean clickedAutoBackupDropbox = false;
    /**
     * Kept as a field because restoreDropbox may have to wait for the read permission. The
     * permission callback then starts this same stored intent.
     */
    private Intent shareIntent;

    /**
     * Key-value store that holds the free-trial flag, the current account and the flag_dont_show
     * preference that restoreDB refreshes.
     */
    private TinyDB mTinyDB;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_backup_restore);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        mTinyDB = new TinyDB(getApplicationContext());

        // The database is opened here before any general-table or jobs-table reads that follow in
        // this method and its helpers.
        DBController db = DBController.getInstance(BackupRestoreActivity.this);
        db.openDB();
        // Premium status is stored as text. Boolean.parseBoolean returns true only for "true" in
        // any case, so null or any other value counts as not premium.
        boolean premium = Boolean.parseBoolean(db.getColumnGeneral("column_general_six"));
        boolean free_trial = mTinyDB.getBoolean("freeTrial", false);

        TextView autoBackupPremiumTextView = findViewById(R.id.autoBackupPremiumView);

        // Only premium users lose the premium notice. Trial users still see it but get the same
        // listeners as premium users below.
        if (premium) {
            autoBackupPremiumTextView.setVisibility(View.INVISIBLE);
        }

        // Backup and restore are open to everyone. Each has three tap targets (title, subtitle,
        // icon) that lead to the same dialog.
        findViewById(R.id.backupTextView).setOnClickListener(v -> backupListDialog());
        findViewById(R.id.backupSmallTextView).setOnClickListener(v -> backupListDialog());
        findViewById(R.id.imageViewBackup).setOnClickListener(v -> backupListDialog());

        findViewById(R.id.restoreTextView).setOnClickListener(v -> restoreListDialog());
        findViewById(R.id.restoreSmallTextView).setOnClickListener(v -> restoreListDialog());
        findViewById(R.id.imageViewRestore).setOnClickListener(v -> restoreListDialog());

        ImageView imageViewAutoBackupSD = findViewById(R.id.imageViewAutoBackupSD);

        // Auto-backup listeners are attached only for premium or trial users. Without them, taps
        // on these views do nothing.
        if (premium || free_trial) {
            imageViewAutoBackupSD.setOnClickListener(v -> autoBackupActivity("job_auto_backup_sd_tag"));
        }

        TextView autoBackupSDTextView = findViewById(R.id.autoBackupSDTextView);

        if (premium || free_trial) {
            autoBackupSDTextView.setOnClickListener(v -> autoBackupActivity("job_auto_backup_sd_tag"));
        }

        // Fills each job's status labels. For users without access it shows the disabled state
        // instead.
        setAutoBackupDateONView("job_auto_backup_sd_tag", premium, free_trial);

        ImageView imageViewAutoBackupDropbox = findViewById(R.id.imageViewAutoBackupDropbox);

        if (premium || free_trial) {
            imageViewAutoBackupDropbox.setOnClickListener(v -> autoBackupActivity("job_auto_backup_dropbox_tag"));
        }

        TextView autoBackupDropboxTextView = findViewById(R.id.autoBackupDropboxTextView);

        if (premium || free_trial) {
            autoBackupDropboxTextView.setOnClickListener(v -> autoBackupActivity(
                    "job_auto_backup_dropbox_tag"));
        }

        setAutoBackupDateONView("job_auto_backup_dropbox_tag", premium, free_trial);

        if (premium || free_trial) {
            // Drive auto-backup is wired only through its text view. There is no icon listener as
            // there is for SD and Dropbox.
            findViewById(R.id.autoBackupDriveTextView).setOnClickListener(v -> autoBackupActivity("job_auto_backup_drive_tag"));
        }

        setAutoBackupDateONView("job_auto_backup_drive_tag", premium, free_trial);

        // When Dropbox auto-backup is already enabled, the stored credential is checked once at
        // startup.
        if (autoBackupIsOn("job_auto_backup_dropbox_tag")) {
            DropboxClientFactory.dropboxCredentialIsValid(getApplicationContext());
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The branches run in priority order, so only one runs per resume. Each flag is cleared
        // before the credential call, so a later resume does not repeat the step.
        if (clickedAuthenticationDropbox) {
            clickedAuthenticationDropbox = false;
            DropboxClientFactory.getNewDropboxCredential(getApplicationContext());
        } else if (clickedAutoBackupDropbox
                && !DropboxClientFactory.hasDropboxCredential(getApplicationContext())) {
            clickedAutoBackupDropbox = false;
            if (DropboxClientFactory.getNewDropboxCredential(getApplicationContext())) {
                launchAutoBackupIntent("job_auto_backup_dropbox_tag");
            }
        } else if (autoBackupIsOn("job_auto_backup_dropbox_tag")) {
            if (!DropboxClientFactory.hasDropboxCredential(getApplicationContext())) {
                DropboxClientFactory.getNewDropboxCredential(getApplicationContext());
            }
        }
    }

    /**
     * Maps a job tag to its date label and its on/off label. Any tag other than the three known
     * ones throws IllegalArgumentException. With access, both labels also open the auto-backup
     * screen and setOnOffText fills them.
     */
    private void setAutoBackupDateONView(String tag, boolean premium, boolean free_trial) {

        TextView autoBackupLastDateTextView;
        TextView autoBackupViewON;
        if (tag.contentEquals("job_auto_backup_sd_tag")) {
            autoBackupLastDateTextView = findViewById(R.id.autoBackupSDLastDateTextView);
            autoBackupViewON = findViewById(R.id.autoBackupSDViewON);
        } else if (tag.contentEquals("job_auto_backup_dropbox_tag")) {
            autoBackupLastDateTextView = findViewById(R.id.autoBackupDropboxLastDateTextView);
            autoBackupViewON = findViewById(R.id.autoBackupDropboxViewON);
        } else if (tag.contentEquals("job_auto_backup_drive_tag")) {
                autoBackupLastDateTextView = findViewById(R.id.autoBackupDriveLastDateTextView);
                autoBackupViewON = findViewById(R.id.autoBackupDriveViewON);
        } else {
            throw new IllegalArgumentException("Wrong backup TAG");
        }

        // No access: the date is blank and the status reads disabled in the system's gray tab text
        // color, matching the job-off state in setOnOffText.
        if (!(premium || free_trial)) {
            autoBackupLastDateTextView.setText("");

            autoBackupViewON.setTextColor(ContextCompat.getColor(BackupRestoreActivity.this,
                    android.R.color.tab_indicator_text));
            autoBackupViewON.setText(R.string.disabled);
        } else {
            setOnOffText(tag);

            autoBackupLastDateTextView.setOnClickListener(v -> autoBackupActivity(tag));

            autoBackupViewON.setOnClickListener(v -> autoBackupActivity(tag));
        }
    }

    private void setOnOffText(String tag) {

        DBController db = DBController.getInstance(BackupRestoreActivity.this);
        db.openDB();
        // Expects the jobs map to hold an entry for the tag. The status comes from the stored job
        // record, not from the scheduler.
        HashMap<String, BackupJobData> hash = db.getJobsHash();
        BackupJobData data = hash.get(tag);
        boolean job_on = data.isON();

        TextView autoBackupLastDateTextView;
        TextView autoBackupViewON;
        if (tag.contentEquals("job_auto_backup_sd_tag")) {
            autoBackupLastDateTextView = findViewById(R.id.autoBackupSDLastDateTextView);
            autoBackupViewON = findViewById(R.id.autoBackupSDViewON);
        } else if (tag.contentEquals("job_auto_backup_dropbox_tag")) {
            autoBackupLastDateTextView = findViewById(R.id.autoBackupDropboxLastDateTextView);
            autoBackupViewON = findViewById(R.id.autoBackupDropboxViewON);
        } else if (tag.contentEquals("job_auto_backup_drive_tag")) {
            autoBackupLastDateTextView = findViewById(R.id.autoBackupDriveLastDateTextView);
            autoBackupViewON = findViewById(R.id.autoBackupDriveViewON);
        } else {
            throw new IllegalArgumentException("Wrong backup TAG");
        }

        if (job_on) {
            Calendar lastBackupCal = data.getLastBackupCal();


            if (lastBackupCal != null) {
                // The format uses Locale.US so digits stay ASCII, but the month name comes from
                // the default locale. The day and minute are padded to two digits and the hour is
                // not. For example, day 5 at 9:07 prints as "05" and "9:07".
                String year_month_day_time = String.format(Locale.US,
                        "%s %02d, %02d  -  %d:%02d",
                        lastBackupCal.getDisplayName(Calendar.MONTH, Calendar.LONG, Locale
                                .getDefault()),
                        lastBackupCal.get(Calendar.DATE),
                        lastBackupCal.get(Calendar.YEAR),
                        lastBackupCal.get(Calendar.HOUR_OF_DAY),
                        lastBackupCal.get(Calendar.MINUTE));

                String oldText = String.format("%s %s", getString(R.string.date_of_last_backup_sd),
                        year_month_day_time);
                autoBackupLastDateTextView.setText(oldText);
            } else {
                // The job is on but has no recorded backup yet, so the no-backup text replaces the
                // date.
                String oldText = String.format("%s %s", getString(R.string.date_of_last_backup_sd),
                        getString(R.string.no_backup_yet));
                autoBackupLastDateTextView.setText(oldText);
            }

            // An enabled job shows its status in the primary color, and a disabled one in gray.
            autoBackupViewON.setTextColor(ContextCompat.getColor(BackupRestoreActivity.this,
                    R.color.colorPrimary));
            autoBackupViewON.setText(R.string.enabled);
        } else {
            autoBackupLastDateTextView.setText("");

            autoBackupViewON.setTextColor(ContextCompat.getColor(BackupRestoreActivity.this,
                    android.R.color.tab_indicator_text));
            autoBackupViewON.setText(R.string.disabled);
        }
    }

    /**
     * Each storage type has its own gate before the auto-backup screen opens. Any other tag does
     * nothing.
     */
    private void autoBackupActivity(String tag) {
        if (tag.contentEquals("job_auto_backup_sd_tag")) {
            // If write permission is missing, the request is sent and this returns false. The
            // REQUEST_WRITE_AUTO_BACKUP_SD callback opens the screen once permission is granted.
            if (isExternalStorageAvailable(REQUEST_WRITE_AUTO_BACKUP_SD)) {
                launchAutoBackupIntent(tag);
            }
        } else if (tag.contentEquals("job_auto_backup_dropbox_tag")) {
            // An already enabled job skips authentication so it can still be edited or turned off.
            // Otherwise the flag is set and authentication starts, and onResume completes it.
            if (DropboxClientFactory.hasDropboxCredential(getApplicationContext()) ||
                    autoBackupIsOn(tag)) {
                launchAutoBackupIntent(tag);
            } else {
                clickedAutoBackupDropbox = true;
                DropboxClientFactory.authenticateDropbox(getApplicationContext());
            }
        } else if (tag.contentEquals("job_auto_backup_drive_tag")) {
            // Turning Drive on goes through AuthDrive first. RESULT_OK with AUTH_ON_CLICK_DRIVE
            // then opens the screen from onActivityResult.
            if (!autoBackupIsOn(tag)) {
                startActivityForResult(new Intent(this, AuthDrive.class), AUTH_ON_CLICK_DRIVE);
            } else {
                launchAutoBackupIntent(tag);
            }
        }
    }

    /**
     * Same lookup as setOnOffText, with the same expectation that the tag has a jobs-table entry.
     */
    private boolean autoBackupIsOn(String tag) {
        DBController db = DBController.getInstance(BackupRestoreActivity.this);
        db.openDB();

        HashMap<String, BackupJobData> hash = db.getJobsHash();
        BackupJobData data = hash.get(tag);
        return data.isON();
    }

    private void launchAutoBackupIntent(String tag) {
        Intent intent = new Intent(BackupRestoreActivity.this, AutomaticBackupActivity.class);
        intent.putExtra(TAG, tag);
        // Started for a result so that onActivityResult can refresh the labels of the tag that
        // comes back.
        startActivityForResult(intent, AUTO_BACKUP);
    }

    /**
     * Returns true only when storage is mounted and write permission is already held. A false
     * return after requesting means the caller must stop here. The action continues in
     * onRequestPermissionsResult under REQUEST_PERMISSION.
     */
    private boolean isExternalStorageAvailable(int REQUEST_PERMISSION) {
        if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            Toast.makeText(BackupRestoreActivity.this, R.string
                    .backup_failed_no_internal_storage, Toast.LENGTH_SHORT).show();
            return false;
        }

        boolean hasPermission = ContextCompat.checkSelfPermission(BackupRestoreActivity.this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;

        if (!hasPermission) {
            ActivityCompat.requestPermissions(BackupRestoreActivity.this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    REQUEST_PERMISSION);
            return false;
        }
        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.menu_backup_restore, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The client is reset before authenticating so the next use picks up the new credential.
        // The flag makes onResume fetch it after the user returns.
        if (id == R.id.reAuthenticateDropbox) {
            clickedAuthenticationDropbox = true;
            DropboxClientFactory.resetDropboxClient();
            DropboxClientFactory.authenticateDropbox(getApplicationContext());
        } else if (id == R.id.action_help) {
            DismissDialogFragment.newInstance(getString(R.string.help), getString(R
                    .string.help_backup_restore_message)).show(getSupportFragmentManager(),
                    "helpDialogBackupRestore");
        } else if (id == android.R.id.home) {
            // Up navigation is first offered to the superclass. If that is not handled, the
            // declared parent or MainActivity is used. CLEAR_TOP with SINGLE_TOP returns to an
            // existing instance instead of stacking a new one. The item is reported as handled
            // either way.
            if (!super.onOptionsItemSelected(item)) {
                Intent upIntent = getParentActivityIntent();
                if (upIntent == null) {
                    upIntent = new Intent(BackupRestoreActivity.this, MainActivity.class);
                }

                upIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                upIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                NavUtils.navigateUpTo(BackupRestoreActivity.this, upIntent);
            }
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * The dialog always shows three rows in a fixed order: storage at index 0, Drive at 1, Dropbox
     * at 2. The click handler depends on this order.
     */
    private void backupListDialog() {
        final AlertDialog.Builder listDialog = new AlertDialog.Builder(BackupRestoreActivity
                .this);

        listDialog.setTitle(R.string.select_backup_option);

        // Availability is checked each time the dialog opens, so installing an app takes effect
        // without restarting the screen.
        final boolean google_drive = isAppAvailable("com.google.android.apps.docs");
        final boolean dropbox = isAppAvailable("com.dropbox.android");

        ArrayList listItems = new ArrayList<CharSequence>();
        listItems.add(getString(R.string.internal_storage));
        if (google_drive) {
            listItems.add(getString(R.string.google_drive));
        } else {
            listItems.add(getString(R.string.google_drive) + "\n" + getString(R.string
                    .need_install_google_drive));
        }
        if (dropbox) {
            listItems.add(getString(R.string.dropbox));
        } else {
            listItems.add(getString(R.string.dropbox) + "\n" + getString(R.string
                    .need_install_dropbox));
        }

        ListAdapter adapter = new ArrayAdapter<CharSequence>(BackupRestoreActivity.this,
                android.R.layout.simple_list_item_1, listItems);

        // A checked index of -1 preselects no row. Tapping a row whose app is missing leaves the
        // dialog open and does nothing.
        listDialog.setSingleChoiceItems(adapter, -1, (dialog, which) -> {
            if (which == 0) {
                dialog.dismiss();
                backupSD();
            } else if (which == 1) {
                if (google_drive) {
                    dialog.dismiss();
                    // Each cloud app is sent its own MIME type string along with the shared file.
                    backupCloud("com.google.android.apps.docs", "file/");
                }
            } else if (which == 2) {
                if (dropbox) {
                    dialog.dismiss();
                    backupCloud("com.dropbox.android", "*/*");
                }
            }

        });

        listDialog.setNegativeButton(R.string.cancel, (dialog, which) -> dialog.dismiss());
        listDialog.show();
    }

    /**
     * Same rows, index mapping and missing-app handling as backupListDialog, but each row starts a
     * restore.
     */
    private void restoreListDialog() {
        final AlertDialog.Builder listDialog = new AlertDialog.Builder(BackupRestoreActivity
                .this);
        listDialog.setTitle(R.string.select_restore_option);

        final boolean google_drive = isAppAvailable("com.google.android.apps.docs");
        final boolean dropbox = isAppAvailable("com.dropbox.android");

        ArrayList listItems = new ArrayList<CharSequence>();
        listItems.add(getString(R.string.internal_storage));
        if (google_drive) {
            listItems.add(getString(R.string.google_drive));
        } else {
            listItems.add(getString(R.string.google_drive) + "\n" + getString(R.string
                    .need_install_google_drive));
        }
        if (dropbox) {
            listItems.add(getString(R.string.dropbox));
        } else {
            listItems.add(getString(R.string.dropbox) + "\n" + getString(R.string
                    .need_install_dropbox));
        }

        ListAdapter adapter = new ArrayAdapter<CharSequence>(BackupRestoreActivity.this,
                android.R.layout.simple_list_item_1, listItems);

        listDialog.setSingleChoiceItems(adapter, -1, (dialog, which) -> {
            if (which == 0) {
                dialog.dismiss();
                restoreSD();
            } else if (which == 1) {
                if (google_drive) {
                    dialog.dismiss();
                    restoreDrive();
                }
            } else if (which == 2) {
                if (dropbox) {
                    dialog.dismiss();
                    restoreDropbox();
                }
            }
        });

        listDialog.setNegativeButton(R.string.cancel, (dialog, which) -> dialog.dismiss());
        listDialog.show();
    }

    /**
     * getPackageInfo throws NameNotFoundException when the package is not installed, and that is
     * treated as unavailable.
     */
    private boolean isAppAvailable(String packageName) {
        PackageManager pm = BackupRestoreActivity.this.getApplicationContext().getPackageManager();
        try {
            pm.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    private void backupCloud(String appPackage, String type) {

        Context context = getApplicationContext();
        // Called before the database file is copied, as processBackupSD also does.
        Utils.backupSettings(context);

        File db = context.getDatabasePath("checkbook.db");
        // The database is copied into the app's files directory so FileProvider can expose it as a
        // content URI. The authority string must match the provider declared for the app.
        File backupDBFile = new File(context.getFilesDir(), "backupDB/checkbook.db");

        try {
            // The return value of mkdirs is ignored. If the folder cannot be created, copyFile
            // fails and the IOException branch reports it.
            backupDBFile.getParentFile().mkdirs();
            FileUtils.copyFile(db, backupDBFile);
        } catch (IOException e) {
            e.printStackTrace();
            Log.e("BackupRestoreActivity", "Not able to copy database to FilesDir.");
            Toast.makeText(BackupRestoreActivity.this, R.string.backup_failed, Toast.LENGTH_SHORT)
                    .show();
            return;
        }

        Uri contentUri = FileProvider.getUriForFile(getApplicationContext(),
                "com.bramerex.checkbook.android.fileprovider", backupDBFile);

        Intent share = new Intent();
        share.setAction(Intent.ACTION_SEND);
        share.putExtra(Intent.EXTRA_STREAM, contentUri);
        share.setType(type);
        // setPackage limits the share to the chosen cloud app, so no chooser appears.
        share.setPackage(appPackage);

        startActivity(share);
    }

    private void restoreDrive() {
        shareIntent = new Intent();
        // No storage permission is requested for Drive. The picked item comes back under
        // RESTORE_CLOUD.
        shareIntent.setAction(Intent.ACTION_PICK);
        shareIntent.setPackage("com.google.android.apps.docs");

        startActivityForResult(shareIntent, RESTORE_CLOUD);
    }

    private void restoreDropbox() {
        shareIntent = new Intent();
        shareIntent.setAction(Intent.ACTION_GET_CONTENT);
        shareIntent.setPackage("com.dropbox.android");
        // Dropbox is offered any file type. The read permission is requested first, and on grant
        // the permission callback starts this stored intent.
        shareIntent.setType("*/*");

        if (readPermission(REQUEST_READ_RESTORE_DROPBOX)) {
            startActivityForResult(shareIntent, RESTORE_CLOUD);
        }
    }

    private void restoreSD() {
        if (readPermission(REQUEST_READ_RESTORE_SD)) {
            processRestoreSD();
        }
    }

    /**
     * Lists the files in the storage backup folder, and restoring one starts at once when the user
     * taps it.
     */
    private void processRestoreSD() {
        final ArrayList<File> backupList = new ArrayList<>();

        // On Android 10 and later the shown folder path gets an extra prefix, because backups
        // there live in app-specific storage.
        String backupFolderSDTitle = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ?
                getString(R.string.backup_folder_sd_title_Q) + " > " : "";
        backupFolderSDTitle += getString(R.string.backup_folder_sd_title);

        final AlertDialog.Builder backupListDialog = new AlertDialog.Builder(BackupRestoreActivity
                .this);

        // Html.fromHtml with a mode flag exists only from API 24. Older versions use the
        // single-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            backupListDialog.setTitle(Html.fromHtml("<small>" + getString(R.string
                    .select_file_restore_from) + "<br>" + backupFolderSDTitle + "</small>", Html
                    .FROM_HTML_MODE_LEGACY));
        } else {
            //noinspection deprecation
            backupListDialog.setTitle(Html.fromHtml("<small>" + getString(R.string
                    .select_file_restore_from) + "<br>" + backupFolderSDTitle + "</small>"));
        }

        String path;
        // Before Android 10 the folder sits under the public storage root. From Android 10 on it
        // sits under the app's external files folder. This must match processBackupSD so restores
        // find what backups wrote.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            path = Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + getString
                    (R.string.backup_folder_sd);
        } else {
            //Use app-specific external storage
            File backupDir = getExternalFilesDir(null);
            if (backupDir == null) {
                Log.e("BackupRestoreActivity", "Could not get external dir.");
                Toast.makeText(BackupRestoreActivity.this, R.string.restore_failed, Toast.LENGTH_SHORT).show();
                return;
            }
            path = backupDir.toString() + "/" +  getString(R.string.backup_folder_sd);
        }

        File backupDir = new File(path);

        // mkdirs returns false when the folder already exists, so the exists check keeps that case
        // from being reported as a failure.
        if (!(backupDir.mkdirs() || backupDir.exists())) {
            new FileNotFoundException().printStackTrace();
            Log.e("BackupRestoreActivity", "Could not create backup dir path.");
            Toast.makeText(BackupRestoreActivity.this, R.string.restore_failed, Toast.LENGTH_SHORT).show();
            return;
        }

        ArrayList<CharSequence> fileNamesList = new ArrayList<>();
        //list of files in the backup folder
        for (File child : backupDir.listFiles()) {
            if (child.isFile()) {
                backupList.add(child);
                fileNamesList.add(child.getName());
            }
        }

        ListAdapter adapter = new ArrayAdapter<CharSequence>(BackupRestoreActivity.this,
                android.R.layout.simple_list_item_1, fileNamesList);

        // No confirmation is asked before the restore. An empty folder gives a dialog with only
        // the cancel button.
        backupListDialog.setSingleChoiceItems(adapter, -1, (dialog, which) -> {
            File db = backupList.get(which);

            try {
                restoreDB(new FileInputStream(db));
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                Log.e("BackupRestoreActivity", "File not found.");
                Toast.makeText(BackupRestoreActivity.this, R.string.restore_failed, Toast.LENGTH_SHORT).show();
            }

            dialog.dismiss();
        });

        backupListDialog.setNegativeButton(R.string.cancel, (dialog, which) -> dialog.dismiss());
        backupListDialog.show();
    }

    /**
     * Returns true only when storage is mounted and read permission is held. Otherwise it requests
     * the permission under REQUEST_PERMISSION and returns false, and the callback resumes the
     * restore.
     */
    private boolean readPermission(int REQUEST_PERMISSION) {
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            Toast.makeText(BackupRestoreActivity.this, R.string
                    .restore_failed_no_internal_storage, Toast.LENGTH_SHORT).show();

            return false;
        } else {
            boolean hasPermission = (ContextCompat.checkSelfPermission(BackupRestoreActivity.this,
                    Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED);

            if (!hasPermission) {
                ActivityCompat.requestPermissions(BackupRestoreActivity.this,
                        new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, REQUEST_PERMISSION);
            }

            return hasPermission;
        }
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Results that are not RESULT_OK are ignored for all three request codes.
        if ((resultCode == Activity.RESULT_OK) && (requestCode == RESTORE_CLOUD)) {
            Uri returnUri = data.getData();
            if (returnUri == null) {
                Log.e("BackupRestoreActivity", "Cloud restore: null URI.");
                Toast.makeText(BackupRestoreActivity.this, R.string.restore_failed, Toast
                        .LENGTH_SHORT).show();
                return;
            }

            Log.d("****uri****", returnUri.toString());

            FileInputStream db;
            try {
                // The picked content URI is opened through the content resolver. A missing file
                // reports failure and ends before any change to the database.
                db = (FileInputStream) getContentResolver().openInputStream(returnUri);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                Log.e("BackupRestoreActivity", "File not found in cloud.");
                Toast.makeText(BackupRestoreActivity.this, R.string.restore_failed, Toast.LENGTH_SHORT).show();
                return;
            }

            restoreDB(db);
        } else if ((resultCode == Activity.RESULT_OK) && (requestCode == AUTO_BACKUP)) {
            // The auto-backup screen returns the tag it edited, so only that job's labels are
            // refreshed.
            String tag = data.getStringExtra(TAG);
            setOnOffText(tag);
        } else if ((resultCode == Activity.RESULT_OK) && (requestCode == AUTH_ON_CLICK_DRIVE)) {
            launchAutoBackupIntent("job_auto_backup_drive_tag");
        }
    }

    /**
     * Steps in order: save the current locale, copy the stream to a temp file, validate it, close
     * the database, overwrite the live file, reopen it, then sync preferences, fix the locale,
     * reschedule jobs and relaunch. Any failure before the overwrite leaves the current database
     * untouched.
     */
    public void restoreDB(FileInputStream restoredDB) {
        DBController db = DBController.getInstance(BackupRestoreActivity.this);
        db.openDB();
        Locale temp_locale;
        Gson gson = new Gson();
        // The current locale is read before anything is replaced, so it can be written back if the
        // restored one turns out unusable.
        String gson_locale = db.getColumnGeneral("column_general_seven");
        Locale backupLocale = gson.fromJson(gson_locale, Locale.class);
        //Get temporary location
        File tempDBFile = new File(BackupRestoreActivity.this.getDir("tmp", Context.MODE_PRIVATE),
                "temp.db");

        //Copy input stream to temporary file
        try {
            FileUtils.copyFile(restoredDB, new FileOutputStream(tempDBFile));
        } catch (IOException e) {
            e.printStackTrace();
            Log.e("BackupRestoreActivity", "Not able to copy database into internal tmp.");
            Toast.makeText(BackupRestoreActivity.this, R.string.restore_failed, Toast.LENGTH_SHORT).show();
            return;
        }

        // A file that fails validation is deleted here. The finally block below covers deletion on
        // the copy path.
        if (!checkValidFileDB(tempDBFile)) {
            Toast.makeText(BackupRestoreActivity.this, R.string.wrong_file_restore_failed,
                    Toast.LENGTH_SHORT).show();
            //delete tempDB file
            if (!tempDBFile.delete()) {
                Log.e("BackupRestoreActivity", "Could not delete tempDB");
            }
            return;
        }

        File internalDB = getApplicationContext().getDatabasePath("checkbook.db");
        // The database is closed before its file is overwritten, and the reopen below then reads
        // the restored contents.
        db.closeDB();
        try {
            FileUtils.copyFile(tempDBFile, internalDB);
        } catch (IOException e) {
            e.printStackTrace();
            Log.e("BackupRestoreActivity", "Not able to copy temp file to database.");
            Toast.makeText(BackupRestoreActivity.this, R.string.restore_failed,
                    Toast.LENGTH_SHORT).show();
            return;
        } finally {
            //delete tempDB file
            if (!tempDBFile.delete()) {
                Log.e("BackupRestoreActivity", "Could not delete tempDB");
            }
        }

        db = DBController.getInstance(BackupRestoreActivity.this);
        db.openDB();

        //Update current account from the restored database
        String rst_account = db.getColumnGeneral("column_general_three");
        // Expects column_general_three to hold an integer account id. It becomes the current
        // account in TinyDB.
        mTinyDB.putInt("currentAccount", Integer.parseInt(rst_account));

        //Put restored flag_dont_show if it's not the default
        String rst_flag = db.getColumnGeneral("column_general_five");
        // "-1" marks the default, which leaves the existing flag_dont_show preference as it is.
        if (!rst_flag.contentEquals("-1")) {
            mTinyDB.putBoolean("flag_dont_show", Boolean.parseBoolean(rst_flag));
        }

        //Keep the previous locale if the restored one has no valid currency
        try {
            gson_locale = db.getColumnGeneral("column_general_seven");
            temp_locale = gson.fromJson(gson_locale, Locale.class);
            // Currency.getInstance throws IllegalArgumentException for an unsupported country and
            // returns null for a locale with no currency. Both cases put back the locale saved
            // before the restore.
            Currency currentCurrency = Currency.getInstance(temp_locale);
            if (currentCurrency == null) {
                db.updateColumnGeneral("column_general_seven", gson.toJson(backupLocale));
            }
        } catch (IllegalArgumentException ex) {
            db.updateColumnGeneral("column_general_seven", gson.toJson(backupLocale));
        }

        // All jobs are cancelled and then scheduled again for every tag, now that the restored
        // database is open.
        SimpleJobManager.cancelAllJobs();
        SimpleJobManager.schedulePeriodicJobAllTags(this);

        Toast.makeText(BackupRestoreActivity.this, R.string.restore_successful, Toast
                .LENGTH_SHORT).show();

        // Restart app
        Intent mStartActivity = getBaseContext().getPackageManager()
                .getLaunchIntentForPackage(getBaseContext().getPackageName());
        if (mStartActivity != null) {
            mStartActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(mStartActivity);
        }
    }

    /**
     * A file passes only if it opens as SQLite, has general_table with the marker column, and its
     * first row holds the expected marker string. Every failure path closes what it opened and
     * returns false.
     */
    private boolean checkValidFileDB(File file) {
        SQLiteDatabase sqLiteDatabase;
        //Check if file has proper database table column
        try {
            // Read-only opening keeps validation from changing the candidate file.
            sqLiteDatabase = SQLiteDatabase.openDatabase(file.getPath(), null, SQLiteDatabase
                    .OPEN_READONLY);
        } catch (SQLiteException e) {
            e.printStackTrace();
            Log.e("BackupRestoreActivity", "Not able to open temp database.");
            return false;
        }

        Cursor cursor;

        try {
            // The query fails if the file is not a database or lacks the table or column.
            cursor = sqLiteDatabase.query("general_table",
                    new String[]{"_id", "column_general_four"}, null, null, null, null, null);
        } catch (SQLiteException e) {
            // Wrong database.
            Log.d("BackupRestoreActivity", "Wrong file, not an sqlite database.");
            sqLiteDatabase.close();
            return false;
        }

        // Only the first row of general_table is checked for the marker.
        cursor.moveToFirst();
        String appString = cursor.getString(cursor
                .getColumnIndex("column_general_four"));
        if (!appString.contentEquals("volkroncheckbookapp")) {
            Log.d("BackupRestoreActivity", "Wrong database.");
            cursor.close();
            sqLiteDatabase.close();
            return false;
        }

        cursor.close();
        sqLiteDatabase.close();

        //Likely a proper file, lets do restore
        return true;
    }

    /**
     * Same checks as isExternalStorageAvailable, but under REQUEST_WRITE_BACKUP_SD. On grant, the
     * permission callback calls processBackupSD.
     */
    private void backupSD() {
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            Toast.makeText(BackupRestoreActivity.this, R.string
                    .backup_failed_no_internal_storage, Toast.LENGTH_SHORT).show();
            return;
        }

        boolean hasPermission = (ContextCompat.checkSelfPermission(BackupRestoreActivity.this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED);

        if (!hasPermission) {
            ActivityCompat.requestPermissions(BackupRestoreActivity.this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    REQUEST_WRITE_BACKUP_SD);
        } else {
            processBackupSD();
        }
    }

    private void processBackupSD() {
        Context context = getApplicationContext();
        // Called before the database is copied, as backupCloud also does.
        Utils.backupSettings(context);

        AlertDialog.Builder editTextDialog = new AlertDialog.Builder(BackupRestoreActivity.this);
        editTextDialog.setTitle(R.string.enter_name_for_backup_file);

        final EditText backupNameInput = new EditText(BackupRestoreActivity.this);
        // The hint is only shown in the field. The actual default comes from the empty-name check
        // when OK is pressed.
        backupNameInput.setHint("checkbook.db");
        backupNameInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
        editTextDialog.setView(backupNameInput);

        editTextDialog.setPositiveButton(R.string.ok, (dialog, which) -> {
            String path;
            // Same folder choice as processRestoreSD, so files written here appear in the restore
            // list.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                path = Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + getString
                        (R.string.backup_folder_sd);
            } else {
                //Use app-specific external storage
                File backupDir = getExternalFilesDir(null);
                if (backupDir == null) {
                    Log.e("BackupRestoreActivity", "Could not get external dir.");
                    Toast.makeText(BackupRestoreActivity.this, R.string.backup_failed, Toast.LENGTH_SHORT).show();
                    return;
                }
                path = backupDir.toString() + "/" +  getString(R.string.backup_folder_sd);
            }

            File backupDir = new File(path);
            // The return value is ignored. A folder that cannot be created makes the later copy
            // fail, and that failure is reported.
            backupDir.mkdirs();

            String fileName = backupNameInput.getText().toString();
            // An empty name falls back to "checkbook.db". Whatever the user typed is used as the
            // file name unchanged.
            fileName = fileName.isEmpty() ? "checkbook.db" : fileName;
            File backupDBFile = new File(backupDir, fileName);

            File db = getApplicationContext().getDatabasePath("checkbook.db");
            // An existing file with that name is replaced only after the user confirms.
            if (backupDBFile.exists()) {
                askOverWrite(db, backupDBFile);
            } else {
                copyDBFile(db, backupDBFile);
            }
        });

        editTextDialog.setNegativeButton(getString(R.string.cancel), (dialog, which) -> dialog
                .dismiss());

        // showSoftInput is posted so it runs after the view is attached to the dialog window.
        // requestFocus after show triggers this listener and opens the keyboard.
        backupNameInput.setOnFocusChangeListener((v, hasFocus) -> backupNameInput.post(() -> {
            InputMethodManager inputMethodManager = (InputMethodManager) getSystemService
                    (Context.INPUT_METHOD_SERVICE);
            if (inputMethodManager != null) {
                inputMethodManager.showSoftInput(backupNameInput, InputMethodManager
                        .SHOW_IMPLICIT);
            }
        }));

        editTextDialog.show();
        backupNameInput.requestFocus();
    }

    private void askOverWrite(File dbFile, File backupDBFile) {
        AlertDialog.Builder confirmOverWriteDialog = new AlertDialog.Builder(BackupRestoreActivity
                .this);
        confirmOverWriteDialog.setTitle(R.string.file_already_exists);
        confirmOverWriteDialog.setMessage(getString(R.string.a_file) + " " + "'" + backupDBFile
                .getName() + "' " + getString(R.string.already_exists));

        // Only the replace button copies. Cancel leaves the existing backup as it is.
        confirmOverWriteDialog.setPositiveButton(R.string.replace, (dialog, which) -> {
            copyDBFile(dbFile, backupDBFile);
            dialog.dismiss();

        });
        confirmOverWriteDialog.setNegativeButton(getString(R.string.cancel),
                (dialog, which) -> dialog.dismiss());
        confirmOverWriteDialog.show();
    }

    private void copyDBFile(File dbFile, File backupDBFile) {
        DBController db = DBController.getInstance(BackupRestoreActivity.this);

        // copyDB returns false on failure, and nothing more is done in that case.
        if (!db.copyDB(dbFile, backupDBFile)) {
            Log.e("BackupRestoreActivity", ("Not able to copy database into"
                                                    + " internal database."));
            Toast.makeText(BackupRestoreActivity.this, R.string.backup_failed, Toast.LENGTH_SHORT)
                    .show();
            return;
        }
        // Asks the media scanner to index the new file so other apps and file browsers can see it.
        sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
                Uri.fromFile(backupDBFile)));

        // The success message builds the same folder title as the restore dialog, followed by the
        // file name.
        String backupFolderSDTitle = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ?
                getString(R.string.backup_folder_sd_title_Q) + " > " : "";
        backupFolderSDTitle += getString(R.string.backup_folder_sd_title);
        DismissDialogFragment.newInstance(getString(R.string.backup_successful),
                getString(R.string.save_to_internal_storage_in) + "\n"
                        + backupFolderSDTitle + " > " + backupDBFile.getName()
        ).show(getSupportFragmentManager(), "helpDialogBackupRestore");
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Each code resumes the action that asked for the permission. Only the first result is
        // checked because each request asks for a single permission. An empty result array, as
        // from a cancelled request, counts as denied.
        switch (requestCode) {

            case REQUEST_WRITE_BACKUP_SD: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager
                        .PERMISSION_GRANTED) {
                    processBackupSD();
                } else {
                    Toast.makeText(BackupRestoreActivity.this, getString(R
                                    .string.app_not_allowed_to_write),
                            Toast.LENGTH_LONG).show();
                }
                break;
            }

            case REQUEST_READ_RESTORE_DROPBOX: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startActivityForResult(shareIntent, RESTORE_CLOUD);
                } else {
                    Toast.makeText(BackupRestoreActivity.this,
                            getString(R.string.app_not_allowed_to_read),
                            Toast.LENGTH_LONG).show();
                }
                break;
            }

            case REQUEST_READ_RESTORE_SD: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    processRestoreSD();
                } else {
                    Toast.makeText(BackupRestoreActivity.this,
                            getString(R.string.app_not_allowed_to_read),
                            Toast.LENGTH_LONG).show();
                }
                break;
            }

            case REQUEST_WRITE_AUTO_BACKUP_SD: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    launchAutoBackupIntent("job_auto_backup_sd_tag");
                } else {
                    Toast.makeText(this, getString(R.string.app_not_allowed_to_write),
                            Toast.LENGTH_LONG).show();
                }
                break;
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Both Dropbox flags are stored so a pending authentication step is finished even if the
        // activity is recreated while the user is away.
        outState.putBoolean(CLICKED_AUTHENTICATION_DROPBOX, clickedAuthenticationDropbox);
        outState.putBoolean(CLICKED_AUTO_BACKUP_DROPBOX, clickedAutoBackupDropbox);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // This runs after onStart and before onResume, so the restored flags are in place when
        // onResume reads them.
        clickedAuthenticationDropbox = savedInstanceState.getBoolean(CLICKED_AUTHENTICATION_DROPBOX, false);
        clickedAutoBackupDropbox = savedInstanceState.getBoolean(CLICKED_AUTO_BACKUP_DROPBOX, false);
    }
}
