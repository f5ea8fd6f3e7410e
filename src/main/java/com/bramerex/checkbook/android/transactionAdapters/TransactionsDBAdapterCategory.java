package com.bramerex.checkbook.android.transactionAdapters;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.bramerex.checkbook.android.R;
import com.bramerex.checkbook.android.backupRestore.SimpleJobManager;
import com.bramerex.checkbook.android.database.DBController;
import com.bramerex.checkbook.android.tinyDB.TinyDB;
import com.bramerex.checkbook.android.utils.MonthFormat;
import com.bramerex.checkbook.android.utils.NumberUtil;
import com.bramerex.checkbook.android.utils.ShowTransactions;

import java.text.NumberFormat;
import java.util.HashMap;
import java.util.Locale;

/**
 * Same row binding and cleared-total upkeep as the plain adapter, with the category column shown
 * as well.
 */
public class TransactionsDBAdapterCategory extends SimpleCursorAdapter {

    private final DBController dataBase;
    private final LayoutInflater inflater;
    private final TextView clearedView;
    private final int layout;
    private final int mID;
    private final int dateID;
    private final int payeeID;
    private final int moneyID;
    private final int totalID;
    private final int clearedID;
    private final int categoryID;
    private final int checkID;
    private final int recurrentID;
    private final NumberFormat formatter;
    private Activity activity;
    private String[] lastQuery, toDate, fromDate;
    private boolean[] boolToDate;
    private char numberChar;

    // Caches the views of a row so they are not looked up on every bind
    private static class ViewHolder {
        protected TextView payee;
        protected TextView date;
        protected TextView money;
        protected TextView total;
        protected CheckBox cleared;
        protected ImageView recurrentImage;
        protected TextView category;
        protected TextView check;
    }

    // Set this adapter as the one we use as the data source
    public TransactionsDBAdapterCategory(Activity activity, Cursor c, String[] from, int[] to, TextView clearedView,
                                         String[] lastQuery, String[] toDate, String[] fromDate, boolean[] boolToDate) {

        // Integer.MIN_VALUE sets neither FLAG_AUTO_REQUERY nor FLAG_REGISTER_CONTENT_OBSERVER, so
        // the list never refreshes on its own and every change needs a later swapCursor call.
        super(activity, R.layout.content_main_row_category, c, from, to, Integer.MIN_VALUE);

        // Save the row layout and the view showing the total cleared
        layout = R.layout.content_main_row_category;
        this.clearedView = clearedView;

        // Open up the database on the given activity
        dataBase = DBController.getInstance(activity);
        dataBase.openDB();

        this.lastQuery = lastQuery;
        this.toDate = toDate;
        this.fromDate = fromDate;
        this.boolToDate = boolToDate;

        inflater = activity.getLayoutInflater();
        this.activity = activity;

        // Indices are read once from the first cursor and reused for every cursor swapped in
        // later, so each reload query must keep the same columns, category included. A missing
        // column throws IllegalArgumentException here.
        mID = c.getColumnIndexOrThrow("_id");
        totalID = c.getColumnIndexOrThrow("total");
        payeeID = c.getColumnIndexOrThrow("payee");
        moneyID = c.getColumnIndexOrThrow("money");
        dateID = c.getColumnIndexOrThrow("date");
        clearedID = c.getColumnIndexOrThrow("cleared");
        categoryID = c.getColumnIndexOrThrow("category");
        checkID = c.getColumnIndexOrThrow("checks");
        recurrentID = c.getColumnIndexOrThrow("recurrent");

        formatter = NumberUtil.getCurrencyFormat(activity);
        numberChar = NumberUtil.getNumberChar(activity);
    }

