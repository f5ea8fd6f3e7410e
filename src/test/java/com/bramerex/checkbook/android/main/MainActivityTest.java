/*
 * Drives MainActivity's ledger screen through Robolectric. Most tests create accounts and
 * transactions, start the app, then click menu items, list rows and dialog items. Results are fed
 * back with receiveResult, as returning screens would. Checks cover the header texts, the list
 * adapter and stored values in TinyDB (currentAccount, freeTrial, firstUseDate, the
 * manual-recurrent flag) and in account and general columns. Helpers idle the main looper so
 * posted callbacks run; tests that reload the list also check that replaced cursors are closed.
 */
package com.bramerex.checkbook.android.main;

import static com.bramerex.checkbook.android.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.view.View;
import android.widget.CursorAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.bramerex.checkbook.android.R;
import com.bramerex.checkbook.android.accounts.AccountAddActivity;
import com.bramerex.checkbook.android.backupRestore.BackupRestoreActivity;
import com.bramerex.checkbook.android.database.DBController;
import com.bramerex.checkbook.android.recurrent.RecurrentActivity;
import com.bramerex.checkbook.android.settings.SettingsActivity;
import com.bramerex.checkbook.android.statements.StatementsActivity;
import com.bramerex.checkbook.android.tinyDB.TinyDB;
import com.bramerex.checkbook.android.transactionAdapters.TransactionsDBAdapter;
import com.bramerex.checkbook.android.transactionAdapters.TransactionsDBAdapterCategory;
import com.bramerex.checkbook.android.transactions.TransactionAddActivity;
import com.bramerex.checkbook.android.transactions.TransactionUpdateActivity;
import com.bramerex.checkbook.android.transfer.TransferActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private TinyDB tinyDB;

    @Before
    public void setUp() throws Exception {
        reset();
        // Created after reset, so each test reads the same stored preferences the app writes.
        tinyDB = new TinyDB(context());
    }

    private static ListView list(MainActivity activity) {
        return activity.findViewById(R.id.listViewMain);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static ShadowActivity.IntentForResult click(MainActivity activity, int menuItem) {
        shadowOf(activity).clickMenuItem(menuItem);
        // Returns the next activity started for a result, or null if the menu item started none.
        return shadowOf(activity).getNextStartedActivityForResult();
    }

    private static void chooseItem(int which) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Clicks position which of the newest dialog's list, with the position also as id, then
        // lets posted callbacks run.
        dialog.getListView().performItemClick(null, which, which);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void firstStartCreatesSettingsOnceAndOffersAnAccount() {
        MainActivity activity = startApp();
        // Starting twice still leaves one row in general_table, so first-start setup runs only
        // once.
        startApp();
        assertEquals(1, DBController.getInstance(context()).getReadableDatabase()
                .rawQuery("SELECT * FROM general_table", null).getCount());
        View create = activity.findViewById(R.id.createAccountView);
        // With no account, the create-account view is shown over an empty list.
        assertEquals(View.VISIBLE, create.getVisibility());
        assertEquals(0, list(activity).getAdapter().getCount());
        create.performClick();
        assertEquals(AccountAddActivity.class.getName(),
                shadowOf(activity).getNextStartedActivityForResult().intent.getComponent().getClassName());
    }

    @Test
    public void trialEndsAfterFourteenDays() {
        startApp();
        assertTrue(tinyDB.getBoolean("freeTrial", false));
        // firstUseDate is stored as a millisecond string; 15 days back is 15×86,400,000 =
        // 1,296,000,000 ms, past the 14-day limit.
        tinyDB.putString("firstUseDate", String.valueOf(System.currentTimeMillis() - 15L * 24 * 60 * 60 * 1000));
        startApp();
        assertFalse(tinyDB.getBoolean("freeTrial", true));
        // Ending the trial clears freeTrial and writes "false" to the premium column.
        assertEquals("false", db().getColumnGeneral(DBController.COLUMN_PREMIUM));
    }

    @Test
    public void headerShowsRecomputedBalances() {
        int account = account("Checking");
        add(account, 100, "20261201000000", "Salary", true);
        add(account, -40, "20261202000000", "Shop", false);
        // Zeroing the stored total means the header figures must be recomputed from rows: 100 - 40
        // = 60, and the cleared balance counts only the cleared 100.
        db().setAccountTotalBalance(account, "0.00");
        MainActivity activity = startApp();
        assertEquals("Checking", text(activity, R.id.accountNameView));
        assertTrue(text(activity, R.id.balanceView).contains("60.00"));
        assertTrue(text(activity, R.id.clearedBalanceView).contains("100.00"));
        assertEquals(2, list(activity).getAdapter().getCount());
    }

    @Test
    public void addedTransactionShowsInLedgerAndBalance() {
        account("Checking");
        MainActivity activity = startApp();
        ShadowActivity.IntentForResult started = click(activity, R.id.action_add);
        assertEquals(TransactionAddActivity.class.getName(), started.intent.getComponent().getClassName());
        // The cursor shown before the result is kept, to check the reload closed it.
        Cursor before = ((CursorAdapter) list(activity).getAdapter()).getCursor();
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK,
                transaction(25.5, "20261201120000", "Shop", false));
        assertEquals(1, list(activity).getAdapter().getCount());
        assertTrue(before.isClosed());
        assertTrue(text(activity, R.id.balanceView).contains("25.50"));
    }

    @Test
    public void tappedRowIsUpdatedOrDeleted() {
        int account = account("Checking");
        String id = add(account, -10, "20261201000000", "Shop", true);
        MainActivity activity = startApp();
        ListView list = list(activity);
        // The item id from the adapter is passed, as a real tap would pass it.
        list.performItemClick(null, 0, list.getItemIdAtPosition(0));
        Intent update = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(TransactionUpdateActivity.class.getName(), update.getComponent().getClassName());
        // The update screen receives the row's amount, payee and cleared state as extras.
        assertEquals(-10.0, update.getDoubleExtra("money", 0), 0.001);
        assertEquals("Shop", update.getStringExtra("payee"));
        assertTrue(update.getBooleanExtra("cleared", false));

        // The result names the row by id; changing -10 to -15 moves the balance, but contains()
        // ignores the sign.
        Intent result = transaction(-15, "20261201000000", "Shop", true).putExtra("id", id);
        shadowOf(activity).receiveResult(update, Activity.RESULT_OK, result);
        assertTrue(text(activity, R.id.balanceView).contains("15.00"));

        // The same id with delete set removes the row.
        shadowOf(activity).receiveResult(update, Activity.RESULT_OK, new Intent().putExtra("id", id).putExtra("delete", true));
        assertEquals(0, list.getAdapter().getCount());
    }

    @Test
    public void longPressDuplicatesTheRow() {
        int account = account("Checking");
        add(account, -10, "20261201000000", "Shop", true);
        MainActivity activity = startApp();
        ListView list = list(activity);
        // The long-click listener is called directly, with a null view, for row 0.
        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, list.getItemIdAtPosition(0));
        Intent duplicate = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertTrue(duplicate.getBooleanExtra("duplicate", false));
        // The started intent is edited and returned as its own result; afterwards the list holds
        // two rows.
        duplicate.putExtra("money", "10").putExtra("expense", false);
        shadowOf(activity).receiveResult(duplicate, Activity.RESULT_OK, duplicate);
        assertEquals(2, list.getAdapter().getCount());
        // contains() matches "20.00" with or without a minus sign.
        assertTrue(text(activity, R.id.balanceView).contains("20.00"));
    }

    @Test
    public void searchDateRangeAndClearFilterTheLedger() {
        int account = account("Checking");
        add(account, -10, "20261201000000", "Shop", true);
        add(account, -20, "20261215000000", "Cafe", true);
        MainActivity activity = startApp();

        shadowOf(activity).clickMenuItem(R.id.action_search);
        AlertDialog search = (AlertDialog) ShadowDialog.getLatestDialog();
        // The lowercase "caf" matches only the Cafe row.
        find(search.getWindow().getDecorView(), EditText.class).setText("caf");
        search.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, list(activity).getAdapter().getCount());

        shadowOf(activity).clickMenuItem(R.id.action_date_range);
        // Month arguments are zero-based, as DatePickerDialog expects; the chosen range holds only
        // the earlier Shop row.
        pickDate(2026, 10, 30);
        pickDate(2026, 11, 5);
        assertEquals(1, list(activity).getAdapter().getCount());
        // Column 2 of the adapter's cursor holds the amount, -10 for the row left in range.
        assertEquals(-10.0, Double.parseDouble(((android.database.Cursor) list(activity).getAdapter().getItem(0)).getString(2)), 0.001);

        shadowOf(activity).clickMenuItem(R.id.action_clear_filter);
        // Clearing drops both the search and the date range.
        assertEquals(2, list(activity).getAdapter().getCount());
    }

    /**
     * Ticks the first row's box and waits for the list to reload; returns the cursor it replaced.
     */
    private static Cursor tickFirstRow(MainActivity activity) {
        CursorAdapter adapter = (CursorAdapter) list(activity).getAdapter();
        Cursor shown = adapter.getCursor();
        // Inline execution lets the task started by the checkbox finish before the looper is
        // idled.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // The row view is built straight from the adapter for position 0, and its checkbox is
        // clicked.
        adapter.getView(0, null, list(activity)).findViewById(R.id.checkboxListView).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // A changed cursor proves the list was reloaded.
        assertNotSame(shown, adapter.getCursor());
        return shown;
    }

    @Test
    public void rowBoxClearsTheTransactionAndReloadsTheList() {
        int account = account("Checking");
        String id = add(account, -40, "20261202000000", "Shop", false);
        MainActivity activity = startApp();
        // The box marks the row cleared, and the cleared balance now includes the 40.
        assertTrue(tickFirstRow(activity).isClosed());
        assertEquals("true", db().getTransaction(id, account).get("cleared"));
        assertTrue(text(activity, R.id.clearedBalanceView).contains("40.00"));

        // Switching to the plain adapter and ticking again sets cleared back to false, so the box
        // works in both list views.
        shadowOf(activity).clickMenuItem(R.id.action_category);
        assertTrue(tickFirstRow(activity).isClosed());
        assertEquals("false", db().getTransaction(id, account).get("cleared"));
    }

    @Test
    public void showSortAndCategoryViewAreStoredOnTheAccount() {
        int account = account("Checking");
        add(account, 100, "20261201000000", "Salary", true);
        add(account, -20, "20261215000000", "Cafe", false);
        MainActivity activity = startApp();
        // The category adapter is the default; the menu item switches to TransactionsDBAdapter and
        // stores "false" on the account.
        assertTrue(list(activity).getAdapter() instanceof TransactionsDBAdapterCategory);
        shadowOf(activity).clickMenuItem(R.id.action_category);
        assertTrue(list(activity).getAdapter() instanceof TransactionsDBAdapter);
        assertEquals("false", db().getColumnAccount(account, DBController.COLUMN_DEFAULT_CATEGORY));

        shadowOf(activity).clickMenuItem(R.id.action_show);
        // Show option 3 stores "uncleared", leaving only the Cafe row.
        chooseItem(3);
        assertEquals("uncleared", db().getColumnAccount(account, DBController.COLUMN_DEFAULT_SHOW));
        assertEquals(1, list(activity).getAdapter().getCount());

        shadowOf(activity).clickMenuItem(R.id.action_show);
        // Show option 0 brings both rows back before sorting; sort option 1 stores ASC.
        chooseItem(0);
        shadowOf(activity).clickMenuItem(R.id.action_sort);
        chooseItem(1);
        assertEquals("ASC", db().getColumnAccount(account, DBController.COLUMN_SORT_LISTVIEW));
        // In ascending order the earlier Salary row, expected to carry id 1, comes first.
        assertEquals(list(activity).getItemIdAtPosition(0), 1);
    }

    @Test
    public void choosingAnotherAccountShowsItsLedger() {
        account("Checking");
        int savings = account("Savings");
        // The position column sets Savings as item 1 in the accounts dialog.
        db().updateColumnAccount(savings, DBController.COLUMN_ACCOUNT_POSITION, "1");
        add(savings, 5, "20261201000000", "Interest", true);
        MainActivity activity = startApp();
        shadowOf(activity).clickMenuItem(R.id.action_accounts);
        chooseItem(1);
        // The chosen account's id is stored under currentAccount, and its name and ledger are
        // shown.
        assertEquals(savings, tinyDB.getInt("currentAccount", -1));
        assertEquals("Savings", text(activity, R.id.accountNameView));
        assertEquals(1, list(activity).getAdapter().getCount());
    }

    @Test
    public void menuOpensTheOtherScreensAndReloadsOnTheirResults() {
        int account = account("Checking");
        MainActivity activity = startApp();
        // Statements and backup are checked only by the class of the next started activity.
        assertEquals(StatementsActivity.class.getName(), startedBy(activity, R.id.action_statements));
        assertEquals(BackupRestoreActivity.class.getName(), startedBy(activity, R.id.action_backup_restore));

        ShadowActivity.IntentForResult transfer = click(activity, R.id.action_transfer);
        assertEquals(TransferActivity.class.getName(), transfer.intent.getComponent().getClassName());
        // The row goes straight into storage, so it only appears if an OK result from the transfer
        // screen reloads the list.
        add(account, 7, "20261201000000", "Transfer from Savings", true);
        shadowOf(activity).receiveResult(transfer.intent, Activity.RESULT_OK, new Intent());
        assertEquals(1, list(activity).getAdapter().getCount());

        ShadowActivity.IntentForResult settings = click(activity, R.id.action_settings);
        assertEquals(SettingsActivity.class.getName(), settings.intent.getComponent().getClassName());
        db().updateColumnAccount(account, DBController.COLUMN_ACCOUNT_NAME, "Renamed");
        // A plain OK result from settings leaves the shown name unchanged; only accountAccess set
        // to true reloads it.
        shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_OK, new Intent());
        assertEquals("Checking", text(activity, R.id.accountNameView));
        shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_OK, new Intent().putExtra("accountAccess", true));
        assertEquals("Renamed", text(activity, R.id.accountNameView));
    }

    private static void pickDate(int year, int month, int day) {
        DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // Sets the picker's date, confirms it and lets the listener run.
        dialog.updateDate(year, month, day);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String startedBy(MainActivity activity, int menuItem) {
        shadowOf(activity).clickMenuItem(menuItem);
        // Throws NullPointerException if the menu item started no activity.
        return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void recurrentTransactionsShowAfterStartAndManualInsert() {
        int account = account("Checking");
        java.util.HashMap<String, String> map = new java.util.HashMap<>();
        // Today at midnight, serialised with Gson, serves as both the start date and the insert
        // date, so the rule is due on first start.
        java.util.Calendar today = java.util.Calendar.getInstance();
        today.set(java.util.Calendar.HOUR_OF_DAY, 0);
        today.set(java.util.Calendar.MINUTE, 0);
        today.set(java.util.Calendar.SECOND, 0);
        today.set(java.util.Calendar.MILLISECOND, 0);
        String json = new com.google.gson.Gson().toJson(today);
        // Every value is stored as a string, in the key names insertRecurrent reads.
        for (String[] pair : new String[][]{{"payee", "Rent"}, {"money", "-500.00"}, {"category", "Home"}, {"date", json},
                {"insert_date", json}, {"note", ""}, {"code", ""}, {"cleared", "true"},
                {"accountID", String.valueOf(account)}, {"recurrence", "5"}})
            map.put(pair[0], pair[1]);
        db().insertRecurrent(map);
        org.robolectric.android.controller.ActivityController<MainActivity> controller =
                Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        // Building the activity inserts the due recurrent transaction, giving one row.
        assertEquals(1, list(activity).getAdapter().getCount());

        add(account, -1, "20261201000000", "Manual", true);
        // The flag set by manual recurrent inserts makes the next resume reload the list.
        tinyDB.putBoolean(RecurrentActivity.MANUAL_RECURRENT_INSERTED, true);
        controller.pause().resume();
        assertEquals(2, list(activity).getAdapter().getCount());
        // Resume reloads to two rows and clears the flag.
        assertFalse(tinyDB.getBoolean(RecurrentActivity.MANUAL_RECURRENT_INSERTED, true));
    }
}
