/*
 * Turns stored recurring-transaction rows into real transactions for each due occurrence up to a
 * bound day, then moves each row's next due date forward. processRecurrent compares today's
 * midnight with the last processed midnight kept in a general-settings column, and walks every
 * recurrent row when a new day has begun; processManualRecurrent handles one row by id. Both entry
 * methods first capture the current hour, minute and second into fields, which the interval loops
 * use to stamp the occurrence on the bound day. processTransaction picks a loop by recurrence
 * code, and each loop calls insertTransaction per occurrence and then writes the advanced date
 * back.
 */
package com.bramerex.checkbook.android.recurrent;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;

import com.google.gson.Gson;
import com.bramerex.checkbook.android.database.DBController;
import com.bramerex.checkbook.android.transactions.TransactionHelper;

import java.util.Calendar;
import java.util.Locale;

public class RecurrentHelper {

    /**
     * Assigned by each entry method before any helper runs; every process method and the
     * write-back of insert_date go through it, so helpers must not be called first.
     */
    private DBController dataBase;
    /**
     * Set to true whenever any occurrence is inserted, and returned by both entry methods; nothing
     * in this class resets it, so once true it stays true for the rest of this instance's life.
     */
    private boolean recurrentInsert = false;
    /**
     * Time of day captured at entry; only the occurrence whose date equals the bound passed to a
     * loop gets these values, while earlier catch-up occurrences get 00:00:00.
     */
    private int todayHour;
    private int todayMin;
    private int todaySec;
    private Context context;

    public RecurrentHelper(Context context){
        this.context = context;
    }

    /**
     * Returns whether at least one transaction has been inserted. A second call on the same day
     * finds the stored midnight equal to today's and inserts nothing.
     */
    public boolean processRecurrent(){
        dataBase = DBController.getInstance(context);
        dataBase.openDB();
        Calendar calendar = Calendar.getInstance();
        // The clock is read before the fields below are zeroed; the zeroed calendar becomes the
        // loops' bound, while these values stamp today's occurrence.
        todayHour = calendar.get(Calendar.HOUR_OF_DAY);
        todayMin = calendar.get(Calendar.MINUTE);
        todaySec = calendar.get(Calendar.SECOND);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        // Holds the JSON of the last processed midnight, or the text -1 when nothing has been
        // processed yet.
        String lastRun = dataBase.getColumnGeneral("column_general_two");
        Calendar lastRecurrenceCalendar = null;
        // With no earlier run, treating yesterday's midnight as the last run makes the check below
        // pass, so the first run processes rows immediately.
        if(lastRun.contentEquals("-1")){
            lastRecurrenceCalendar = (Calendar)calendar.clone();
            lastRecurrenceCalendar.add(Calendar.DAY_OF_MONTH, -1);
        }else {
            Gson gson = new Gson();
            // Gson's built-in Calendar adapter keeps fields down to the second, so the restored
            // value has zero milliseconds and can compare exactly equal to today's zeroed
            // midnight.
            lastRecurrenceCalendar = gson.fromJson(lastRun, Calendar.class);
        }
        // Calendar.compareTo compares instants; an equal value means today was already processed,
        // and a later stored value also skips the work.
        if(lastRecurrenceCalendar.compareTo(calendar) < 0) {
            processTransactions(calendar);
            Gson gson = new Gson();
            String todayDate = gson.toJson(calendar);
            // Written only after all rows are handled, so if processing throws, the day is not
            // marked as done.
            dataBase.updateColumnGeneral("column_general_two", todayDate);
        }
        return recurrentInsert;

    }

