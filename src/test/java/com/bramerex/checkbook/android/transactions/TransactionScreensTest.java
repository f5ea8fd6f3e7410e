/*
 * Robolectric tests that drive the add, update and transfer screens through their views, dialogs
 * and options menu, then check the result intent, toasts and database. Before each test the shared
 * reset and startApp helpers run, and an account named Checking is made. The helpers idle the main
 * looper after each click, because dialogs and click handlers post their work there. chooseItem
 * and pickDate act on the most recent dialog, so each must follow straight after the click that
 * opens it. The add and update tests read only the result the activity sets, while the transfer
 * test reads account totals and rows back from the database.
 */
package com.bramerex.checkbook.android.transactions;

import static com.bramerex.checkbook.android.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.CursorAdapter;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;

import com.bramerex.checkbook.android.R;
import com.bramerex.checkbook.android.database.DBController;
import com.bramerex.checkbook.android.transfer.TransferActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class TransactionScreensTest {

    /**
     * Database handle from the shared helpers: used to seed payees, categories and settings before
     * an activity starts, and to read back what it wrote.
     */
    private DBController db;
    /**
     * Id of the account made in setUp; the transfer test uses it as the from side.
     */
    private int checking;

    @Before
    public void setUp() throws Exception {
        reset();
        startApp();
        // db() and account() are called only after startApp, so both work on the app as started
        // for this test.
        db = db();
        checking = account("Checking");
    }

    /**
     * Runs everything queued on the main looper, so a dialog opened or closed by a click has shown
     * or finished before the next step looks for it.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void chooseItem(int which) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The view is null and both position and id are set to which, so the list's click listener
        // sees the index. It is a list position: with Shop and Salary inserted, index 1 gives
        // Shop, so the list is not in insertion order.
        dialog.getListView().performItemClick(null, which, which);
        idle();
    }

    /**
     * month is zero-based as in DatePickerDialog, so (2026, 1, 3) is February 3, which the first
     * test reads back as "Feb 03, 2026".
     */
    private static void pickDate(Activity activity, int view, int year, int month, int day) {
        activity.findViewById(view).performClick();
        idle();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateDate(year, month, day);
        // updateDate only moves the picker; the positive button is what passes the date to the
        // activity's listener.
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    @Test
    public void addReturnsWhatWasEnteredWithPickersAndSwitches() {
        db.insertPayee("Shop", "");
        db.insertPayee("Salary", "");
        db.insertCategory("Food");
        // setup() takes the activity through create, start and resume, so its views and options
        // menu exist before they are used.
        TransactionAddActivity activity = Robolectric.buildActivity(TransactionAddActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.moneyTransactionView)).setText("1250");
        activity.findViewById(R.id.imageViewPayee).performClick();
        // Ends as payee Shop (the result has "Shop"), the second of the two inserted payees in the
        // dialog's order.
        chooseItem(1);
        activity.findViewById(R.id.imageViewCategory).performClick();
        chooseItem(0);
        pickDate(activity, R.id.dateText, 2026, 1, 3);
        assertEquals("Feb 03, 2026", ((EditText) activity.findViewById(R.id.dateText)).getText().toString());
        CheckBox cleared = activity.findViewById(R.id.clearedCheckBox);
        // One click gives the unverified label and a false cleared extra, so the box starts
        // checked on a new transaction.
        cleared.performClick();
        assertEquals(activity.getString(R.string.unverified), cleared.getText().toString());
        ((SwitchCompat) activity.findViewById(R.id.expenseSwitch)).setChecked(true);
        ((EditText) activity.findViewById(R.id.codeEditText)).setText("101");
        // Sends the save item to the activity's menu handler, which sets the result read below.
        shadowOf(activity).clickMenuItem(R.id.action_save);

        Intent result = shadowOf(activity).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        // Auto decimal is left at its setting here, and "1250" comes back as "12.50": the digits
        // are taken as cents, 1250 / 100 = 12.50.
        assertEquals("12.50", result.getStringExtra("money"));
        assertEquals("Shop", result.getStringExtra("payee"));
        assertEquals("Food", result.getStringExtra("category"));
        // Only the yyyyMMdd prefix is fixed by the picker; the time part that follows depends on
        // the clock.
        assertTrue(result.getStringExtra("date").startsWith("20260203"));
        // Each boolean default is the opposite of the expected value, so a missing extra also
        // fails the assert.
        assertFalse(result.getBooleanExtra("cleared", true));
        assertTrue(result.getBooleanExtra("expense", false));
        assertEquals("101", result.getStringExtra("check"));
    }

    @Test
    public void suggestionsEmptyNamesAndTheAmountRefusal() {
        db.insertPayee("Shop", "");
        db.insertPayee("Cafe", "");
        // With auto decimal off, the typed text is read as written, so "3.5" below is not treated
        // as cents.
        db.setAutoDecimal(false);
        TransactionAddActivity activity = Robolectric.buildActivity(TransactionAddActivity.class).setup().get();
        AutoCompleteTextView payee = activity.findViewById(R.id.payeeTextView);
        // Runs the adapter's filter query directly and synchronously. "ho" matches Shop but not
        // Cafe, so the match is on a part of the name, not only its start.
        Cursor suggestions = ((CursorAdapter) payee.getAdapter()).runQueryOnBackgroundThread("ho");
        assertEquals(1, suggestions.getCount());

        ((EditText) activity.findViewById(R.id.moneyTransactionView)).setText(".");
        shadowOf(activity).clickMenuItem(R.id.action_save);
        // A lone "." is not an amount: save shows the toast and leaves the activity open.
        assertEquals(activity.getString(R.string.pleaseEnterAmount), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());

        ((EditText) activity.findViewById(R.id.moneyTransactionView)).setText("3.5");
        // Payee and category are left empty; save puts the default_ string in their place and adds
        // it to both lists in the database.
        shadowOf(activity).clickMenuItem(R.id.action_save);
        String defaultName = activity.getString(R.string.default_);
        assertEquals(defaultName, shadowOf(activity).getResultIntent().getStringExtra("payee"));
        assertTrue(db.payeeListContains(defaultName));
        assertTrue(db.categoryListContains(defaultName));
    }

    /**
     * Builds the intent the update screen is opened with: money is a double here but comes back as
     * a string, and the date is yyyyMMddHHmmss.
     */
    private Intent row(double money, boolean duplicate) {
        return new Intent(context(), TransactionUpdateActivity.class).putExtra("money", money)
                .putExtra("payee", "Shop").putExtra("category", "Food").putExtra("date", "20261201103000")
                .putExtra("check", "7").putExtra("note", "n").putExtra("cleared", false).putExtra("duplicate", duplicate);
    }

    @Test
    public void updateShowsTheRowAndReturnsTheEditOrTheDelete() {
        TransactionUpdateActivity activity = Robolectric.buildActivity(TransactionUpdateActivity.class, row(-12.5, false)).setup().get();
        // A negative amount opens with the expense switch off; below, it comes back as the
        // unsigned "12.50" with expense false.
        assertFalse(((SwitchCompat) activity.findViewById(R.id.expenseSwitch)).isChecked());
        assertEquals("Shop", ((EditText) activity.findViewById(R.id.payeeTextView)).getText().toString());
        // "20261201103000" is shown as its date part only, Dec 01, 2026.
        assertEquals("Dec 01, 2026", ((EditText) activity.findViewById(R.id.dateText)).getText().toString());
        assertFalse(((CheckBox) activity.findViewById(R.id.clearedCheckBox)).isChecked());
        ((EditText) activity.findViewById(R.id.payeeTextView)).setText("Market");
        shadowOf(activity).clickMenuItem(R.id.action_save);
        Intent result = shadowOf(activity).getResultIntent();
        assertEquals("Market", result.getStringExtra("payee"));
        assertEquals("12.50", result.getStringExtra("money"));
        assertFalse(result.getBooleanExtra("expense", true));

        TransactionUpdateActivity delete = Robolectric.buildActivity(TransactionUpdateActivity.class, row(5, false)).setup().get();
        shadowOf(delete).clickMenuItem(R.id.action_delete);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(shadowOf(delete).getResultIntent().getBooleanExtra("delete", false));

        TransactionUpdateActivity duplicate = Robolectric.buildActivity(TransactionUpdateActivity.class, row(5, true)).setup().get();
        // A row opened as a duplicate has no delete item, so findItem gives null.
        assertNull(shadowOf(duplicate).getOptionsMenu().findItem(R.id.action_delete));
    }

    @Test
    public void transferWritesBothSidesAndNeedsBothAccounts() {
        int savings = account("Savings");
        // Position 1 puts Savings second in the account dialog, so chooseItem(1) below picks it,
        // with Checking at 0.
        db.updateColumnAccount(savings, DBController.COLUMN_ACCOUNT_POSITION, "1");
        TransferActivity activity = Robolectric.buildActivity(TransferActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.moneyTransactionView)).setText("2000");
        activity.findViewById(R.id.imageViewAccountFrom).performClick();
        chooseItem(0);
        // Only the from account is set, so save is refused with the toast and the screen stays
        // open.
        shadowOf(activity).clickMenuItem(R.id.action_save);
        assertEquals(activity.getString(R.string.please_select_an_account), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());

        activity.findViewById(R.id.imageViewAccountTo).performClick();
        chooseItem(1);
        ((EditText) activity.findViewById(R.id.categoryTextView)).setText("Moves");
        shadowOf(activity).clickMenuItem(R.id.action_save);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        // "2000" is 20.00 under auto decimal; both totals start at zero, so Checking goes to -20
        // and Savings to +20.
        assertEquals(-20.0, Double.parseDouble(db.getColumnAccount(checking, "total_account")), 0.001);
        assertEquals(20.0, Double.parseDouble(db.getColumnAccount(savings, "total_account")), 0.001);
        Cursor from = db.getCursorAllTransactions(checking);
        // The transfer is the only transaction on each account, so the first row is its side of
        // the transfer.
        from.moveToFirst();
        // Each side's payee names the other account, after the transfer_to or transfer_from string
        // and a space.
        assertEquals(activity.getString(R.string.transfer_to) + " Savings", from.getString(from.getColumnIndex("payee")));
        assertEquals("Moves", from.getString(from.getColumnIndex("category")));
        Cursor to = db.getCursorAllTransactions(savings);
        to.moveToFirst();
        assertEquals(activity.getString(R.string.transfer_from) + " Checking", to.getString(to.getColumnIndex("payee")));
    }
}
