/*
 * Shows the stored recurrent transactions in a list, filtered by an account spinner whose first
 * entry is a synthetic "all accounts" row with id -1, placed ahead of the real accounts cursor.
 * The chosen spinner position is kept in the instance state bundle and in TinyDB, and it is
 * restored when the activity is created. Tapping a row opens the edit screen. A long press asks
 * whether to insert that recurrent now through RecurrentHelper. After a successful insert or an OK
 * result from the edit or add screen, the list cursor is swapped for the one matching the current
 * filter. Without a current account, only a hint title is shown, and the spinner and menu are left
 * out.
 */
package com.bramerex.checkbook.android.recurrent;

import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.MergeCursor;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.Spinner;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.NavUtils;

import com.bramerex.checkbook.android.R;
import com.bramerex.checkbook.android.database.DBController;
import com.bramerex.checkbook.android.password.PasswordActivity;
import com.bramerex.checkbook.android.settings.SettingsActivity;
import com.bramerex.checkbook.android.tinyDB.TinyDB;
import com.bramerex.checkbook.android.utils.DismissDialogFragment;
import com.bramerex.checkbook.android.utils.LongToInt;

/**
 * This activity shows the list of recurrent transactions of the database.
 * User can add new recurrent transaction and edit existing recurrent transaction
 */
@SuppressWarnings("deprecation")
public class RecurrentActivity extends PasswordActivity {

