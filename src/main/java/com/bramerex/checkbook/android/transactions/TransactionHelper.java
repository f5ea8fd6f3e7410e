/*
 * Keeps an account's balances and each transaction's running total consistent as transactions are
 * added, deleted or edited through DBController. Each method first adjusts the account's
 * total_account and, for cleared entries, total_cleared. It then walks the cursor from
 * getCursorAllTransactionsDESC, treating its first row as the newest and its last row as the
 * oldest. Each row's totalcontent holds the sum of signed amounts from the oldest row up to that
 * row, so a change at one row is carried toward the first row. Amounts are stored signed, which
 * lets delete and update undo an entry by subtracting its stored money.
 */
package com.bramerex.checkbook.android.transactions;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;

import com.bramerex.checkbook.android.database.DBController;

import java.util.HashMap;
import java.util.Locale;

public class TransactionHelper {
    /**
     * Returns the inserted row's id as a decimal string. The money extra must parse as a double,
     * or parseDouble throws before anything is written.
     */
    public static String add(Context context, Intent data, int id_account) {
        HashMap<String, String> transaction = new HashMap<>();
        DBController controller = DBController.getInstance(context);
        controller.openDB();
        Double money = Double.parseDouble(data.getStringExtra("money"));
        boolean deposit = data.getBooleanExtra("expense", true);
        boolean cleared = data.getBooleanExtra("cleared", true);
        String date = data.getStringExtra("date");
        String payee = data.getStringExtra("payee");
        String category = data.getStringExtra("category");
        String num_check = data.getStringExtra("check");
        String note = data.getStringExtra("note");
        boolean recurrent = data.getBooleanExtra("recurrent", false);
        Double total_account = Double.parseDouble(controller.getColumnAccount(id_account, "total_account"));
        Double total_cleared = Double.parseDouble(controller.getColumnAccount(id_account, "total_cleared"));
        // When the expense extra is false, the amount is subtracted and stored negated; when it is
        // true or absent, it is added. Example: 12.5 with expense false and cleared true lowers
        // both totals by 12.5 and stores -12.5.
        if (!deposit) {
            total_account -= money;
            if (cleared)
                total_cleared -= money;
            money *= -1;
        } else {
            total_account += money;
            if (cleared)
                total_cleared += money;
        }
        controller.updateColumnAccount(id_account, "total_account", String.valueOf(total_account));
        controller.updateColumnAccount(id_account, "total_cleared", String.valueOf(total_cleared));
        transaction.put("money", money.toString());
        transaction.put("date", date);
        transaction.put("cleared", Boolean.toString(cleared));
        transaction.put("payee", payee);
        transaction.put("category", category);
        transaction.put("note", note);
        transaction.put("check", num_check);
        // Placeholder only; the real running total is written once the inserted row has been found
        // in the cursor.
        transaction.put("totalcontent", "0.00");
        // Stored as "1" or "0", unlike cleared, which is stored as "true" or "false".
        if (recurrent)
            transaction.put("recurrent", "1");
        else
            transaction.put("recurrent", "0");
        long id_data = controller.insertTransaction(transaction, id_account);
        // Locale.ENGLISH keeps plain ASCII digits, so the string compares equal to the _id values
        // read from the cursor.
        String id_transaction_added = String.format(Locale.ENGLISH, "%d", id_data);
        String id;
        Cursor cursor = controller.getCursorAllTransactionsDESC(id_account);
        // Starts before the first row and steps until the new id is reached; the loop has no other
        // exit, so the new row must be present in this cursor.
        do {
            cursor.moveToNext();
            id = cursor.getString(cursor.getColumnIndex("_id"));
        } while (!id.equals(id_transaction_added));
        // With a single row, that row is both first and last, so only this branch runs and the
        // loop below is skipped.
        if (cursor.isLast()) {
            // Oldest transaction: its running total is its own amount
            transaction.put("totalcontent", money.toString());
            controller.updateTransaction(transaction, id, id_account);
        } else {
            // Otherwise, step to the next older row, whose stored total seeds the recurrence.
            cursor.moveToNext();
        }
        // Recompute running totals from here up to the newest transaction
        while (!cursor.isFirst()) {
            // Totals are read back through getTransaction, not the cursor, so the value written in
            // the previous pass is the one carried forward. Example: older total 30, new money -8,
            // newer money 5 gives 22 for the new row, then 27 for the newer one.
            Double actual_total = Double.parseDouble(controller.getTransaction(
                    cursor.getString(cursor.getColumnIndex("_id")), id_account)
                    .get("totalcontent"));
            cursor.moveToPrevious();
            id = cursor.getString(cursor.getColumnIndex("_id"));
            transaction = controller.getTransaction(id, id_account);
            actual_total += Double.parseDouble(transaction.get("money"));
            transaction.put("totalcontent", actual_total.toString());
            controller.updateTransaction(transaction, id, id_account);
        }
        cursor.close();
        return id_transaction_added;
    }