    /**
     * Package-private entry for one row by its _id. The row's own insert_date, cut to midnight,
     * serves as the bound, so an occurrence is inserted only when the stored insert_date is
     * exactly that midnight; it is then stamped with the current time and the date advances one
     * interval. A stored time after midnight compares greater and inserts nothing.
     */
    boolean processManualRecurrent(long id){
        dataBase = DBController.getInstance(context);
        dataBase.openDB();
        Calendar calendar = Calendar.getInstance();
        todayHour = calendar.get(Calendar.HOUR_OF_DAY);
        todayMin = calendar.get(Calendar.MINUTE);
        todaySec = calendar.get(Calendar.SECOND);
        // Only the first row of the cursor is read; the same cursor is passed on so the interval
        // loop reads recurrence, amounts and _id from it.
        Cursor cursor = dataBase.getCursorRecurrent(id);
        cursor.moveToFirst();
        String insertDate = cursor.getString(cursor.getColumnIndex("insert_date"));
        Gson gson = new Gson();
        final Calendar recurrentCalendar = gson.fromJson(insertDate, Calendar.class);
        // Zeroing a separate parse of insert_date yields the bound; the interval method parses
        // insert_date again on its own, so this object is not the one it advances.
        recurrentCalendar.set(Calendar.HOUR_OF_DAY, 0);
        recurrentCalendar.set(Calendar.MINUTE, 0);
        recurrentCalendar.set(Calendar.SECOND, 0);
        recurrentCalendar.set(Calendar.MILLISECOND, 0);
        processTransaction(cursor, recurrentCalendar);
        if(!cursor.isClosed()){
            cursor.close();
        }
        return recurrentInsert;
    }


    /**
     * Handles every recurrent row against today's midnight; each row is inserted and written back
     * before the next one starts.
     */
    private void processTransactions(final Calendar todayCalendar){
        Cursor recurrentCursor = dataBase.getCursorAllRecurrents();
        int count = recurrentCursor.getCount();
        // Walk the rows from last to first
        recurrentCursor.moveToPosition(count);
        // moveToPosition(count) leaves the cursor one past the last row, so the first
        // moveToPrevious lands on the last row; on an empty cursor it returns false and the loop
        // never runs.
        while (recurrentCursor.moveToPrevious()){
            processTransaction(recurrentCursor, todayCalendar);
        }
        if(!recurrentCursor.isClosed()){
            recurrentCursor.close();
        }
    }

    /**
     * Dispatches on the row's numeric recurrence code: 0 daily, 1 to 4 every one to four weeks, 5
     * to 8 every one to four months, 9 yearly.
     */
    private void processTransaction(Cursor recurrentCursor, final Calendar todayCalendar){
        String recurrence = recurrentCursor.getString(recurrentCursor.getColumnIndex("recurrence"));
        // The column is read as text and parsed; a non-numeric value throws NumberFormatException,
        // which stops the whole pass.
        int recurrenceInt = Integer.parseInt(recurrence);
        switch (recurrenceInt){
            case 0:
                processEveryDay(recurrentCursor, todayCalendar);
                break;
            case 1:
                processWeek(recurrentCursor, todayCalendar);
                break;
            case 2:
                process2Weeks(recurrentCursor, todayCalendar);
                break;
            case 3:
                process3Weeks(recurrentCursor, todayCalendar);
                break;
            case 4:
                process4Weeks(recurrentCursor, todayCalendar);
                break;
            case 5:
                processMonth(recurrentCursor, todayCalendar);
                break;
            case 6:
                process2Months(recurrentCursor, todayCalendar);
                break;
            case 7:
                process3Months(recurrentCursor, todayCalendar);
                break;
            case 8:
                process4Months(recurrentCursor, todayCalendar);
                break;
            case 9:
                processYear(recurrentCursor, todayCalendar);
                break;
            // Any other code leaves the row untouched: nothing is inserted and its insert_date is
            // not advanced.
            default:
                break;
        }
    }