    /**
     * Request codes for the edit and add screens; onActivityResult does not compare them, so both
     * screens lead to the same reload.
     */
    private final int RECURRENT_EDIT_ID = 1;
    private final int RECURRENT_ADD_ID = 2;
    /**
     * TinyDB key set to true after a manual insert succeeds.
     */
    public static final String MANUAL_RECURRENT_INSERTED = "manualrecurrent";
    /**
     * Same key is used in the instance state bundle and in TinyDB for the spinner position.
     */
    private final String SPINNER_RECURRENT_STATE = "spinnerRecurrentsState";
    /**
     * Once this TinyDB flag is true, a creation without a saved bundle restores the stored
     * position instead of starting at 0.
     */
    private final String SESSION_RECURRENT_STATE = "sessionRecurrentsState";
    /**
     * Defaults to true when absent, so the help dialog appears on the first visit that has an
     * account.
     */
    private final String FIRST_OPEN_RECURRENT_ACTIVITY = "firstOpenRecurrent";
    private ListView mListView;
    private SimpleCursorAdapter recurrentAdapter;
    private TinyDB mTinyDB;
    private DBController dataBase;
    private Spinner spinner;
    /**
     * -1 means the "all accounts" row is selected; otherwise it is the selected account's row id,
     * and insertRecurrent uses it to pick which cursor to reload.
     */
    private long accountID;
    /**
     * Updated on every spinner selection and written out in onStop and onSaveInstanceState.
     */
    private int spinnerPosition;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_recurrent);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowTitleEnabled(false);
        }

        dataBase = DBController.getInstance(this);
        // The database is opened here, before initialize runs its account and recurrent queries.
        dataBase.openDB();
        mTinyDB = new TinyDB(getApplicationContext());
        spinner = findViewById(R.id.spinnerRecurrent);
        mListView = findViewById(R.id.listViewRecurrent);
        //without a current account only a hint is shown
        if (mTinyDB.getInt("currentAccount", -1) == -1) {
            spinner.setVisibility(View.GONE);
            toolbar.setTitle(R.string.create_an_account);
        } else {
            initialize(savedInstanceState);
        }
    }

    private void initialize(Bundle savedInstanceState) {
        // The bundle takes priority (rotation, process restore); otherwise the TinyDB value is
        // used only if the session flag is already set, else the position starts at 0 and the flag
        // is set.
        if (savedInstanceState != null) {
            spinnerPosition = savedInstanceState.getInt(SPINNER_RECURRENT_STATE);
        } else {
            if (mTinyDB.getBoolean(SESSION_RECURRENT_STATE, false)) {
                spinnerPosition = mTinyDB.getInt(SPINNER_RECURRENT_STATE, -1);
            } else {
                spinnerPosition = 0;
                mTinyDB.putBoolean(SESSION_RECURRENT_STATE, true);
            }
        }

        Cursor cursor = dataBase.getCursorAccountsPosOrdered();
        // The extra row uses the same _id and account_name columns as the accounts cursor, so the
        // merged cursor binds uniformly; its _id "-1" becomes the item id the spinner listener
        // checks.
        MatrixCursor extras = new MatrixCursor(new String[]{"_id", "account_name"});
        String[] entries = {"-1", getString(R.string.all_accounts)};
        extras.addRow(entries);
        Cursor[] cursors = {extras, cursor};
        // MergeCursor stacks the cursors in array order, so position 0 is "all accounts" and
        // position n is the nth account.
        Cursor extendedCursor = new MergeCursor(cursors);

        int[] to = new int[]{R.id.textItem};
        String[] from = new String[]{"account_name"};
        SimpleCursorAdapter mSpinnerAdapter = new SimpleCursorAdapter(this,
                R.layout.simple_spinner_item_white_selected_recurrent, extendedCursor, from, to,
                Integer.MIN_VALUE);
        mSpinnerAdapter.setDropDownViewResource(R.layout.simple_spinner_dropdown_item);

        spinner.setAdapter(mSpinnerAdapter);
        spinner.setOnItemSelectedListener(setSpinnerListener());
        ViewGroup.LayoutParams params = spinner.getLayoutParams();
        params.width = -3;
        spinner.setLayoutParams(params);

        // The list adapter must exist before setSelection, because the selection callback swaps
        // recurrentAdapter's cursor.
        setRecurrentAdapter();
        // Passing false applies the restored position without animation.
        spinner.setSelection(spinnerPosition, false);

        //show tutorial dialog
        if (mTinyDB.getBoolean(FIRST_OPEN_RECURRENT_ACTIVITY, true)) {
            // The flag is cleared before showing the dialog, so the tutorial appears only once.
            mTinyDB.putBoolean(FIRST_OPEN_RECURRENT_ACTIVITY, false);
            HelpDialog();
        }
    }

    /**
     * Each cursor column in from is bound to the view at the same index in to; the list starts
     * with all recurrents until a spinner selection narrows it.
     */
    private void setRecurrentAdapter() {
        String[] from = {"money", "payee", "date",
                "category", "cleared", "account_id",
                "recurrence", "insert_date"};
        int[] to = {R.id.transactionView, R.id.payeeView, R.id.dateView, R.id.categoryView, R.id.clearedView,
                R.id.accountView, R.id.recurrenceView, R.id.nextInsertTextView};
        Cursor c = dataBase.getCursorAllRecurrents();
        recurrentAdapter = new RecurrentAdapter(this, c, from, to, dataBase);
        mListView.setAdapter(recurrentAdapter);
        mListView.setOnItemClickListener(getListViewListener());
        mListView.setOnItemLongClickListener(getListViewListenerLong());
    }

    //Sets OnItemClick Listener to MListView
    private AdapterView.OnItemClickListener getListViewListener() {
        // id is the clicked row's _id, passed as a long "id" extra to the edit screen.
        return (parent, view, position, id) -> {
            Intent intent = new Intent(RecurrentActivity.this, RecurrentEditActivity.class);
            intent.putExtra("id", id);
            startActivityForResult(intent, RECURRENT_EDIT_ID);
        };
    }

    private AdapterView.OnItemLongClickListener getListViewListenerLong() {
        // The dialog method returns true, which consumes the long press so it is not also handled
        // as a click.
        return (parent, view, position, id) -> recurrentInsertDialog(id);
    }

    /**
     * Dialog shown when long click on a recurrent
     *
     * @param rowID The recurrent transaction id to be inserted
     */
    private boolean recurrentInsertDialog(final long rowID) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.are_you_sure_want_insert_manual_periodic).
                setPositiveButton(R.string.yes, (dialog, id) -> {
                    insertRecurrent(rowID);
                    dialog.dismiss();
                }).
                setNegativeButton(R.string.no, (dialog, id) -> dialog.dismiss());
        builder.show();
        // Returns true whichever button is chosen, because the dialog is only shown at this point.
        return true;
    }

    private void insertRecurrent(long id) {
        RecurrentHelper mRecurrentHelper = new RecurrentHelper(this);
        // Only a true result sets the TinyDB flag and reloads the list; on false the list stays as
        // it is.
        if (mRecurrentHelper.processManualRecurrent(id)) {
            TinyDB tinyDB = new TinyDB(getApplicationContext());
            tinyDB.putBoolean(MANUAL_RECURRENT_INSERTED, true);

            //if all accounts spinner selected, show all accounts recurrents
            //else show specific account recurrents
            if (accountID == -1) {
                Cursor cursor = dataBase.getCursorAllRecurrents();
                recurrentAdapter.changeCursor(cursor);
            } else {
                Cursor cursor = dataBase.getCursorAccountRecurrents(LongToInt.convert(accountID));
                recurrentAdapter.changeCursor(cursor);
            }
        }
    }

    /**
     * Sets listener to spinner accounts
     */
    private AdapterView.OnItemSelectedListener setSpinnerListener() {
        return new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view,
                                       int position, long id) {

                // Storing the position here is what onStop and onSaveInstanceState persist.
                spinnerPosition = position;
                // -1 is the id of the synthetic "all accounts" row merged in initialize.
                if (id == -1) {
                    Cursor c = dataBase.getCursorAllRecurrents();
                    recurrentAdapter.changeCursor(c);
                    accountID = -1;
                } else {
                    Cursor c = dataBase.getCursorAccountRecurrents(LongToInt.convert(id));
                    recurrentAdapter.changeCursor(c);
                    accountID = id;
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        };
    }

    //When a started activity finishes with RESULT_OK the list is reloaded
    @Override
    protected void onActivityResult(int originalRequestCode, int resultCode, Intent data) {
        super.onActivityResult(originalRequestCode, resultCode, data);
        // Cancelled results leave the current cursor untouched.
        if (resultCode == RESULT_OK) {
            //reload all recurrents or only those of the selected account
            int currentSpinnerID = LongToInt.convert(spinner.getSelectedItemId());
            if (currentSpinnerID == -1) {
                Cursor c = dataBase.getCursorAllRecurrents();
                recurrentAdapter.changeCursor(c);
            } else {
                Cursor c = dataBase.getCursorAccountRecurrents(currentSpinnerID);
                recurrentAdapter.changeCursor(c);
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        //menu is only shown when a current account exists
        if (mTinyDB.getInt("currentAccount", -1) != -1) {
            //Inflate the menu; this adds items to the action bar if it is present.
            getMenuInflater().inflate(R.menu.menu_recurrents, menu);
        }
        // Returns true even when nothing was inflated, so the activity still shows a menu.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.action_add) {
            Intent recurrentAdd = new Intent(this, RecurrentAddActivity.class);
            startActivityForResult(recurrentAdd, RECURRENT_ADD_ID);
            return true;
        } else if (id == R.id.action_help) {
            // Falls through to the superclass call at the end of the method.
            HelpDialog();
        } else if (id == android.R.id.home) {
            //If not handled by the superclass
            if (!super.onOptionsItemSelected(item)) {
                Intent upIntent = getParentActivityIntent();
                if (upIntent == null) {
                    //If no parent indicated, default to SettingsActivity
                    upIntent = new Intent(this, SettingsActivity.class);
                }
                // SINGLE_TOP with CLEAR_TOP reuses an existing parent instance and removes the
                // activities above it.
                upIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                upIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                //Navigates up within the application's activity hierarchy from the current activity
                NavUtils.navigateUpTo(this, upIntent);
            }
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    private void HelpDialog() {
        DismissDialogFragment mDialogFragment = DismissDialogFragment.newInstance(
                getString(R.string.help),
                getString(R.string.help_use_long_click_to_add_recurrent_to_ledger)
        );
        mDialogFragment.show(getSupportFragmentManager(), "helpDialogRecurrentActivity");
    }

    @Override
    public void onStop() {
        // Saved on every stop, so a later creation with the session flag set can restore it from
        // TinyDB.
        mTinyDB.putInt(SPINNER_RECURRENT_STATE, spinnerPosition);
        super.onStop();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        savedInstanceState.putInt(SPINNER_RECURRENT_STATE, spinnerPosition);
        super.onSaveInstanceState(savedInstanceState);
    }
}
