/*
 * Collects the amount, payee, category, account, note, code, cleared flag and a repeat schedule
 * for a recurring transaction, then stores them with one insertRecurrent call on the shared
 * DBController. The repeat schedule is edited in a modal dialog that works on a working copy (cal,
 * recurSpinnerPos) and commits it to the confirmed copy (calPrev, recurSpinnerPosPrev) only on OK.
 * The dialog's dismiss handler always copies the confirmed values back into the working copy, so
 * cancelling reverts any edits. Only the confirmed schedule and the chosen account id are saved
 * across recreation. addTransaction reads the working copy, which matches the confirmed one
 * whenever the dialog is closed.
 */
package com.bramerex.checkbook.android.recurrent;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.SimpleCursorAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.NavUtils;
import androidx.core.content.ContextCompat;

import com.google.gson.Gson;
import com.bramerex.checkbook.android.R;
import com.bramerex.checkbook.android.categories.CategoriesActivity;
import com.bramerex.checkbook.android.database.DBController;
import com.bramerex.checkbook.android.password.PasswordActivity;
import com.bramerex.checkbook.android.utils.DecimalDigitsFilterThousandSeparator;
import com.bramerex.checkbook.android.utils.DecimalDigitsInputFilter;
import com.bramerex.checkbook.android.utils.EditTextAlwaysLast;
import com.bramerex.checkbook.android.utils.LongToInt;
import com.bramerex.checkbook.android.utils.NumberUtil;

import java.math.BigDecimal;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;

public class RecurrentAddActivity extends PasswordActivity {
    /**
     * Amount field; in auto-decimal mode its text is rewritten by textListener on every edit.
     */
    private EditTextAlwaysLast money;
    private AutoCompleteTextView payee;
    private AutoCompleteTextView category;
    private EditText repeat;
    private EditText account;
    private EditText code;
    private EditText note;
    private CheckBox cleared;

    private ImageView payeeIcon;
    private ImageView categoryIcon;
    private ImageView repeatIcon;
    private ImageView accountIcon;

    private SwitchCompat expenseSwitch;

    private DBController dataBase;

    /**
     * Bundle key for accountID, which stays -1 until an account is picked and then holds the
     * selected row's _id.
     */
    private final String ACCOUNT_STATE = "account_state";
    private int accountID = -1;

    /**
     * Bundle keys for the confirmed recurrence position and the Gson JSON of the confirmed start
     * date.
     */
    private final String SPINNER_RECURRENCE_PREV_STATE = "spinner_recur_pos_prev";
    private final String CALENDAR_PREV_STATE = "calendar_state_prev";

    private View dialogView;