    /**
     * Copies the row's payee, category, cleared flag, notes, check number and amount into Intent
     * extras and hands them, with the given date string and the row's account id, to
     * TransactionHelper.add.
     */
    private void insertTransaction(final Cursor recurrentCursor, String date){
        Intent intent = new Intent();
        String payee = recurrentCursor.getString(recurrentCursor.getColumnIndex("payee"));
        String category = recurrentCursor.getString(recurrentCursor.getColumnIndex("category"));
        String cleared = recurrentCursor.getString(recurrentCursor.getColumnIndex("cleared"));
        String notes = recurrentCursor.getString(recurrentCursor.getColumnIndex("notes"));
        String checks = recurrentCursor.getString(recurrentCursor.getColumnIndex("checks"));
        String money = recurrentCursor.getString(recurrentCursor.getColumnIndex("money"));
        char expense = '-';
        boolean isDeposit = false;
        // A leading minus marks an expense: "-12.50" is passed on as "12.50" with the flag false,
        // while "40" is passed unchanged with the flag true. An empty money string makes charAt
        // throw.
        if(money.charAt(0) == expense) {
            money = money.substring(1);
        }else {
            isDeposit = true;
        }
        intent.putExtra("money", money);
        intent.putExtra("payee", payee);
        intent.putExtra("category", category);
        // Boolean.parseBoolean returns true only for "true" in any letter case; null or any other
        // text gives false.
        intent.putExtra("cleared", Boolean.parseBoolean(cleared));
        // The value stored under this key is isDeposit, so it is true for amounts without a minus
        // sign.
        intent.putExtra("expense", isDeposit);
        intent.putExtra("note", notes);
        intent.putExtra("check", checks);
        intent.putExtra("recurrent", true);
        intent.putExtra("date", date);
        String accountId = recurrentCursor.getString(recurrentCursor.getColumnIndex("account_id"));
        // account_id must parse as an int, or this throws NumberFormatException.
        TransactionHelper.add(context, intent, Integer.parseInt(accountId));
    }

    /**
     * Daily interval. insert_date holds the next pending occurrence; the loop inserts one
     * transaction per day from there through the bound, then stores the first day after it.
     * Example: pending three days before today gives four inserts, three stamped 00:00:00 and
     * today's with the current time, and leaves tomorrow's midnight as the new insert_date.
     */
    private void processEveryDay(Cursor recurrentCursor, final Calendar todayCalendar){
        String insertDate = recurrentCursor.getString(recurrentCursor.getColumnIndex("insert_date"));
        Gson gson = new Gson();
        final Calendar recurrentCalendar = gson.fromJson(insertDate, Calendar.class);
        int compare = recurrentCalendar.compareTo(todayCalendar);
        // Runs while the pending occurrence is at or before the bound; a pending date already past
        // it inserts nothing and rewrites the same value.
        while (compare <= 0){
            int hour;
            int min;
            int sec;
            // Equality means the occurrence falls on the bound day itself, the only one stamped
            // with the captured clock time.
            if(compare == 0) {
                hour = todayHour;
                min = todayMin;
                sec = todaySec;
            } else {
                hour = 0;
                min = 0;
                sec = 0;
            }
            // Builds the year, then month plus one because Calendar months start at 0, then day,
            // hour, minute and second, each padded to two digits; a March 5 catch-up occurrence
            // ends in 0305000000.
            String date = String.format(Locale.US, "%d%02d%02d%02d%02d%02d",
                    recurrentCalendar.get(Calendar.YEAR),
                    recurrentCalendar.get(Calendar.MONTH) + 1,
                    recurrentCalendar.get(Calendar.DATE),
                    hour,
                    min,
                    sec
            );
            insertTransaction(recurrentCursor, date);
            recurrentInsert = true;
            // Advancing before re-comparing leaves the calendar on the first occurrence after the
            // bound once the loop ends.
            recurrentCalendar.add(Calendar.DATE, 1);
            compare = recurrentCalendar.compareTo(todayCalendar);
        }
        int rowId = recurrentCursor.getColumnIndex("_id");
        // Persisting the advanced date is what keeps these occurrences from being inserted again
        // on the next run.
        dataBase.updateRecurrentColumn("insert_date", gson.toJson(recurrentCalendar), recurrentCursor.getLong(rowId));
    }


