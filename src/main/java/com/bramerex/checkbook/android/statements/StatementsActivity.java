/*
 * Builds a statement for a date range, for one account or for all accounts: deposit and payment
 * totals per category, plus a starting and an ending balance. onCreate checks for a current
 * account. If there is none, it hides every statement view; otherwise initialize restores or
 * defaults the range and UI state and fills the account spinner. Selecting a spinner item, an
 * arrow or a picked date updates fromDate/toDate and runs generateDataTask. That task calls
 * generateData off the main thread and displayData on it. The range and UI flags are kept across
 * rotation in the Bundle and TinyDB, and across sessions in TinyDB through onStop.
 */
package com.bramerex.checkbook.android.statements;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.MergeCursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.SimpleCursorAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.NavUtils;

import com.bramerex.checkbook.android.R;
import com.bramerex.checkbook.android.database.DBController;
import com.bramerex.checkbook.android.main.MainActivity;
import com.bramerex.checkbook.android.password.PasswordActivity;
import com.bramerex.checkbook.android.tinyDB.TinyDB;
import com.bramerex.checkbook.android.utils.LongToInt;
import com.bramerex.checkbook.android.utils.MonthFormat;
import com.bramerex.checkbook.android.utils.NumberUtil;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * The fields below are shared by the view listeners, the background task and the save hooks, so
 * each of them reads whatever range and account the others last set.
 */
public class StatementsActivity extends PasswordActivity {

    private Spinner spinner;
    private DBController dataBase;
    /**
     * Holds the last generated statement; the child-click dialog reads category labels from it,
     * and onSaveInstanceState stores it.
     */
    private StatementsData data;
    private int spinnerPosition;
    private TextView toButton;
    private TextView fromButton;
    private TextView startingBalance;
    private TextView endingBalance;
    /**
     * Range bounds are kept as yyyyMMdd strings, such as "20170301". They are passed to the
     * database queries as is, and the arrow and picker listeners parse them with fixed substrings
     * (0-4 year, 4-6 month, 6-8 day).
     */
    private String fromDate;
    private String toDate;
    /**
     * Set only when state comes from a Bundle, so the next generateData call returns the restored
     * data instead of querying again.
     */
    private boolean isRestore = false;
    /**
     * Mirror whether group 0 (deposits) and group 1 (payments) are expanded; displayData reapplies
     * them after replacing the adapter.
     */
    private boolean expandDeposit;
    private boolean expandPayments;
    private ImageView leftArrow;
    private ImageView rightArrow;
    private ExpandableListView statementsExpList;
    private TinyDB mTinyDB;
    /**
     * Display text for the two date buttons, saved separately so it need not be rebuilt from the
     * date strings.
     */
    private String fromButtonString;
    private String toButtonString;

    //keys - to  save state of the activity
    private final String SPINNER_STATEMENTS_STATE = "spinnerStatementsState";  //to spinner position
    /**
     * These keys serve both as Bundle keys in onSaveInstanceState and as TinyDB keys in onStop, so
     * one name maps to the same value in both stores.
     */
    private final String FROM_STATE = "fromState"; //to fromDate
    private final String TO_STATE = "toState"; //to toDate
    private final String FROM_BUTTON_STATE = "fromButtonState"; //to FromCalendarButton string
    private final String TO_BUTTON_STATE = "toButtonState"; //to toCalendarButton string
    private final String DEPOSIT_GROUP_STATE = "depositGroupState"; //to expandDeposits state
    private final String PAYMENTS_GROUP_STATE  = "paymentsGroupState"; //to expandPayments state
    /**
     * Used only with TinyDB: the statement object goes there instead of into the Bundle.
     */
    private final String DATA_STATEMENTS_STATE = "dataStatementsState"; //to Statements data
    /**
     * TinyDB flag set by the first fresh start; once it is true, later fresh starts reload the
     * last range and flags from TinyDB instead of the current-month defaults.
     */
    private final String SESSION_STATEMENTS_STATE = "sessionStatementsState";