    /**
     * Working start date and recurrence position that the open repeat dialog edits; null and -1
     * mean nothing has been chosen yet.
     */
    private Calendar cal = null;
    private int recurSpinnerPos = -1;
    /**
     * Confirmed schedule, updated only by the dialog's OK button and restored into the working
     * copy whenever the dialog closes.
     */
    private Calendar calPrev = null;
    private int recurSpinnerPosPrev = -1;
    /**
     * False right after the repeat dialog opens, so the spinner's first selection event keeps the
     * existing start date; it is set to true by that event, so later user choices reset the date.
     */
    private boolean repeatDialog;
    /**
     * Today at midnight, set each time the repeat dialog opens; the date picker always opens on
     * this day rather than on the current start date.
     */
    Calendar calToday = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_recurrent_add);

        // After recreation, both the working and the confirmed schedule start from the confirmed
        // values, so a dialog left open before recreation is dropped.
        if(savedInstanceState != null){
            recurSpinnerPosPrev = savedInstanceState.getInt(SPINNER_RECURRENCE_PREV_STATE);

            String calendarString = savedInstanceState.getString(CALENDAR_PREV_STATE);
            Gson gson = new Gson();

            // The saved string is the Gson JSON of calPrev, which is the JSON of null if no
            // schedule was confirmed; in that case cal stays null and the dialog will build a
            // fresh date.
            calPrev = gson.fromJson(calendarString, Calendar.class);
            recurSpinnerPos = recurSpinnerPosPrev;
            if(calPrev != null)
                cal = (Calendar) calPrev.clone();
            else
                cal = null;

            accountID = savedInstanceState.getInt(ACCOUNT_STATE);
        }

        // Set up the toolbar
        Toolbar toolbar = (findViewById(R.id.toolbar));
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeAsUpIndicator(R.drawable.ic_close_white_24px);
        }

        //Layout elements
        expenseSwitch = findViewById(R.id.expenseSwitch);
        money = findViewById(R.id.moneyTransactionView);
        payee = findViewById(R.id.payeeTextView);
        category = findViewById(R.id.categoryTextView);
        payeeIcon = findViewById(R.id.imageViewPayee);
        categoryIcon = findViewById(R.id.imageViewCategory);
        repeat = findViewById(R.id.repeatEditText);
        repeatIcon = findViewById(R.id.imageViewRepeat);
        account = findViewById(R.id.accountTextView);
        accountIcon = findViewById(R.id.imageViewAccount);
        note = findViewById(R.id.noteText);
        cleared = findViewById(R.id.clearedCheckBox);
        code = findViewById(R.id.codeEditText);

        // DataBase
        dataBase = DBController.getInstance(this);
        // The controller instance is shared and is opened here before initLayout, which queries it
        // through isAutoDecimal.
        dataBase.openDB();

        // Defaults the result to cancelled so leaving by Back or Up reports no change; only a
        // successful addTransaction switches it to OK.
        setResult(Activity.RESULT_CANCELED);

        initLayout();
    }

    private void initLayout(){
        // In auto-decimal mode the watcher and the thousand-separator filter take over the field
        // and start it at zero; otherwise the user types the decimal point and
        // DecimalDigitsInputFilter limits the digits.
        if(dataBase.isAutoDecimal()){
            money.addTextChangedListener(textListener);
            money.setFilters(new InputFilter[]{new DecimalDigitsFilterThousandSeparator()});
            money.setText("0.00");
        }
        else{
            money.setFilters(new InputFilter[] {new DecimalDigitsInputFilter(this)});
        }
        money.requestFocus();


        // Switch
        expenseSwitch.setChecked(false); // payment by default
        // Starts the switch in the payment colours; setExpenseSwitchListener swaps between payment
        // and deposit colours on each change.
        int thumbColor = ContextCompat.getColor(this, R.color.colorPaymentsSwitch);
        int trackColor = ContextCompat.getColor(this, R.color.colorPaymentsTrack);
        expenseSwitch.getThumbDrawable().setColorFilter(thumbColor, android.graphics.PorterDuff.Mode.MULTIPLY);
        expenseSwitch.getTrackDrawable().setColorFilter(trackColor, android.graphics.PorterDuff.Mode.MULTIPLY);
        setExpenseSwitchListener();

        // Autocomplete textviews
        String[] fromColumnsPayees = new String[] {"payee"};
        int[] toViewsPayees = new int[] {android.R.id.text1}; // they were predefined in xml layout

        // Created with no cursor; the filter query provider below supplies a fresh search cursor
        // for each typed prefix once at least one character is entered.
        SimpleCursorAdapter adapterPayees = new SimpleCursorAdapter(this,
                android.R.layout.simple_dropdown_item_1line,
                null,
                fromColumnsPayees,
                toViewsPayees,
                Integer.MIN_VALUE);
        payee.setAdapter(adapterPayees);
        payee.setThreshold(1);
        // Makes a picked suggestion fill the field with the payee column's text rather than the
        // cursor's default string.
        adapterPayees.setCursorToStringConverter(
                cursor -> cursor.getString(cursor.getColumnIndex("payee")));
        adapterPayees.setFilterQueryProvider(
                constraint -> dataBase.getCursorSearchPayees(constraint.toString()));

        payeeIcon.setOnClickListener(v-> PayeeListDialog());

        String[] fromColumnsCategories = new String[] {"category"};
        int[] toViewsCategories = new int[] {android.R.id.text1}; // they were predefined in xml layout

        // Same suggestion setup as payees, backed by the category search query.
        SimpleCursorAdapter adapterCategories = new SimpleCursorAdapter(this,
                android.R.layout.simple_dropdown_item_1line,
                null,
                fromColumnsCategories,
                toViewsCategories,
                Integer.MIN_VALUE);
        category.setAdapter(adapterCategories);
        category.setThreshold(1);
        adapterCategories.setCursorToStringConverter(
                cursor -> cursor.getString(cursor.getColumnIndex("category")));
        adapterCategories.setFilterQueryProvider(constraint -> dataBase.getCursorSearchCategories(constraint.toString()));

        categoryIcon.setOnClickListener(v -> CategoryListDialog());

        // Account
        account.setOnClickListener(v-> accountListDialog());
        accountIcon.setOnClickListener(v-> accountListDialog());

        // Repeat interval
        repeat.setHint(R.string.repeat_interval);
        // An empty repeat field is what addTransaction treats as no interval chosen; the dialog's
        // OK fills it with the summary text.
        repeat.setText("");

        // The keyboard is hidden first so it does not stay over the modal repeat dialog.
        repeat.setOnClickListener(v-> {
            // Hide keyboard
            InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
            if(imm != null)
                imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
            repeatDialog();
        });

        repeatIcon.setOnClickListener(v-> {
            // Hide keyboard
            InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
            if(imm != null)
                imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
            repeatDialog();
        });

        // New entries start as cleared; the label is kept in step with the box by the listener set
        // next.
        cleared.setChecked(true);
        cleared.setText(R.string.verified);
        setClearedCheckBoxListener();
    }

    private void setClearedCheckBoxListener(){
        // Runs on click, after the box has toggled, so isChecked already reflects the new state.
        cleared.setOnClickListener(view -> {
            CheckBox clear = (CheckBox) view;
            if(clear.isChecked()){
                clear.setText(R.string.verified);
            }
            else{
                clear.setText(R.string.unverified);
            }
        });
    }

    private void setExpenseSwitchListener(){
        // Checked selects the deposit colours and unchecked the payment colours; addTransaction
        // uses the same state to decide the sign of the stored amount.
        expenseSwitch.setOnCheckedChangeListener((view, isChecked) -> {
            if(isChecked){
                int thumbColor = ContextCompat.getColor(this, R.color.colorDepositsSwitch);
                int trackColor = ContextCompat.getColor(this, R.color.colorDepositsTrack);
                expenseSwitch.getThumbDrawable().setColorFilter(thumbColor, android.graphics.PorterDuff.Mode.MULTIPLY);
                expenseSwitch.getTrackDrawable().setColorFilter(trackColor, android.graphics.PorterDuff.Mode.MULTIPLY);
            }
            else{
                int thumbColor = ContextCompat.getColor(this, R.color.colorPaymentsSwitch);
                int trackColor = ContextCompat.getColor(this, R.color.colorPaymentsTrack);
                expenseSwitch.getThumbDrawable().setColorFilter(thumbColor, android.graphics.PorterDuff.Mode.MULTIPLY);
                expenseSwitch.getTrackDrawable().setColorFilter(trackColor, android.graphics.PorterDuff.Mode.MULTIPLY);
            }
        });
    }

    /**
     * Keeps the auto-decimal amount as a fixed two-place value by treating every digit typed as
     * cents. For example, typing 5 after "0.00" gives "0.005", digits "0005", value 5, scaled to
     * 5.00 and divided by 100 to 0.05, then formatted for display.
     */
    TextWatcher textListener = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int i, int i1, int i2) {}

        @Override
        public void onTextChanged(CharSequence s, int i, int i1, int i2) {}

        @Override
        public void afterTextChanged(Editable s) {
            // The watcher is a field initialiser and runs only once money has been assigned, but
            // the guard keeps an early callback from failing.
            if (money == null)
                return;

            String strBalance = s.toString();

            // A cleared field is treated as zero, so it is redrawn as the formatted zero instead
            // of being left empty.
            if (strBalance.contentEquals("")) strBalance = "0.00";

            // Detached while the text is replaced, since setText would otherwise call this method
            // again and loop.
            money.removeTextChangedListener(this);

            // strip the formatting down to numbers only
            String cleanString = strBalance.replaceAll("[^\\d]", "");
            // convert to decimal of unlimited precision
            BigDecimal parsed = new BigDecimal(cleanString)
                    .setScale(2, BigDecimal.ROUND_FLOOR)
                    .divide(new BigDecimal(100), BigDecimal.ROUND_FLOOR);
            // format back
            String formattedBalance = NumberUtil.getNumberFormatDecimal(RecurrentAddActivity.this).format(parsed);

            money.setText(formattedBalance);
            money.addTextChangedListener(this);
        }
    };

    private void repeatDialog(){
        // Reset so the spinner's first selection event in this dialog, caused by setSelection
        // below, does not overwrite the existing start date.
        repeatDialog = false;
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(false);
        builder.setTitle(R.string.repeat_interval);
        dialogView = getLayoutInflater().inflate(R.layout.content_recurrent_add_dialog, null);
        builder.setView(dialogView);

        // Today at midnight
        calToday = Calendar.getInstance();
        calToday.set(Calendar.HOUR_OF_DAY, 0);
        calToday.set(Calendar.MINUTE, 0);
        calToday.set(Calendar.SECOND, 0);
        calToday.set(Calendar.MILLISECOND, 0);
        // With no start date chosen yet, the schedule starts today at midnight.
        if(cal == null){
            cal = Calendar.getInstance();
            cal.set(Calendar.HOUR_OF_DAY, 0);
            cal.set(Calendar.MINUTE, 0);
            cal.set(Calendar.SECOND, 0);
            cal.set(Calendar.MILLISECOND, 0);
        }

        // Starting date
        TextView startingDateTextView = dialogView.findViewById(R.id.startingDateTextView);
        // Month name uses the device locale while the day and year digits use Locale.US, giving
        // the full month name, a two-digit day and the year.
        startingDateTextView.setText(String.format(Locale.US,"%s %02d, %02d",
                cal.getDisplayName(Calendar.MONTH, Calendar.LONG, Locale.getDefault()),
                cal.get(Calendar.DAY_OF_MONTH),
                cal.get(Calendar.YEAR)));
        startingDateTextView.setOnClickListener(startingDateListener);
        dialogView.findViewById(R.id.startingDateImageView).setOnClickListener(startingDateListener);

        // recurrence
        ArrayAdapter<CharSequence> spinnerAdapter = ArrayAdapter.createFromResource(this,
                R.array.recurrence_array, android.R.layout.simple_spinner_item);
        spinnerAdapter.setDropDownViewResource(R.layout.simple_spinner_dropdown_item);

        Spinner spinner = dialogView.findViewById(R.id.spinnerRecurrence);
        spinner.setAdapter(spinnerAdapter);
        spinner.setOnItemSelectedListener(spinnerRecurrenceListener);

        // No recurrence chosen yet selects the first option; otherwise the previous choice is
        // shown again.
        if(recurSpinnerPos == -1)
            spinner.setSelection(0); // First recurrence option by default
        else
            spinner.setSelection(recurSpinnerPos);

        // Commits the working schedule as confirmed and shows its summary in the repeat field,
        // which addTransaction checks as proof an interval was chosen.
        builder.setPositiveButton(R.string.ok, (dialog, which) -> {
            repeat.setText(getSummaryRecur());
            recurSpinnerPosPrev = recurSpinnerPos;
            calPrev = (Calendar)cal.clone();
            dialog.dismiss();
        });

        builder.setNegativeButton(R.string.cancel, (dialog, which) -> {
            dialog.dismiss();
        });

        // Runs after both buttons; after OK it copies back the values just confirmed, after Cancel
        // it throws away the edits by restoring the last confirmed schedule.
        builder.setOnDismissListener(dialog -> {
            recurSpinnerPos = recurSpinnerPosPrev;
            if(calPrev != null)
                cal = (Calendar) calPrev.clone();
            else
                cal = null;
        });

        builder.show();
    }

    /**
     * Refreshes the three summary lines in the open dialog from the working schedule; called on
     * each spinner selection and date change.
     */
    private void setSummary(){
        TextView tv = dialogView.findViewById(R.id.recurrenceSummary);
        tv.setText(getSummaryRecur());

        String startingDate = String.format(Locale.US, "%s %s %02d, %02d", getString(R.string.starting_on),
                cal.getDisplayName(Calendar.MONTH, Calendar.LONG, Locale.getDefault()),
                cal.get(Calendar.DAY_OF_MONTH),
                cal.get(Calendar.YEAR));
        tv = dialogView.findViewById(R.id.startingDateSummary);
        tv.setText(startingDate);

        tv = dialogView.findViewById(R.id.recSummaryNote);
        // The note is cleared first so a warning from a previous date or interval does not linger.
        if(!tv.getText().toString().contentEquals(""))
            tv.setText("");
        // For month-based intervals (positions 5 to 8), a start day of 31 shows one warning and a
        // day of 29 or 30 shows the February warning, since those days are missing in some months.
        if(recurSpinnerPos >= 5 && recurSpinnerPos <= 8){
            int dMonth = cal.get(Calendar.DAY_OF_MONTH);
            if(dMonth == 31)
                tv.setText(R.string.summary_note31);
            else if(dMonth == 30 || dMonth == 29)
                tv.setText(R.string.summary_note_feb);
        }

    }

    // Builds a readable summary of the selected recurrence
    private String getSummaryRecur(){
        // Positions outside 0 to 9 fall through every branch and give an empty summary.
        String recurString = "";
        String[] recurrence = getResources().getStringArray(R.array.recurrence_array);

        // Position 0 uses only its label from the recurrence array, with no day or date added.
        if(recurSpinnerPos == 0){
            recurString = recurrence[recurSpinnerPos];
        }
        else if(recurSpinnerPos >= 1 && recurSpinnerPos <= 4){ // week-based intervals
            // Weekly intervals add the start date's weekday name in the device locale, for example
            // the label, the "on" string and Monday for a start date on a Monday.
            recurString = String.format("%s %s %s",
                    recurrence[recurSpinnerPos],
                    getString(R.string.on),
                    cal.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.LONG, Locale.getDefault()));
        }
        else if(recurSpinnerPos >= 5 && recurSpinnerPos <= 8){ // month-based intervals
            // Monthly intervals add the start date's day of the month as a plain number.
            recurString = String.format("%s %s %s",
                    recurrence[recurSpinnerPos],
                    getString(R.string.on_day),
                    cal.get(Calendar.DAY_OF_MONTH));
        }
        else if(recurSpinnerPos == 9){ // yearly
            // Yearly adds the start date's month name and day of the month.
            recurString = String.format("%s %s %s %s",
                    recurrence[recurSpinnerPos],
                    getString(R.string.on2),
                    cal.getDisplayName(Calendar.MONTH, Calendar.LONG, Locale.getDefault()),
                    cal.get(Calendar.DAY_OF_MONTH));
        }

        return recurString;
    }

    /**
     * Records the chosen interval and refreshes the summary. Any change the user makes after the
     * first, automatic selection event also resets the start date to today at midnight and updates
     * the date text.
     */
    private AdapterView.OnItemSelectedListener spinnerRecurrenceListener = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> parent, View out_view, int position, long id) {
            if(repeatDialog){
                cal = Calendar.getInstance();
                cal.set(Calendar.HOUR_OF_DAY, 0);
                cal.set(Calendar.MINUTE, 0);
                cal.set(Calendar.SECOND, 0);
                cal.set(Calendar.MILLISECOND, 0);
                TextView startingDateTextView = dialogView.findViewById(R.id.startingDateTextView);
                startingDateTextView.setText(String.format(Locale.US,"%s %02d, %02d",
                        cal.getDisplayName(Calendar.MONTH, Calendar.LONG, Locale.getDefault()),
                        cal.get(Calendar.DAY_OF_MONTH),
                        cal.get(Calendar.YEAR)));
            }
            else
                repeatDialog = true;
            // Set before setSummary so the summary reflects the option just chosen.
            recurSpinnerPos = position;
            setSummary();
        }

        @Override
        public void onNothingSelected(AdapterView<?> parentView) {}
    };

    View.OnClickListener startingDateListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            DatePickerDialog dialog = new DatePickerDialog(RecurrentAddActivity.this, new DatePickerDialog.OnDateSetListener() {
                // Resolved when this listener object is built on each click, so it points at the
                // dialog view that is currently open.
                TextView startingDateTextView = dialogView.findViewById(R.id.startingDateTextView);

                @Override
                public void onDateSet(android.widget.DatePicker view, int year, int month, int dayOfMonth) {
                    // Changes only year, month and day, keeping the midnight time that cal already
                    // has; the month is zero-based in both DatePicker and Calendar.
                    cal.set(year, month, dayOfMonth);
                    startingDateTextView.setText(String.format(Locale.US,"%s %02d, %02d",
                            cal.getDisplayName(Calendar.MONTH, Calendar.LONG, Locale.getDefault()),
                            cal.get(Calendar.DAY_OF_MONTH),
                            cal.get(Calendar.YEAR)));
                    setSummary();
                }
            }, calToday.get(Calendar.YEAR), calToday.get(Calendar.MONTH), calToday.get(Calendar.DAY_OF_MONTH));
            dialog.show();

        }
    };

    /**
     * Lists accounts in the order the database query returns them; picking one sets the field text
     * and accountID from the same row.
     */
    private void accountListDialog() {
        Cursor cursor = dataBase.getCursorAccountsPosOrdered();
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.accounts);

        int[] viewIDs = {android.R.id.text1}; // ID of the views you will be adding data to.
        String[] columnsToDisplay = {"account_name"}; // The columns from your cursor that you will be adding to the views above

        SimpleCursorAdapter adapter = new SimpleCursorAdapter(this,
                android.R.layout.simple_list_item_1, // Each row in your ListView will have this layout
                cursor,
                columnsToDisplay,
                viewIDs,
                Integer.MIN_VALUE);

        // No row is preselected; the tapped index is also the cursor position because the adapter
        // is built on that cursor.
        builder.setSingleChoiceItems(adapter, -1,  (dialogInterface, which) -> {
            cursor.moveToPosition(which);
            int accountColumn = cursor.getColumnIndex("account_name");
            account.setText(cursor.getString(accountColumn));
            // The row id is stored as an int through LongToInt so it can be saved in the Bundle
            // and compared with -1.
            accountID = LongToInt.convert(cursor.getLong(cursor.getColumnIndex("_id")));
            cursor.close();
            dialogInterface.dismiss();
        });

        builder.setNegativeButton(R.string.cancel, (dialog, which) -> dialog.dismiss());

        // Closes the cursor when the dialog is dismissed by Cancel, by tapping outside, or after a
        // pick.
        builder.setOnDismissListener(dialog -> cursor.close());
        builder.show();
    }

    /**
     * Lists all stored payees; a pick copies the name into the payee field.
     */
    private void PayeeListDialog() {
        Cursor cursor = dataBase.getCursorAllPayees();
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.names);

        int[] viewIDs = {android.R.id.text1}; // ID of the views you will be adding data to.
        String[] columnsToDisplay = {"payee"}; // The columns from your cursor that you will be adding to the views above
        SimpleCursorAdapter adapter = new SimpleCursorAdapter(this,
                android.R.layout.simple_list_item_1, // Each row in your ListView will have this layout
                cursor,
                columnsToDisplay,
                viewIDs,
                Integer.MIN_VALUE);

        builder.setSingleChoiceItems(adapter, -1,  (dialogInterface, which) -> {
            cursor.moveToPosition(which);
            int payeeColumn = cursor.getColumnIndex("payee");
            payee.setText(cursor.getString(payeeColumn));
            cursor.close();
            dialogInterface.dismiss();
        });
        builder.setNegativeButton(R.string.cancel, (dialog, which) -> dialog.dismiss());

        builder.setOnDismissListener(dialog -> cursor.close());
        builder.show();
    }

    /**
     * Lists all stored categories; a pick copies the name into the category field.
     */
    private void CategoryListDialog() {
        Cursor cursor = dataBase.getCursorAllCategories();
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.categories);

        int[] viewIDs = {android.R.id.text1}; // ID of the views you will be adding data to.
        String[] columnsToDisplay = {"category"}; // The columns from your cursor that you will be adding to the views above
        SimpleCursorAdapter adapter = new SimpleCursorAdapter(this,
                android.R.layout.simple_list_item_1, // Each row in your ListView will have this layout
                cursor,
                columnsToDisplay,
                viewIDs,
                Integer.MIN_VALUE);

        builder.setSingleChoiceItems(adapter, -1,  (dialogInterface, which) -> {
            cursor.moveToPosition(which);
            int categoryColumn = cursor.getColumnIndex("category");
            category.setText(cursor.getString(categoryColumn));
            cursor.close();
            dialogInterface.dismiss();
        });
        builder.setNegativeButton(R.string.cancel, (dialog, which) -> dialog.dismiss());

        builder.setOnDismissListener(dialog -> cursor.close());
        builder.show();
    }

    /**
     * Initialize the contents of the Activity's standard options menu.
     * You should place your menu items in here.
     * This is only called once, the first time the options menu is displayed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu options from the XML.
        super.onCreateOptionsMenu(menu);
        // Adds the save action; taps on it are handled in onOptionsItemSelected.
        getMenuInflater().inflate(R.menu.menu_recurrents_save, menu);
        return true;
    }

    /**
     * This method gets called as a response to tapping the options like the save button,
     * or tapping the Up button (<) in the toolbar.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final int itemId = item.getItemId();
        switch(itemId){
            // After a save attempt control falls through to the base handler's return; a
            // successful save has already called finish.
            case R.id.action_save:
                addTransaction();
                break;
            case android.R.id.home:
                // The base handler is tried first; only if it does not handle Up is the parent
                // activity, or CategoriesActivity when none is declared, brought forward.
                if(!super.onOptionsItemSelected(item)){
                    Intent upIntent = getParentActivityIntent();
                    if(upIntent == null){
                        upIntent = new Intent(this, CategoriesActivity.class);
                    }
                    // Reuse the parent activity if it is already on top
                    upIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    // Clear the activities above the parent from the stack
                    upIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    NavUtils.navigateUpTo(this, upIntent);
                }
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Turns the amount field into a plain decimal string, checks amount, account and repeat
     * interval in that order, then writes one recurrent row and finishes with RESULT_OK; each
     * failed check shows a toast and leaves the screen open.
     */
    private void addTransaction(){
        String moneyString = money.getText().toString();

        if(dataBase.isAutoDecimal()){
            // Auto-decimal text is read back as cents, for example "1,234.56" gives digits 123456
            // and then 1234.56, written as a plain string with no separators.
            String cleanString = moneyString.replaceAll("[^\\d]", "");
            BigDecimal parsed = new BigDecimal(cleanString).setScale(2, BigDecimal.ROUND_FLOOR)
                    .divide(new BigDecimal(100),
                            BigDecimal.ROUND_FLOOR);
            moneyString = parsed.toPlainString();
        }
        else if(moneyString.contains(",")){ // decimal places
            // With manual entry a comma decimal separator is changed to a point, so "12,5" becomes
            // "12.5".
            moneyString =  moneyString.replace(",", ".");
        }

        // An empty field or a lone point counts as no amount entered.
        if(moneyString.isEmpty() || moneyString.contentEquals(".")){
            Toast.makeText(getApplicationContext(), R.string.pleaseEnterAmount, Toast.LENGTH_LONG).show();
            return;
        }

        if(accountID == -1){
            Toast.makeText(getApplicationContext(), R.string.please_select_an_account, Toast.LENGTH_LONG).show();
            return;
        }

        String recurrentString = repeat.getText().toString();
        // The repeat text is filled only by the repeat dialog's OK, so an empty field means no
        // schedule was confirmed and cal may still be unset.
        if(recurrentString.contentEquals("")) {
            Toast.makeText(getApplicationContext(), R.string.please_select_repeat_interval, Toast.LENGTH_LONG).show();
            return;
        }

        HashMap<String, String> dataMap = new HashMap<>();
        dataMap.put("cleared", String.valueOf(cleared.isChecked()));

        String noteString = note.getText().toString();
        dataMap.put("note", noteString);

        dataMap.put("code", code.getText().toString());

        dataMap.put("accountID", String.valueOf(accountID));

        Gson gson = new Gson();
        // The start date is stored as Gson JSON and written under both date and insert_date, so
        // the two keys get the same value.
        String jsonString = gson.toJson(cal);
        dataMap.put("date", jsonString);
        dataMap.put("recurrence", String.valueOf(recurSpinnerPos));
        dataMap.put("insert_date", jsonString);

        // Checked means deposit and stores the amount as typed; unchecked means payment and adds a
        // minus sign, for example "12.50" is stored as "-12.50".
        if(expenseSwitch.isChecked())
            dataMap.put("money", moneyString);
        else
            dataMap.put("money", "-"+moneyString);

        String payeeString = payee.getText().toString();
        // A blank payee is saved under the localized default name, which is also added to the
        // payee list if the database does not report it yet.
        if(payeeString.isEmpty())
            payeeString = getString(R.string.default_);
        dataMap.put("payee", payeeString);

        if(!dataBase.payeeListContains(payeeString))
            dataBase.insertPayee(payeeString, "");

        String categoryString = category.getText().toString();
        // Same default rule as the payee: a blank category becomes the default name, added to the
        // category list if not yet present.
        if(categoryString.isEmpty())
            categoryString = getString(R.string.default_);
        dataMap.put("category", categoryString);

        if(!dataBase.categoryListContains(categoryString))
            dataBase.insertCategory(categoryString);

        dataBase.insertRecurrent(dataMap);

        // Reports success to the caller, replacing the cancelled result set in onCreate, and
        // closes the screen.
        setResult(Activity.RESULT_OK);
        finish();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saves the confirmed schedule rather than the working copy, so edits in an open repeat
        // dialog are not carried over; onCreate reads these keys back.
        outState.putInt(SPINNER_RECURRENCE_PREV_STATE, recurSpinnerPosPrev);
        Gson gson = new Gson();
        String calendarString = gson.toJson(calPrev);
        outState.putString(CALENDAR_PREV_STATE, calendarString);
        outState.putInt(ACCOUNT_STATE, accountID);
        super.onSaveInstanceState(outState);
    }

}
