package com.bramerex.checkbook.android.accounts;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.NavUtils;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;

import com.bramerex.checkbook.android.R;
import com.bramerex.checkbook.android.backupRestore.SimpleJobManager;
import com.bramerex.checkbook.android.database.DBController;
import com.bramerex.checkbook.android.password.PasswordActivity;
import com.bramerex.checkbook.android.tinyDB.TinyDB;
import com.bramerex.checkbook.android.transactions.TransactionHelper;
import com.bramerex.checkbook.android.utils.DecimalDigitsFilterThousandSeparator;
import com.bramerex.checkbook.android.utils.DecimalDigitsInputFilter;
import com.bramerex.checkbook.android.utils.EditTextAlwaysLast;
import com.bramerex.checkbook.android.utils.MonthFormat;
import com.bramerex.checkbook.android.utils.NumberUtil;

import java.math.BigDecimal;
import java.text.NumberFormat;
import java.util.Calendar;
import java.util.Locale;

public class AccountAddActivity
		extends PasswordActivity
{
	/**
	 * These fields are static so that DatePickerFragment, which has no reference to the activity
	 * instance, can read the chosen date and update the label.
	 */
	private static String  mDate;
	private        EditText            accountField;
	private        EditTextAlwaysLast  startBalView;
	private        SwitchCompat        expenseSwitch;
	private        DBController        dataBase;
	private static EditText            date;

	@Override
	protected void onCreate (Bundle savedInstanceState)
	{
		super.onCreate (savedInstanceState);
		setContentView (R.layout.activity_account_add);
		// The result is cancelled by default, so closing or backing out reports no change. Only a
		// completed save switches it to RESULT_OK.
		setResult (RESULT_CANCELED);

		Toolbar toolbar = findViewById (R.id.toolbar);
		setSupportActionBar (toolbar);

		ActionBar actionBar = getSupportActionBar ();
		if (actionBar != null)
		{
			actionBar.setDisplayHomeAsUpEnabled (true);
			actionBar.setHomeAsUpIndicator (R.drawable.ic_close_white_24px);
		}

		dataBase = DBController.getInstance (this);
		dataBase.openDB ();

		startBalView = findViewById (R.id.addStartBalAccount);
		if (dataBase.isAutoDecimal ())
		{
			// The listener is attached before setText("0.00"), so the initial value is also run
			// through the locale formatter.
			startBalView.addTextChangedListener (textListener);
			DecimalDigitsFilterThousandSeparator filters = new DecimalDigitsFilterThousandSeparator ();
			startBalView.setFilters (new InputFilter[]{filters});
			startBalView.setText ("0.00");
		}
		else
		{
			startBalView.setFilters (new InputFilter[]{new DecimalDigitsInputFilter (this)});
		}

		accountField = findViewById (R.id.editTextAccount);
		accountField.requestFocus ();
		expenseSwitch = findViewById (R.id.expenseSwitchAddAccount);
		// The switch starts checked, which uses the deposit colours. Its checked state is later
		// sent as the "expense" extra.
		expenseSwitch.setChecked (true);
		int SwitchColor = ContextCompat.getColor (this, R.color.colorDepositsSwitch);
		int TrackColor = ContextCompat.getColor (this, R.color.colorDepositsTrack);
		expenseSwitch.getThumbDrawable ().setColorFilter (SwitchColor, PorterDuff.Mode.MULTIPLY);
		expenseSwitch.getTrackDrawable ().setColorFilter (TrackColor, PorterDuff.Mode.MULTIPLY);
		setExpenseSwitchListener ();

		Calendar cal = Calendar.getInstance ();
		int day = cal.get (Calendar.DAY_OF_MONTH);
		int month = cal.get (Calendar.MONTH);
		int year = cal.get (Calendar.YEAR);
		int hour = cal.get (Calendar.HOUR_OF_DAY);
		int minute = cal.get (Calendar.MINUTE);
		int second = cal.get (Calendar.SECOND);

		date = findViewById (R.id.dateAddAccount);

		// Create a pretty date to display to the user
		date.setText (String.format (Locale.US,
		                             "%s %02d, %d",
		                             MonthFormat.ToString (this, month + 1),
		                             day,
		                             year
		));
		// Create a yyyyMMddHHmmss string for the date picker
		mDate = String.format (Locale.US,
		                       "%d%02d%02d%02d%02d%02d",
		                       year,
		                       (month + 1),
		                       day,
		                       hour,
		                       minute,
		                       second
		);

		date.setOnClickListener (v -> {
			DatePickerFragment newFragment = new DatePickerFragment ();
			newFragment.show (getSupportFragmentManager (), "datePicker");
		});
	}

	private void setExpenseSwitchListener ()
	{
		// These colours must match the ones set in onCreate so that the initial and toggled states
		// look consistent.
		expenseSwitch.setOnCheckedChangeListener ((buttonView, isChecked) -> {
			if (isChecked)
			{
				int DepoColor = ContextCompat.getColor (this, R.color.colorDepositsSwitch);
				int DepoTrack = ContextCompat.getColor (this, R.color.colorDepositsTrack);
				expenseSwitch.getThumbDrawable ().setColorFilter (DepoColor, PorterDuff.Mode.MULTIPLY);
				expenseSwitch.getTrackDrawable ().setColorFilter (DepoTrack, PorterDuff.Mode.MULTIPLY);
			}
			else
			{
				int PayColor = ContextCompat.getColor (this, R.color.colorPaymentsSwitch);
				int PayTrack = ContextCompat.getColor (this, R.color.colorPaymentsTrack);
				expenseSwitch.getThumbDrawable ().setColorFilter (PayColor, PorterDuff.Mode.MULTIPLY);
				expenseSwitch.getTrackDrawable ().setColorFilter (PayTrack, PorterDuff.Mode.MULTIPLY);
			}
		});
	}

	@Override
	public boolean onCreateOptionsMenu (Menu menu)
	{
		super.onCreateOptionsMenu (menu);
		getMenuInflater ().inflate (R.menu.menu_accounts_save, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected (MenuItem item)
	{
		int itemId = item.getItemId ();
		if (itemId == R.id.action_save)
		{
			String name = accountField.getText ().toString ();
			String startingBalance = startBalView.getText ().toString ();

			if (dataBase.isAutoDecimal ())
			{
				// Auto-decimal input is kept as digits only, with the last two digits as cents.
				// For example "1,234.56" becomes "123456", which is 123456.00 after setScale and
				// 1234.56 after dividing by 100. divide takes the ROUND_FLOOR rounding mode, not
				// a scale, so the result keeps scale 2.
				startingBalance = startingBalance.replaceAll ("[^\\d]", "");
				// Try to save as BigDecimal
				startingBalance = (new BigDecimal (startingBalance)
						.setScale (2, BigDecimal.ROUND_FLOOR)
						.divide (new BigDecimal (100), BigDecimal.ROUND_FLOOR)
						.toPlainString ());
			}
			else
			{
				if (startingBalance.contains (","))
				{
					startingBalance = startingBalance.replace (",", ".");
				}
			}
			if (name.isEmpty ())
			{
				Toast.makeText (getApplicationContext (), R.string.please_enter_account_name, Toast.LENGTH_LONG).show ();
			}
			else if (dataBase.AccountsListContains (name))
			{
				AccountAddActivity.DismissDialog missingInput = new AccountAddActivity.DismissDialog ();
				missingInput.show (getSupportFragmentManager (), "DismissDialog");
			}
			else if (!startingBalance.isEmpty () && startingBalance.contentEquals ("."))
			{
				Toast.makeText (getApplicationContext (), R.string.enter_valid_amount, Toast.LENGTH_LONG).show ();
			}
			else
			{
				// Update the database
				int accountId = dataBase.addAccount (name);
				// Get the size of the cursor
				// If the cursor is only ever going to be 1 at this
				// point in the code, then the account ID needs to be set to this account
				Cursor accounts = dataBase.getCursorAccountsPosOrdered ();
				if (accounts.getCount () == 1)
				{
					TinyDB tinydb = new TinyDB (getApplicationContext ());
					tinydb.putInt ("currentAccount", accountId);
				}
				// Update the position so it is at the end
				String lastPosition = String.valueOf (accounts.getCount () - 1);
				accounts.close ();
				dataBase.updateColumnAccount (accountId, "account_position", lastPosition);
				// Only add a starting balance transaction if one was entered
				if (!startingBalance.isEmpty ())
				{
					Intent i = new Intent ();
					i.putExtra ("money", startingBalance);
					i.putExtra ("date", mDate);
					i.putExtra ("cleared", true);
					i.putExtra ("expense", expenseSwitch.isChecked ());
					i.putExtra ("note", "");
					i.putExtra ("check", "");
					i.putExtra ("payee", getString (R.string.starting_balance2));
					i.putExtra ("category", getString (R.string.starting_balance2));

					// The payee and category are created first so that the starting-balance
					// transaction refers to entries that exist.
					if (!dataBase.payeeListContains (getString (R.string.starting_balance2)))
					{
						dataBase.insertPayee (getString (R.string.starting_balance2), "");
					}
					// add the category to the database
					if (!dataBase.categoryListContains (getString (R.string.starting_balance2)))
					{
						dataBase.insertCategory (getString (R.string.starting_balance2));
					}

					String startBalanceId = TransactionHelper.add (this, i, accountId);
					// The id of the starting-balance transaction is stored in the account's
					// checkbox_show column.
					dataBase.updateColumnAccount (accountId, "checkbox_show", startBalanceId);
				}

				// The job is scheduled only after every database write for the new account has
				// been made.
				SimpleJobManager.scheduleOneTimeJobAllTags (this);

				setResult (RESULT_OK);
				finish ();
			}
		}
		else if (itemId == android.R.id.home)
		{
			// Navigate up to the parent activity, falling back to AccountsActivity
			if (!super.onOptionsItemSelected (item))
			{
				Intent upIntent = getParentActivityIntent ();
				if (upIntent == null)
				{
					upIntent = new Intent (this, AccountsActivity.class);
				}
				upIntent.addFlags (Intent.FLAG_ACTIVITY_SINGLE_TOP);
				upIntent.addFlags (Intent.FLAG_ACTIVITY_CLEAR_TOP);
				NavUtils.navigateUpTo (this, upIntent);
			}
			return true;
		}
		return super.onOptionsItemSelected (item);
	}

	// region Class DismissDialog
	public static class DismissDialog
			extends DialogFragment
	{
		@Override
		public Dialog onCreateDialog (Bundle savedInstanceState)
		{
			// Use the Builder class for convenient dialog construction
			AlertDialog.Builder builder = new AlertDialog.Builder (getActivity ());

			builder.setMessage (getString (R.string.account_name_already_exists));
			builder.setPositiveButton (R.string.dismiss, (dialog, id) -> {
				dialog.dismiss ();
			});
			// Create the AlertDialog object and return it
			return builder.create ();
		}
	}
	// endregion

	// region Class ("DatePickerFragment")
	public static class DatePickerFragment
			extends DialogFragment
			implements DatePickerDialog.OnDateSetListener
	{
		@Override
		public Dialog onCreateDialog (Bundle savedInstanceState)
		{
			// mDate is read as yyyyMMddHHmmss with a four-digit year and a one-based month.
			// DatePickerDialog expects a zero-based month, hence month - 1.
			int year = Integer.parseInt (AccountAddActivity.mDate.substring (0, 4));
			int month = Integer.parseInt (AccountAddActivity.mDate.substring (4, 6));
			int day = Integer.parseInt (AccountAddActivity.mDate.substring (6, 8));

			// Create a new instance of DatePickerDialog
			// and return it
			//noinspection MagicConstant
			return new DatePickerDialog (getActivity (),
			                             this,
			                             year,
			                             month - 1,
			                             day);
		}

		public void onDateSet (DatePicker view, int year, int monthOfYear, int dayOfMonth)
		{
			int mins = 0;
			int secs = 0;
			int hour = 0;
			int new_monthOfYear = monthOfYear + 1;

			// The month stays zero-based here and in systemDate, so the two fixed-width yyyyMMdd
			// numbers compare correctly even though neither is a real calendar month.
			String formattedDate = String.format (Locale.US, "%d%02d%02d", year, monthOfYear, dayOfMonth);
			Calendar c = Calendar.getInstance ();
			String systemDate = String.format (Locale.US, "%d%02d%02d", c.get (Calendar.YEAR), c.get (Calendar.MONTH), c.get (Calendar.DAY_OF_MONTH));

			// If it's in the past we want 23:59:59; if it's today we use the current time
			if (Integer.parseInt (formattedDate) < Integer.parseInt (systemDate))
			{
				hour = 23;
				mins = 59;
				secs = 59;
			}
			// If it's in the future, we want 00:00:00. That way if someone is looking for a value
			// on a specific date (that is in the future and of course with the year and month) then
			// they can find it
			else if (Integer.parseInt (formattedDate) > Integer.parseInt (systemDate))
			{
				hour = 0;
				mins = 0;
				secs = 0;
			}
			else
			{
				hour = c.get (Calendar.HOUR_OF_DAY);
				mins = c.get (Calendar.MINUTE);
				secs = c.get (Calendar.SECOND);
			}

			// Create a pretty date to display to the user
			AccountAddActivity.date.setText (String.format (Locale.US,
			                                                "%s %02d, %d",
			                                                MonthFormat.ToString (getActivity (), new_monthOfYear),
			                                                dayOfMonth,
			                                                year
			));
			// Create a yyyyMMddHHmmss string for the date picker
			AccountAddActivity.mDate = String.format (Locale.US,
			                                          "%d%02d%02d%02d%02d%02d",
			                                          year,
			                                          (new_monthOfYear),
			                                          dayOfMonth,
			                                          hour,
			                                          mins,
			                                          secs
			);
		}
	}
	// endregion

	// Used to format the balance on the fly
	TextWatcher textListener = new TextWatcher ()
	{
		@Override
		public void beforeTextChanged (CharSequence s, int start, int count, int after)
		{
			//Not implemented
		}

		@Override
		public void onTextChanged (CharSequence s, int start, int before, int count)
		{
			//Not implemented
		}

		@Override
		public void afterTextChanged (Editable s)
		{
			if (startBalView == null)
			{
				return;
			}

			String startBal = s.toString ();
			// An empty field is treated as zero so that BigDecimal gets a parsable string;
			// clearing the field shows zero instead of nothing.
			if (startBal.contentEquals (""))
			{
				startBal = "0.00";
			}

			//remove this so there is no loop
			startBalView.removeTextChangedListener (textListener);

			// remove everything that isn't a number
			startBal = startBal.replaceAll ("[^\\d]", "");
			// This uses the same digits-to-cents arithmetic as the save path. Typing "5" after
			// "0.00" yields "0005", which is shown as 0.05. Each new digit shifts the amount one
			// place left.
			BigDecimal startBalBD = (new BigDecimal (startBal)
					.setScale (2, BigDecimal.ROUND_FLOOR))
					.divide (new BigDecimal (100), BigDecimal.ROUND_FLOOR);

			NumberFormat decimalFormatter = NumberUtil.getNumberFormatDecimal (AccountAddActivity.this);
			String formatted = decimalFormatter.format (startBalBD);
			startBalView.setText (formatted);

			//add this again so other changes to the text can be used
			startBalView.addTextChangedListener (textListener);
		}
	};
}
