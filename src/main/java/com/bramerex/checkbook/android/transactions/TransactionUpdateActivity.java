/*
 * Edits one checkbook transaction whose fields arrive as extras on the launching intent, and
 * returns the edited values as extras on that same intent. onCreate fills the form and wires up
 * cents-style amount entry, payee and category autocompletion from the database, and date picking.
 * onOptionsItemSelected then checks the amount on save, adds any new payee or category to the
 * database and finishes with RESULT_OK, or marks the transaction for deletion. The chosen date
 * lives in the static mDate, which is shared with the nested DatePickerFragment and kept across
 * recreation through the saved instance state.
 */
package com.bramerex.checkbook.android.transactions;

import android.app.Activity;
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
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.SimpleCursorAdapter;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.NavUtils;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;

import com.bramerex.checkbook.android.R;
import com.bramerex.checkbook.android.database.DBController;
import com.bramerex.checkbook.android.main.MainActivity;
import com.bramerex.checkbook.android.password.PasswordActivity;
import com.bramerex.checkbook.android.utils.DecimalDigitsFilterThousandSeparator;
import com.bramerex.checkbook.android.utils.DecimalDigitsInputFilter;
import com.bramerex.checkbook.android.utils.DismissDialogFragment;
import com.bramerex.checkbook.android.utils.EditTextAlwaysLast;
import com.bramerex.checkbook.android.utils.MonthFormat;
import com.bramerex.checkbook.android.utils.NumberUtil;

import java.math.BigDecimal;
import java.util.Calendar;
import java.util.Locale;

public class TransactionUpdateActivity extends PasswordActivity {