    /**
     * Subtracts the stored signed amount, so deleting a row stored as -8 raises total_account by
     * 8. total_cleared changes only if the stored cleared value parses as true.
     */
    public static void delete(Context context, String id_transaction, int id_account) {
        DBController controller = DBController.getInstance(context);
        controller.openDB();
        Double total_account = Double.parseDouble(controller.getColumnAccount(id_account, "total_account"));
        Double total_cleared = Double.parseDouble(controller.getColumnAccount(id_account, "total_cleared"));
        HashMap<String, String> transaction = controller.getTransaction(id_transaction, id_account);
        Double money = Double.parseDouble(transaction.get("money"));
        total_account -= money;
        if (Boolean.parseBoolean(transaction.get("cleared"))) total_cleared -= money;
        controller.updateColumnAccount(id_account, "total_account", String.valueOf(total_account));
        controller.updateColumnAccount(id_account, "total_cleared", String.valueOf(total_cleared));
        // Finds the target row; as in add, the id must be present or the loop runs past the end.
        Cursor cursor = controller.getCursorAllTransactionsDESC(id_account);
        do {
            cursor.moveToNext();
        } while (!cursor.getString(cursor.getColumnIndex("_id")).equals(id_transaction));
        // Steps to the next newer row before deleting. If the deleted row was the newest, this
        // leaves the cursor before the first row and the loop does nothing.
        cursor.moveToPrevious();
        controller.deleteTransaction(id_transaction, id_account);
        String id;
        // Remove the deleted amount from the running totals of newer transactions
        while (!cursor.isBeforeFirst()) {
            id = cursor.getString(cursor.getColumnIndex("_id"));
            transaction = controller.getTransaction(id, id_account);
            Double total_content = Double.valueOf(transaction.get("totalcontent"));
            // Every newer row loses the deleted amount; for example, a total of 35 minus money 10
            // becomes 25. Older rows are unaffected.
            total_content -= money;
            transaction.put("totalcontent", total_content.toString());
            controller.updateTransaction(transaction, id, id_account);
            cursor.moveToPrevious();
        }
        cursor.close();
    }