    /**
     * Weekly interval; the same loop as the daily one with a seven-day step.
     */
    private void processWeek(Cursor recurrentCursor, final Calendar todayCalendar){
        String insertDate = recurrentCursor.getString(recurrentCursor.getColumnIndex("insert_date"));
        Gson gson = new Gson();
        final Calendar recurrentCalendar = gson.fromJson(insertDate, Calendar.class);
        int compare = recurrentCalendar.compareTo(todayCalendar);
        while (compare <= 0){
            int hour;
            int min;
            int sec;
            if(compare == 0) {
                hour = todayHour;
                min = todayMin;
                sec = todaySec;
            } else {
                hour = 0;
                min = 0;
                sec = 0;
            }
            String date = String.format(Locale.US, "%d%02d%02d%02d%02d%02d",
                    recurrentCalendar.get(Calendar.YEAR),
                    recurrentCalendar.get(Calendar.MONTH) + 1,
                    recurrentCalendar.get(Calendar.DATE),
                    hour,
                    min,
                    sec
            );
            insertTransaction(recurrentCursor, date);
            recurrentInsert = true;
            // Adding to DAY_OF_WEEK moves the date by that many days across month and year
            // boundaries, so this steps exactly seven days.
            recurrentCalendar.add(Calendar.DAY_OF_WEEK, 7);
            compare = recurrentCalendar.compareTo(todayCalendar);
        }
        int rowId = recurrentCursor.getColumnIndex("_id");
        dataBase.updateRecurrentColumn("insert_date", gson.toJson(recurrentCalendar), recurrentCursor.getLong(rowId));
    }

    /**
     * Every two weeks, with a fourteen-day step. Example: pending on the 1st with today the 20th
     * inserts the 1st and the 15th and stores the 29th.
     */
    private void process2Weeks(Cursor recurrentCursor, final Calendar todayCalendar){
        String insertDate = recurrentCursor.getString(recurrentCursor.getColumnIndex("insert_date"));
        Gson gson = new Gson();
        final Calendar recurrentCalendar = gson.fromJson(insertDate, Calendar.class);
        int compare = recurrentCalendar.compareTo(todayCalendar);
        while (compare <= 0){
            int hour;
            int min;
            int sec;
            if(compare == 0) {
                hour = todayHour;
                min = todayMin;
                sec = todaySec;
            } else {
                hour = 0;
                min = 0;
                sec = 0;
            }
            String date = String.format(Locale.US, "%d%02d%02d%02d%02d%02d",
                    recurrentCalendar.get(Calendar.YEAR),
                    recurrentCalendar.get(Calendar.MONTH) + 1,
                    recurrentCalendar.get(Calendar.DATE),
                    hour,
                    min,
                    sec
            );
            insertTransaction(recurrentCursor, date);
            recurrentInsert = true;
            recurrentCalendar.add(Calendar.DAY_OF_WEEK, 14);
            compare = recurrentCalendar.compareTo(todayCalendar);
        }
        int rowId = recurrentCursor.getColumnIndex("_id");
        dataBase.updateRecurrentColumn("insert_date", gson.toJson(recurrentCalendar), recurrentCursor.getLong(rowId));
    }

    /**
     * Every three weeks, stepping twenty-one days per occurrence.
     */
    private void process3Weeks(Cursor recurrentCursor, final Calendar todayCalendar){
        String insertDate = recurrentCursor.getString(recurrentCursor.getColumnIndex("insert_date"));
        Gson gson = new Gson();
        final Calendar recurrentCalendar = gson.fromJson(insertDate, Calendar.class);
        int compare = recurrentCalendar.compareTo(todayCalendar);
        while (compare <= 0){
            int hour;
            int min;
            int sec;
            if(compare == 0) {
                hour = todayHour;
                min = todayMin;
                sec = todaySec;
            } else {
                hour = 0;
                min = 0;
                sec = 0;
            }
            String date = String.format(Locale.US, "%d%02d%02d%02d%02d%02d",
                    recurrentCalendar.get(Calendar.YEAR),
                    recurrentCalendar.get(Calendar.MONTH) + 1,
                    recurrentCalendar.get(Calendar.DATE),
                    hour,
                    min,
                    sec
            );
            insertTransaction(recurrentCursor, date);
            recurrentInsert = true;
            recurrentCalendar.add(Calendar.DAY_OF_WEEK, 21);
            compare = recurrentCalendar.compareTo(todayCalendar);
        }
        int rowId = recurrentCursor.getColumnIndex("_id");
        dataBase.updateRecurrentColumn("insert_date", gson.toJson(recurrentCalendar), recurrentCursor.getLong(rowId));
    }

