/*
 * Picks the transaction cursor for the account whose id TinyDB stores under "currentAccount", with
 * -1 when unset. getCursor routes to a date-range query, a text search or the full list. Each of
 * those three reads the account's "account_show" setting and calls the DBController query for
 * "all", "expenses" or "deposits". Any other value falls through to the uncleared-transactions
 * query. The helpers are public and repeat the lookup themselves, so they can also be called
 * directly.
 */
package com.bramerex.checkbook.android.utils;

import android.content.Context;
import android.database.Cursor;

import com.bramerex.checkbook.android.database.DBController;
import com.bramerex.checkbook.android.tinyDB.TinyDB;

public class ShowTransactions {

    /**
     * by_date takes precedence over the search text. filter must be non-null when by_date is
     * false, because contentEquals is called on it. An empty filter lists everything.
     */
    public static Cursor getCursor(Context context, String filter, String query_from, String query_to, boolean by_date){
        DBController db = DBController.getInstance(context);
        db.openDB();
        Cursor cc;
        if(by_date) cc = getCursorDateRange(context, query_from, query_to);
        else if(!filter.contentEquals("")) cc = getCursorSearch(context, filter);
        else cc = getCursorAll(context);

        return cc;
    }

    public static Cursor getCursorSearch(Context context, String query){
        DBController db = DBController.getInstance(context);
        db.openDB();
        Cursor cc;
        TinyDB tinydb = new TinyDB(context.getApplicationContext());
        int current_account = tinydb.getInt("currentAccount", -1);
        String account_show = db.getColumnAccount(current_account, "account_show");
        // The match is exact and case-sensitive, so a value such as "All" or an empty string ends
        // up in the uncleared branch.
        if (account_show.contentEquals("all")) cc = db.getCursorSearchAllTransactions(context, query, current_account);
        else if (account_show.contentEquals("expenses")) cc = db.getCursorSearchExpensesTransactions(context, query, current_account);
        else if (account_show.contentEquals("deposits"))  cc = db.getCursorSearchDepositsTransactions(context, query, current_account);
        else cc = db.getCursorSearchUnclearedTransactions(context, query, current_account);

        return cc;
    }

    /**
     * query_from and query_to from getCursor arrive here unchanged as date_from and date_to.
     */
    public static Cursor getCursorDateRange(Context context, String date_from, String date_to){
        DBController db = DBController.getInstance(context);
        db.openDB();
        Cursor cc;
        TinyDB tinydb = new TinyDB(context.getApplicationContext());
        int current_account = tinydb.getInt("currentAccount", -1);
        String account_show = db.getColumnAccount(current_account, "account_show");
        if (account_show.contentEquals("all")) cc = db.getCursorDateRangeAllTransactions(date_from, date_to, current_account);
        else if (account_show.contentEquals("expenses")) cc = db.getCursorDateRangeExpensesTransactions(date_from, date_to, current_account);
        else if (account_show.contentEquals("deposits")) cc = db.getCursorDateRangeDepositsTransactions(date_from, date_to, current_account);
        else cc = db.getCursorDateRangeUnclearedTransactions(date_from, date_to, current_account);

        return cc;
    }

    public static Cursor getCursorAll(Context context){
        DBController db = DBController.getInstance(context);
        db.openDB();
        Cursor cc;
        TinyDB tinydb = new TinyDB(context.getApplicationContext());
        int current_account = tinydb.getInt("currentAccount", -1);
        String account_show = db.getColumnAccount(current_account, "account_show");
        // This variant takes neither search text nor dates, only the account id.
        if (account_show.contentEquals("all")) cc = db.getCursorAllTransactions(current_account);
        else if (account_show.contentEquals("expenses")) cc = db.getCursorExpensesTransactions(current_account);
        else if (account_show.contentEquals("deposits")) cc = db.getCursorDepositsTransactions(current_account);
        else cc = db.getCursorUnclearedTransactions(current_account);

        return cc;
    }
}