    /**
     * The views are looked up before the account check because both branches use them: one hides
     * them, the other wires them up in initialize.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_statements);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowTitleEnabled(false);
        }

        statementsExpList = findViewById(R.id.expandableListStatements);

        spinner = findViewById(R.id.spinnerStatements);
        toButton = findViewById(R.id.toButton);
        fromButton = findViewById(R.id.fromButton);
        TextView startingBalanceView = findViewById(R.id.startBalanceView);
        startingBalance = findViewById(R.id.startBalance);
        TextView endingBalanceView = findViewById(R.id.endingBalanceView);
        endingBalance = findViewById(R.id.endingBalance);
        TextView textView4 = findViewById(R.id.textView4);
        View lineSeparator = findViewById(R.id.lineSeparator);
        View lineSeparator2 = findViewById(R.id.lineSeparator2);
        leftArrow = findViewById(R.id.leftArrow);
        rightArrow = findViewById(R.id.rightArrow);

        Context context = getApplicationContext();
        mTinyDB = new TinyDB(context);
        int idAccount = mTinyDB.getInt("currentAccount", -1); //we get current account from tinyDB
        if (idAccount == -1) { //if it equal -1, then accounts don't exist
            //set visibility GONE for all views on StatementsActivity- because we can't build statements
            statementsExpList.setVisibility(View.GONE);
            spinner.setVisibility(View.GONE);
            toButton.setVisibility(View.GONE);
            fromButton.setVisibility(View.GONE);
            startingBalanceView.setVisibility(View.GONE);
            startingBalance.setVisibility(View.GONE);
            endingBalanceView.setVisibility(View.GONE);
            endingBalance.setVisibility(View.GONE);
            lineSeparator.setVisibility(View.GONE);
            lineSeparator2.setVisibility(View.GONE);
            textView4.setVisibility(View.GONE);
            leftArrow.setVisibility(View.GONE);
            rightArrow.setVisibility(View.GONE);

            toolbar.setTitle(R.string.create_an_account); //title of the toolbar
        } else {
            // initialize runs only when a current account exists, so the date strings and the
            // database stay unset on the no-account path.
            initialize(savedInstanceState);
        }
    }

    /**
     * Picks the starting state from one of three sources, in order: a saved Bundle (rotation),
     * TinyDB (a later session once the session flag is set), or empty defaults. Then it wires the
     * listeners and the spinner.
     */
    private void initialize(Bundle savedInstanceState) {
        dataBase = DBController.getInstance(this);
        dataBase.openDB();

        if (savedInstanceState != null) {
            fromDate = savedInstanceState.getString(FROM_STATE);
            toDate = savedInstanceState.getString(TO_STATE);

            fromButtonString = savedInstanceState.getString(FROM_BUTTON_STATE);
            toButtonString = savedInstanceState.getString(TO_BUTTON_STATE);

            spinnerPosition = savedInstanceState.getInt(SPINNER_STATEMENTS_STATE);
            expandDeposit = savedInstanceState.getBoolean(DEPOSIT_GROUP_STATE);
            expandPayments = savedInstanceState.getBoolean(PAYMENTS_GROUP_STATE);
            // The statement is read back from TinyDB, where onSaveInstanceState put it, because
            // the Bundle holds only the simple values.
            data = mTinyDB.getObject(DATA_STATEMENTS_STATE, StatementsData.class);
            isRestore = true;
        } else {
            // A spinnerPosition of -1 marks "no stored position", which makes the lookup further
            // down select the current account.
            if (mTinyDB.getBoolean(SESSION_STATEMENTS_STATE, false)) {
                fromDate = mTinyDB.getString(FROM_STATE, "");
                toDate = mTinyDB.getString(TO_STATE, "");
                fromButtonString = mTinyDB.getString(FROM_BUTTON_STATE, "");
                toButtonString = mTinyDB.getString(TO_BUTTON_STATE, "");
                spinnerPosition = mTinyDB.getInt(SPINNER_STATEMENTS_STATE, -1);
                expandDeposit = mTinyDB.getBoolean(DEPOSIT_GROUP_STATE, false);
                expandPayments = mTinyDB.getBoolean(PAYMENTS_GROUP_STATE, false);
                data = null;
            } else {
                fromDate = "";
                toDate = "";
                fromButtonString = "";
                toButtonString = "";
                spinnerPosition = -1;
                // Marks that a session has started, so the next fresh start takes the branch
                // above.
                mTinyDB.putBoolean(SESSION_STATEMENTS_STATE, true);
                expandDeposit = false;
                expandPayments = false;
                data = null;
            }
        }

        //ExpandableListView - listener for click at item
        statementsExpList.setOnChildClickListener(setStatementExpListListener());

        // Group indexes follow generateData's order (0 deposits, 1 payments), which keeps the
        // expand flags aligned with the groups.
        statementsExpList.setOnGroupExpandListener(groupPosition -> {
            if (groupPosition == 0) {
                expandDeposit = true;
            } else if (groupPosition == 1) {
                expandPayments = true;
            }
        });

        statementsExpList.setOnGroupCollapseListener(groupPosition -> {
            if (groupPosition == 0) {
                expandDeposit = false;
            } else if (groupPosition == 1) {
                expandPayments = false;
            }
        });

        // An empty toDate means nothing was restored, so the range defaults to the first of the
        // current month through today. For example, on day 7 of month 3 the range ends in "0301"
        // and "0307".
        if (toDate.contentEquals("")) { //if it first loading
            Calendar c = Calendar.getInstance();  // a Calendar object whose calendar fields have been initialized with the
            // current date and time.
            int toDay = c.get(Calendar.DAY_OF_MONTH);
            // Calendar.MONTH counts from 0, so 1 is added to get the 1–12 month used in the
            // strings.
            int toMonth = c.get(Calendar.MONTH) + 1;
            int toYear = c.get(Calendar.YEAR);
            toDate = String.format(Locale.US, "%s%02d%02d", toYear, toMonth,
                    toDay); // String Syntax 20171212 (date to - yyyy mm dd).
            toButtonString = String.format(Locale.US, "%s %02d, %02d", MonthFormat.ToString(this, toMonth),
                    toDay, toYear);
            int fromDay = 1;
            fromDate = String.format(Locale.US, "%s%02d%02d", toYear, toMonth, fromDay);
            fromButtonString = String.format(Locale.US, "%s %02d, %02d", MonthFormat.ToString(this, toMonth),
                    fromDay, toYear);
        }

        toButton.setText(toButtonString);
        fromButton.setText(fromButtonString);

        //set onClickListeners
        toButton.setOnClickListener(setToButtonListener());
        fromButton.setOnClickListener(setFromButtonListener());

        leftArrow.setOnClickListener(setLeftArrowListener());
        rightArrow.setOnClickListener(setRightArrowListener());

        // The spinner lists one added row ahead of the real accounts. The MatrixCursor row has _id
        // -1 and the "all accounts" label, and MergeCursor places it at position 0. An item id of
        // -1 therefore means "all accounts" throughout this class.
        Cursor accountsCursor = dataBase.getCursorAccountsPosOrdered();

        MatrixCursor extras = new MatrixCursor(new String[] { "_id", "account_name" });
        extras.addRow(new String[] { "-1", getString(R.string.all_accounts) });

        Cursor[] cursors = { extras, accountsCursor };
        Cursor mergeCursor = new MergeCursor(cursors);

        int[] adapterRowViews = new int[]{R.id.textItem};
        // The adapter shows only account_name; SimpleCursorAdapter also needs the "_id" column,
        // which both merged cursors provide.
        String[] from = new String[]{"account_name"};
        SimpleCursorAdapter spinnerAdapter = new SimpleCursorAdapter(this,
                R.layout.simple_spinner_item_white_selected_statements,
                mergeCursor,
                from,
                adapterRowViews,
                Integer.MIN_VALUE);
        spinnerAdapter.setDropDownViewResource(R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(spinnerAdapter);
        spinner.setOnItemSelectedListener(setSpinnerListener());

        android.view.ViewGroup.LayoutParams params = spinner.getLayoutParams();
        params.width = -3;
        spinner.setLayoutParams(params);

        // The search starts at 1 to skip the "all accounts" row and matches each row's id against
        // the current account. If nothing matches, position 0 (all accounts) stays selected.
        if (spinnerPosition == -1) {
            int id = mTinyDB.getInt("currentAccount", -1); //the current account
            spinnerPosition = 0;
            //loop takes place of spinner to current account
            for (int i = 1; i < mergeCursor.getCount(); i++) {
                if (LongToInt.convert(spinner.getItemIdAtPosition(i)) == id) {
                    spinnerPosition = i;
                    break;
                }
            }
        }
        // No load is started directly here; the first statement comes from the spinner's
        // item-selected callback.
        spinner.setSelection(spinnerPosition, false);
    }

    /**
     * Clicking a category opens a dialog with that category's transactions in the current range.
     * It looks up the label in data by group and child index, then chooses one of four queries by
     * group (1 payments, otherwise deposits) and by whether the selected account id is -1 (all
     * accounts). Returning true marks the click as handled.
     */
    private ExpandableListView.OnChildClickListener setStatementExpListListener() {
        return (ExpandableListView parent, View view, int groupPosition, int childPosition, long id) -> {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);

            //the name of category
            String categoryName = data.getGroups().get(groupPosition).getChildList().get(childPosition).getLabel();

            builder.setTitle(categoryName);

            Cursor dataCursor;
            String[] from = new String[]{"money", "payee", "date", "checks"};
            int[] to = new int[]{R.id.transactionView, R.id.payeeView, R.id.dateView, R.id.codeView};
            int selectedAccountId = LongToInt.convert(spinner.getSelectedItemId()); //get current item id;
            if (groupPosition == 1) { //if select item from Payments group
                if (selectedAccountId == -1) {
                    dataCursor = dataBase.getCursorCategoryDateExpenseTransactionsAll(categoryName, fromDate, toDate);
                } else {
                    dataCursor = dataBase.getCursorCategoryDateExpenseTransactions(selectedAccountId, categoryName, fromDate, toDate);
                }
            } else {
                if (selectedAccountId == -1) { //if select item from Deposits group
                    dataCursor = dataBase.getCursorCategoryDateDepositTransactionsAll(categoryName, fromDate, toDate);
                } else {
                    dataCursor = dataBase.getCursorCategoryDateDepositTransactions(selectedAccountId, categoryName, fromDate,
                            toDate);
                }
            }
            StatementsListCategoryAdapter adapter = new StatementsListCategoryAdapter(this, dataCursor, from, to);
            // Single-choice items are used only to show the cursor-backed list; choosing a row
            // does nothing.
            builder.setSingleChoiceItems(adapter, -1, (dialog, which) -> {
                /*nothing to do*/
            });
            builder.setNegativeButton(R.string.cancel, (dialog1, which1) -> dialog1.dismiss());
            // The dialog's adapter reads dataCursor for as long as the dialog is shown, so the
            // cursor is closed only on dismiss.
            builder.setOnDismissListener(dialog1 -> dataCursor.close());
            builder.show();
            return true;
        };
    }

