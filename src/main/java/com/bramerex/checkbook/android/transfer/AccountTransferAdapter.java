/*
 * Shows the rows of an accounts cursor in a two-line list item, with the account name on the first
 * line and the account's total, formatted as currency, on the second. The constructor looks up the
 * column positions once. newView inflates the row and keeps its two text views in a holder set as
 * the view's tag. bindView fetches that holder and fills it for each row.
 */
package com.bramerex.checkbook.android.transfer;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.bramerex.checkbook.android.utils.NumberUtil;

import java.text.NumberFormat;

class AccountTransferAdapter extends SimpleCursorAdapter {

    private final LayoutInflater inflater;
    private final int layout;
    private final NumberFormat formatter;

    /**
     * bindView reuses these positions for every row, so the bound cursor must keep the same column
     * layout as the one given to the constructor.
     */
    private final int totalID;
    private final int accountID;

    private static class ViewHolder {
        protected TextView account;
        protected TextView total;
    }

    AccountTransferAdapter(Activity context, int layout, Cursor cursor,
                           String[] from, int[] to) {

        super(context, layout, cursor, from, to, Integer.MIN_VALUE);
        this.layout = layout;
        inflater = context.getLayoutInflater();

        // getColumnIndexOrThrow makes construction fail with IllegalArgumentException when either
        // column is missing, instead of failing later inside bindView.
        totalID = cursor.getColumnIndexOrThrow("total_account");
        accountID = cursor.getColumnIndexOrThrow("account_name");

        formatter = NumberUtil.getCurrencyFormat(context);
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup group) {
        View view = inflater.inflate(layout, null);
        ViewHolder holder = new ViewHolder();
        // two columns
        holder.total = view.findViewById(android.R.id.text2);
        holder.account = view.findViewById(android.R.id.text1);

        view.setTag(holder);
        return view;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {

        ViewHolder holder = (ViewHolder) view.getTag();

        // account
        holder.account.setText(cursor.getString(accountID));
        // total
        String total = cursor.getString(totalID);
        // The total is read as text and parsed as a double before currency formatting, so a
        // non-numeric value throws NumberFormatException.
        holder.total.setText(formatter.format(Double.parseDouble(total)));
    }
}
