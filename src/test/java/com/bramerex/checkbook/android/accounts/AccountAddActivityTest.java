/*
 * Robolectric tests for AccountAddActivity. Each test fills the activity's fields, presses the
 * save menu item and then checks the accounts and transactions through DBController. Before each
 * test the singletons are reset and MainActivity is started so the general settings exist. The
 * tests cover auto-decimal entry of a starting balance and plain entry of a payment with a picked
 * date. They also cover the refusal of an empty name, of a name that repeats another one except
 * for case, and of a lone dot as the amount.
 */
package com.bramerex.checkbook.android.accounts;

import static com.bramerex.checkbook.android.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.EditText;

import androidx.appcompat.widget.SwitchCompat;

import com.bramerex.checkbook.android.R;
import com.bramerex.checkbook.android.database.DBController;
import com.bramerex.checkbook.android.tinyDB.TinyDB;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AccountAddActivityTest {

    private DBController db;

    @Before
    public void setUp() throws Exception {
        // reset comes first so that the DBController and lock state from an earlier test do not
        // carry over; startApp then creates the settings row.
        reset();
        startApp();
        db = db();
    }

    /**
     * Fills the name, the amount and the deposit switch, then saves. Idling the main looper runs
     * posted work, such as showing a dialog fragment, before the caller asserts.
     */
    private AccountAddActivity save(String name, String amount, boolean deposit) {
        AccountAddActivity activity = Robolectric.buildActivity(AccountAddActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.editTextAccount)).setText(name);
        ((EditText) activity.findViewById(R.id.addStartBalAccount)).setText(amount);
        ((SwitchCompat) activity.findViewById(R.id.expenseSwitchAddAccount)).setChecked(deposit);
        shadowOf(activity).clickMenuItem(R.id.action_save);
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /**
     * Searches the accounts one by one by name, reading column 1 as the name and column 0 as the
     * id; gives -1 if no account has the name.
     */
    private int accountId(String name) {
        android.database.Cursor accounts = db.getCursorAccountsPosOrdered();
        while (accounts.moveToNext()) {
            if (accounts.getString(1).equals(name))
                return accounts.getInt(0);
        }
        return -1;
    }

    @Test
    public void autoDecimalStartingBalanceBecomesTheFirstTransaction() {
        // With auto-decimal on, "12345" is read as cents, so the balance asserted below is 123.45;
        // the checked switch makes it a deposit, so the total is positive.
        AccountAddActivity activity = save("Checking", "12345", true);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        int id = accountId("Checking");
        // The first account added becomes the current account.
        assertEquals(id, new TinyDB(context()).getInt("currentAccount", -1));
        assertEquals(123.45, Double.parseDouble(db.getColumnAccount(id, "total_account")), 0.001);
        // The starting balance is stored as a transaction whose payee and category both use the
        // starting_balance2 text.
        assertTrue(db.payeeListContains(activity.getString(R.string.starting_balance2)));
        assertTrue(db.categoryListContains(activity.getString(R.string.starting_balance2)));
    }

    @Test
    public void plainModePaymentWithAPickedDate() {
        // In plain mode the amount is taken as typed, so "40.5" stays 40.5.
        db.setAutoDecimal(false);
        AccountAddActivity activity = Robolectric.buildActivity(AccountAddActivity.class).setup().get();
        activity.findViewById(R.id.dateAddAccount).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // The month is counted from zero, so 0 is January. The field then shows "15, 2025", and
        // the stored date starts with 20250115.
        picker.updateDate(2025, 0, 15);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(((EditText) activity.findViewById(R.id.dateAddAccount)).getText().toString().contains("15, 2025"));
        ((EditText) activity.findViewById(R.id.editTextAccount)).setText("Card");
        ((EditText) activity.findViewById(R.id.addStartBalAccount)).setText("40.5");
        ((SwitchCompat) activity.findViewById(R.id.expenseSwitchAddAccount)).setChecked(false);
        shadowOf(activity).clickMenuItem(R.id.action_save);
        int id = accountId("Card");
        assertEquals(-40.5, Double.parseDouble(db.getColumnAccount(id, "total_account")), 0.001);
        android.database.Cursor rows = db.getCursorAllTransactions(id);
        rows.moveToFirst();
        assertTrue(rows.getString(rows.getColumnIndex("date")).startsWith("20250115"));
    }

    @Test
    public void refusesEmptyNameExistingNameAndLoneDot() {
        db.setAutoDecimal(false);
        // An empty name only shows a toast, and the screen stays open.
        AccountAddActivity empty = save("", "10", true);
        assertEquals(empty.getString(R.string.please_enter_account_name), ShadowToast.getTextOfLatestToast());
        assertFalse(empty.isFinishing());
        save("Checking", "", true);
        // Names are compared without regard to case, so "checking" clashes with the "Checking"
        // saved just before; a DismissDialog fragment is shown and nothing is saved.
        AccountAddActivity repeated = save("checking", "", true);
        assertFalse(repeated.isFinishing());
        assertNotNull(repeated.getSupportFragmentManager().findFragmentByTag("DismissDialog"));
        // A lone dot is not a valid amount, even in plain mode.
        AccountAddActivity dot = save("Savings", ".", true);
        assertEquals(dot.getString(R.string.enter_valid_amount), ShadowToast.getTextOfLatestToast());
        // Of the four saves, only "Checking" (with an empty amount) was accepted.
        assertEquals(1, db.getCursorAccountsPosOrdered().getCount());
    }
}