    /**
     * Every four weeks, stepping twenty-eight days, so the day of month shifts over time, unlike
     * the monthly interval.
     */
    private void process4Weeks(Cursor recurrentCursor, final Calendar todayCalendar){
        String insertDate = recurrentCursor.getString(recurrentCursor.getColumnIndex("insert_date"));
        Gson gson = new Gson();
        final Calendar recurrentCalendar = gson.fromJson(insertDate, Calendar.class);
        int compare = recurrentCalendar.compareTo(todayCalendar);
        while (compare <= 0){
            int hour;
            int min;
            int sec;
            if(compare == 0) {
                hour = todayHour;
                min = todayMin;
                sec = todaySec;
            } else {
                hour = 0;
                min = 0;
                sec = 0;
            }
            String date = String.format(Locale.US, "%d%02d%02d%02d%02d%02d",
                    recurrentCalendar.get(Calendar.YEAR),
                    recurrentCalendar.get(Calendar.MONTH) + 1,
                    recurrentCalendar.get(Calendar.DATE),
                    hour,
                    min,
                    sec
            );
            insertTransaction(recurrentCursor, date);
            recurrentInsert = true;
            recurrentCalendar.add(Calendar.DAY_OF_WEEK, 28);
            compare = recurrentCalendar.compareTo(todayCalendar);
        }
        int rowId = recurrentCursor.getColumnIndex("_id");
        dataBase.updateRecurrentColumn("insert_date", gson.toJson(recurrentCalendar), recurrentCursor.getLong(rowId));
    }

    /**
     * Monthly interval. Besides insert_date it reads the row's date column as an anchor whose day
     * of month is restored after each step when it is above 28, so short months do not permanently
     * pull the day back.
     */
    private void processMonth(Cursor recurrentCursor, final Calendar todayCalendar){
        String insertDate = recurrentCursor.getString(recurrentCursor.getColumnIndex("insert_date"));
        Gson gson = new Gson();
        final Calendar recurrentCalendar = gson.fromJson(insertDate, Calendar.class);
        String firstTransactionDate = recurrentCursor.getString(recurrentCursor.getColumnIndex("date"));
        Gson gson2 = new Gson();
        // A second Gson instance parses the anchor the same way as the first.
        final Calendar firstTransactionCalendar = gson2.fromJson(firstTransactionDate, Calendar.class);
        int compare = recurrentCalendar.compareTo(todayCalendar);
        while (compare <= 0){
            int hour;
            int min;
            int sec;
            if(compare == 0) {
                hour = todayHour;
                min = todayMin;
                sec = todaySec;
            } else {
                hour = 0;
                min = 0;
                sec = 0;
            }
            String date = String.format(Locale.US, "%d%02d%02d%02d%02d%02d",
                    recurrentCalendar.get(Calendar.YEAR),
                    recurrentCalendar.get(Calendar.MONTH) + 1,
                    recurrentCalendar.get(Calendar.DATE),
                    hour,
                    min,
                    sec
            );
            insertTransaction(recurrentCursor, date);
            recurrentInsert = true;
            recurrentCalendar.add(Calendar.MONTH, 1);
            // Calendar.add clamps to the end of a short month. Example with anchor day 31: the
            // 31st plus one month lands on February 28 or 29, and month index 1 gives 28; one more
            // month gives March 28, and month index 2 returns 31, so the day goes back to the
            // 31st.
            if (firstTransactionCalendar.get(Calendar.DAY_OF_MONTH) > 28) {
                int monthDay = updateMonthDay(firstTransactionCalendar.get(Calendar.DAY_OF_MONTH), recurrentCalendar.get(Calendar.MONTH));
                recurrentCalendar.set(Calendar.DAY_OF_MONTH, monthDay);
            }
            compare = recurrentCalendar.compareTo(todayCalendar);
        }
        int rowId = recurrentCursor.getColumnIndex("_id");
        dataBase.updateRecurrentColumn("insert_date", gson.toJson(recurrentCalendar), recurrentCursor.getLong(rowId));
    }