    /**
     * Moves to the calendar month after toDate's month and sets a full-month range. For example, a
     * toDate in month 12 of year Y gives fromDate Y+1, month 1, day 01 and toDate Y+1, month 1,
     * day 31. The statement is then regenerated for the selected account.
     */
    private View.OnClickListener setRightArrowListener() {
        return v -> {
            int toDay;
            int toMonth;
            int toYear;

            toYear = Integer.parseInt(toDate.substring(0, 4));
            toMonth = Integer.parseInt(toDate.substring(4, 6));
            toDay = 1;

            if (toMonth == 12) {
                toMonth = 1;
                toYear++;
            } else {
                toMonth++;
            }

            fromDate = String.format(Locale.US, "%s%02d%02d", toYear, toMonth,
                    toDay);
            fromButtonString = String.format(Locale.US, "%s %02d, %s", MonthFormat.ToString(StatementsActivity.this, toMonth),
                    toDay, toYear);
            fromButton.setText(fromButtonString);

            // Month length starts at 31. April, June, September and November get 30, and February
            // gets 29 or 28 by the Gregorian rule: 2000 gives 29, 1900 gives 28 (divisible by 100
            // but not 400), and 2024 gives 29.
            toDay = 31;
            switch (toMonth) {
                case 2: {
                    //February has 29 days in leap years
                    toDay = (toYear % 4 == 0 && toYear % 100 != 0) || toYear % 400 == 0 ? 29 : 28;
                    break;
                }
                case 4:
                case 6:
                case 9:
                case 11: {
                    toDay = 30;
                    break;
                }
            }
            toDate = String.format(Locale.US, "%s%02d%02d", toYear, toMonth, toDay);
            toButtonString = String.format(Locale.US, "%s %02d, %s", MonthFormat.ToString(StatementsActivity.this, toMonth),
                    toDay, toYear);
            toButton.setText(toButtonString);

            new generateDataTask().execute(LongToInt.convert(spinner.getSelectedItemId()));
        };
    }

