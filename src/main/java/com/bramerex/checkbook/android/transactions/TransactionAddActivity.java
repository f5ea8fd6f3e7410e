/*
 * Screen that collects a new transaction (amount, payee, category, date, check number, note,
 * cleared flag and a payment/deposit switch) and hands it back to the caller as intent extras.
 * onCreate wires each field to the database singleton, and onOptionsItemSelected turns the amount
 * into a plain decimal string on save. It also adds any unknown payee or category to the database
 * before finishing with RESULT_OK. The chosen date lives in two static fields shared with the
 * nested DatePickerFragment: the visible text and mDate, a fourteen-digit
 * year-month-day-hour-minute-second string. In auto-decimal mode a TextWatcher rewrites the amount
 * on every keystroke so the digits are always read as cents.
 */
package com.bramerex.checkbook.android.transactions;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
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
import com.bramerex.checkbook.android.tinyDB.TinyDB;
import com.bramerex.checkbook.android.utils.DecimalDigitsFilterThousandSeparator;
import com.bramerex.checkbook.android.utils.DecimalDigitsInputFilter;
import com.bramerex.checkbook.android.utils.DismissDialogFragment;
import com.bramerex.checkbook.android.utils.EditTextAlwaysLast;
import com.bramerex.checkbook.android.utils.MonthFormat;
import com.bramerex.checkbook.android.utils.NumberUtil;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Calendar;
import java.util.Locale;

