/*
 * Checks StatementsActivity's monthly statement for the current account and for all accounts. The
 * statement is split into a deposits group and a payments group holding category children, with
 * start and ending balances. The tests also cover moving a month with the arrows and opening a
 * category's transactions. setUp seeds one deposit last month and several entries this month
 * across Checking and Savings, then builds the activity. The AsyncTask executor is replaced so the
 * statement loads before idle returns.
 */
package com.bramerex.checkbook.android.statements;

import static com.bramerex.checkbook.android.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.ExpandableListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.bramerex.checkbook.android.R;
import com.bramerex.checkbook.android.transactions.TransactionHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.Calendar;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class StatementsActivityTest {

    private StatementsActivity activity;

    @Before
    public void setUp() throws Exception {
        reset();
        // Running AsyncTask work inline on the calling thread means the statement is computed by
        // the time the main looper is idled.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        startApp();
        int checking = account("Checking");
        int savings = account("Savings");
        db().updateColumnAccount(savings, "account_position", "1");
        Calendar now = Calendar.getInstance();
        // The first day of the current month as yyyyMM01; Locale.US keeps the digits plain.
        String thisMonth = String.format(Locale.US, "%tY%<tm01", now);
        Calendar last = (Calendar) now.clone();
        last.add(Calendar.MONTH, -1);
        // A 50 deposit on the 15th of last month falls before this month, so it forms the start
        // balance of 50.
        entry(checking, 50, String.format(Locale.US, "%tY%<tm15090000", last), "Gift");
        entry(checking, 100, thisMonth + "090000", "Salary");
        entry(checking, -30, thisMonth + "100000", "Food");
        entry(checking, -10, thisMonth + "110000", "Food");
        // This month: Checking has +100, -30 and -10, and Savings has -5.
        entry(savings, -5, thisMonth + "120000", "Fees");
        activity = Robolectric.buildActivity(StatementsActivity.class).setup().get();
        idle();
    }

    /**
     * A transaction in a category of the category list, as the add screens leave it.
     */
    private static void entry(int account, double amount, String date, String category) {
        // Creates the category when it is missing, so the statement can group by it; the extra
        // then sets the transaction's category to match.
        if (!db().categoryListContains(category))
            db().insertCategory(category);
        TransactionHelper.add(context(), transaction(amount, date, category, true).putExtra("category", category), account);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Group 0 holds the deposits and group 1 the payments.
     */
    private SliceValueGroup group(int position) {
        return (SliceValueGroup) ((ExpandableListView) activity.findViewById(R.id.expandableListStatements))
                .getExpandableListAdapter().getGroup(position);
    }

    @Test
    public void currentMonthOfTheCurrentAccountByCategory() {
        // Checking this month: deposits of 100, and payments of 40 from the two Food entries; the
        // ending balance is 50 + 100 - 40 = 110.
        assertEquals(100f, group(0).getValue(), 0.001);
        assertEquals(40f, group(1).getValue(), 0.001);
        assertEquals("Food", group(1).getChildList().get(0).getLabel());
        assertTrue(text(R.id.startBalance).contains("50.00"));
        assertTrue(text(R.id.endingBalance).contains("110.00"));
    }

    @Test
    public void allAccountsAndTheArrowsMoveAMonth() {
        ((Spinner) activity.findViewById(R.id.spinnerStatements)).setSelection(0);
        idle();
        assertEquals(45f, group(1).getValue(), 0.001);
        assertTrue(text(R.id.endingBalance).contains("105.00"));

        // The left arrow shows last month: only the 50 Gift deposit and no payment categories; the
        // right arrow comes back.
        activity.findViewById(R.id.leftArrow).performClick();
        idle();
        assertEquals(50f, group(0).getValue(), 0.001);
        assertEquals(0, group(1).getChildList().size());
        activity.findViewById(R.id.rightArrow).performClick();
        idle();
        assertEquals(45f, group(1).getValue(), 0.001);
    }

    @Test
    public void aCategoryOpensItsTransactions() {
        ExpandableListView list = activity.findViewById(R.id.expandableListStatements);
        list.expandGroup(1);
        // Flat positions: deposits 0, payments 1, its first category 2.
        list.performItemClick(null, 2, 0);
        idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The Food category holds two transactions, -30 and -10.
        assertEquals(2, dialog.getListView().getAdapter().getCount());
    }
}
