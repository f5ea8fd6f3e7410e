/*
 * Shows one stored recurring transaction, loaded by the "id" intent extra, in an editable form,
 * and writes the edited values back to the database or deletes the row. onCreate loads the row,
 * restores dialog state after recreation, and hands off to initLayout, which fills every field and
 * wires its listeners. The repeat dialog edits a working start date and interval (cal,
 * recurSpinnerPos) against a last-confirmed copy (calPrev, recurSpinnerPosPrev). OK promotes the
 * working values to confirmed, and every dismissal resets the working values to the confirmed
 * ones. updateTransaction checks the amount, account and interval, then saves with RESULT_OK.
 */
package com.bramerex.checkbook.android.recurrent;

import android.app.DatePickerDialog;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.PorterDuff;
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
import android.widget.DatePicker;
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

/**
 * Edit screen for a single recurring entry; the row id comes from the launching intent and is read
 * again when saving or deleting.
 */
public class RecurrentEditActivity extends PasswordActivity {

    private AutoCompleteTextView payee;
    private AutoCompleteTextView category;
    private EditTextAlwaysLast money;
    private SwitchCompat expenseSwitch;
    private ImageView payeeIcon;
    private ImageView categoryIcon;
    private EditText note;
    private CheckBox cleared;
    private EditText repeat;
    private ImageView repeatIcon;
    private EditText account;
    private ImageView accountIcon;
    private EditText code;
    /**
     * Stored row as column name to string value; date and insert_date hold Gson JSON of a
     * Calendar, and money is a signed decimal string.
     */
    private HashMap<String, String> transaction;
    private DBController dataBase;
    /**
     * Bundle keys used by onSaveInstanceState and read back in onCreate.
     */
    private final String SPINNER_RECURRENCE_PREV_STATE = "spinner_recur_pos_prev";
    private final String CALENDAR_PREV_STATE = "calendar_state_prev";
    private final String ACCOUNT_STATE = "account_state";
    private final String RECURRENCE_CHANGED_STATE = "recurrence_changed_state";
    /**
     * -1 means no account is chosen, and updateTransaction refuses to save in that case.
     */
    private int accountID = -1;
    /**
     * Working start date that the repeat dialog edits; it stays null only if the restored
     * confirmed date was null, and repeatDialog then sets it to today at midnight.
     */
    private Calendar cal = null;
    private int recurSpinnerPos = -1;
    /**
     * Last start date confirmed with OK; kept as a separate clone so cancelling can restore cal
     * from it.
     */
    private Calendar calPrev = null;
    /**
     * Confirmed spinner position; -1 means none, which makes getSummaryRecur return an empty
     * string and blocks saving.
     */
    private int recurSpinnerPosPrev = -1;
    /**
     * Layout of the open repeat dialog; setSummary and the date and spinner listeners look up
     * views in it, so they only work after repeatDialog has inflated it.
     */
    private View dialogView;
    /**
     * False while the spinner fires its first selection for a newly opened dialog, so that first
     * event keeps the existing start date instead of resetting it to today.
     */
    private boolean repeatDialog;
    /**
     * Midnight of the day the repeat dialog was opened; the date picker starts on this day.
     */
    Calendar calToday = null;
    /**
     * Set once OK confirms a different interval or start date; it makes updateTransaction store
     * the new date as insert_date.
     */
    private boolean recurrenceChanged;