public class TransactionAddActivity extends PasswordActivity {
    private AutoCompleteTextView payee;
    private AutoCompleteTextView category;
    private SwitchCompat expenseSwitch;
    /**
     * Static so the static DatePickerFragment can write the picked date back into the visible
     * field; it therefore points at the view of the most recently created instance of this
     * activity.
     */
    private static EditText date;
    private EditText check;
    private EditText note;
    private CheckBox cleared;
    private EditTextAlwaysLast money;
    private DBController dataBase;
    private final String DATE_STATE = "date_state";
    /**
     * Digits in the form year, two-digit month (1-12), day, hour, minute, second.
     * DatePickerFragment parses its first eight characters, so it must keep this fixed-width
     * layout.
     */
    private static String mDate;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_transaction_add);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeAsUpIndicator(R.drawable.ic_close_white_24px);
        }

        // The same DBController instance backs the autocomplete queries, the list dialogs, the
        // cleared default and the inserts made on save.
        dataBase = DBController.getInstance(this);
        dataBase.openDB();

        // Leaving by back or up without saving therefore reports a cancel; only a successful save
        // replaces this with RESULT_OK.
        setResult(RESULT_CANCELED);

        expenseSwitch = findViewById(R.id.expenseSwitch);
        expenseSwitch.setChecked(false);
        int thumbColor = ContextCompat.getColor(this, R.color.colorPaymentsSwitch);
        int trackColor = ContextCompat.getColor(this, R.color.colorPaymentsTrack );
        expenseSwitch.getThumbDrawable().setColorFilter(thumbColor, PorterDuff.Mode.MULTIPLY);
        expenseSwitch.getTrackDrawable().setColorFilter(trackColor, PorterDuff.Mode.MULTIPLY);
        setExpenseSwitchListener();

        money = findViewById(R.id.moneyTransactionView);
        // The database setting picks the amount mode. Auto-decimal reads every digit as cents
        // through textListener; otherwise the user types the decimal point themselves, limited by
        // DecimalDigitsInputFilter.
        if (dataBase.isAutoDecimal()){
            money.addTextChangedListener(textListener);
            InputFilter[] filters = new InputFilter[1];
            filters[0] = new DecimalDigitsFilterThousandSeparator();
            money.setFilters(filters);
            // Setting this text already fires textListener, which reformats it with the locale's
            // number format.
            money.setText("0.00");
        }else{
            money.setFilters(new InputFilter[] {new DecimalDigitsInputFilter(this)});
        }
        money.requestFocus();

        int[] to1 = {android.R.id.text1};
        String[] from1 = {"payee"};
        final SimpleCursorAdapter acAdapter1 = new SimpleCursorAdapter(this, android.R.layout.simple_dropdown_item_1line, null, from1,
                to1, Integer.MIN_VALUE);
        payee = findViewById(R.id.payeeTextView);
        payee.setAdapter(acAdapter1);
        // Suggestions appear after one typed character; each change runs getCursorSearchPayees
        // with the typed text, and the converter puts the payee column into the field when a
        // suggestion is picked.
        payee.setThreshold(1);
        acAdapter1.setCursorToStringConverter(cursor -> cursor.getString(cursor.getColumnIndex("payee")));
        acAdapter1.setFilterQueryProvider(charSequence -> dataBase.getCursorSearchPayees(charSequence.toString()));
        ImageView imageViewPayee = findViewById(R.id.imageViewPayee);
        imageViewPayee.setOnClickListener(v -> PayeeListDialog());

        int[] to2 = {android.R.id.text1};
        String[] from2 = {"category"};
        final SimpleCursorAdapter acAdapter2 = new SimpleCursorAdapter(this, android.R.layout.simple_dropdown_item_1line, null, from2,
                to2, Integer.MIN_VALUE);
        category = findViewById(R.id.categoryTextView);
        category.setAdapter(acAdapter2);
        category.setThreshold(1);
        acAdapter2.setCursorToStringConverter(cursor -> cursor.getString(cursor.getColumnIndex("category")));
        acAdapter2.setFilterQueryProvider(charSequence -> dataBase.getCursorSearchCategories(charSequence.toString()));
        ImageView imageViewCategory = findViewById(R.id.imageViewCategory);
        imageViewCategory.setOnClickListener(v -> CategoryListDialog());

        // The start date is "now": the field shows month name, day and year, while mDate also
        // keeps the current time of day.
        Calendar c = Calendar.getInstance();
        int day   = c.get(Calendar.DATE);
        int month = c.get(Calendar.MONTH);
        int year  = c.get(Calendar.YEAR);
        int hour = c.get(Calendar.HOUR_OF_DAY);
        int minute = c.get(Calendar.MINUTE);
        int second = c.get(Calendar.SECOND);

        date = findViewById(R.id.dateText);
        date.setText(String.format(Locale.US, "%s %02d, %d", MonthFormat.ToString(this, month+1),day,year));
        mDate = String.format(Locale.US, "%d%02d%02d%02d%02d%02d", year, month+1, day, hour, minute, second);
        date.setOnClickListener(view -> {
            DialogFragment newFragment = new DatePickerFragment();
            newFragment.show(getSupportFragmentManager(), "datePicker");
        });
        ImageView imageViewDate = findViewById(R.id.imageViewDate);
        imageViewDate.setOnClickListener(view -> {
            DialogFragment newFragment = new DatePickerFragment();
            newFragment.show(getSupportFragmentManager(), "datePicker");
        });

        check = findViewById(R.id.codeEditText);

        note = findViewById(R.id.noteText);

        TinyDB tinydb=new TinyDB(getApplicationContext());

        cleared = findViewById(R.id.clearedCheckBox);
        // The cleared box starts from the "default_cleared" column of the account whose id is
        // stored in TinyDB under "currentAccount" (-1 when none is stored). The text is parsed as
        // a boolean, so anything but "true" leaves it unchecked.
        boolean isCleared = Boolean.parseBoolean(dataBase.getColumnAccount(tinydb.getInt("currentAccount", -1), "default_cleared"));
        cleared.setChecked(isCleared);
        if (cleared.isChecked()){
            cleared.setText(R.string.verified);
        }else{
            cleared.setText(R.string.unverified);
        }
        setClearedCheckBoxListener();
    }

    /**
     * Keeps the label in step with the box; onCreate sets the first label by hand because this
     * listener only reacts to clicks.
     */
    private void setClearedCheckBoxListener(){
        cleared.setOnClickListener(v -> {
            CheckBox checkBox = ((CheckBox) v);
            if (checkBox.isChecked()) {
                checkBox.setText(R.string.verified);
            }else{
                checkBox.setText(R.string.unverified);
            }
        });
    }

    /**
     * Recolors the switch on each change: checked uses the deposit colors, unchecked the payment
     * colors set at start. The checked state itself is what goes out as the "expense" extra.
     */
    private void setExpenseSwitchListener() {
        expenseSwitch.setOnCheckedChangeListener((compoundButton, bChecked) -> {
            int thumbColor;
            int trackColor;
            if (bChecked){
                thumbColor = ContextCompat.getColor(this, R.color.colorDepositsSwitch);
                trackColor = ContextCompat.getColor(this, R.color.colorDepositsTrack );
                expenseSwitch.getThumbDrawable().setColorFilter(thumbColor, PorterDuff.Mode.MULTIPLY);
                expenseSwitch.getTrackDrawable().setColorFilter(trackColor, PorterDuff.Mode.MULTIPLY);
            }else{
                thumbColor = ContextCompat.getColor(this, R.color.colorPaymentsSwitch);
                trackColor = ContextCompat.getColor(this, R.color.colorPaymentsTrack );
                expenseSwitch.getThumbDrawable().setColorFilter(thumbColor, PorterDuff.Mode.MULTIPLY);
                expenseSwitch.getTrackDrawable().setColorFilter(trackColor, PorterDuff.Mode.MULTIPLY);
            }
        });
    }

    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.menu_transaction_add, menu);
        return true;
    }

    /**
     * Save builds the result, help shows a dialog, and home navigates up; any other item falls
     * through to the superclass.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.action_save) {
            String newM = money.getText().toString();
            if (dataBase.isAutoDecimal()){
                // Auto-decimal text carries grouping and decimal separators, so only the digits
                // are kept and read as cents. For example "1,234.56" gives "123456", which as
                // 123456.00 divided by 100 becomes 1234.56.
                String stringStripped = newM.replaceAll("[^\\d]", "");
                BigDecimal bigDecimal = (new BigDecimal(stringStripped)).setScale(2, RoundingMode.FLOOR).divide(new BigDecimal(100), RoundingMode.FLOOR);
                newM = bigDecimal.toPlainString();
            }else{
                // Manual amounts may use a comma as the decimal mark; it becomes a dot so the
                // caller gets one format.
                if (newM.contains(",")) {
                    newM = newM.replace(",", ".");
                }
            }

            // An empty or lone "." amount keeps the screen open with a toast instead of returning
            // a result.
            if (newM.isEmpty() || newM.contentEquals(".")) {
                String emptyAmount = getString(R.string.pleaseEnterAmount);
                Context context = getApplicationContext();
                int duration = Toast.LENGTH_LONG;
                Toast toast = Toast.makeText(context, emptyAmount, duration);
                toast.show();
                return super.onOptionsItemSelected(item);
            }

            // The launching intent is reused as the result, so any extras the caller put on it go
            // back alongside the new ones.
            Intent result = getIntent();
            result.putExtra("money", newM);
            result.putExtra("date", mDate);
            result.putExtra("cleared", cleared.isChecked());
            result.putExtra("expense", expenseSwitch.isChecked());
            result.putExtra("note", note.getText().toString());
            result.putExtra("check", check.getText().toString());

            String typePayee = payee.getText().toString();
            // A blank payee is stored as the default string, and any payee not yet in the list is
            // inserted so later autocomplete and the list dialog offer it. Categories below follow
            // the same rule.
            if (typePayee.isEmpty()) {
                typePayee = getString(R.string.default_);
            }
            result.putExtra("payee", typePayee);
            if (!dataBase.payeeListContains(typePayee)) {
                dataBase.insertPayee(typePayee,"");
            }

            String typeCategory = category.getText().toString();
            if (typeCategory.isEmpty()) {
                typeCategory = getString(R.string.default_);
            }
            result.putExtra("category", typeCategory);
            if (!dataBase.categoryListContains(typeCategory)) {
                dataBase.insertCategory(typeCategory);
            }

            setResult(RESULT_OK, result);
            finish();
        } else if (id == R.id.action_help) {
            String help = getString(R.string.help_transaction_message);
            DismissDialogFragment.newInstance(getString(R.string.help), help).show(getSupportFragmentManager(), "helpDialogBackupRestore");
        } else if (id == android.R.id.home){
            // When the superclass does not handle home, it goes to the declared parent activity,
            // or MainActivity if none is declared.
            if(!super.onOptionsItemSelected(item)){
                Intent upIntent = getParentActivityIntent();
                if (upIntent == null) {
                    upIntent = new Intent(this, MainActivity.class);
                }
                // SINGLE_TOP with CLEAR_TOP brings an existing instance of the target forward and
                // drops the screens above it, instead of stacking a new copy.
                upIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                upIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                NavUtils.navigateUpTo(this, upIntent);
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Shows every payee from getCursorAllPayees in a single-choice list; tapping one copies its
     * name into the payee field.
     */
    private void PayeeListDialog(){
        final Cursor allPayees = dataBase.getCursorAllPayees();
        AlertDialog.Builder dPayee = new AlertDialog.Builder(this);
        dPayee.setTitle(R.string.names);
        int[] to2 = {android.R.id.text1};
        String[] from2 = {"payee"};
        final SimpleCursorAdapter payeeDialog = new SimpleCursorAdapter(this, android.R.layout.simple_list_item_1, allPayees, from2,
                to2, Integer.MIN_VALUE);
        dPayee.setSingleChoiceItems(payeeDialog,-1, (dialog, which) -> {
                    allPayees.moveToPosition(which);
                    int columnIndex = allPayees.getColumnIndex("payee");
                    String selectedPayee = allPayees.getString(columnIndex);
                    payee.setText(selectedPayee);
                    // The cursor is closed on a pick, and the dismiss listener closes it again
                    // whenever the dialog goes away, including on cancel or back.
                    allPayees.close();
                    dialog.dismiss();
        });
        dPayee.setNegativeButton(R.string.cancel, (dialog, which) -> dialog.dismiss());
        dPayee.setOnDismissListener(dialog -> allPayees.close());
        dPayee.show();
    }

    /**
     * Same flow as PayeeListDialog but over getCursorAllCategories, writing into the category
     * field.
     */
    private void CategoryListDialog(){
        final Cursor allCategories = dataBase.getCursorAllCategories();
        AlertDialog.Builder dCategory = new AlertDialog.Builder(this);
        dCategory.setTitle(R.string.categories);
        int[] to2 = {android.R.id.text1};
        String[] from2 = {"category"};
        final SimpleCursorAdapter categoryDialog = new SimpleCursorAdapter(this, android.R.layout.simple_list_item_1, allCategories, from2,
                to2, Integer.MIN_VALUE);
        dCategory.setSingleChoiceItems(categoryDialog,-1, (dialog, which) -> {
                    allCategories.moveToPosition(which);
                    int columnIndex = allCategories.getColumnIndex("category");
                    String selectedCategory = allCategories.getString(columnIndex);
                    category.setText(selectedCategory);
                    allCategories.close();
                    dialog.dismiss();
        });
        dCategory.setNegativeButton(R.string.cancel, (dialog, which) -> dialog.dismiss());
        dCategory.setOnDismissListener(dialog -> allCategories.close());
        dCategory.show();
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Restores the stored date string so the date picker and the saved result keep the user's
        // choice after recreation.
        mDate = savedInstanceState.getString(DATE_STATE);
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Saves mDate under DATE_STATE so onRestoreInstanceState can put it back.
        savedInstanceState.putString(DATE_STATE, mDate);
        super.onSaveInstanceState(savedInstanceState);
    }

    /**
     * Date picker that reads its starting day from mDate and writes the chosen day back into the
     * static date field and mDate.
     */
    public static class DatePickerFragment extends DialogFragment
            implements DatePickerDialog.OnDateSetListener {
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Fixed positions of mDate: characters 0-3 year, 4-5 month (1-12), 6-7 day. The month
            // is reduced by one because DatePickerDialog counts months from 0.
            int year = Integer.parseInt(mDate.substring(0, 4));
            int month= Integer.parseInt(mDate.substring(4, 6));
            int day  = Integer.parseInt(mDate.substring(6, 8));
            return new DatePickerDialog(getActivity(), this, year, month-1, day);
        }

        public void onDateSet(DatePicker view, int year, int month, int day) {
            // The picker's month is 0-based, as is Calendar.MONTH below, so both eight-digit
            // strings compare correctly as integers; month+1 is added only for display and for
            // mDate.
            String newDate =  String.format(Locale.US, "%d%02d%02d", year, month, day);
            final Calendar c = Calendar.getInstance();
            String dateNow = String.format(Locale.US, "%d%02d%02d", c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DATE));

            int h;
            int mi;
            int s;
            // A past day gets 23:59:59, a future day 00:00:00, and today keeps the current time. A
            // past entry thus sorts after every other entry of its day, and a future one before
            // them.
            if (Integer.parseInt(newDate) < Integer.parseInt(dateNow)) {
                h = 23;
                mi = 59;
                s = 59;
            }else{
                if (Integer.parseInt(newDate) > Integer.parseInt(dateNow)) {
                    h = 0;
                    mi = 0;
                    s = 0;
                }else{
                    h = c.get(Calendar.HOUR_OF_DAY);
                    mi = c.get(Calendar.MINUTE);
                    s = c.get(Calendar.SECOND);
                }
            }

            date.setText(String.format(Locale.US, "%s %02d, %d", MonthFormat.ToString(getActivity(), month+1), day, year));
            // Rebuilds the full fourteen-digit string in the same layout onCreate uses, so
            // onCreateDialog can parse it again next time.
            mDate = String.format(Locale.US, "%d%02d%02d%02d%02d%02d", year, month+1, day, h, mi, s);
        }
    }

    // Reformats the amount as cents are typed, keeping two decimal places
    TextWatcher textListener = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            // Guards against a text change arriving before onCreate has assigned the money field.
            if (money == null){
                return;
            }
            String text = s.toString();
            if (text.contentEquals("")){
                text = "0.00";
            }
            // The listener is removed while setText runs and re-added after it, since setting the
            // text would otherwise call afterTextChanged again without end.
            money.removeTextChangedListener(this);
            String stringStripped = text.replaceAll("[^\\d]", "");
            // Every digit is read as cents: typing 1 into "0.00" gives "0.001", whose digits
            // "0001" make 1.00, divided by 100 to 0.01. Typing 2 next gives "0.012", so 12 becomes
            // 0.12.
            BigDecimal bigDecimal = (new BigDecimal(stringStripped)).setScale(2, RoundingMode.FLOOR).divide(new BigDecimal(100), RoundingMode.FLOOR);
            // Displays the value in the locale's grouped decimal format; the save path strips
            // these separators again before building the stored amount.
            text = NumberUtil.getNumberFormatDecimal(TransactionAddActivity.this).format(bigDecimal);
            money.setText(text);
            money.addTextChangedListener(this);
        }
    };
}
