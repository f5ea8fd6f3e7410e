/*
 * Drives the settings area: the account, category and payee lists, the about screen, adding and
 * removing a password with its prompt at start, and the settings rows that open other screens.
 * Some rows open their screen only within a trial period counted from a stored first-use date.
 * Each test starts from reset() and startApp(). It then builds activities, clicks views and menu
 * items, and fills dialogs through answerDialog. Results are checked in adapters, toasts, TinyDB
 * values and DBController columns.
 */
package com.bramerex.checkbook.android.settings;

import static com.bramerex.checkbook.android.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.cursoradapter.widget.CursorAdapter;

import com.bramerex.checkbook.android.R;
import com.bramerex.checkbook.android.about.AboutActivity;
import com.bramerex.checkbook.android.accounts.AccountAddActivity;
import com.bramerex.checkbook.android.accounts.AccountsActivity;
import com.bramerex.checkbook.android.categories.CategoriesActivity;
import com.bramerex.checkbook.android.customize.CustomizeActivity;
import com.bramerex.checkbook.android.database.DBController;
import com.bramerex.checkbook.android.export.ExportActivity;
import com.bramerex.checkbook.android.main.MainActivity;
import com.bramerex.checkbook.android.names.NamesActivity;
import com.bramerex.checkbook.android.password.PasswordActivityAdd;
import com.bramerex.checkbook.android.password.PasswordActivityRemove;
import com.bramerex.checkbook.android.recurrent.RecurrentActivity;
import com.bramerex.checkbook.android.tinyDB.TinyDB;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class SettingsScreensTest {

    private DBController db;

    @Before
    public void setUp() throws Exception {
        reset();
        startApp();
        db = db();
    }

    /**
     * Runs every task queued on the main looper.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Types into the latest dialog's fields and presses its positive button.
     */
    private static void answerDialog(String... texts) {
        // Field 0 is the first EditText found in the dialog's views; a later field i is child i of
        // that field's parent. The texts therefore go in child order, and calling with no texts
        // just confirms the dialog.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        for (int i = 0; i < texts.length; i++) {
            EditText first = find(dialog.getWindow().getDecorView(), EditText.class);
            // Several fields stand side by side in one layout.
            ((EditText) (i == 0 ? first : ((android.view.ViewGroup) first.getParent()).getChildAt(i))).setText(texts[i]);
        }
        // Idling after the click lets the dialog's handler and any list reload finish before the
        // caller asserts.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /**
     * Renders the row through the adapter and reads its android.R.id.text1 view, so this needs row
     * layouts that use that id.
     */
    private static String row(ListView list, int position) {
        android.view.View view = list.getAdapter().getView(position, null, list);
        return ((TextView) view.findViewById(android.R.id.text1)).getText().toString();
    }

    @Test
    public void accountsShowBalancesAddAndDeleteTheCurrentOne() {
        int checking = account("Checking");
        // Checking gets one uncleared deposit of 12.5, so its row shows a balance of 12.50 and a
        // cleared balance of 0.00.
        add(checking, 12.5, "20261201000000", "Salary", false);
        int savings = account("Savings");
        // Position 1 puts Savings after Checking in the list.
        db.updateColumnAccount(savings, DBController.COLUMN_ACCOUNT_POSITION, "1");
        AccountsActivity activity = Robolectric.buildActivity(AccountsActivity.class).setup().get();
        ListView list = activity.findViewById(R.id.listView);
        assertEquals(2, list.getAdapter().getCount());
        android.view.View first = list.getAdapter().getView(0, null, list);
        assertTrue(((TextView) first.findViewById(R.id.balanceView)).getText().toString().contains("12.50"));
        assertTrue(((TextView) first.findViewById(R.id.clearedBalanceView)).getText().toString().contains("0.00"));

        shadowOf(activity).clickMenuItem(R.id.action_add);
        Intent addAccount = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(AccountAddActivity.class.getName(), addAccount.getComponent().getClassName());
        // The add screen is not run; Cash is written straight to the store at position 2, and the
        // RESULT_OK reply makes the list reload to three rows.
        db.updateColumnAccount(db.addAccount("Cash"), DBController.COLUMN_ACCOUNT_POSITION, "2");
        shadowOf(activity).receiveResult(addAccount, Activity.RESULT_OK, null);
        assertEquals(3, list.getAdapter().getCount());
        // A long press on Checking asks for confirmation, and answerDialog() confirms without
        // typing.
        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, checking);
        answerDialog();
        assertEquals(2, list.getAdapter().getCount());
        // Once Checking is gone, currentAccount must point at Savings, and the name must no longer
        // be among the accounts.
        assertEquals(savings, new TinyDB(context()).getInt("currentAccount", -1));
        assertFalse(db.AccountsListContains("Checking"));
    }

    @Test
    public void deletingTheLastAccountLeavesNone() {
        int only = account("Only");
        AccountsActivity activity = Robolectric.buildActivity(AccountsActivity.class).setup().get();
        ListView list = activity.findViewById(R.id.listView);
        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, only);
        answerDialog();
        // The default passed is 0, so -1 must be stored as currentAccount when no account remains.
        assertEquals(-1, new TinyDB(context()).getInt("currentAccount", 0));
    }

    @Test
    public void categoriesAreAddedRenamedDeletedAndRefusedWhenEmptyOrRepeated() {
        CategoriesActivity activity = Robolectric.buildActivity(CategoriesActivity.class).setup().get();
        ListView list = activity.findViewById(R.id.listView);
        // Kept to prove that the adapter's old cursor is closed once the list reloads.
        Cursor before = ((CursorAdapter) list.getAdapter()).getCursor();
        // Food and Home are added; "food" repeats Food in another case and " " is blank, so both
        // are refused, leaving two rows and the name_empty_or_exists toast.
        for (String name : new String[]{"Food", "Home", "food", " "}) {
            shadowOf(activity).clickMenuItem(R.id.action_add);
            answerDialog(name);
        }
        assertEquals(2, list.getAdapter().getCount());
        assertTrue(before.isClosed());
        assertEquals(activity.getString(R.string.name_empty_or_exists), ShadowToast.getTextOfLatestToast());

        // A tap on row 0 opens a rename dialog prefilled with the current name.
        list.performItemClick(null, 0, list.getItemIdAtPosition(0));
        assertEquals("Food", find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), EditText.class).getText().toString());
        answerDialog("Groceries");
        assertEquals("Groceries", row(list, 0));

        // A long press deletes the category at once, with no dialog to answer.
        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, list.getItemIdAtPosition(0));
        assertEquals(1, list.getAdapter().getCount());

        // Delete-all needs its confirmation before the list empties.
        shadowOf(activity).clickMenuItem(R.id.action_delete_all);
        answerDialog();
        assertEquals(0, list.getAdapter().getCount());
    }

    @Test
    public void namesKeepTheirCategoryAndAreRefusedWhenEmptyOrRepeated() {
        NamesActivity activity = Robolectric.buildActivity(NamesActivity.class).setup().get();
        ListView list = activity.findViewById(R.id.listView);
        shadowOf(activity).clickMenuItem(R.id.action_add);
        // The add dialog takes a payee name and then its category.
        answerDialog("Shop", "Food");
        shadowOf(activity).clickMenuItem(R.id.action_add);
        // An empty category is accepted.
        answerDialog("Cafe", "");
        shadowOf(activity).clickMenuItem(R.id.action_add);
        // "SHOP" repeats Shop in another case, and the next attempt has no name, so both are
        // refused.
        answerDialog("SHOP", "Home");
        shadowOf(activity).clickMenuItem(R.id.action_add);
        answerDialog("", "Home");
        assertEquals(2, list.getAdapter().getCount());

        // Row 1 holds Shop, as the later delete of row 0 leaves only Shop; the edit keeps the name
        // and changes its category.
        list.performItemClick(null, 1, list.getItemIdAtPosition(1));
        answerDialog("Shop", "Groceries");
        assertEquals("Groceries", db.getPayee(list.getItemIdAtPosition(1)).get("category"));

        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, list.getItemIdAtPosition(0));
        assertEquals(Arrays.asList("Shop"), Arrays.asList(row(list, 0)));

        shadowOf(activity).clickMenuItem(R.id.action_delete_all);
        answerDialog();
        assertEquals(0, list.getAdapter().getCount());
    }

    @Test
    public void aboutShowsTheVersion() {
        AboutActivity activity = Robolectric.buildActivity(AboutActivity.class).setup().get();
        assertEquals("1.1.52", ((TextView) activity.findViewById(R.id.versionView)).getText().toString());
    }

    /**
     * Fills both password fields and saves through the menu; the remove screen is given an empty
     * confirmation.
     */
    private static void typePassword(Activity activity, String password, String confirm) {
        ((EditText) activity.findViewById(R.id.passwordEditText)).setText(password);
        ((EditText) activity.findViewById(R.id.passwordConfirmEditText)).setText(confirm);
        shadowOf(activity).clickMenuItem(R.id.action_save);
    }

    @Test
    public void passwordIsAddedAskedForAndRemoved() throws Exception {
        // The controller is kept so the screen can be stopped and restarted, which makes it
        // re-read the password state.
        ActivityController<SettingsActivity> settings = Robolectric.buildActivity(SettingsActivity.class).setup();
        assertFalse(((CheckBox) settings.get().findViewById(R.id.passwordCheckBox)).isChecked());

        PasswordActivityAdd add = Robolectric.buildActivity(PasswordActivityAdd.class).setup().get();
        typePassword(add, "1234", "1243");
        assertEquals(add.getString(R.string.passwords_dont_match), ShadowToast.getTextOfLatestToast());
        // An empty pair saves nothing, and COLUMN_SECPIN keeps "-1", the value these tests read as
        // no password.
        typePassword(add, "", "");
        assertEquals("-1", db.getColumnGeneral(DBController.COLUMN_SECPIN));
        // Matching values are stored, and the screen finishes.
        typePassword(add, "1234", "1234");
        assertTrue(add.isFinishing());
        assertEquals("1234", db.getColumnGeneral(DBController.COLUMN_SECPIN));
        settings.stop().start();
        assertTrue(((CheckBox) settings.get().findViewById(R.id.passwordCheckBox)).isChecked());

        // The app comes to the front again: the password is asked for, and a wrong one refused.
        reset();
        // With a password stored, starting MainActivity shows the prompt dialog that answerDialog
        // fills.
        Robolectric.buildActivity(MainActivity.class).setup();
        answerDialog("4321");
        assertEquals(context().getString(R.string.wrong_password), ShadowToast.getTextOfLatestToast());
        answerDialog("1234");
        // The right password dismisses the prompt.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        PasswordActivityRemove remove = Robolectric.buildActivity(PasswordActivityRemove.class).setup().get();
        // The remove screen checks the current password: a wrong one leaves it stored, and the
        // right one sets it back to "-1".
        typePassword(remove, "0000", "");
        assertEquals("1234", db.getColumnGeneral(DBController.COLUMN_SECPIN));
        typePassword(remove, "1234", "");
        assertEquals("-1", db.getColumnGeneral(DBController.COLUMN_SECPIN));
    }

    /**
     * Clicks the view and returns the class of the activity it started, or null when it started
     * none.
     */
    private static String opens(Activity activity, int view) {
        activity.findViewById(view).performClick();
        Intent started = shadowOf(activity).getNextStartedActivity();
        return started == null ? null : started.getComponent().getClassName();
    }

    @Test
    public void rowsOpenTheirScreensAndPremiumOnesOnlyDuringTheTrial() {
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        assertEquals(NamesActivity.class.getName(), opens(activity, R.id.payeeTextView));
        assertEquals(CategoriesActivity.class.getName(), opens(activity, R.id.categoryTextView));
        assertEquals(AccountsActivity.class.getName(), opens(activity, R.id.accountTextView));
        // The accounts row also sets a result intent with accountAccess set to true.
        assertTrue(shadowOf(activity).getResultIntent().getBooleanExtra("accountAccess", false));
        assertEquals(CustomizeActivity.class.getName(), opens(activity, R.id.customizeTextView));
        assertEquals(AboutActivity.class.getName(), opens(activity, R.id.aboutTextView));
        assertEquals(RecurrentActivity.class.getName(), opens(activity, R.id.recurrentTextView));
        assertEquals(ExportActivity.class.getName(), opens(activity, R.id.exportCSVTextView));
        assertEquals(PasswordActivityAdd.class.getName(), opens(activity, R.id.imageViewPassword));
        // The rate row opens a store link whose data carries the app's package id.
        activity.findViewById(R.id.rateTextView).performClick();
        assertTrue(shadowOf(activity).getNextStartedActivity().getData().toString().contains("details?id=com.bramerex.checkbook.android"));

        // A first-use date 15 days back puts the app past its trial, so the gated rows open
        // nothing and the password box stays unchecked.
        new TinyDB(context()).putString("firstUseDate", String.valueOf(System.currentTimeMillis() - 15L * 24 * 60 * 60 * 1000));
        startApp();
        SettingsActivity expired = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        assertNull(opens(expired, R.id.recurrentTextView));
        assertNull(opens(expired, R.id.exportCSVTextView));
        assertNull(opens(expired, R.id.imageViewPassword));
        CheckBox password = expired.findViewById(R.id.passwordCheckBox);
        password.performClick();
        assertFalse(password.isChecked());
    }
}