    private EditText check;
    private EditTextAlwaysLast money;
    private AutoCompleteTextView payee;
    private AutoCompleteTextView category;
    private EditText note;
    /**
     * Static so the static nested DatePickerFragment can update the shown date; each onCreate
     * reassigns it.
     */
    private static EditText date;
    /**
     * Starts as yyyyMMdd digits, possibly with more characters after them, and becomes
     * yyyyMMddHHmmss once a different day is picked; only the first eight characters are ever
     * parsed.
     */
    private static String mDate;
    private CheckBox cleared;
    private DBController dataBase;
    private SwitchCompat expenseSwitch;
    /**
     * Bundle key under which mDate survives activity recreation.
     */
    private final String DATE_STATE = "date_state";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_transaction_update);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.setDisplayHomeAsUpEnabled(true);
            ab.setHomeAsUpIndicator(R.drawable.ic_close_white_24px);
        }
        dataBase = DBController.getInstance(this);
        dataBase.openDB();
        // Set in advance so that leaving by back or up without saving reports RESULT_CANCELED to
        // the caller.
        setResult(Activity.RESULT_CANCELED);
        Intent parentIntent = getIntent();
        expenseSwitch = findViewById(R.id.expenseSwitch);
        money = findViewById(R.id.moneyTransactionView);
        // In auto-decimal mode textListener treats typed digits as cents; otherwise
        // DecimalDigitsInputFilter limits what can be typed.
        if(dataBase.isAutoDecimal()){
            money.addTextChangedListener(textListener);
            money.setFilters(new InputFilter[]{new DecimalDigitsFilterThousandSeparator()});
        }else {
            money.setFilters(new InputFilter[]{new DecimalDigitsInputFilter(this)});
        }
        // A missing "money" extra defaults to -1, which takes the payment branch and shows 1. A
        // negative amount turns the switch off and shows the absolute value, so -25.5 is shown
        // formatted as 25.5. In auto-decimal mode this setText also passes through textListener,
        // which was added just above.
        Double t = parentIntent.getDoubleExtra("money", -1);
        if(t.toString().startsWith("-")) {
            expenseSwitch.setChecked(false);
            int thumbColor = ContextCompat.getColor(this, R.color.colorPaymentsSwitch);
            int trackColor = ContextCompat.getColor(this, R.color.colorPaymentsTrack);
            money.setText(NumberUtil.getNumberFormatDecimal(this).format(t * -1));
            expenseSwitch.getThumbDrawable().setColorFilter(thumbColor, PorterDuff.Mode.MULTIPLY);
            expenseSwitch.getTrackDrawable().setColorFilter(trackColor, PorterDuff.Mode.MULTIPLY);
        }
        else {
            expenseSwitch.setChecked(true);
            money.setText(NumberUtil.getNumberFormatDecimal(this).format(t));
            int thumbColor = ContextCompat.getColor(this, R.color.colorDepositsSwitch);
            int trackColor = ContextCompat.getColor(this, R.color.colorDepositsTrack);
            expenseSwitch.getThumbDrawable().setColorFilter(thumbColor, PorterDuff.Mode.MULTIPLY);
            expenseSwitch.getTrackDrawable().setColorFilter(trackColor, PorterDuff.Mode.MULTIPLY);
        }
        // Added only after the initial setChecked, so the colours for the starting state are
        // applied by hand above rather than by the listener.
        setExpenseSwitchListener();
        int[] dropDownViews = new int[]{android.R.id.text1};
        String[] dropDownColumns = new String[]{"payee"};
        // Starts with no cursor; rows appear only once the filter query provider below returns a
        // search cursor.
        SimpleCursorAdapter adapterPayee = new SimpleCursorAdapter(this, android.R.layout.simple_dropdown_item_1line, null, dropDownColumns, dropDownViews, Integer.MIN_VALUE);
        payee = findViewById(R.id.payeeTextView);
        payee.setAdapter(adapterPayee);
        // Suggestions are queried from the first typed character.
        payee.setThreshold(1);
        payee.setText(parentIntent.getStringExtra("payee"));

        // Decides the text put into the field when a suggestion is chosen: the row's payee column.
        adapterPayee.setCursorToStringConverter(cursor ->
                cursor.getString(cursor.getColumnIndex("payee")));

        // Each filter pass runs a database search on the text typed so far.
        adapterPayee.setFilterQueryProvider(constraint -> dataBase.getCursorSearchPayees(constraint.toString()));

        ImageView payeeDropDown = findViewById(R.id.imageViewPayee);
        payeeDropDown.setOnClickListener(view -> PayeeListDialog());

        int[] dropDownCategories = new int[]{android.R.id.text1};
        String[] dropDownColumnCategories = new String[]{"category"};
        SimpleCursorAdapter adapterCategories = new SimpleCursorAdapter(this, android.R.layout.simple_dropdown_item_1line, null, dropDownColumnCategories, dropDownCategories, Integer.MIN_VALUE);
        category = findViewById(R.id.categoryTextView);
        category.setAdapter(adapterCategories);
        category.setThreshold(1);
        category.setText(parentIntent.getStringExtra("category"));

        adapterCategories.setCursorToStringConverter(cursor ->
                cursor.getString(cursor.getColumnIndex("category")));

        adapterCategories.setFilterQueryProvider(constraint -> dataBase.getCursorSearchCategories(constraint.toString()));

        ImageView categoryDropDown = findViewById(R.id.imageViewCategory);
        categoryDropDown.setOnClickListener(view -> CategoryListDialog());

        date = findViewById(R.id.dateText);
        mDate = parentIntent.getStringExtra("date");
        // The date extra must begin with eight digits in year, month, day order; the month here is
        // 1 to 12 and is shown as a month name.
        int mYear = Integer.parseInt(mDate.substring(0,4));
        int mMonth = Integer.parseInt(mDate.substring(4, 6));
        int mDay = Integer.parseInt(mDate.substring(6, 8));
        date.setText(String.format(Locale.US, "%s %02d, %d", MonthFormat.ToString(this, mMonth), mDay, mYear));
        // Both the date field and its icon open the same picker, which writes its result back into
        // date and mDate.
        date.setOnClickListener(view -> {
            DialogFragment newFragment = new DatePickerFragment();
            newFragment.show(getSupportFragmentManager(), "datePicker");
        });
        ImageView dateImage = findViewById(R.id.imageViewDate);
        dateImage.setOnClickListener(view -> {
            DialogFragment newFragment = new DatePickerFragment();
            newFragment.show(getSupportFragmentManager(), "datePicker");
        });
        check = findViewById(R.id.codeEditText);
        check.setText(parentIntent.getStringExtra("check"));
        note = findViewById(R.id.noteText);
        note.setText(parentIntent.getStringExtra("note"));
        cleared = findViewById(R.id.clearedCheckBox);
        // Defaults to cleared when the extra is absent; the label is then set to match the initial
        // state.
        cleared.setChecked(parentIntent.getBooleanExtra("cleared", true));
        if(cleared.isChecked())
            cleared.setText(R.string.verified);
        else
            cleared.setText(R.string.unverified);
        setClearedCheckBoxListener();
    }

    /**
     * Keeps the checkbox label in step with its state on every click.
     */
    private void setClearedCheckBoxListener(){
        cleared.setOnClickListener(view -> {
            CheckBox checkBox = (CheckBox)view;
            if(checkBox.isChecked()){
                checkBox.setText(R.string.verified);
            }else{
                checkBox.setText(R.string.unverified);
            }
        });
    }

    /**
     * Applies the deposit colours when the switch is on and the payment colours when it is off,
     * the same pairs onCreate uses for the starting amount.
     */
    private void setExpenseSwitchListener(){
        expenseSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if(isChecked) {
                int thumbColor = ContextCompat.getColor(this, R.color.colorDepositsSwitch);
                int trackColor = ContextCompat.getColor(this, R.color.colorDepositsTrack);
                expenseSwitch.getThumbDrawable().setColorFilter(thumbColor, PorterDuff.Mode.MULTIPLY);
                expenseSwitch.getTrackDrawable().setColorFilter(trackColor, PorterDuff.Mode.MULTIPLY);
            } else {
                int thumbColor = ContextCompat.getColor(this, R.color.colorPaymentsSwitch);
                int trackColor = ContextCompat.getColor(this, R.color.colorPaymentsTrack);
                expenseSwitch.getThumbDrawable().setColorFilter(thumbColor, PorterDuff.Mode.MULTIPLY);
                expenseSwitch.getTrackDrawable().setColorFilter(trackColor, PorterDuff.Mode.MULTIPLY);
            }
        });
    }

    /**
     * A "duplicate" extra swaps in the add-transaction menu for the update menu.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        int menuID;
        Intent i = getIntent();
        if(i.getBooleanExtra("duplicate", false))
            menuID = R.menu.menu_transaction_add;
        else
            menuID = R.menu.menu_transaction_update;
        getMenuInflater().inflate(menuID, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.action_save) {
            String number = money.getText().toString();
            if(dataBase.isAutoDecimal()){
                // Auto-decimal: every non-digit is dropped and the digits are read as cents, so
                // "1,234.56" becomes 123456, and then "1234.56" after dividing by 100 with scale
                // 2.
                number = number.replaceAll("[^\\d]", "");
                number = new BigDecimal(number).setScale(2, BigDecimal.ROUND_FLOOR).divide(new BigDecimal(100), BigDecimal.ROUND_FLOOR).toPlainString();
            } else {
                if(number.contains(",")) { // locales with a decimal comma: "64," becomes "64."
                    number = number.replace(",", ".");
                }
            }
            // An empty amount or a lone separator shows a toast and leaves the screen open.
            if (number.isEmpty() || number.contentEquals(".")) {
                Toast.makeText(getApplicationContext(), R.string.pleaseEnterAmount, Toast.LENGTH_LONG).show();
            } else {
                Intent parentIntent = getIntent();
                // The amount goes back as a String, not the double that came in, and is never
                // signed; the sign is carried by the "expense" extra, which is true when the
                // switch is on.
                parentIntent.putExtra("money", number);
                // Either the date as received or the 14-digit form written by the picker.
                parentIntent.putExtra("date", mDate);
                parentIntent.putExtra("cleared", cleared.isChecked());
                parentIntent.putExtra("expense", expenseSwitch.isChecked());
                parentIntent.putExtra("note", note.getText().toString());
                parentIntent.putExtra("check", check.getText().toString());
                String pass = payee.getText().toString();
                // An empty payee is stored under the default_ string. A payee not yet in the list
                // is inserted, with an empty string as its second argument.
                if (pass.isEmpty())
                    pass = getString(R.string.default_);
                parentIntent.putExtra("payee", pass);
                if (!dataBase.payeeListContains(pass)) {
                    dataBase.insertPayee(pass, "");
                }
                String c = category.getText().toString();
                // Same default and insert-if-absent rule as for the payee, applied to the
                // category.
                if (c.isEmpty())
                    c = getString(R.string.default_);
                parentIntent.putExtra("category", c);
                if (!dataBase.categoryListContains(c)) {
                    dataBase.insertCategory(c);
                }
                // Returns the launching intent itself, so any extras not overwritten above reach
                // the caller unchanged.
                setResult(Activity.RESULT_OK, parentIntent);
                finish();
            }
        }else if(id == R.id.action_delete){
            // Deletion only happens if the confirmation dialog is accepted.
            DeleteDialog();
        }else if (id == R.id.action_help){
            DialogFragment helpDialog = DismissDialogFragment.newInstance(
                    getString(R.string.help),
                    getString(R.string.help_transaction_message));
            helpDialog.show(getSupportFragmentManager(), "helpDialogBackupRestore");
        }
        else if (id == android.R.id.home) {
            // Up navigation is offered to the superclass first. If it does not handle it, this
            // goes to the declared parent, or MainActivity when none is declared, clearing
            // activities above it and reusing an existing instance.
            if (!super.onOptionsItemSelected(item)) {
                Intent upIntent = getParentActivityIntent();
                if (upIntent == null) {
                    upIntent = new Intent(this, MainActivity.class);
                }
                upIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                upIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                NavUtils.navigateUpTo(this, upIntent);
            }
            return true;
        }
        // Items not matched above, including when save fails validation, fall through to the
        // superclass.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Yes returns RESULT_OK with "delete" set to true and all other extras still as they arrived,
     * so the caller must check "delete" before reading the edited fields.
     */
    private void DeleteDialog(){
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setMessage(R.string.are_you_sure_want_delete_transaction)
                .setPositiveButton(R.string.yes, (dialog1, which) -> {
                    Intent intent = getIntent();
                    intent.putExtra("delete", true);
                    setResult(Activity.RESULT_OK, intent);
                    finish();
                })
                .setNegativeButton(R.string.no, (dialog1, which) -> {
                    dialog1.dismiss();
                });
        dialog.show();
    }

    /**
     * Lists every payee from the database. Tapping one copies it into the payee field and closes
     * the dialog, and the dismiss listener also closes the cursor when the dialog is cancelled.
     */
    private void PayeeListDialog() {
        Cursor cursor = dataBase.getCursorAllPayees();
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.names);
        int[] dropDownViews = new int[]{android.R.id.text1};
        String[] dropDownColumns = new String[]{"payee"};
        ListAdapter adapter = new SimpleCursorAdapter(this, android.R.layout.simple_list_item_1, cursor, dropDownColumns, dropDownViews, Integer.MIN_VALUE);
        // -1 shows the list with no row preselected.
        builder.setSingleChoiceItems(adapter, -1, (dialog, which) -> {
            cursor.moveToPosition(which);
            int columnIndex = cursor.getColumnIndex("payee");
            payee.setText(cursor.getString(columnIndex));
            cursor.close();
            dialog.dismiss();
        });
        builder.setNegativeButton(R.string.cancel, (dialog, which) -> dialog.dismiss());
        builder.setOnDismissListener(dialog -> cursor.close());
        builder.show();
    }

    /**
     * Same flow as PayeeListDialog, over all categories and filling the category field.
     */
    private void CategoryListDialog() {
        Cursor cursor = dataBase.getCursorAllCategories();
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.categories);
        int[] dropDownViews = new int[]{android.R.id.text1};
        String[] dropDownColumns = new String[]{"category"};
        ListAdapter adapter = new SimpleCursorAdapter(this, android.R.layout.simple_list_item_1, cursor, dropDownColumns, dropDownViews, Integer.MIN_VALUE);
        builder.setSingleChoiceItems(adapter, -1, (dialog, which) -> {
            cursor.moveToPosition(which);
            int columnIndex = cursor.getColumnIndex("category");
            category.setText(cursor.getString(columnIndex));
            cursor.close();
            dialog.dismiss();
        });
        builder.setNegativeButton(R.string.cancel, (dialog, which) -> dialog.dismiss());
        builder.setOnDismissListener(dialog -> cursor.close());
        builder.show();
    }

    /**
     * Reads and writes the activity's static mDate and date, so the activity must have run
     * onCreate before the picker is shown.
     */
    public static class DatePickerFragment extends DialogFragment
            implements DatePickerDialog.OnDateSetListener {
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            int mYear = Integer.parseInt(mDate.substring(0,4));
            int mMonth = Integer.parseInt(mDate.substring(4, 6));
            int mDay = Integer.parseInt(mDate.substring(6, 8));
            // DatePickerDialog months run from 0 to 11, so the stored 1-based month is reduced by
            // one.
            return new DatePickerDialog(getActivity(), this, mYear, mMonth-1, mDay);
        }
        @Override
        public void onDateSet(DatePicker view, int year, int month, int day) {
            // Rebuilds the picked day in the stored 1-based format; picking the day already stored
            // leaves mDate, and its time digits, untouched.
            String pickedDay = String.format(Locale.US, "%d%02d%02d", year, month+1, day);
            String storedDay = mDate.substring(0, 8);
            if(!pickedDay.equals(storedDay)) {
                // Both strings use the 0-based month, so the numeric comparison below is
                // consistent: month index 2 and day 5 give the digits 0205 after the year in both.
                String newDate = String.format(Locale.US, "%d%02d%02d", year, month, day);
                Calendar calendar = Calendar.getInstance();
                String defaultCalendarDate = String.format(Locale.US, "%d%02d%02d", calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DATE));
                int newD = Integer.parseInt(newDate);
                int currentD = Integer.parseInt(defaultCalendarDate);
                int hour;
                int min;
                int sec;
                // A day before today gets 23:59:59, a day after today gets 00:00:00, and today
                // gets the current clock time.
                if (newD < currentD) {
                    hour = 23;
                    min = 59;
                    sec = 59;
                } else if (newD > currentD) {
                    hour = 0;
                    min = 0;
                    sec = 0;
                }
                else {
                    hour = calendar.get(Calendar.HOUR_OF_DAY);
                    min = calendar.get(Calendar.MINUTE);
                    sec = calendar.get(Calendar.SECOND);
                }
                // The shown text uses the 1-based month name, matching the format used in
                // onCreate.
                date.setText(String.format(Locale.US, "%s %02d, %d", MonthFormat.ToString(getActivity(), month + 1), day, year));
                // Stored as yyyyMMddHHmmss with the month 1-based, e.g. month index 2, day 5,
                // 23:59:59 gives 0305235959 after the year.
                mDate = String.format(Locale.US, "%d%02d%02d%02d%02d%02d", year, month + 1, day, hour, min, sec);
            }
        }
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        // Runs after onCreate, so the saved date replaces the one onCreate read from the intent.
        super.onRestoreInstanceState(savedInstanceState);
        mDate = savedInstanceState.getString(DATE_STATE);
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Saved before calling super so the value is in the bundle the framework keeps.
        savedInstanceState.putString(DATE_STATE, mDate);
        super.onSaveInstanceState(savedInstanceState);
    }

    // Treats the typed digits as cents and reformats the amount on each change
    TextWatcher textListener = new TextWatcher() {
        public void afterTextChanged(Editable s) {
            // Guards against the watcher running before money is assigned.
            if(money == null)
                return;
            String userInput = s.toString();
            // A cleared field becomes "0.00", whose digits "000" give an amount of 0.00, so the
            // field shows zero rather than staying empty.
            if(userInput.contentEquals(""))
                userInput="0.00";
            // Detached during its own setText so that rewriting the field does not call
            // afterTextChanged again recursively; it is re-attached afterwards.
            money.removeTextChangedListener(this);
            userInput = userInput.replaceAll("[^\\d]", "");
            BigDecimal cents = new BigDecimal(userInput);
            // setScale(2) before dividing keeps two decimals: typing 5 after "12.34" gives the
            // digits 12345, then 12345.00 / 100 = 123.45.
            BigDecimal amount = cents.setScale(2, BigDecimal.ROUND_FLOOR);
            amount = amount.divide(new BigDecimal(100),BigDecimal.ROUND_FLOOR);
            // Formatted with the same NumberUtil format that onCreate uses for the starting
            // amount.
            String subtotalAmount = NumberUtil.getNumberFormatDecimal(TransactionUpdateActivity.this).format(amount);
            money.setText(subtotalAmount);
            money.addTextChangedListener(this);
        }
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
        public void onTextChanged(CharSequence s, int start, int before, int count) {}
    };
}
