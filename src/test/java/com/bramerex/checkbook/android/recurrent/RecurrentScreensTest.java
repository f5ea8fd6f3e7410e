/*
 * Drives the recurrent-payment screens as a user would, by clicking views, menu items and dialog
 * buttons. The tests then check the toasts, the started intents, the list adapter counts and the
 * rows stored through DBController. setUp creates Checking and Savings and gives Savings position
 * 1, so the account pickers list Checking at row 0 and Savings at row 1. Clicks post their work to
 * the main looper, so the helpers idle it after each step; this lets dialogs and list updates
 * exist before the next action or assertion.
 */
package com.bramerex.checkbook.android.recurrent;

import static com.bramerex.checkbook.android.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import androidx.appcompat.app.AlertDialog;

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

import java.util.HashMap;

@RunWith(RobolectricTestRunner.class)
public class RecurrentScreensTest {

    private DBController db;
    private int checking;
    private int savings;

    @Before
    public void setUp() throws Exception {
        reset();
        startApp();
        db = db();
        checking = account("Checking");
        savings = account("Savings");
        db.updateColumnAccount(savings, DBController.COLUMN_ACCOUNT_POSITION, "1");
    }

    /**
     * Runs every task queued on the main looper.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The most recent dialog, cast to the appcompat AlertDialog used by these screens.
     */
    private static AlertDialog latest() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /**
     * Clicks a button on the latest dialog, then lets its handler run.
     */
    private static void press(int button) {
        latest().getButton(button).performClick();
        idle();
    }

    /**
     * Fills RecurrentAddActivity as a user does and saves it.
     */
    private RecurrentAddActivity addRecurrent(String amount, int account, int interval) {
        // A new activity for each call, so input from an earlier attempt does not carry over.
        RecurrentAddActivity add = Robolectric.buildActivity(RecurrentAddActivity.class).setup().get();
        ((EditText) add.findViewById(R.id.moneyTransactionView)).setText(amount);
        ((EditText) add.findViewById(R.id.payeeTextView)).setText("Rent");
        // A negative account skips the picker, which leaves no account chosen; otherwise the
        // picker row at that index is clicked, for example 1 for Savings.
        if (account >= 0) {
            add.findViewById(R.id.imageViewAccount).performClick();
            latest().getListView().performItemClick(null, account, account);
            idle();
        }
        // A negative interval skips the repeat dialog; otherwise the spinner position is chosen
        // and the dialog confirmed.
        if (interval >= 0) {
            add.findViewById(R.id.imageViewRepeat).performClick();
            idle();
            ((Spinner) latest().findViewById(R.id.spinnerRecurrence)).setSelection(interval);
            idle();
            press(DialogInterface.BUTTON_POSITIVE);
        }
        // Saving runs the screen's checks; a refusal shows up as a toast, and success shows up as
        // the activity's result code.
        shadowOf(add).clickMenuItem(R.id.action_save);
        return add;
    }

    @Test
    public void addChecksAmountAccountAndIntervalThenStoresTheRecurrent() {
        // The list's add item must start RecurrentAddActivity for a result.
        RecurrentActivity list = Robolectric.buildActivity(RecurrentActivity.class).setup().get();
        idle();
        shadowOf(list).clickMenuItem(R.id.action_add);
        Intent started = shadowOf(list).getNextStartedActivityForResult().intent;
        assertEquals(RecurrentAddActivity.class.getName(), started.getComponent().getClassName());

        // With auto-decimal off, the typed "500" is expected back as 500 rather than rescaled.
        db.setAutoDecimal(false);
        // A lone "." is not an amount and is refused first.
        addRecurrent(".", 0, 5);
        assertEquals(context().getString(R.string.pleaseEnterAmount), ShadowToast.getTextOfLatestToast());
        addRecurrent("500", -1, 5);
        assertEquals(context().getString(R.string.please_select_an_account), ShadowToast.getTextOfLatestToast());
        addRecurrent("500", 0, -1);
        assertEquals(context().getString(R.string.please_select_repeat_interval), ShadowToast.getTextOfLatestToast());
        // Row 1 of the account picker is Savings, and interval position 5 is stored as recurrence
        // "5".
        RecurrentAddActivity saved = addRecurrent("500", 1, 5);
        assertEquals(Activity.RESULT_OK, shadowOf(saved).getResultCode());

        // Returning RESULT_OK to the list makes it reload and show the new row.
        shadowOf(list).receiveResult(started, Activity.RESULT_OK, null);
        ListView rows = list.findViewById(R.id.listViewRecurrent);
        assertEquals(1, rows.getAdapter().getCount());
        HashMap map = db.getRecurrent(rows.getItemIdAtPosition(0));
        // The amount comes back stored with a minus sign.
        assertEquals("-500", map.get("money"));
        assertEquals("5", map.get("recurrence"));
        assertEquals(String.valueOf(savings), map.get("accountID"));
    }

