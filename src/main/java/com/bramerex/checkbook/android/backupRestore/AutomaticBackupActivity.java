package com.bramerex.checkbook.android.backupRestore;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.NavUtils;
import androidx.core.content.ContextCompat;

import com.bramerex.checkbook.android.R;
import com.bramerex.checkbook.android.database.DBController;
import com.bramerex.checkbook.android.password.PasswordActivity;
import com.bramerex.checkbook.android.utils.DismissDialogFragment;

import java.security.InvalidParameterException;
import java.util.HashMap;

/**
 * This activity is used for setting the auto backup parameters.
 * It handles setting the switch to on/off and setting the periodic/delayed action,
 * 	the file name and the notify option.
 *
 */
public class AutomaticBackupActivity extends PasswordActivity {

	private DBController dataBase;

	private Spinner spinnerBackupInterval, spinnerBackupDelay;
	private RadioButton periodicRadio, delayRadio;
	private TextView  autoBackupEnableView, autoBackupFolderViewTitle, intervalTextView, delayTextView, fileTextView;
	private EditText  autoBackupFileView;
	private CheckBox  checkBoxNotify;
	private SwitchCompat autoBackupSwitch;

	private HashMap<String, BackupJobData> hash;
	private BackupJobData backupJobData;

	/**
	 * Set the proper layout and gets some views.
	 * It also selects the radio buttons and two spinners with the right data according to the last backup settings.
	 * It shows the file name and the folder where the file will be saved.
     */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_automatic_backup);
		Toolbar myToolbar = findViewById(R.id.toolbar);
		setSupportActionBar(myToolbar);
		ActionBar actionBar = getSupportActionBar();

		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeAsUpIndicator(R.drawable.ic_close_white_24px);
		}

		dataBase = DBController.getInstance(this);
		dataBase.openDB();

		//The activity result is RESULT_CANCELED, so if it's canceled it will not save
		this.setResult(RESULT_CANCELED);

		spinnerBackupInterval = findViewById(R.id.auto_backup_periodic_spinner);
		spinnerBackupDelay = findViewById(R.id.auto_backup_delay_spinner);
		periodicRadio = findViewById(R.id.periodicRadioButton);
		delayRadio = findViewById(R.id.delayRadioButton);
		autoBackupSwitch = findViewById( R.id.autoBackupSwitchView );
		autoBackupEnableView = findViewById(R.id.autoBackupEnableView);
		autoBackupFolderViewTitle = findViewById(R.id.textViewAutoBackupFolderTitle);
		autoBackupFileView = findViewById(R.id.editTextAutoBackupFile);
		checkBoxNotify = findViewById( R.id.checkBox_notify_backup);
		intervalTextView = findViewById(R.id.selectIntervalTextView);
		delayTextView = findViewById(R.id.selectDelayTextView);
		fileTextView = findViewById(R.id.autoBackupFileView);


		//To be able to know which service we are working with
		String jobTag = getIntent().getStringExtra("tag");
		// Only these three tags are accepted. They are the same tags SimpleJobCreator maps to
		// jobs, and the tag is also the key into the stored jobs hash.
		if (!jobTag.contentEquals("job_auto_backup_sd_tag")
				&& !jobTag.contentEquals("job_auto_backup_dropbox_tag")
				&& !jobTag.contentEquals("job_auto_backup_drive_tag")) {
			throw new InvalidParameterException("Wrong backup TAG");
		}
		hash = dataBase.getJobsHash();
		// The rest of onCreate reads backupJobData with no null check, so the stored hash must
		// already hold an entry for this tag.
		backupJobData = hash.get(jobTag);

		String folderViewTitle = "";
		//Set the alert at the top of the screen according to the service
		if(jobTag.contentEquals("job_auto_backup_sd_tag")){
			folderViewTitle = getString(R.string.backup_will_be_saved_to_internal);
			String backupFolder = "";

			// From Android Q on, the shown path gets an extra parent title first, as in "<Q title>
			// > <sd title>".
			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
				backupFolder += getString(R.string.backup_folder_sd_title_Q);
				backupFolder += " > ";
			}
			backupFolder += getString(R.string.backup_folder_sd_title);

			folderViewTitle = folderViewTitle + " " + backupFolder;

		}else if(jobTag.contentEquals("job_auto_backup_dropbox_tag")){
			folderViewTitle = getString(R.string.backup_will_be_saved_to_dropbox);
		}else if(jobTag.contentEquals("job_auto_backup_drive_tag")){
			folderViewTitle = getString(R.string.backup_will_be_saved_to_drive);
		} else {
			throw new InvalidParameterException("Wrong backup TAG");
		}

		autoBackupFolderViewTitle.setText(folderViewTitle);

		//Retrieve the file name of the backup or display the default name
		String autoBackupFileName = backupJobData.getFile();
		// An empty stored name means none was ever saved, so the default name resource is shown
		// instead.
		if(autoBackupFileName.contentEquals("")){
			autoBackupFileView.setText(R.string.auto_backup_file_name);
		}else{
			autoBackupFileView.setText(autoBackupFileName);
		}

		//Retrieve the boolean check for displaying notifications
		checkBoxNotify.setChecked(backupJobData.isNotify());

		// prepare the adapters for selection on how frequent and when to backup the file.Set the custom layouts and assign it to the spinners

		ArrayAdapter<CharSequence> dropDownAdapter = ArrayAdapter.createFromResource(this, R.array.auto_backup_periodic_array, R.layout.simple_spinner_item);
		dropDownAdapter.setDropDownViewResource(R.layout.simple_spinner_dropdown_item);
		ArrayAdapter<CharSequence> adapterOneTime = ArrayAdapter.createFromResource(this, R.array.auto_backup_onetime_array, R.layout.simple_spinner_item);
		adapterOneTime.setDropDownViewResource(R.layout.simple_spinner_dropdown_item);
		spinnerBackupInterval.setAdapter(dropDownAdapter);
		// The stored options are item positions in the string arrays, so reordering those arrays
		// changes what every saved value means. BackupJobData defaults both options to 2, the
		// third item.
		spinnerBackupInterval.setSelection(backupJobData.getPeriodicOption());
		spinnerBackupDelay.setAdapter(adapterOneTime);
		spinnerBackupDelay.setSelection(backupJobData.getDelayOption());

		//Check the radio button and enable or disable the spinners according to the backup type (100 = periodic).
		if(backupJobData.getType() == 100){
			setPeriodic(true);
			setDelay(false);
		}else{
			setDelay(true);
			setPeriodic(false);
		}

		//On click listener to change spinner state.
		periodicRadio.setOnCheckedChangeListener((buttonView, isChecked) -> {
			if(isChecked){
				setPeriodic(true);
				setDelay(false);
			}
		});

		//On click listener for change delay spinner state.
		delayRadio.setOnCheckedChangeListener((buttonView, isChecked) -> {
			if(isChecked){
				setDelay(true);
				setPeriodic(false);
			}
		});

		//Set the text views ON or OFF.
		//Enable or disable the radio buttons, the spinners and the checkbox.
		autoBackupSwitch.setChecked(backupJobData.isON());
		autoBackupSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> AutomaticBackupActivity.this.setEnabled(isChecked));
		// Tapping the label toggles the switch, which runs the switch listener and updates the
		// enabled state.
		autoBackupEnableView.setOnClickListener(view -> autoBackupSwitch.setChecked(!autoBackupSwitch.isChecked()));
		setEnabled( backupJobData.isON() );

	}

	/**
	 * Set the delay spinner enable or disable according to its radiobutton check.
	 * @param b - enable or disable.
     */
	private void setDelay( boolean b){
		delayRadio.setChecked(b);
		spinnerBackupDelay.setEnabled( b );
		delayTextView.setEnabled( b );
	}

	/**
	 * Set the periodic spinner enable or disable according to its radiobutton check.
	 * @param b - enable or disable.
     */
	private void setPeriodic( boolean b){
		periodicRadio.setChecked( b );
		spinnerBackupInterval.setEnabled( b );
		intervalTextView.setEnabled( b );
	}

	/**
	 * Set the enable or disable of every object property. Thus including the texts, the radio buttons and the spinners.
	 * @param b - enable or disable.
     */
	private void setEnabled( boolean b){
		if(b){
			autoBackupEnableView.setText(R.string.enabled);
			autoBackupEnableView.setTextColor( ContextCompat.getColor(this, R.color.colorPrimary));
			fileTextView.setTextColor( ContextCompat.getColor(this, R.color.colorPrimary));
			periodicRadio.setTextColor( ContextCompat.getColor(this, R.color.colorBlack));
			delayRadio.setTextColor( ContextCompat.getColor(this, R.color.colorBlack));
		}else{
			autoBackupEnableView.setText(R.string.disabled);
			autoBackupEnableView.setTextColor( ContextCompat.getColor(this, R.color.colorBlack));
			fileTextView.setTextColor( ContextCompat.getColor(this, R.color.colorLightGray));
			periodicRadio.setTextColor( ContextCompat.getColor(this, R.color.colorLightGray));
			delayRadio.setTextColor( ContextCompat.getColor(this, R.color.colorLightGray));
		}

		// Disabling turns off both spinners but leaves the radio check state as it is, so
		// re-enabling rebuilds the spinner states from whichever radio is checked.
		if(b) {
			if (periodicRadio.isChecked()) {
				setPeriodic(true);
				setDelay(false);
			} else {
				setDelay(true);
				setPeriodic(false);
			}
		} else {
			spinnerBackupInterval.setEnabled(false);
			intervalTextView.setEnabled( false );
			spinnerBackupDelay.setEnabled( false );
			delayTextView.setEnabled( false );
		}

		periodicRadio.setEnabled(b);
		delayRadio.setEnabled(b);
		checkBoxNotify.setEnabled( b );
		autoBackupFolderViewTitle.setEnabled( b );
		autoBackupFileView.setEnabled( b );
	}

	/**
	 * Overrides the onCreateOptionsMenu to inflate the auto backup menu.
	 * @param menu - menu to be modified.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.menu_autobackup, menu);
		return true;
	}

	/**
	 * Overrides the onOptionsItemSelected
	 * Handles navigating to parent, showing the help or calling save().
	 * @param item - The item pressed on the options menu.
     */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		if ( id == R.id.action_save ) {
			//Save the data and close the activity.
			if( save() ){
				// RESULT_OK replaces the result of 0 set in onCreate, and the original intent
				// carrying the tag is sent back to the caller.
				this.setResult(Activity.RESULT_OK, this.getIntent());
				finish();
			}
		} else if(id == R.id.action_help){
			// Create a dialog fragment to show the help
			DismissDialogFragment customDialog = DismissDialogFragment.newInstance(
					getString(R.string.help),
					getString(R.string.help_auto_backup_message));
			// Show the dialog fragment
			customDialog.show( getSupportFragmentManager(), "helpDialogBackupRestore");
		} else if (id == android.R.id.home) {
			// Handle left on title click
			if (!super.onOptionsItemSelected(item)) {
				Intent upIntent = getParentActivityIntent();
				if ( upIntent == null ) {
					upIntent = new Intent( this, BackupRestoreActivity.class );
				}
				upIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
				upIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				NavUtils.navigateUpTo( this, upIntent );
			}
			return true;
		}
		return super.onOptionsItemSelected( item );
	}

	/**
	 * Saving all parameters related to the backups settings.
	 * This is set into a hashmap that will store the options, file names and other data to a database regarding the backups information.
     * @return Whether the saving was ok or not.
     */
	private boolean save(){

		// If the service should be activated, or deactivated
		String jobTag = this.getIntent().getStringExtra("tag");
		// Switching off cancels the job and persists the entry. setON(false) also resets the job
		// ID to -1.
		if (!autoBackupSwitch.isChecked()) {
			//Deactivate
			SimpleJobManager.cancelJob( jobTag );
			backupJobData.setON( false );
			hash.put( jobTag, backupJobData );
			dataBase.saveJobsHash( hash );
		}else{
			// Else try to activate

			// Take the file name - if it's empty leave with error
			String sFileName = autoBackupFileView.getText().toString();
			// The name is only validated when the switch is on. Turning the service off saves
			// without checking it.
			if( sFileName.isEmpty() ){
				Toast.makeText(this, R.string.file_name_cant_be_empty, Toast.LENGTH_LONG).show();
				return false;
			}

			// Get all values to store or to create
			boolean network = !jobTag.contentEquals("job_auto_backup_sd_tag");
			int periodic = spinnerBackupInterval.getSelectedItemPosition();
			int delay = spinnerBackupDelay.getSelectedItemPosition();
			// 100 = periodic, 101 = delay, matching the check in onCreate.
			int type = 100;
			if(!periodicRadio.isChecked()){
				type = 101;
			}

			// Set and save the hashmap with the job settings
			backupJobData.setON(true);
			backupJobData.setType(type);
			backupJobData.setPeriodicOption(periodic);
			backupJobData.setDelayOption(delay);
			backupJobData.setNotify(checkBoxNotify.isChecked());
			backupJobData.setNetwork(network);
			backupJobData.setFile(autoBackupFileView.getText().toString());
			// The whole map is written back, so the entries of the other services are stored again
			// unchanged. Settings are saved before any scheduling.
			hash.put(jobTag, backupJobData);
			dataBase.saveJobsHash(hash);

			// Attach the Job to JobManager
			if(periodicRadio.isChecked()) {
				SimpleJobManager.schedulePeriodicJob(jobTag, backupJobData);
			}else {
				SimpleJobManager.scheduleOneTimeJob(jobTag, backupJobData);
			}
		}

		// All was ok
		return true;
	}
}
