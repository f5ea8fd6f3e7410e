/*
 * Lets the user move an amount between two accounts by recording two transactions, one against the
 * source account and one against the destination, then finishing with RESULT_OK. onCreate binds
 * the views and opens the database, and initLayout wires up amount formatting, the account and
 * category pick dialogs, category autocomplete and the date picker. Picked account ids live in
 * accountFromID and accountToID, and the chosen timestamp lives in mDate as a yyyyMMddHHmmss
 * string; all three are kept across recreation through the saved-instance bundle. mDate and the
 * date field are static so the nested DatePickerFragment can read and update them. The save action
 * checks the inputs, fills the launching intent and passes it to TransactionHelper.add once for
 * each account.
 */
package com.bramerex.checkbook.android.transfer;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.SimpleCursorAdapter;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.NavUtils;
import androidx.fragment.app.DialogFragment;

import com.bramerex.checkbook.android.R;
import com.bramerex.checkbook.android.database.DBController;
import com.bramerex.checkbook.android.main.MainActivity;
import com.bramerex.checkbook.android.password.PasswordActivity;
import com.bramerex.checkbook.android.transactions.TransactionHelper;
import com.bramerex.checkbook.android.utils.DecimalDigitsFilterThousandSeparator;
import com.bramerex.checkbook.android.utils.DecimalDigitsInputFilter;
import com.bramerex.checkbook.android.utils.LongToInt;
import com.bramerex.checkbook.android.utils.MonthFormat;
import com.bramerex.checkbook.android.utils.NumberUtil;

import java.math.BigDecimal;
import java.util.Calendar;
import java.util.Locale;

public class TransferActivity extends PasswordActivity {

	private DBController dataBase;

	private ImageView dateIcon;
	/**
	 * Static so the static nested DatePickerFragment can write the picked date back; each onCreate
	 * reassigns it to that instance's view.
	 */
	private static EditText date;

	/**
	 * -1 means no source account has been picked yet; the save action refuses to continue while
	 * either id is still -1.
	 */
	private int accountFromID = -1;

	private EditText accountFrom;
	private ImageView accountFromIcon;

	private int accountToID = -1;

	private EditText accountTo;
	private ImageView accountToIcon;

	private EditText money;

	private AutoCompleteTextView category;
	private ImageView categoryIcon;

	private CheckBox cleared;

	private EditText code;
	private EditText note;

	/**
	 * Transaction timestamp as yyyyMMddHHmmss with a 1-based month. initLayout and onDateSet set
	 * it, DatePickerFragment.onCreateDialog parses it back, and save sends it as the date extra.
	 */
	private static String mDate;

	/**
	 * Bundle keys for the three values kept across recreation.
	 */
	private final String DATE_STATE = "date_state";
	private final String ACCOUNT_FROM_STATE = "account_from_state";
	private final String ACCOUNT_TO_STATE = "account_to_state";

	/**
	 * Attached only in auto-decimal mode; it rewrites the amount so that typed digits fill in from
	 * the right with two implied decimal places.
	 */
	TextWatcher textListener = new TextWatcher() {
		@Override
		public void beforeTextChanged(CharSequence charSequence, int i, int i1,
                                      int i2) {
		}

		@Override
		public void onTextChanged(CharSequence charSequence, int i, int i1,
                                  int i2) {
		}

		@Override
		public void afterTextChanged(Editable editable) {
			if (money == null)
				return;

			String value = editable.toString();
			// An emptied field is treated as zero: it reduces to the digits 000 and is shown as
			// 0.00.
			if (value.contentEquals(""))
				value = "0.00";

			// Detached while the text is rewritten, because setText would otherwise call
			// afterTextChanged again without end; it is reattached after setText.
			money.removeTextChangedListener(this);

			// parse the number
			String cleanString = value.replaceAll("[^\\d]", "");
			// Every non-digit, separators included, is dropped and the digits are read as cents.
			// Typing 5 after 12.34 gives 12345, which is scaled and divided by 100 to give 123.45;
			// deleting a digit shifts the value back the other way.
			BigDecimal parsed = new BigDecimal(cleanString).setScale(
					2, BigDecimal.ROUND_FLOOR).divide(new BigDecimal(100),
					BigDecimal.ROUND_FLOOR);

			// The app's decimal format may add grouping separators, which the next pass strips
			// again before parsing.
			String formatted = NumberUtil.getNumberFormatDecimal(TransferActivity.this).format(parsed);

			money.setText(formatted);
			money.addTextChangedListener(this);
		}
	};