    /**
     * Moves to the month before fromDate's month, so this arrow steps from the range start while
     * the right arrow steps from the range end. For example, fromDate in month 1 of year Y gives
     * the range from Y-1, month 12, day 01 to Y-1, month 12, day 31.
     */
    private View.OnClickListener setLeftArrowListener() {
        return v -> {
            int toDay;
            int toMonth;
            int toYear;

            toYear = Integer.parseInt(fromDate.substring(0, 4));
            toMonth = Integer.parseInt(fromDate.substring(4, 6));
            toDay = 1;

            if (toMonth == 1) {
                toMonth = 12;
                toYear--;
            } else {
                toMonth--;
            }

            fromDate = String.format(Locale.US, "%s%02d%02d", toYear, toMonth, toDay);
            fromButtonString = String.format(Locale.US, "%s %02d, %s", MonthFormat.ToString(StatementsActivity.this, toMonth),
                    toDay, toYear);
            fromButton.setText(fromButtonString);

            // Same month-length rule as the right arrow: 31 by default, 30 for months 4, 6, 9 and
            // 11, and February by the leap-year test.
            toDay = 31;
            switch (toMonth) {
                case 2: {
                    //February has 29 days in leap years
                    toDay = (toYear % 4 == 0 && toYear % 100 != 0) || toYear % 400 == 0 ? 29 : 28;
                    break;
                }
                case 4:
                case 6:
                case 9:
                case 11: {
                    toDay = 30;
                    break;
                }
            }
            toDate = String.format(Locale.US, "%s%02d%02d", toYear, toMonth, toDay);
            toButtonString = String.format(Locale.US, "%s %02d, %s", MonthFormat.ToString(StatementsActivity.this, toMonth),
                    toDay, toYear);
            toButton.setText(toButtonString);

            new generateDataTask().execute(LongToInt.convert(spinner.getSelectedItemId()));
        };
    }