    /**
     * Undoes the old entry in the account totals and in newer rows' running totals, applies the
     * new amount from the intent, then rebuilds running totals from the edited row toward the
     * newest.
     */
    public static void update(Context context, Intent data, String id_transaction, int id_account) {
        HashMap<String, String> transaction;
        DBController controller = DBController.getInstance(context);
        controller.openDB();
        Double total_account = Double.parseDouble(controller.getColumnAccount(id_account, "total_account"));
        Double total_cleared = Double.parseDouble(controller.getColumnAccount(id_account, "total_cleared"));
        transaction = controller.getTransaction(id_transaction, id_account);
        Double money_old = Double.parseDouble(transaction.get("money"));
        // The old money is already signed, so subtracting it undoes the entry whichever way it was
        // booked; the old cleared flag decides whether total_cleared is also reverted.
        total_account -= money_old;
        if (Boolean.parseBoolean(transaction.get("cleared")))
            total_cleared -= money_old;
        String id;
        Cursor cursor = controller.getCursorAllTransactionsDESC(id_account);
        do {
            cursor.moveToNext();
        } while (!cursor.getString(cursor.getColumnIndex("_id")).equals(id_transaction));
        // Same walk as delete: from the next newer row up to the first, each total loses the old
        // amount.
        cursor.moveToPrevious();
        // Remove the old amount from the running totals of newer transactions
        while (!cursor.isBeforeFirst()) {
            id = cursor.getString(cursor.getColumnIndex("_id"));
            transaction = controller.getTransaction(id, id_account);
            Double total_content = Double.valueOf(transaction.get("totalcontent"));
            total_content -= money_old;
            transaction.put("totalcontent", total_content.toString());
            controller.updateTransaction(transaction, id, id_account);
            cursor.moveToPrevious();
        }
        cursor.close();
        // The new values follow the same rules as add: money must parse, and expense false means
        // subtract and negate.
        Double money_new = Double.parseDouble(data.getStringExtra("money"));
        boolean deposit = data.getBooleanExtra("expense", true);
        boolean cleared = data.getBooleanExtra("cleared", true);
        String date = data.getStringExtra("date");
        String payee = data.getStringExtra("payee");
        String category = data.getStringExtra("category");
        String num_check = data.getStringExtra("check");
        String note = data.getStringExtra("note");
        if (!deposit) {
            total_account -= money_new;
            if (cleared)
                total_cleared -= money_new;
            money_new *= -1;
        } else {
            total_account += money_new;
            if (cleared)
                total_cleared += money_new;
        }
        // The account totals are written once, after both the reversal and the new amount have
        // been applied.
        controller.updateColumnAccount(id_account, "total_account", String.valueOf(total_account));
        controller.updateColumnAccount(id_account, "total_cleared", String.valueOf(total_cleared));
        transaction = new HashMap<>();
        transaction.put("money", money_new.toString());
        transaction.put("date", date);
        transaction.put("cleared", Boolean.toString(cleared));
        transaction.put("payee", payee);
        transaction.put("category", category);
        transaction.put("note", note);
        transaction.put("check", num_check);
        // Placeholder, overwritten by the recomputation below.
        transaction.put("totalcontent", "0.00");
        controller.updateTransaction(transaction, id_transaction, id_account);
        // The first cursor is already closed, so a new one is queried after the edited row is
        // written, and the row is located in it again.
        cursor = controller.getCursorAllTransactionsDESC(id_account);
        do {
            cursor.moveToNext();
            id = cursor.getString(cursor.getColumnIndex("_id"));
        } while (!id.equals(id_transaction));
        // If the edited row is the oldest, its running total equals its own signed amount.
        if (cursor.isLast()) {
            // Oldest transaction: its running total is its own amount
            transaction.put("totalcontent", money_new.toString());
            controller.updateTransaction(transaction, id, id_account);
        } else {
            cursor.moveToNext();
        }
        // Recompute running totals from here up to the newest transaction
        while (!cursor.isFirst()) {
            // Same recurrence as in add: each newer row's total is the next older row's freshly
            // read total plus that row's own money, repeated until the first row is updated.
            double actual_total = Double.parseDouble(controller.getTransaction(
                    cursor.getString(cursor.getColumnIndex("_id")), id_account)
                    .get("totalcontent"));
            cursor.moveToPrevious();
            id = cursor.getString(cursor.getColumnIndex("_id"));
            transaction = controller.getTransaction(id, id_account);
            actual_total += Double.parseDouble(transaction.get("money"));
            transaction.put("totalcontent", Double.toString(actual_total));
            controller.updateTransaction(transaction, id, id_account);
        }
        cursor.close();
    }
}