    /**
     * Loads the row, chooses between restored and stored state, binds the views, and sets
     * RESULT_CANCELED so leaving without saving reports a cancel.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_recurrent_edit);
        dataBase = DBController.getInstance(this);
        dataBase.openDB();
        // -1 is the fallback when the extra is absent; the same lookup is repeated in
        // updateTransaction and deleteDialog.
        long itemId = getIntent().getLongExtra("id", -1);
        transaction = dataBase.getRecurrent(itemId);

        if (savedInstanceState != null) {
            recurSpinnerPosPrev = savedInstanceState.getInt(SPINNER_RECURRENCE_PREV_STATE);
            // Gson turns the saved "null" back into null, which is why the null branch below
            // exists.
            calPrev = (new Gson()).fromJson(savedInstanceState.getString(CALENDAR_PREV_STATE), Calendar.class);
            // Working values restart from the confirmed ones, so a choice left unconfirmed in an
            // open dialog does not survive recreation.
            recurSpinnerPos = recurSpinnerPosPrev;
            if (calPrev != null) {
                cal = (Calendar) calPrev.clone();
            } else {
                cal = null;
            }
            accountID = savedInstanceState.getInt(ACCOUNT_STATE);
            recurrenceChanged = savedInstanceState.getBoolean(RECURRENCE_CHANGED_STATE);
        } else {
            // Fresh start: working and confirmed values both come from the stored row, and calPrev
            // is a clone so later edits to cal leave it untouched.
            cal = (new Gson()).fromJson(transaction.get("date"), Calendar.class);
            recurSpinnerPos = Integer.parseInt(transaction.get("recurrence"));
            recurSpinnerPosPrev = recurSpinnerPos;
            calPrev = (Calendar) cal.clone();
            accountID = Integer.parseInt(transaction.get("accountID"));
            recurrenceChanged = false;
        }

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeAsUpIndicator(R.drawable.ic_close_white_24px);
        }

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

        setResult(RESULT_CANCELED);
        initLayout();
    }

    /**
     * Fills each field from the stored row and attaches listeners; it reads accountID, cal and
     * recurSpinnerPos, so onCreate must set them first.
     */
    private void initLayout() {
        // With auto decimal on, the text watcher reformats every edit as cents; otherwise the
        // plain decimal filter limits what can be typed.
        if (dataBase.isAutoDecimal()) {
            money.addTextChangedListener(textListener);
            money.setFilters(new InputFilter[] {new DecimalDigitsFilterThousandSeparator()});
        } else {
            money.setFilters(new InputFilter[] {new DecimalDigitsInputFilter(this)});
        }

        // The stored amount is signed: the sign sets the switch and only the absolute value is
        // shown, e.g. "-25.5" leaves the switch off with 25.5 formatted.
        double moneyValue = Double.parseDouble(transaction.get("money"));
        // Checks the text form of the double, so -0.0 also counts as negative.
        if (Double.valueOf(moneyValue).toString().startsWith("-")) {
            // Off means payment; updateTransaction adds the minus sign back when the switch is
            // off.
            expenseSwitch.setChecked(false);
            money.setText(NumberUtil.getNumberFormatDecimal(this).format(moneyValue * -1));
            int colorThumb = ContextCompat.getColor(this, R.color.colorPaymentsSwitch);
            int colorTrack = ContextCompat.getColor(this, R.color.colorPaymentsTrack);
            expenseSwitch.getThumbDrawable().setColorFilter(colorThumb, PorterDuff.Mode.MULTIPLY);
            expenseSwitch.getTrackDrawable().setColorFilter(colorTrack, PorterDuff.Mode.MULTIPLY);
        } else {
            // On means deposit, tinted with the deposit colors; setExpenseSwitchListener keeps the
            // tint in step with later toggles.
            expenseSwitch.setChecked(true);
            money.setText(NumberUtil.getNumberFormatDecimal(this).format(moneyValue));
            int colorThumb = ContextCompat.getColor(this, R.color.colorDepositsSwitch);
            int colorTrack = ContextCompat.getColor(this, R.color.colorDepositsTrack);
            expenseSwitch.getThumbDrawable().setColorFilter(colorThumb, PorterDuff.Mode.MULTIPLY);
            expenseSwitch.getTrackDrawable().setColorFilter(colorTrack, PorterDuff.Mode.MULTIPLY);
        }
        setExpenseSwitchListener();

        int[] to = {android.R.id.text1};
        String[] from = {"payee"};
        // The adapter starts with no cursor; the filter query provider below supplies a fresh one
        // for each typed prefix.
        final SimpleCursorAdapter adapterPayee = new SimpleCursorAdapter(this,
                android.R.layout.simple_dropdown_item_1line, null, from, to, Integer.MIN_VALUE);
        payee.setAdapter(adapterPayee);
        payee.setThreshold(1); // show suggestions from first char
        payee.setText(transaction.get("payee"));

        // When a suggestion is picked, the payee column becomes the field's text rather than the
        // cursor's default string.
        adapterPayee.setCursorToStringConverter(cursor -> cursor.getString(cursor.getColumnIndex("payee")));

        adapterPayee.setFilterQueryProvider(constraint -> dataBase.getCursorSearchPayees(constraint.toString()));

        payeeIcon.setOnClickListener(view -> PayeeListDialog());

        int[] toCategory = {android.R.id.text1};
        String[] fromCategory = {"category"};
        // Same suggestion setup as for payees, but searching categories.
        final SimpleCursorAdapter adapterCategory = new SimpleCursorAdapter(this,
                android.R.layout.simple_dropdown_item_1line, null, fromCategory, toCategory, Integer.MIN_VALUE);
        category.setAdapter(adapterCategory);
        category.setThreshold(1);
        category.setText(transaction.get("category"));

        adapterCategory.setCursorToStringConverter(cursor -> cursor.getString(cursor.getColumnIndex("category")));

        adapterCategory.setFilterQueryProvider(constraint -> dataBase.getCursorSearchCategories(constraint.toString()));

        categoryIcon.setOnClickListener(view -> CategoryListDialog());

        // Shows the name of the account held in accountID, which may come from restored state
        // rather than from the stored row.
        account.setText(dataBase.getColumnAccount(accountID, "account_name"));
        account.setOnClickListener(view -> accountListDialog());
        accountIcon.setOnClickListener(view -> accountListDialog());

        repeat.setHint(R.string.repeat_interval);
        // Summary built from the current interval and start date; it is empty when recurSpinnerPos
        // is -1, and saving checks for that.
        repeat.setText(getSummaryRecur());
        repeat.setOnClickListener(view -> {
            // The soft keyboard is hidden first so it does not cover the dialog.
            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            if (imm != null) imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            repeatDialog();
        });
        repeatIcon.setOnClickListener(view -> {
            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            if (imm != null) imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            repeatDialog();
        });

        note.setText(transaction.get("note"));
        code.setText(transaction.get("code"));
        cleared.setChecked(Boolean.parseBoolean(transaction.get("cleared")));
        if (cleared.isChecked()) cleared.setText(R.string.verified);
        else cleared.setText(R.string.unverified);
        setClearedCheckBoxListener();
    }