    /**
     * The picker opens on the current toDate. DatePickerDialog counts months from 0, so 1 is
     * subtracted here and added back in the callback before formatting. Only the end date changes;
     * fromDate is left as it is.
     */
    private View.OnClickListener setToButtonListener() {
        return v -> new DatePickerDialog(StatementsActivity.this,
                (view, year, monthOfYear, dayOfMonth) -> {
                    toDate = String.format(Locale.US, "%s%02d%02d", year, monthOfYear + 1, dayOfMonth);
                    toButtonString = String.format(Locale.US, "%s %02d, %s", MonthFormat.ToString(StatementsActivity.this,
                            monthOfYear + 1), dayOfMonth, year);
                    toButton.setText(toButtonString);
                    new generateDataTask().execute(LongToInt.convert(spinner.getSelectedItemId()));
                },
                Integer.parseInt(toDate.substring(0, 4)),  //year
                Integer.parseInt(toDate.substring(4, 6)) - 1, //month (count from 0)
                Integer.parseInt(toDate.substring(6, 8))) //day
                .show();
    }

    /**
     * Same as the "to" picker, but it sets the range start and reloads with the currently selected
     * account.
     */
    private View.OnClickListener setFromButtonListener() {
        return v -> new DatePickerDialog(StatementsActivity.this,
                (view, year, monthOfYear, dayOfMonth) -> {
                    fromDate = String.format(Locale.US, "%s%02d%02d", year, monthOfYear + 1, dayOfMonth);
                    fromButtonString = String.format(Locale.US, "%s %02d, %s", MonthFormat.ToString(StatementsActivity.this,
                            monthOfYear + 1), dayOfMonth, year);
                    fromButton.setText(fromButtonString);
                    new generateDataTask().execute(LongToInt.convert(spinner.getSelectedItemId()));
                },
                Integer.parseInt(fromDate.substring(0, 4)), //year
                Integer.parseInt(fromDate.substring(4, 6)) - 1, //month (count from 0)
                Integer.parseInt(fromDate.substring(6, 8))) //day
                .show();
    }