    // This is only called when we need to create a new row in our list, otherwise it reuses the existing rows.
    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {

        View view = inflater.inflate(layout, null);

        ViewHolder holder = new ViewHolder();

        holder.money = view.findViewById(R.id.transactionView);
        holder.total = view.findViewById(R.id.totalViewContent);
        holder.payee = view.findViewById(R.id.payeeView);
        holder.date = view.findViewById(R.id.dateView);
        holder.cleared = view.findViewById(R.id.checkboxListView);
        holder.category = view.findViewById(R.id.categoryView);
        holder.check = view.findViewById(R.id.codeView);
        holder.recurrentImage = view.findViewById(R.id.imageViewRecurrent);

        // Associate the holder with the view for later lookup
        view.setTag(holder);
        return view;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        // This is where we set the content of each row in our list. No new rows are created unless needed

        // Recycle existing view
        final ViewHolder holder = (ViewHolder) view.getTag();

        String money = cursor.getString(moneyID);
        Double transactionAmount = Double.parseDouble(money);

        // The sign comes from the stored text; payments are shown as a positive amount marked only
        // by color, so -12.50 displays as 12.50.
        if (money.startsWith("-")) {
            // Payment is negative and will display in the payments color
            int textColorPayments = ContextCompat.getColor(context, R.color.colorPayments);
            holder.money.setText(formatter.format(transactionAmount * -1.0));
            holder.money.setTextColor(textColorPayments);
        } else {
            // Deposit is positive and will display in the deposits color
            int textColorDeposits = ContextCompat.getColor(context, R.color.colorDeposits);
            holder.money.setText(formatter.format(transactionAmount));
            holder.money.setTextColor(textColorDeposits);
        }

        holder.total.setText(formatter.format(Double.parseDouble(cursor.getString(totalID))));
        holder.payee.setText(cursor.getString(payeeID));

        // Dates are stored as eight digits, year then month then day, and a shorter string throws
        // here. Locale.ENGLISH keeps the digits ASCII; day 5 shows as 05.
        String yearMonthDay = cursor.getString(dateID);
        int year = Integer.parseInt(yearMonthDay.substring(0, 4));
        int month = Integer.parseInt(yearMonthDay.substring(4, 6));
        int day = Integer.parseInt(yearMonthDay.substring(6, 8));
        holder.date.setText(String.format(Locale.ENGLISH, "%s %02d, %d", MonthFormat.ToString(context, month), day, year));

        // Cleared is stored as text; only "true", in any case, checks the box.
        holder.cleared.setChecked(Boolean.parseBoolean(cursor.getString(clearedID)));

        // An empty check number leaves the field blank instead of showing the prefix alone.
        String checkNumber = cursor.getString(checkID);
        if (!checkNumber.isEmpty()) {
            checkNumber = numberChar + checkNumber;
        }
        holder.check.setText(checkNumber);

        holder.category.setText((cursor.getString(categoryID)));

        // INVISIBLE rather than GONE keeps the icon's space in the row.
        if (cursor.getString(recurrentID).contentEquals("1")) {
            holder.recurrentImage.setVisibility(View.VISIBLE);
        } else {
            holder.recurrentImage.setVisibility(View.INVISIBLE);
        }

        // Save in case we need to update the database
        final String transactionId = cursor.getString(mID);

        // Add a click listener for the individual checkbox and adjust the total cleared, this updates the database row
        holder.cleared.setOnClickListener(clearedView -> {

            // Rows are recycled, so the listener is set again on each bind and captures this row's
            // id.
            CheckBox cleared = (CheckBox) clearedView;
            TinyDB tinyDB = new TinyDB(activity.getApplicationContext());
            int currentAccount = tinyDB.getInt("currentAccount", -1);

            // The cleared total is a running value kept on the account and adjusted by the signed
            // amount, not recomputed. With 100.00 cleared, checking a -30.00 payment stores 70.00
            // and unchecking it restores 100.00.
            Double totalCleared = Double.parseDouble(dataBase.getColumnAccount(currentAccount, "total_cleared"));

            // Get the current transaction
            HashMap<String, String> transactionMap = dataBase.getTransaction(transactionId, currentAccount);
            Double newCleared;

            // Update cleared status of transaction and adjust total cleared
            if (cleared.isChecked()) {
                newCleared = totalCleared + Double.parseDouble(transactionMap.get("money"));
                TransactionsDBAdapterCategory.this.clearedView.setText(formatter.format(newCleared));
            } else {
                newCleared = totalCleared - Double.parseDouble(transactionMap.get("money"));
                TransactionsDBAdapterCategory.this.clearedView.setText(formatter.format(newCleared));
            }
            // Update the map with the new cleared state
            transactionMap.put("cleared", Boolean.valueOf(cleared.isChecked()).toString());
            dataBase.updateTransaction(transactionMap, transactionId, currentAccount);
            dataBase.updateColumnAccount(currentAccount, "total_cleared", String.valueOf(newCleared));
            new swapCursorTask().execute(); // reload the cursor with the updated rows
        });
    }

    /**
     * Element 0 of the arrays shared with the caller is read when the task runs, so the reload
     * uses the query and date range the owner holds at that moment. The query runs off the main
     * thread.
     */
    private class swapCursorTask extends AsyncTask<Void, Void, Cursor> {

        @Override
        protected Cursor doInBackground(Void... params) {
            // Get a new cursor for the adapter
            return ShowTransactions.getCursor(activity, lastQuery[0], fromDate[0], toDate[0], boolToDate[0]);
        }

        // Runs on the UI thread
        @Override
        protected void onPostExecute(Cursor cursor) {
            changeCursor(cursor);
            SimpleJobManager.scheduleOneTimeJobAllTags(activity); // schedule updating database backups
        }
    }
}
