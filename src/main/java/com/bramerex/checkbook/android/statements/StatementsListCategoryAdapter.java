/*
 * Fills cursor rows with transaction details: a signed amount in a colour showing its direction,
 * the payee, a formatted date and a check number. The constructor looks up the column indices
 * once, and bindView reads them for every row. newView inflates the row layout and stores its
 * views in a holder, and bindView later fetches that holder from the view's tag.
 */
package com.bramerex.checkbook.android.statements;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.bramerex.checkbook.android.R;
import com.bramerex.checkbook.android.utils.MonthFormat;
import com.bramerex.checkbook.android.utils.NumberUtil;

import java.text.NumberFormat;
import java.util.Locale;

public class StatementsListCategoryAdapter extends SimpleCursorAdapter
{
	private final LayoutInflater inflater;
	private final int layout;
	private final int payeeID;
	private final int moneyID;
	private final int dateID;
	private final int checkID;

	private final NumberFormat formatter;
	private char numberChar;

	StatementsListCategoryAdapter(Activity activity, Cursor c, String[] from, int[] to)
	{
		super(activity, R.layout.statementslist_category_row, c, from, to, Integer.MIN_VALUE);
		inflater = activity.getLayoutInflater();
		layout = R.layout.statementslist_category_row;

		// getColumnIndexOrThrow throws if the cursor lacks a column, so a cursor with the wrong
		// shape fails here rather than during binding.
		payeeID = c.getColumnIndexOrThrow("payee");
    moneyID = c.getColumnIndexOrThrow("money");
    dateID = c.getColumnIndexOrThrow("date");
    checkID = c.getColumnIndexOrThrow("checks");
		
    formatter = NumberUtil.getCurrencyFormat(activity); 
    numberChar = NumberUtil.getNumberChar(activity);
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent)
	{
		View view = inflater.inflate(layout, null);
		ViewHolder holder = new ViewHolder();
		holder.money = view.findViewById(R.id.transactionView);
    holder.payee = view.findViewById(R.id.payeeView);
    holder.date = view.findViewById(R.id.dateView);
    holder.check = view.findViewById(R.id.codeView);
		view.setTag(holder);

		return view;
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor)
	{		
		ViewHolder holder = (ViewHolder) view.getTag();		

    // The amount is read as text. A leading '-' selects the payments color and shows the absolute
    // value, so "-12.50" displays as 12.50 in that color. Any other value shows as is in the
    // deposits color.
    String moneyString = cursor.getString(moneyID);
    Double moneyDouble = Double.parseDouble(moneyString);
    if (moneyString.startsWith("-"))
    {
			int accountBalanceColor = ContextCompat.getColor(context, R.color.colorPayments);
    	holder.money.setTextColor(accountBalanceColor);
    	holder.money.setText(this.formatter.format(moneyDouble * -1));
    }
    else
    {
			int accountBalanceColor = ContextCompat.getColor(context, R.color.colorDeposits);
    	holder.money.setTextColor(accountBalanceColor);
    	holder.money.setText(this.formatter.format(moneyDouble));
    }
    holder.payee.setText(cursor.getString(payeeID));
    
    String dateString = cursor.getString(dateID);
    // The date text is split by position: four characters of year, then two of month, then two of
    // day. A string shorter than eight characters throws here. Locale.US keeps the digits in ASCII
    // whatever the device locale.
    int year = Integer.parseInt(dateString.substring(0, 4));
    int month = Integer.parseInt(dateString.substring(4, 6));
    int day = Integer.parseInt(dateString.substring(6, 8));
    holder.date.setText(String.format(Locale.US, "%s %02d, %d", MonthFormat.ToString(context, month), day, year));
        
    String checkString = cursor.getString(checkID);
    // An empty check field stays empty, so rows without a check number get no prefix character.
    if (!checkString.isEmpty())
    	checkString = numberChar + checkString;
    holder.check.setText(checkString);
	}

	/**
	 * Holds a row's views so bindView avoids calling findViewById each time it binds a row.
	 */
	static class ViewHolder
	{
		protected TextView payee;
		protected TextView money;
		protected TextView date;
		protected TextView check;
	}
}