    /**
     * Keeps the position for saving and passes the row id to the task; the -1 id of the "all
     * accounts" row selects all accounts.
     */
    private AdapterView.OnItemSelectedListener setSpinnerListener() {
        return new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                spinnerPosition = pos;
                new generateDataTask().execute(LongToInt.convert(id));
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                // do nothing
            }
        };
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.menu_statements, menu);
        return true;
    }

    /**
     * On selecting action bar icons
     * */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();

        // super gets the first chance at Up. If it does not handle it, the code navigates to the
        // declared parent or, if none is declared, to MainActivity. The single-top and clear-top
        // flags reuse an existing instance below this one instead of stacking a new one.
        if (id == android.R.id.home) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }

            Intent upIntent = getParentActivityIntent();
            if (upIntent == null) {
                upIntent = new Intent(this, MainActivity.class);
            }
            upIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            upIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            NavUtils.navigateUpTo(this, upIntent);

            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * An AsyncTask that calls generateData() in background.
     * The class calls these methods:
     *
     *  generateData()
     *      Generate data for statements
     *      Parameters - current account id (type int)
     *      Return - StatementsData data
     *
     *  displayData(StatementsData data)
     *      Display generated data on the screen
     *      Parameters - StatementsData
     *      Return - no return type
     **/
    private class generateDataTask extends AsyncTask<Integer, Void, StatementsData> {

        /**
         * Runs on AsyncTask's worker thread; params[0] is the account id, with -1 meaning all
         * accounts.
         */
        @Override
        protected StatementsData doInBackground(Integer... params) {
            return generateData(params[0]); //call generate data in background
        }

        /**
         * Runs on the main thread, where it is valid to change the views.
         */
        @Override
        protected void onPostExecute(StatementsData statementsData) {
            displayData(statementsData);
        }
    }

    /**
     * Generate data for statements
     * Parameters - current account id (type int)
     * Return - StatementsData data
     *     //structure of data//
     *              "-------------------------------"
     *  --------------> StatementsData "----------------------------"
     *  | startBalance, endBalance, (instance variables)          ↑
     *  | groups) --> list - 0-th group is "DEPOSITS", 1-th group "PAYMENTS"
     *  |                                               ↓
     *  --------------> SliceValueGroup "---------------------------"
     *                  | label - "DEPOSITS" or "PAYMENTS",    ↑
     *                  | value - sum of all child items,
     *                  | childList --> list of child items   ↓
     *                  "------------------------------------"
     *                                  ↓
     *                                  SliceValue "----------"
     *                                  | value,
     *                                  | label
     *                                  "----------"
     **/
    private StatementsData generateData(int accountId) {
        // After a rotation, the first load returns the statement restored from TinyDB and clears
        // the flag, so later loads query again. If no statement was restored, the code falls
        // through and queries as usual.
        if (data != null && isRestore) {
            isRestore = false;
            return data;
        }
        SliceValueGroup payment = new SliceValueGroup(getString(R.string.payments));
        SliceValueGroup deposit = new SliceValueGroup(getString(R.string.deposits));

        int[] accountIds;
        // For "all accounts", every account id is collected first, so the loops below sum the same
        // queries over each account.
        if (accountId == -1) {
            Cursor cursorAccounts = dataBase.getCursorAccountsPosOrdered();
            accountIds = new int[cursorAccounts.getCount()];
            int i = 0;
            while (cursorAccounts.moveToNext()) {
                accountIds[i++] = LongToInt.convert(cursorAccounts.getLong(
                        cursorAccounts.getColumnIndex("_id")));
            }
            if (!cursorAccounts.isClosed()) {
                cursorAccounts.close();
            }
        } else {
            accountIds = new int[]{accountId};
        }

        //Loops through categories
        float totalPayment = 0;
        float totalDeposit = 0;

        // For each category, every selected account is summed separately into payments and
        // deposits. Amounts are strings: a leading "-" marks a payment, and subtracting it makes
        // the payment total positive. For example, "-3.46" and "10" in one category give payment
        // 3.46 and deposit 10. A category joins a group only if it had at least one transaction of
        // that kind, so it can appear in both groups or in neither.
        Cursor cursorCategory = dataBase.getCursorAllCategories();
        while(cursorCategory.moveToNext()) {
            String categoryName = cursorCategory.getString(cursorCategory.getColumnIndex("category"));
            float currentDeposit = 0;
            float currentPayment = 0;
            boolean isPayment = false;
            boolean isDeposit = false;
            for (int elem : accountIds) {
                //Loops through transactions of a specific category
                Cursor cursorCategoryDateTransactions = dataBase.getCursorCategoryDateTransactions(elem, categoryName, fromDate, toDate);

                //Add values to Deposit and Payment
                while (cursorCategoryDateTransactions.moveToNext()) {
                    String money = cursorCategoryDateTransactions.getString(
                            cursorCategoryDateTransactions.getColumnIndex("money"));
                    float money_value = Float.parseFloat(money);
                    if (money.startsWith("-")) { //if the value contains '-' sign ("-3.46"), records it as payment
                        isPayment = true;
                        currentPayment -= money_value;
                    } else { //else records it as deposit
                        isDeposit = true;
                        currentDeposit += money_value;
                    }
                }
                if (!cursorCategoryDateTransactions.isClosed()) {
                    cursorCategoryDateTransactions.close();
                }
            }
            if (isPayment) {
                SliceValue sliceValue = new SliceValue(currentPayment, categoryName);
                payment.getChildList().add(sliceValue);
                totalPayment += currentPayment;
            }
            if (isDeposit) {
                SliceValue sliceValue = new SliceValue(currentDeposit, categoryName);
                deposit.getChildList().add(sliceValue);
                totalDeposit += currentDeposit;
            }
        }
        if (!cursorCategory.isClosed()) {
            cursorCategory.close();
        }
        //sorting by greater (DEPOSITS and PAYMENTS) categories
        Collections.sort(payment.getChildList(), new SliceComparator());
        Collections.sort(deposit.getChildList(), new SliceComparator());

        float startBalance = 0;
        float endBalance = 0;
        // For each account, the first row's total becomes the ending balance. The last row's total
        // minus that row's money becomes the starting balance; for example, total 100 and money
        // -20 give 120. This reads the query as returning the latest rows first, with total as the
        // running balance after each row. Accounts with no rows in the range add nothing to either
        // balance.
        for (int elem : accountIds) {
            //setting endBalance and startBalance
            Cursor balanceDateStatements = dataBase.getCursorDateRangeAllTransactionsContent(fromDate, toDate, elem);
            if (balanceDateStatements.moveToFirst()) {
                endBalance += Float.parseFloat(balanceDateStatements.getString(balanceDateStatements.getColumnIndex("total")));
            }
            if (balanceDateStatements.moveToLast()) {
                startBalance += Float.parseFloat(balanceDateStatements.getString(balanceDateStatements.getColumnIndex("total")))
                        - Float.parseFloat(balanceDateStatements.getString(balanceDateStatements.getColumnIndex("money")));
            }
            if (!balanceDateStatements.isClosed()) {
                balanceDateStatements.close();
            }
        }

        // Deposits must be added first and payments second; the click, expand and collapse
        // listeners all rely on index 0 and index 1.
        List<SliceValueGroup> groups = new ArrayList<>();

        //ADD TWO GROUPS "DEPOSIT" and "PAYMENT"
        deposit.setValue(totalDeposit);
        groups.add(deposit);
        payment.setValue(totalPayment);
        groups.add(payment);

        // This statement replaces the shared field that the child-click dialog and
        // onSaveInstanceState read.
        data = new StatementsData();
        data.setStartBalance(startBalance);
        data.setEndBalance(endBalance);
        data.setGroups(groups);

        return data;
    }

    /**
     * Display generated data on the screen
     * Parameters - StatementsData
     * Return - no return type
     **/
    private void displayData(StatementsData statementsData) {
        //show data
        NumberFormat formatter = NumberUtil.getCurrencyFormat(StatementsActivity.this);
        // Balances are formatted with the currency format from NumberUtil.
        startingBalance.setText(formatter.format(statementsData.getStartBalance()));
        endingBalance.setText(formatter.format(statementsData.getEndBalance()));
        // setAdapter replaces the list's adapter on every load, so the stored expand flags are
        // reapplied below; passing false expands without animation.
        StatementsExpListAdapter adapter = new StatementsExpListAdapter(
                StatementsActivity.this, statementsData.getGroups());
        statementsExpList.setAdapter(adapter);

        //set expandDeposits and expandPayments in accordance
        if (expandDeposit) {
            statementsExpList.expandGroup(0, false);
        }
        if (expandPayments) {
            statementsExpList.expandGroup(1, false);
        }
    }

    /**
     * Only simple values go into the Bundle; the statement object is written to TinyDB under
     * DATA_STATEMENTS_STATE, where initialize reads it back.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putInt(SPINNER_STATEMENTS_STATE, spinnerPosition);
        outState.putString(FROM_STATE, fromDate);
        outState.putString(TO_STATE, toDate);
        outState.putString(FROM_BUTTON_STATE, fromButtonString);
        outState.putString(TO_BUTTON_STATE, toButtonString);
        outState.putBoolean(DEPOSIT_GROUP_STATE, expandDeposit);
        outState.putBoolean(PAYMENTS_GROUP_STATE, expandPayments);
        mTinyDB.putObject(DATA_STATEMENTS_STATE, data);
        super.onSaveInstanceState(outState);
    }

    /**
     * Saves the range, button text, spinner position and expand flags to TinyDB for the next fresh
     * start. It skips this when no account exists, matching onCreate's check, because in that case
     * initialize never ran and the fields were never set.
     */
    @Override
    public void onStop() {
        int idAccount = mTinyDB.getInt("currentAccount", -1);
        if (idAccount != -1) { //if it equal -1, then accounts don't exist
            mTinyDB.putString(FROM_STATE, fromDate);
            mTinyDB.putString(TO_STATE, toDate);
            mTinyDB.putString(FROM_BUTTON_STATE, fromButtonString);
            mTinyDB.putString(TO_BUTTON_STATE, toButtonString);
            mTinyDB.putInt(SPINNER_STATEMENTS_STATE, spinnerPosition);
            mTinyDB.putBoolean(DEPOSIT_GROUP_STATE, expandDeposit);
            mTinyDB.putBoolean(PAYMENTS_GROUP_STATE, expandPayments);
        }
        super.onStop();
    }
}