    /**
     * Keeps the checkbox label matching its state after each click.
     */
    private void setClearedCheckBoxListener() {
        cleared.setOnClickListener(view -> {
            CheckBox checkBox = (CheckBox) view;
            if (checkBox.isChecked()) checkBox.setText(R.string.verified);
            else checkBox.setText(R.string.unverified);
        });
    }

    /**
     * Tints the switch with the deposit colors when checked and the payment colors when not.
     */
    private void setExpenseSwitchListener() {
        expenseSwitch.setOnCheckedChangeListener((compoundButton, isChecked) -> {
            if (isChecked) {
                int colorThumb = ContextCompat.getColor(this, R.color.colorDepositsSwitch);
                int colorTrack = ContextCompat.getColor(this, R.color.colorDepositsTrack);
                expenseSwitch.getThumbDrawable().setColorFilter(colorThumb, PorterDuff.Mode.MULTIPLY);
                expenseSwitch.getTrackDrawable().setColorFilter(colorTrack, PorterDuff.Mode.MULTIPLY);
            } else {
                int colorThumb = ContextCompat.getColor(this, R.color.colorPaymentsSwitch);
                int colorTrack = ContextCompat.getColor(this, R.color.colorPaymentsTrack);
                expenseSwitch.getThumbDrawable().setColorFilter(colorThumb, PorterDuff.Mode.MULTIPLY);
                expenseSwitch.getTrackDrawable().setColorFilter(colorTrack, PorterDuff.Mode.MULTIPLY);
            }
        });
    }