    /**
     * Every two months, with the same anchor-day correction after each step.
     */
    private void process2Months(Cursor recurrentCursor, final Calendar todayCalendar){
        String insertDate = recurrentCursor.getString(recurrentCursor.getColumnIndex("insert_date"));
        Gson gson = new Gson();
        final Calendar recurrentCalendar = gson.fromJson(insertDate, Calendar.class);
        String firstTransactionDate = recurrentCursor.getString(recurrentCursor.getColumnIndex("date"));
        Gson gson2 = new Gson();
        final Calendar firstTransactionCalendar = gson2.fromJson(firstTransactionDate, Calendar.class);
        int compare = recurrentCalendar.compareTo(todayCalendar);
        while (compare <= 0){
            int hour;
            int min;
            int sec;
            if(compare == 0) {
                hour = todayHour;
                min = todayMin;
                sec = todaySec;
            } else {
                hour = 0;
                min = 0;
                sec = 0;
            }
            String date = String.format(Locale.US, "%d%02d%02d%02d%02d%02d",
                    recurrentCalendar.get(Calendar.YEAR),
                    recurrentCalendar.get(Calendar.MONTH) + 1,
                    recurrentCalendar.get(Calendar.DATE),
                    hour,
                    min,
                    sec
            );
            insertTransaction(recurrentCursor, date);
            recurrentInsert = true;
            // Example: anchor day 31 on month index 6 steps two months to month index 8, where add
            // clamps to the 30th and the helper also returns 30; the next step reaches month index
            // 10, which also stays at 30.
            recurrentCalendar.add(Calendar.MONTH, 2);
            if (firstTransactionCalendar.get(Calendar.DAY_OF_MONTH) > 28) {
                int monthDay = updateMonthDay(firstTransactionCalendar.get(Calendar.DAY_OF_MONTH), recurrentCalendar.get(Calendar.MONTH));
                recurrentCalendar.set(Calendar.DAY_OF_MONTH, monthDay);
            }
            compare = recurrentCalendar.compareTo(todayCalendar);
        }
        int rowId = recurrentCursor.getColumnIndex("_id");
        dataBase.updateRecurrentColumn("insert_date", gson.toJson(recurrentCalendar), recurrentCursor.getLong(rowId));
    }

    /**
     * Every three months, with the anchor-day correction.
     */
    private void process3Months(Cursor recurrentCursor, final Calendar todayCalendar){
        String insertDate = recurrentCursor.getString(recurrentCursor.getColumnIndex("insert_date"));
        Gson gson = new Gson();
        final Calendar recurrentCalendar = gson.fromJson(insertDate, Calendar.class);
        String firstTransactionDate = recurrentCursor.getString(recurrentCursor.getColumnIndex("date"));
        Gson gson2 = new Gson();
        final Calendar firstTransactionCalendar = gson2.fromJson(firstTransactionDate, Calendar.class);
        int compare = recurrentCalendar.compareTo(todayCalendar);
        while (compare <= 0){
            int hour;
            int min;
            int sec;
            if(compare == 0) {
                hour = todayHour;
                min = todayMin;
                sec = todaySec;
            } else {
                hour = 0;
                min = 0;
                sec = 0;
            }
            String date = String.format(Locale.US, "%d%02d%02d%02d%02d%02d",
                    recurrentCalendar.get(Calendar.YEAR),
                    recurrentCalendar.get(Calendar.MONTH) + 1,
                    recurrentCalendar.get(Calendar.DATE),
                    hour,
                    min,
                    sec
            );
            insertTransaction(recurrentCursor, date);
            recurrentInsert = true;
            // Example: anchor day 30 on month index 10 steps to month index 1, clamped by add to
            // 28 or 29, and the helper returns 28; three more months reach month index 4, where
            // the helper returns 30 and the day goes back to 30.
            recurrentCalendar.add(Calendar.MONTH, 3);
            if (firstTransactionCalendar.get(Calendar.DAY_OF_MONTH) > 28) {
                int monthDay = updateMonthDay(firstTransactionCalendar.get(Calendar.DAY_OF_MONTH), recurrentCalendar.get(Calendar.MONTH));
                recurrentCalendar.set(Calendar.DAY_OF_MONTH, monthDay);
            }
            compare = recurrentCalendar.compareTo(todayCalendar);
        }
        int rowId = recurrentCursor.getColumnIndex("_id");
        dataBase.updateRecurrentColumn("insert_date", gson.toJson(recurrentCalendar), recurrentCursor.getLong(rowId));
    }