	// -------------------------------------------------------------------------
	// Super methods
	// -------------------------------------------------------------------------

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_transfer);

		Toolbar toolbar = findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setHomeAsUpIndicator(R.drawable.ic_close_white_24px);
		}

		// amount of money
		money = findViewById(R.id.moneyTransactionView);
		// category
		category = findViewById(R.id.categoryTextView);
		// category icon
		categoryIcon = findViewById(R.id.imageViewCategory);
		// from account
		accountFrom = findViewById(R.id.fromAccountView);
		// from account icon
		accountFromIcon = findViewById(R.id.imageViewAccountFrom);
		// Account to
		accountTo = findViewById(R.id.accountTextViewTo);
		// account to icon
		accountToIcon = findViewById(R.id.imageViewAccountTo);
		// note
		note = findViewById(R.id.noteText);
		// cleared
		cleared = findViewById(R.id.clearedCheckBox);
		// check
		code = findViewById(R.id.codeEditText);
		// date
		date = findViewById(R.id.dateText);
		// date icon
		dateIcon = findViewById(R.id.imageViewDate);

		// open the DataBase
		dataBase = DBController.getInstance(this);
		// Opened before initLayout, which reads the auto-decimal setting and sets up the category
		// search query.
		dataBase.openDB();

		// default result
		setResult(RESULT_CANCELED);

		// initLayout needs the view fields and the open database from the steps above; the result
		// stays RESULT_CANCELED unless a save succeeds.
		initLayout();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);

		getMenuInflater().inflate(R.menu.menu_transfer, menu);
		return true;
	}

	// save menu item
	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		switch (item.getItemId()) {
			case R.id.action_save:
				String amount = money.getText().toString();
				// Auto-decimal mode repeats the text watcher's digits-as-cents parse, so a shown
				// 1,234.56 becomes 1234.56. Manual mode swaps each comma for a dot, turning 12,50
				// into 12.50.
				if (dataBase.isAutoDecimal()) {
					String cleanString = amount.replaceAll("[^\\d]", "");
					BigDecimal parsed = new BigDecimal(cleanString).setScale(
							2, BigDecimal.ROUND_FLOOR).divide(
							new BigDecimal(100), BigDecimal.ROUND_FLOOR);

					amount = parsed.toPlainString();
				} else if (amount.contains(","))
					amount = amount.replace(",", ".");

				// Accounts are checked first, then the amount. An empty amount or a lone dot is
				// refused; in both cases a toast is shown and the activity stays open.
				if (accountFromID == -1 || accountToID == -1)
					Toast.makeText(getApplicationContext(),
							R.string.please_select_an_account,
							Toast.LENGTH_LONG).show();
				else if (amount.isEmpty() || amount.contentEquals("."))
					Toast.makeText(getApplicationContext(),
							R.string.pleaseEnterAmount, Toast.LENGTH_LONG)
							.show();
				else {
					// intent to submit
					Intent intent = getIntent();
					// The launching intent carries both transactions. Only expense and payee
					// change between the two add calls, so every other extra is shared by both.
					intent.putExtra("money", amount);
					intent.putExtra("date", mDate);
					intent.putExtra("cleared", cleared.isChecked());

					// note
					intent.putExtra("note", note.getText().toString());
					// check
					intent.putExtra("check", code.getText().toString());
					// category
					String cat = category.getText().toString();
					// A blank category falls back to the default string resource, and a category
					// that is not stored yet is inserted into the database.
					if (cat.isEmpty())
						cat = getString(R.string.default_);
					intent.putExtra("category", cat);
					if (!dataBase.categoryListContains(cat))
						dataBase.insertCategory(cat);

					// From account
					intent.putExtra("expense", false);
					// The source leg's payee is the transfer_to text followed by the destination
					// account's shown name; it is inserted as a payee if not already listed.
					String payee = getString(R.string.transfer_to) + " "
							+ accountTo.getText().toString();
					intent.putExtra("payee", payee);

					if (!dataBase.payeeListContains(payee))
						dataBase.insertPayee(payee, "");

					// Source leg, added against accountFromID with expense set to false.
					TransactionHelper.add(this, intent, accountFromID);

					// To account
					intent.putExtra("expense", true);
					// Destination leg: the same intent with expense switched to true and a payee
					// naming the source account, added against accountToID.
					payee = getString(R.string.transfer_from) + " "
							+ accountFrom.getText().toString();
					intent.putExtra("payee", payee);

					if (!dataBase.payeeListContains(payee))
						dataBase.insertPayee(payee, "");

					TransactionHelper.add(this, intent, accountToID);

					// Set only after both legs have been added.
					setResult(RESULT_OK);
					finish();
				}

				break;
			// Up button: if the parent class does not handle it, navigate to the declared parent
			// or to MainActivity, clearing activities above it and reusing an existing instance.
			// It returns true either way.
			case android.R.id.home:
				// button return
				if (!super.onOptionsItemSelected(item)) {
					Intent upIntent = getParentActivityIntent();
					if (upIntent == null)
						upIntent = new Intent(this, MainActivity.class);
					upIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
					upIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					NavUtils.navigateUpTo(this, upIntent);
				}
				return true;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);

		// This runs after onCreate, so the saved values replace the field defaults and the current
		// time that initLayout has just written.
		mDate = savedInstanceState.getString(DATE_STATE);
		accountFromID = savedInstanceState.getInt(ACCOUNT_FROM_STATE);
		accountToID = savedInstanceState.getInt(ACCOUNT_TO_STATE);
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		savedInstanceState.putString(DATE_STATE, mDate);
		savedInstanceState.putInt(ACCOUNT_FROM_STATE, accountFromID);
		savedInstanceState.putInt(ACCOUNT_TO_STATE, accountToID);

		super.onSaveInstanceState(savedInstanceState);
	}

	// -------------------------------------------------------------------------
	// Listeners
	// -------------------------------------------------------------------------

	private void initLayout() {

		// money
		if (dataBase.isAutoDecimal()) {
			// The watcher is attached before setText so that the initial 0.00 already passes
			// through its formatting. The thousand-separator filter then constrains further input.
			money.addTextChangedListener(textListener);
			money.setFilters(new InputFilter[] { new DecimalDigitsFilterThousandSeparator() });
			money.setText("0.00");
		} else {
			// Manual mode has no watcher; the filter alone limits what can be typed, and the
			// comma-to-dot swap happens at save time.
			money.setFilters(new InputFilter[] { new DecimalDigitsInputFilter(TransferActivity.this) });
		}
		money.requestFocus();

		// from account
		accountFrom
				.setOnClickListener(v -> accountFromListDialog());

		// from account icon
		accountFromIcon
				.setOnClickListener(v -> accountFromListDialog());

		// to account
		accountTo
				.setOnClickListener(v -> accountToListDialog());

		// to account icon
		accountToIcon
				.setOnClickListener(v -> accountToListDialog());

		// auto complete
		int[] to = new int[] { android.R.id.text1 };
		// Suggestions come from getCursorSearchCategories with the typed text once one character
		// is entered. The converter puts the category column's text into the field when a
		// suggestion is chosen.
		String[] from = new String[] { "category" };
		SimpleCursorAdapter cursorAdapter = new SimpleCursorAdapter(this,
				android.R.layout.simple_dropdown_item_1line, null, from, to,
				Integer.MIN_VALUE);

		category.setAdapter(cursorAdapter);
		category.setThreshold(1);
		// index
		cursorAdapter
				.setCursorToStringConverter(cursor -> cursor.getString(cursor
						.getColumnIndex("category")));
		// filter
		cursorAdapter.setFilterQueryProvider(constraint -> dataBase
				.getCursorSearchCategories(constraint.toString()));

		// category icon
		categoryIcon.setOnClickListener(v -> CategoryListDialog());

		// set the date
		Calendar calendar = Calendar.getInstance();
		// The form starts on the current moment; its clock time goes into mDate but not into the
		// shown text.
		int thisDay = calendar.get(Calendar.DAY_OF_MONTH);
		int thisMonth = calendar.get(Calendar.MONTH);
		int thisYear = calendar.get(Calendar.YEAR);
		int hour = calendar.get(Calendar.HOUR_OF_DAY);
		int minute = calendar.get(Calendar.MINUTE);
		int second = calendar.get(Calendar.SECOND);

		// Shown as month name, zero-padded day and year. MonthFormat takes a 1-based month while
		// Calendar.MONTH is 0-based, hence the +1 here and in mDate.
		date.setText(String.format(Locale.US, "%s %02d, %d",
				MonthFormat.ToString(TransferActivity.this, thisMonth + 1),
				thisDay, thisYear));

		// get the date format: YYYYmmddHHMMss
		mDate = String.format(Locale.US, "%d%02d%02d%02d%02d%02d", thisYear,
				thisMonth + 1, thisDay, hour, minute, second);

		// listener for the date
		date.setOnClickListener(v -> new DatePickerFragment().show(getSupportFragmentManager(), "datePicker"));
		// date icon listener
		dateIcon.setOnClickListener(v -> new DatePickerFragment().show(getSupportFragmentManager(), "datePicker"));

		// cleared check box
		cleared.setChecked(true);
		// Starts checked; the click listener keeps the label in step with the box, verified when
		// checked and unverified otherwise.
		cleared.setText(R.string.verified);
		setClearedCheckBoxListener();
	}

	private void setClearedCheckBoxListener() {

		cleared.setOnClickListener(v -> {
			CheckBox checkBox = (CheckBox) v;
			boolean isChecked = checkBox.isChecked();
			if (isChecked)
				checkBox.setText(R.string.verified);
			else
				checkBox.setText(R.string.unverified);
		});
	}

	private void accountToListDialog() {
		// A new cursor is opened each time the dialog is shown; it is closed when the dialog is
		// dismissed.
		Cursor cursor = dataBase.getCursorAccountsPosOrdered();
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.accounts);

		String[] from = new String[] { "account_name",
				"total_account" };
		int[] to = new int[] { android.R.id.text1, android.R.id.text2 };
		AccountTransferAdapter arrayAdapter = new AccountTransferAdapter(this,
				android.R.layout.simple_list_item_2, cursor, from, to);

		// Passing -1 leaves no row preselected. Tapping a row moves the cursor to it and copies
		// the account name and _id before the dialog closes; LongToInt narrows the long id into
		// the int field.
		builder.setSingleChoiceItems(arrayAdapter, -1, (dialog, which) -> {
			cursor.moveToPosition(which);

			int idx = cursor.getColumnIndex("account_name");
			accountTo.setText(cursor.getString(idx));
			accountToID = LongToInt.convert(cursor.getLong(cursor
					.getColumnIndex("_id")));

			cursor.close();
			dialog.dismiss();
		});

		builder.setNegativeButton(R.string.cancel,
				(dialog, whichButton) -> dialog.dismiss());

		builder.setOnDismissListener(dialog -> cursor.close());
		builder.show();
	}

	/**
	 * Same as accountToListDialog but for the source account, writing accountFrom and
	 * accountFromID instead.
	 */
	private void accountFromListDialog() {
		Cursor cursor = dataBase.getCursorAccountsPosOrdered();
		AlertDialog.Builder builder = new AlertDialog.Builder(TransferActivity.this);
		builder.setTitle(R.string.accounts);

		String[] from = new String[] { "account_name",
				"total_account" };
		int[] to = new int[] { android.R.id.text1, android.R.id.text2 };
		AccountTransferAdapter arrayAdapter = new AccountTransferAdapter(
				TransferActivity.this, android.R.layout.simple_list_item_2, cursor, from,
				to);
		builder.setSingleChoiceItems(arrayAdapter, -1, (dialog, which) -> {
			cursor.moveToPosition(which);

			int idx = cursor.getColumnIndex("account_name");
			accountFrom.setText(cursor.getString(idx));
			accountFromID = LongToInt.convert(cursor.getLong(cursor
					.getColumnIndex("_id")));

			cursor.close();
			dialog.dismiss();
		});
		builder.setNegativeButton(R.string.cancel,
				(dialog, whichButton) -> dialog.dismiss());

		builder.setOnDismissListener(dialog -> cursor.close());
		builder.show();

	}

	// -------------------------------------------------------------------------
	// Methods
	// -------------------------------------------------------------------------

	private void CategoryListDialog() {
		// get cursor
		Cursor cursor = dataBase.getCursorAllCategories();

		// dialog
		AlertDialog.Builder builder = new AlertDialog.Builder(
				TransferActivity.this);
		// Lists all stored categories. Picking one only fills the text field; the cursor is closed
		// on a pick and again by the dismiss listener.
		builder.setTitle(R.string.categories);

		// list view adapter
		int[] to = { android.R.id.text1 };
		String[] from = new String[] { "category" };
		SimpleCursorAdapter arrayAdapter = new SimpleCursorAdapter(
				TransferActivity.this, android.R.layout.simple_list_item_1,
				cursor, from, to,
				Integer.MIN_VALUE);

		// listener
		builder.setSingleChoiceItems(arrayAdapter, -1, (dialog, which) -> {
			cursor.moveToPosition(which);

			int idx = cursor.getColumnIndex("category");
			category.setText(cursor.getString(idx));

			cursor.close();
			dialog.dismiss();
		});
		builder.setNegativeButton(R.string.cancel,
				(dialog, whichButton) -> dialog.dismiss());

		builder.setOnDismissListener(dialog -> cursor.close());
		builder.show();
	}

	// -------------------------------------------------------------------------
	// aux class
	// -------------------------------------------------------------------------

	public static class DatePickerFragment extends DialogFragment implements
			DatePickerDialog.OnDateSetListener {

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			// Opens on the date already held in mDate: characters 0-3 are the year, 4-5 the
			// 1-based month (turned back into the dialog's 0-based month), and 6-7 the day. The
			// time part is ignored.
			final int year = Integer.parseInt(mDate.substring(0, 4));
			final int month = Integer.parseInt(mDate.substring(4, 6));
			final int day = Integer.parseInt(mDate.substring(6, 8));

			// Use the selected date as the default date in the picker
			// Create a new instance of DatePickerDialog and return it
			return new DatePickerDialog(getActivity(), this, year, month - 1,
					day);
		}

		@Override
		public void onDateSet(DatePicker view, int year, int month, int day) {
			// temp and today both hold the year, the 0-based month and the day as zero-padded
			// digits, so comparing them as integers puts the days in calendar order.
			String temp = String.format(Locale.US, "%d%02d%02d", year, month,
					day);
			Calendar calendar = Calendar.getInstance();
			String today = String.format(Locale.US, "%d%02d%02d",
					calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
					calendar.get(Calendar.DAY_OF_MONTH));

			// The time of day depends on the picked day: an earlier day gets 23:59:59, a later day
			// 00:00:00, and today gets the current clock time.
			int hour = 0;
			int minute = 0;
			int second = 0;

			if (Integer.parseInt(temp) < Integer.parseInt(today)) {
				hour = 23;
				minute = 59;
				second = 59;
			} else if (Integer.parseInt(temp) > Integer.parseInt(today)) {
				hour = 0;
				minute = 0;
				second = 0;
			} else {
				hour = calendar.get(Calendar.HOUR_OF_DAY);
				minute = calendar.get(Calendar.MINUTE);
				second = calendar.get(Calendar.SECOND);
			}

			// Writes through the static fields, so the activity's date field and saved timestamp
			// both change; the month is made 1-based here.
			date.setText(String.format(Locale.US, "%s %02d, %d",
					MonthFormat.ToString(getActivity(), month + 1), day, year));

			// get the date format: YYYYmmddHHMMss
			mDate = String.format(Locale.US, "%d%02d%02d%02d%02d%02d", year,
					month + 1, day, hour, minute, second);

		}
	}
}
