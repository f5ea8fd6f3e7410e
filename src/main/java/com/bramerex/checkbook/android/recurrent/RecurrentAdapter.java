/*
 * Binds each recurrent transaction row of a cursor to a row layout. Column indexes are read once
 * from the cursor given to the constructor and reused for every later cursor passed through
 * changeCursor, so those cursors need the same column order. newView inflates a row and caches its
 * TextViews in a ViewHolder tag. bindView fills them with a sign-colored absolute amount, payee,
 * category, a recurrence summary, the account name looked up per row, the next insert date and a
 * cleared label.
 */
package com.bramerex.checkbook.android.recurrent;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.google.gson.Gson;
import com.bramerex.checkbook.android.R;
import com.bramerex.checkbook.android.database.DBController;
import com.bramerex.checkbook.android.utils.NumberUtil;

import java.text.NumberFormat;
import java.util.Calendar;
import java.util.Locale;

class RecurrentAdapter extends SimpleCursorAdapter {

    private final int layout;
    private final LayoutInflater inflater;
    private final NumberFormat formatter;
    /**
     * Indexes come from the constructor's cursor and must stay valid for every cursor later
     * swapped in.
     */
    private final int moneyID, payeeID, categoryID, clearedID, recurrenceID, accountID, insertDateID, dateID;
    private DBController dataBase;

    RecurrentAdapter(Activity context, Cursor c, String[] from, int[] to, DBController dataBase) {
        super(context, R.layout.content_recurrent_row, c, from, to, Integer.MIN_VALUE);
        inflater = context.getLayoutInflater();
        layout = R.layout.content_recurrent_row;
        this.dataBase = dataBase;
        payeeID = c.getColumnIndexOrThrow("payee");
        moneyID = c.getColumnIndexOrThrow("money");
        dateID = c.getColumnIndexOrThrow("date");
        categoryID = c.getColumnIndexOrThrow("category");
        clearedID = c.getColumnIndexOrThrow("cleared");
        recurrenceID = c.getColumnIndexOrThrow("recurrence");
        accountID = c.getColumnIndexOrThrow("account_id");
        insertDateID = c.getColumnIndexOrThrow("insert_date");
        formatter = NumberUtil.getCurrencyFormat(context);

    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        // Inflated without a parent, so the row takes its layout params from the list when
        // attached.
        View v = inflater.inflate(layout, null);
        ViewHolder holder = new ViewHolder();
        holder.money = v.findViewById(R.id.transactionView);
        holder.payee = v.findViewById(R.id.payeeView);
        holder.category = v.findViewById(R.id.categoryView);
        holder.cleared = v.findViewById(R.id.clearedView);
        holder.recurrence = v.findViewById(R.id.recurrenceView);
        holder.account = v.findViewById(R.id.accountView);
        holder.insertDate = v.findViewById(R.id.nextInsertTextView);
        // The holder tag lets bindView reach the row's views on recycled rows without calling
        // findViewById again.
        v.setTag(holder);
        return v;
    }

    @Override
    public void bindView(View v, Context context, Cursor cursor) {
        ViewHolder holder = (ViewHolder) v.getTag();
        // Money is read as text and parsed, so a non-numeric value throws NumberFormatException
        // here.
        Double money = Double.parseDouble(cursor.getString(moneyID));

        // The sign is tested on the text form: -12.5 prints as "-12.5", gets the payments color
        // and is shown as 12.5; -0.0 also starts with "-" and is treated as a payment.
        if (money.toString().startsWith("-")) {
            int color = ContextCompat.getColor(context, R.color.colorPayments);
            holder.money.setTextColor(color);
            holder.money.setText(formatter.format(money * -1));
        } else {
            int color = ContextCompat.getColor(context, R.color.colorDeposits);
            holder.money.setTextColor(color);
            holder.money.setText(formatter.format(money));
        }

        holder.payee.setText(cursor.getString(payeeID));
        holder.category.setText(cursor.getString(categoryID));

        String recurrence = getSummaryRecur(cursor.getString(recurrenceID), cursor.getString(dateID), context);
        holder.recurrence.setText(recurrence);

        int accountId = Integer.parseInt(cursor.getString(accountID));
        // One database lookup per bound row turns the stored account id into its name.
        String account = dataBase.getColumnAccount(accountId, "account_name");
        holder.account.setText(account);

        // insert_date holds a Gson-serialized Calendar, deserialized on every bind.
        Calendar date = new Gson().fromJson(cursor.getString(insertDateID), Calendar.class);
        // Locale.US fixes the number formatting, while weekday and month names follow the device
        // locale; the result reads weekday, month, two-digit day, then year.
        String insertDate = String.format(Locale.US, "%s %s %02d, %02d",
                date.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.LONG, Locale.getDefault()),
                date.getDisplayName(Calendar.MONTH, Calendar.LONG, Locale.getDefault()),
                date.get(Calendar.DAY_OF_MONTH),
                date.get(Calendar.YEAR));

        holder.insertDate.setText(insertDate);

        String cleared = cursor.getString(clearedID);
        // Only the exact text "true" counts as verified; any other value shows as unverified.
        if (cleared.contentEquals("true")) {
            holder.cleared.setText(R.string.verified);
        } else {
            holder.cleared.setText(R.string.unverified);
        }
    }

    /**
     * This method returns a string description of the recurrence selected
     *
     * @param recurrence The recurrence identifier
     * @param fromGSON   The start date of the repetition period
     * @return String that describes the recurrence period
     */
    private String getSummaryRecur(String recurrence, String fromGSON, Context context) {
        String[] summaries = context.getResources().getStringArray(R.array.recurrence_array);
        // The code indexes recurrence_array. Code 0 shows the label alone, 1–4 add the start
        // date's weekday, 5–8 add its day of month, and 9 adds month and day; any other code
        // yields an empty string. For example, code 5 with a start on the 15th gives the label,
        // the on_day text, then 15.
        int periodRecurrent = Integer.parseInt(recurrence);
        Calendar date = new Gson().fromJson(fromGSON, Calendar.class);

        String summary = "";

        switch (periodRecurrent) {
            case 0:
                summary = summaries[periodRecurrent];
                break;
            case 1:
            case 2:
            case 3:
            case 4:
                summary = String.format("%s %s %s",
                        summaries[periodRecurrent],
                        context.getString(R.string.on),
                        date.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.LONG, Locale.getDefault())
                );
                break;
            case 5:
            case 6:
            case 7:
            case 8:
                summary = String.format("%s %s %s",
                        summaries[periodRecurrent],
                        context.getString(R.string.on_day),
                        date.get(Calendar.DAY_OF_MONTH)
                );
                break;
            case 9:
                summary = String.format("%s %s %s %s",
                        summaries[periodRecurrent],
                        context.getString(R.string.on2),
                        date.getDisplayName(Calendar.MONTH, Calendar.LONG, Locale.getDefault()),
                        date.get(Calendar.DAY_OF_MONTH)
                );
                break;
        }

        return summary;
    }

    private static class ViewHolder {
        protected TextView money;
        protected TextView category;
        protected TextView payee;
        protected TextView cleared;
        protected TextView account;
        private TextView recurrence;
        private TextView insertDate;
    }
}