    /**
     * Every four months, again correcting the day from the anchor when it is above 28.
     */
    private void process4Months(Cursor recurrentCursor, final Calendar todayCalendar){
        String insertDate = recurrentCursor.getString(recurrentCursor.getColumnIndex("insert_date"));
        Gson gson = new Gson();
        final Calendar recurrentCalendar = gson.fromJson(insertDate, Calendar.class);
        String firstTransactionDate = recurrentCursor.getString(recurrentCursor.getColumnIndex("date"));
        Gson gson2 = new Gson();
        final Calendar firstTransactionCalendar = gson2.fromJson(firstTransactionDate, Calendar.class);
        int compare = recurrentCalendar.compareTo(todayCalendar);
        while (compare <= 0){
            int hour;
            int min;
            int sec;
            if(compare == 0) {
                hour = todayHour;
                min = todayMin;
                sec = todaySec;
            } else {
                hour = 0;
                min = 0;
                sec = 0;
            }
            String date = String.format(Locale.US, "%d%02d%02d%02d%02d%02d",
                    recurrentCalendar.get(Calendar.YEAR),
                    recurrentCalendar.get(Calendar.MONTH) + 1,
                    recurrentCalendar.get(Calendar.DATE),
                    hour,
                    min,
                    sec
            );
            insertTransaction(recurrentCursor, date);
            recurrentInsert = true;
            // From month index 0 the steps visit indexes 4, 8 and then 0 again, so with anchor day
            // 31 only month index 8 is set to 30, and the next step restores 31.
            recurrentCalendar.add(Calendar.MONTH, 4);
            if (firstTransactionCalendar.get(Calendar.DAY_OF_MONTH) > 28) {
                int monthDay = updateMonthDay(firstTransactionCalendar.get(Calendar.DAY_OF_MONTH), recurrentCalendar.get(Calendar.MONTH));
                recurrentCalendar.set(Calendar.DAY_OF_MONTH, monthDay);
            }
            compare = recurrentCalendar.compareTo(todayCalendar);
        }
        int rowId = recurrentCursor.getColumnIndex("_id");
        dataBase.updateRecurrentColumn("insert_date", gson.toJson(recurrentCalendar), recurrentCursor.getLong(rowId));
    }

    /**
     * Yearly interval with a one-year step and no anchor correction.
     */
    private void processYear(Cursor recurrentCursor, final Calendar todayCalendar){
        String insertDate = recurrentCursor.getString(recurrentCursor.getColumnIndex("insert_date"));
        Gson gson = new Gson();
        final Calendar recurrentCalendar = gson.fromJson(insertDate, Calendar.class);
        int compare = recurrentCalendar.compareTo(todayCalendar);
        while (compare <= 0){
            int hour;
            int min;
            int sec;
            if(compare == 0) {
                hour = todayHour;
                min = todayMin;
                sec = todaySec;
            } else {
                hour = 0;
                min = 0;
                sec = 0;
            }
            String date = String.format(Locale.US, "%d%02d%02d%02d%02d%02d",
                    recurrentCalendar.get(Calendar.YEAR),
                    recurrentCalendar.get(Calendar.MONTH) + 1,
                    recurrentCalendar.get(Calendar.DATE),
                    hour,
                    min,
                    sec
            );
            insertTransaction(recurrentCursor, date);
            recurrentInsert = true;
            // Calendar.add turns February 29 into February 28 in a year without one, and later
            // steps continue from the 28th.
            recurrentCalendar.add(Calendar.YEAR, 1);
            compare = recurrentCalendar.compareTo(todayCalendar);
        }
        int rowId = recurrentCursor.getColumnIndex("_id");
        dataBase.updateRecurrentColumn("insert_date", gson.toJson(recurrentCalendar), recurrentCursor.getLong(rowId));
    }


    // Clamps the day to the length of the given zero-based month
    private int updateMonthDay (int monthDay, int month){
        // Month index 1 with any day above 28 becomes 28; indexes 3, 5, 8 and 10 turn 31 into 30;
        // every other case returns monthDay unchanged, so 31 for month index 2 stays 31.
        if(month == 1 && monthDay > 28){
            monthDay = 28;
        } else if ((month == 3 || month == 5 || month == 8 || month == 10) && monthDay == 31){
            monthDay = 30;
        }
        return monthDay;
    }

}
