/*
 * Builds small ledgers through TestSupport's add on a fresh "Checking" account. add returns a key
 * that TransactionHelper.update and delete take. The tests check the per-row "total" column, the
 * account columns total_account and total_cleared, and the rows ShowTransactions returns under
 * each filter. The last argument of add marks the transaction cleared, which is why only cleared
 * amounts reach total_cleared.
 */
package com.bramerex.checkbook.android.transactions;

import static com.bramerex.checkbook.android.TestSupport.*;
import static org.junit.Assert.*;

import android.database.Cursor;

import com.bramerex.checkbook.android.database.DBController;
import com.bramerex.checkbook.android.utils.ShowTransactions;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/**
 * TransactionHelper's running totals and account totals, and ShowTransactions' filters.
 */
@RunWith(RobolectricTestRunner.class)
public class LedgerRulesTest {

    private DBController db;
    private int account;

    @Before
    public void setUp() throws Exception {
        reset();
        db = db();
        account = account("Checking");
    }

    /**
     * The running totals, oldest first.
     */
    private List<Double> totals() {
        // The cursor is newest first and each value is inserted at index 0, so the list ends
        // oldest first.
        List<Double> totals = new ArrayList<>();
        Cursor cursor = db.getCursorAllTransactionsDESC(account);
        while (cursor.moveToNext())
            totals.add(0, Double.parseDouble(cursor.getString(cursor.getColumnIndex("total"))));
        cursor.close();
        return totals;
    }

    private double column(String name) {
        return Double.parseDouble(db.getColumnAccount(account, name));
    }

    @Test
    public void addKeepsRunningTotalsInDateOrder() {
        add(account, 100, "20261201000000", "Salary", true);
        add(account, -30, "20261210000000", "Shop", false);
        // An older transaction added later goes before the others and moves their totals.
        add(account, -20, "20261105000000", "Rent", true);
        // Oldest first: Rent -20, then Salary -20 + 100 = 80, then Shop 80 - 30 = 50.
        assertEquals(List.of(-20.0, 80.0, 50.0), totals());
        assertEquals(50.0, column("total_account"), 0.001);
        // Only the cleared amounts count here: 100 - 20 = 80, because Shop is uncleared.
        assertEquals(80.0, column("total_cleared"), 0.001);
        // The account's last running values come back as strings formatted from doubles.
        assertEquals("50.0", db.getAccountLastRunningTotal(account));
        assertEquals("80.0", db.getAccountLastRunningVerified(account));
    }

    @Test
    public void updateAndDeleteMoveNewerTotalsOnly() {
        add(account, 100, "20261201000000", "Salary", true);
        String shop = add(account, -30, "20261205000000", "Shop", true);
        add(account, -10, "20261210000000", "Cafe", true);

        // Shop becomes -40 and uncleared: the totals go 100, 60, 50, and the cleared total is 100
        // - 10 = 90.
        TransactionHelper.update(context(), transaction(-40, "20261205000000", "Shop", false), shop, account);
        assertEquals(List.of(100.0, 60.0, 50.0), totals());
        assertEquals(50.0, column("total_account"), 0.001);
        assertEquals(90.0, column("total_cleared"), 0.001);

        // Without Shop, Cafe's total becomes 100 - 10 = 90, and both account totals match it.
        TransactionHelper.delete(context(), shop, account);
        assertEquals(List.of(100.0, 90.0), totals());
        assertEquals(90.0, column("total_account"), 0.001);
        assertEquals(90.0, column("total_cleared"), 0.001);
    }

    @Test(expected = NumberFormatException.class)
    public void nonNumericAmountIsRefusedBeforeAnythingIsWritten() {
        try {
            // "." cannot be parsed as an amount, so add throws.
            TransactionHelper.add(context(), transaction(1, "20261201000000", "X", true).putExtra("money", "."), account);
        } finally {
            // Runs even as the exception propagates, proving that no row was written.
            assertEquals(0, db.getCursorAllTransactions(account).getCount());
        }
    }

    /**
     * Collects payees in the order ShowTransactions returns them for the given search, date range
     * and byDate flag.
     */
    private List<String> shown(String query, String from, String to, boolean byDate) {
        List<String> payees = new ArrayList<>();
        Cursor cursor = ShowTransactions.getCursor(context(), query, from, to, byDate);
        while (cursor.moveToNext())
            payees.add(cursor.getString(cursor.getColumnIndex("payee")));
        cursor.close();
        return payees;
    }

    @Test
    public void showFiltersBySetSearchAndDateRange() {
        add(account, 100, "20261201000000", "Salary", true);
        add(account, -30, "20261205000000", "Shop", false);
        add(account, -12, "20261210000000", "Cafe", true);

        // By default the newest come first.
        assertEquals(List.of("Cafe", "Shop", "Salary"), shown("", "", "", false));
        db.updateColumnAccount(account, DBController.COLUMN_SORT_LISTVIEW, "ASC");
        assertEquals(List.of("Salary", "Shop", "Cafe"), shown("", "", "", false));
        // "expenses" keeps the negative amounts, "deposits" the positive ones, and "uncleared"
        // only Shop.
        db.updateColumnAccount(account, DBController.COLUMN_DEFAULT_SHOW, "expenses");
        assertEquals(List.of("Shop", "Cafe"), shown("", "", "", false));
        db.updateColumnAccount(account, DBController.COLUMN_DEFAULT_SHOW, "deposits");
        assertEquals(List.of("Salary"), shown("", "", "", false));
        db.updateColumnAccount(account, DBController.COLUMN_DEFAULT_SHOW, "uncleared");
        assertEquals(List.of("Shop"), shown("", "", "", false));
        db.updateColumnAccount(account, DBController.COLUMN_DEFAULT_SHOW, "all");
        // A search matches names anywhere and amounts by their leading digits.
        assertEquals(List.of("Shop"), shown("ho", "", "", false));
        // Cafe's -12 matches "12", while Salary's 100 does not.
        assertEquals(List.of("Cafe"), shown("12", "", "", false));
        // A date range wins over the search and takes whole days.
        assertEquals(List.of("Shop", "Cafe"), shown("ho", "20261205", "20261210", true));
    }
}