    /**
     * Builds the repeat dialog on each call and inflates a fresh dialogView, which the listeners
     * and setSummary then use.
     */
    private void repeatDialog() {
        // Cleared so the selection event caused by setSelection below keeps cal instead of
        // resetting it to today.
        repeatDialog = false;
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
        // Not cancelable, so the dialog closes only through OK or Cancel, and both lead to the
        // dismiss listener.
        alertDialog.setCancelable(false);
        alertDialog.setTitle(R.string.repeat_interval);
        dialogView = getLayoutInflater().inflate(R.layout.content_recurrent_add_dialog, null);
        alertDialog.setView(dialogView);

        calToday = Calendar.getInstance();
        calToday.set(Calendar.HOUR_OF_DAY, 0);
        calToday.set(Calendar.MINUTE, 0);
        calToday.set(Calendar.SECOND, 0);
        calToday.set(Calendar.MILLISECOND, 0);
        // With no start date yet, today at midnight is used.
        if (cal == null) {
            cal = Calendar.getInstance();
            cal.set(Calendar.HOUR_OF_DAY, 0);
            cal.set(Calendar.MINUTE, 0);
            cal.set(Calendar.SECOND, 0);
            cal.set(Calendar.MILLISECOND, 0);
        }
        TextView startingDateTextView = dialogView.findViewById(R.id.startingDateTextView);
        // Month name, then day padded to two digits, then year; day 5 shows as "05".
        String dateStr = String.format(Locale.US, "%s %02d, %02d",
                cal.getDisplayName(Calendar.MONTH, Calendar.LONG, Locale.getDefault()),
                cal.get(Calendar.DAY_OF_MONTH),
                cal.get(Calendar.YEAR));
        startingDateTextView.setText(dateStr);
        startingDateTextView.setOnClickListener(startingDateListener);
        dialogView.findViewById(R.id.startingDateImageView).setOnClickListener(startingDateListener);

        ArrayAdapter<CharSequence> spinnerAdapter = ArrayAdapter.createFromResource(this,
                R.array.recurrence_array,
                android.R.layout.simple_spinner_item);

        spinnerAdapter.setDropDownViewResource(R.layout.simple_spinner_dropdown_item);
        Spinner spinnerRecurrence = dialogView.findViewById(R.id.spinnerRecurrence);
        spinnerRecurrence.setAdapter(spinnerAdapter);
        spinnerRecurrence.setOnItemSelectedListener(spinnerRecurrenceListener);

        // With no interval chosen yet, the first entry is preselected.
        if (recurSpinnerPos == -1) {
            spinnerRecurrence.setSelection(0);
        } else {
            spinnerRecurrence.setSelection(recurSpinnerPos);
        }

        // OK shows the new summary, marks a change when interval or start date differ from the
        // confirmed ones, then confirms them.
        alertDialog.setPositiveButton(R.string.ok, (dialogInterface, i) -> {
            repeat.setText(getSummaryRecur());

            // Calendar.compareTo compares instants, so any change in the start day counts.
            if (recurSpinnerPos != recurSpinnerPosPrev || cal.compareTo(calPrev) != 0)
                recurrenceChanged = true;

            // Confirmation has to happen before dismiss, because the dismiss listener copies the
            // confirmed values back into the working ones.
            recurSpinnerPosPrev = recurSpinnerPos;
            calPrev = (Calendar) cal.clone();
            dialogInterface.dismiss();
        });

        alertDialog.setNegativeButton(R.string.cancel, (dialogInterface, i) ->
                dialogInterface.dismiss()
        );

        // Runs after both OK and Cancel: after OK it copies back values just confirmed, after
        // Cancel it throws away the unconfirmed choices.
        alertDialog.setOnDismissListener(dialog -> {
            recurSpinnerPos = recurSpinnerPosPrev;
            if (calPrev != null) {
                cal = (Calendar) calPrev.clone();
            } else {
                cal = null;
            }
        });

        alertDialog.show();
    }