    @Test
    public void editDeleteInsertNowAndFilterByAccount() {
        // The first recurrent goes to Checking (row 0) with interval position 9, and the second
        // goes to Savings (row 1).
        addRecurrent("1000", 0, 9);
        addRecurrent("2000", 1, 1);
        RecurrentActivity list = Robolectric.buildActivity(RecurrentActivity.class).setup().get();
        idle();
        Spinner accounts = list.findViewById(R.id.spinnerRecurrent);
        ListView rows = list.findViewById(R.id.listViewRecurrent);
        // Spinner position 0 shows the recurrents of every account; position 2 shows only
        // Savings', its one row being the one the later asserts tie to Savings.
        accounts.setSelection(0);
        idle();
        assertEquals(2, rows.getAdapter().getCount());
        accounts.setSelection(2);
        idle();
        assertEquals(1, rows.getAdapter().getCount());
        long savingsRecurrent = rows.getItemIdAtPosition(0);

        // A long press offers to insert the recurrent now; confirming adds one Savings transaction
        // and sets the MANUAL_RECURRENT_INSERTED flag in TinyDB.
        rows.getOnItemLongClickListener().onItemLongClick(rows, null, 0, savingsRecurrent);
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(1, db.getCursorAllTransactions(savings).getCount());
        assertTrue(new TinyDB(context()).getBoolean(RecurrentActivity.MANUAL_RECURRENT_INSERTED, false));

        // A tap opens the editor, passing the row id as the "id" extra.
        rows.performItemClick(null, 0, savingsRecurrent);
        Intent edit = shadowOf(list).getNextStartedActivityForResult().intent;
        assertEquals(savingsRecurrent, edit.getLongExtra("id", -1));
        // Building the editor from that same intent makes it load the stored row, so the payee
        // shows "Rent".
        RecurrentEditActivity editor = Robolectric.buildActivity(RecurrentEditActivity.class, edit).setup().get();
        assertEquals("Rent", ((EditText) editor.findViewById(R.id.payeeTextView)).getText().toString());
        ((EditText) editor.findViewById(R.id.payeeTextView)).setText("Gym");
        shadowOf(editor).clickMenuItem(R.id.action_save);
        assertEquals("Gym", db.getRecurrent(savingsRecurrent).get("payee"));

        // A second editor on the same intent deletes the row after its confirmation dialog.
        RecurrentEditActivity deleter = Robolectric.buildActivity(RecurrentEditActivity.class, edit).setup().get();
        shadowOf(deleter).clickMenuItem(R.id.action_delete);
        press(DialogInterface.BUTTON_POSITIVE);
        // The list, still filtered to Savings, reloads empty, while Checking's recurrent remains
        // in the table.
        shadowOf(list).receiveResult(edit, Activity.RESULT_OK, null);
        assertEquals(0, rows.getAdapter().getCount());
        Cursor all = db.getCursorAllRecurrents();
        assertEquals(1, all.getCount());
    }
}