    /**
     * Opens a date picker on today's date; the chosen day becomes the working start date and
     * refreshes the dialog texts.
     */
    View.OnClickListener startingDateListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            DatePickerDialog.OnDateSetListener dateSetListener = new DatePickerDialog.OnDateSetListener() {
                // Looked up when the listener is created, which is after dialogView belongs to the
                // open dialog.
                TextView recurDateView = dialogView.findViewById(R.id.startingDateTextView);

                @Override
                public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                    // DatePicker reports months from 0 as Calendar does, so year, month and day go
                    // straight into cal; other fields keep their values.
                    cal.set(year, month, dayOfMonth);
                    String dateStr = String.format(Locale.US, "%s %02d, %02d",
                            cal.getDisplayName(Calendar.MONTH, Calendar.LONG, Locale.getDefault()),
                            cal.get(Calendar.DAY_OF_MONTH),
                            cal.get(Calendar.YEAR));
                    recurDateView.setText(dateStr);
                    // Also refreshes the summary, since weekday, day-of-month and month texts
                    // depend on the date.
                    setSummary();
                }
            };

            DatePickerDialog dialog = new DatePickerDialog(RecurrentEditActivity.this, dateSetListener,
                    calToday.get(Calendar.YEAR), calToday.get(Calendar.MONTH),
                    calToday.get(Calendar.DAY_OF_MONTH));

            dialog.show();
        }
    };

    /**
     * Records the chosen interval and updates the summary; every selection after the first one in
     * a dialog resets the start date to today.
     */
    private AdapterView.OnItemSelectedListener spinnerRecurrenceListener = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {

            // True only after the dialog's first selection event, so only a user change of
            // interval resets the start date.
            if (repeatDialog) {
                cal = Calendar.getInstance();
                cal.set(Calendar.HOUR_OF_DAY, 0);
                cal.set(Calendar.MINUTE, 0);
                cal.set(Calendar.SECOND, 0);
                cal.set(Calendar.MILLISECOND, 0);

                TextView startingDateTextView = dialogView.findViewById(R.id.startingDateTextView);
                String dateStr = String.format(Locale.US, "%s %02d, %02d",
                        cal.getDisplayName(Calendar.MONTH, Calendar.LONG, Locale.getDefault()),
                        cal.get(Calendar.DAY_OF_MONTH), cal.get(Calendar.YEAR));
                startingDateTextView.setText(dateStr);
            } else {
                // The first event comes from the initial setSelection; it just arms the flag so
                // the loaded start date stays.
                repeatDialog = true;
            }

            recurSpinnerPos = i;
            setSummary();
        }

        @Override
        public void onNothingSelected(AdapterView<?> adapterView) {
        }
    };

    /**
     * Fills the dialog's interval summary, its starting-on line, and a note about short months.
     */
    private void setSummary() {
        TextView recurrenceSummaryTextView = dialogView.findViewById(R.id.recurrenceSummary);
        recurrenceSummaryTextView.setText(getSummaryRecur());

        String summary = String.format(Locale.US, "%s %s %02d, %02d", getString(R.string.starting_on),
                cal.getDisplayName(Calendar.MONTH, Calendar.LONG, Locale.getDefault()),
                cal.get(Calendar.DAY_OF_MONTH),
                cal.get(Calendar.YEAR));
        TextView startingOnSummaryTextView = dialogView.findViewById(R.id.startingDateSummary);
        startingOnSummaryTextView.setText(summary);

        TextView noteTextView = dialogView.findViewById(R.id.recSummaryNote);
        // Clears any note left from an earlier selection before deciding whether one is needed.
        if (!noteTextView.getText().toString().contentEquals("")) noteTextView.setText("");

        // Positions 5 to 8 repeat on a day of the month; day 31 gets one note, days 29 and 30 get
        // the other.
        if (recurSpinnerPos >= 5 && recurSpinnerPos <= 8) {
            int day = cal.get(Calendar.DAY_OF_MONTH);
            if (day == 31) {
                noteTextView.setText(R.string.summary_note31);
            } else if (day == 30 || day == 29) {
                noteTextView.setText(R.string.summary_note_feb);
            }
        }
    }

    /**
     * Builds the interval text from the array entry at recurSpinnerPos and details from cal.
     */
    private String getSummaryRecur() {
        String[] recurArray = getResources().getStringArray(R.array.recurrence_array);

        // Position 0 is the array entry alone.
        if (recurSpinnerPos == 0) {
            return recurArray[recurSpinnerPos];
        } else if (recurSpinnerPos >= 1 && recurSpinnerPos <= 4) {
            return String.format("%s %s %s", recurArray[recurSpinnerPos],
                    getString(R.string.on),
                    cal.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.LONG, Locale.getDefault()));
        } else if (recurSpinnerPos >= 5 && recurSpinnerPos <= 8) {
            return String.format("%s %s %s", recurArray[recurSpinnerPos],
                    getString(R.string.on_day),
                    cal.get(Calendar.DAY_OF_MONTH));
        } else if (recurSpinnerPos == 9) {
            return String.format("%s %s %s %s", recurArray[recurSpinnerPos],
                    getString(R.string.on2),
                    cal.getDisplayName(Calendar.MONTH, Calendar.LONG, Locale.getDefault()),
                    cal.get(Calendar.DAY_OF_MONTH));
        }

        // -1 or any other position gives an empty string, which updateTransaction treats as no
        // interval chosen.
        return "";
    }

    /**
     * Lets the user pick an account from a list; both the current account text and accountID
     * change on a pick.
     */
    private void accountListDialog() {
        // Accounts come in their stored position order, and list positions map straight to cursor
        // rows.
        final Cursor cursorAccounts = dataBase.getCursorAccountsPosOrdered();

        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
        alertDialog.setTitle(R.string.accounts);

        int[] to = {android.R.id.text1};
        String[] from = {"account_name"};

        SimpleCursorAdapter listAdapter = new SimpleCursorAdapter(this,
                android.R.layout.simple_list_item_1, cursorAccounts, from, to, Integer.MIN_VALUE);

        // The account cursor is closed when the dialog goes away. The new accountID is what
        // updateTransaction saves.
        alertDialog.setSingleChoiceItems(listAdapter, -1, (dialog, position) -> {
            // The tapped list position picks the cursor row, which gives both the name and the
            // _id.
            cursorAccounts.moveToPosition(position);
            int columnIndex = cursorAccounts.getColumnIndex("account_name");
            account.setText(cursorAccounts.getString(columnIndex));
            // The row's long _id, passed through LongToInt.convert, becomes accountID.
            accountID = LongToInt.convert(cursorAccounts.getLong(cursorAccounts.getColumnIndex("_id")));
            cursorAccounts.close();
            dialog.dismiss();
        });
        alertDialog.setNegativeButton(R.string.cancel, (dialogInterface, i) ->
                        dialogInterface.dismiss()
        );

        alertDialog.setOnDismissListener(dialog -> cursorAccounts.close());
        alertDialog.show();
    }

    /**
     * Lists all payees; tapping one copies its name into the payee field.
     */
    private void PayeeListDialog() {
        Cursor cursorPayee = dataBase.getCursorAllPayees();
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
        alertDialog.setTitle(R.string.names);

        int[] to = {android.R.id.text1};
        String[] from = new String[] {"payee"};

        SimpleCursorAdapter listAdapter = new SimpleCursorAdapter(this,
                android.R.layout.simple_list_item_1, cursorPayee, from, to, Integer.MIN_VALUE);

        alertDialog.setSingleChoiceItems(listAdapter, -1, (dialog, position) -> {
            // The row is read before the cursor is closed; reading after the close would not work.
            cursorPayee.moveToPosition(position);
            int columnIndex = cursorPayee.getColumnIndex("payee");
            payee.setText(cursorPayee.getString(columnIndex));
            cursorPayee.close();
            dialog.dismiss();
        });
        alertDialog.setNegativeButton(R.string.cancel, (dialogInterface, i) ->
                dialogInterface.dismiss()
        );

        alertDialog.setOnDismissListener(dialog -> cursorPayee.close());
        alertDialog.show();
    }

    /**
     * Lists all categories; tapping one copies its name into the category field.
     */
    private void CategoryListDialog() {
        Cursor cursorCategory = dataBase.getCursorAllCategories();
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
        alertDialog.setTitle(R.string.categories);

        int[] to = {android.R.id.text1};
        String[] from = new String[] {"category"};

        SimpleCursorAdapter listAdapter = new SimpleCursorAdapter(this,
                android.R.layout.simple_list_item_1, cursorCategory, from, to, Integer.MIN_VALUE);

        alertDialog.setSingleChoiceItems(listAdapter, -1, (dialog, position) -> {
            cursorCategory.moveToPosition(position);
            int columnIndex = cursorCategory.getColumnIndex("category");
            category.setText(cursorCategory.getString(columnIndex));
            cursorCategory.close();
            dialog.dismiss();
        });
        alertDialog.setNegativeButton(R.string.cancel, (dialogInterface, i) ->
                dialogInterface.dismiss()
        );
        alertDialog.setOnDismissListener(dialog -> cursorCategory.close());
        alertDialog.show();
    }

    /**
     * Inflates the menu that holds the save and delete actions.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.menu_recurrents_update, menu);
        return true;
    }

    /**
     * Save and delete go to their own handlers, and Up uses the parent intent.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.action_save) {
            updateTransaction();
        } else if (id == R.id.action_delete) {
            deleteDialog();
        } else if (id == android.R.id.home) {
            // When the superclass does not handle Up, the parent activity is brought to the front,
            // with CategoriesActivity used if no parent intent is declared.
            if (!super.onOptionsItemSelected(item)) {
                Intent upIntent = getParentActivityIntent();
                if (upIntent == null) {
                    upIntent = new Intent(this, CategoriesActivity.class);
                }
                upIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                upIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

                NavUtils.navigateUpTo(this, upIntent);
            }

            // Up is always reported as handled, whether the superclass or navigateUpTo dealt with
            // it.
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Turns the form into a column map and updates the row; it checks amount, then account, then
     * interval, and stops at the first problem with a toast.
     */
    private void updateTransaction() {
        String moneyText = money.getText().toString();

        if (dataBase.isAutoDecimal()) {
            // Auto decimal keeps only the digits and reads them as cents, e.g. "1,234.56" becomes
            // "123456", then 123456.00 divided by 100 gives "1234.56".
            moneyText = moneyText.replaceAll("[^\\d]", "");
            moneyText = new BigDecimal(moneyText).setScale(2, BigDecimal.ROUND_FLOOR).
                            divide(new BigDecimal(100), BigDecimal.ROUND_FLOOR).toPlainString();
        } else {
            // Without auto decimal, a comma decimal mark becomes a dot, e.g. "12,5" becomes
            // "12.5".
            if (moneyText.contains(",")) {
                moneyText = moneyText.replace(",", ".");
            }
        }

        // A lone "." has no digits, so it counts as no amount, like an empty field.
        if (moneyText.isEmpty() || moneyText.contentEquals(".")) {
            Toast.makeText(getApplicationContext(), R.string.pleaseEnterAmount, Toast.LENGTH_LONG).show();
        } else if (accountID == -1) {
            Toast.makeText(getApplicationContext(), R.string.please_select_an_account, Toast.LENGTH_LONG).show();
        } else if (repeat.getText().toString().contentEquals("")) {
            Toast.makeText(getApplicationContext(), R.string.please_select_repeat_interval, Toast.LENGTH_LONG).show();
        } else {
            HashMap<String, String> data = new HashMap<>();
            data.put("cleared", String.valueOf(cleared.isChecked()));
            data.put("note", note.getText().toString());
            data.put("code", code.getText().toString());
            data.put("accountID", String.valueOf(accountID));
            // cal and recurSpinnerPos equal the confirmed values here, since each dialog dismissal
            // resets them.
            data.put("date", (new Gson()).toJson(cal));
            data.put("recurrence", String.valueOf(recurSpinnerPos));

            // A changed interval or start date also replaces insert_date with the new start date;
            // otherwise the stored insert_date is kept.
            if (recurrenceChanged) {
                data.put("insert_date", (new Gson()).toJson(cal));
            } else {
                data.put("insert_date", transaction.get("insert_date"));
            }

            // The amount is stored signed: an unchecked switch (payment) makes it negative, e.g.
            // "1234.56" becomes "-1234.56".
            if (!expenseSwitch.isChecked()) moneyText = "-" + moneyText;
            data.put("money", moneyText);

            String payeeText = payee.getText().toString();
            // Blank names are saved as the default label, and any name not yet listed is added so
            // later suggestions include it.
            if (payeeText.isEmpty()) payeeText = getString(R.string.default_);
            data.put("payee", payeeText);
            if (!dataBase.payeeListContains(payeeText)) dataBase.insertPayee(payeeText, "");

            String categoryText = category.getText().toString();
            if (categoryText.isEmpty()) categoryText = getString(R.string.default_);
            data.put("category", categoryText);
            if (!dataBase.categoryListContains(categoryText)) dataBase.insertCategory(categoryText);

            long itemId = getIntent().getLongExtra("id", -1);
            // The row is updated in place by the id from the intent.
            dataBase.updateRecurrent(data, itemId);

            // RESULT_OK tells the caller the row changed.
            setResult(RESULT_OK);
            finish();
        }
    }

    /**
     * Asks for confirmation, then deletes the row by the intent's id and finishes with RESULT_OK.
     */
    private void deleteDialog() {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
        alertDialog.setMessage(R.string.are_you_sure_want_delete_recurrent)
                .setPositiveButton(R.string.yes, (dialog, id) -> {
                    long itemId = getIntent().getLongExtra("id", -1);
                    dataBase.deleteRecurrent(itemId);
                    setResult(RESULT_OK);
                    finish();
                })
                .setNegativeButton(R.string.no, (dialog, id) ->
                        dialog.dismiss()
                );
        alertDialog.show();
    }

    // numerical format
    TextWatcher textListener = new TextWatcher() {
        // In auto decimal mode, rewrites each edit as a formatted amount with two decimals taken
        // from the digits typed.
        public void afterTextChanged(Editable s) {
            // Skips any call that arrives before onCreate has bound the money view.
            if (money == null) {
                return;
            }
            String moneyText = s.toString();
            // An empty field becomes 0.00.
            if (moneyText.contentEquals("")) moneyText = "0.00";

            // The listener removes itself before setText, since setText would otherwise call it
            // again and recurse.
            money.removeTextChangedListener(this);

            moneyText = moneyText.replaceAll("[^\\d]", "");
            // Digits are read as cents, e.g. typing 2 after "0.01" gives "0.012", digits "0012",
            // then 12.00 divided by 100 gives 0.12.
            BigDecimal parsed = new BigDecimal(moneyText).setScale(2, BigDecimal.ROUND_FLOOR).
                                divide(new BigDecimal(100), BigDecimal.ROUND_FLOOR);
            String formatted = NumberUtil.getNumberFormatDecimal(RecurrentEditActivity.this).format(parsed);

            money.setText(formatted);

            // Added back so the next edit is reformatted too.
            money.addTextChangedListener(this);
        }


        public void onTextChanged(CharSequence s, int start, int before, int count) {}


        public void beforeTextChanged(CharSequence s, int start, int before,
                                      int count) {}
    };

    /**
     * Saves only confirmed dialog values, the account and the change flag; onCreate reads them
     * back under the same keys.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putInt(SPINNER_RECURRENCE_PREV_STATE, recurSpinnerPosPrev);

        Gson gson = new Gson();
        // A null calPrev is written as the JSON text "null", which onCreate reads back as null.
        outState.putString(CALENDAR_PREV_STATE, gson.toJson(calPrev));

        outState.putInt(ACCOUNT_STATE, accountID);

        outState.putBoolean(RECURRENCE_CHANGED_STATE, recurrenceChanged);

        super.onSaveInstanceState(outState);
    }
}
