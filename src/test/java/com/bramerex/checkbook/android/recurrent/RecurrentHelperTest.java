/*
 * Seeds one recurring payment with DBController.insertRecurrent, runs
 * RecurrentHelper.processRecurrent, then reads back the inserted transactions' dates and the
 * account total. setUp resets the test store and creates a fresh "Checking" account, so no state
 * carries from one test to the next. The tests expect processRecurrent to return true when it
 * inserted entries and false when it inserted none.
 */
package com.bramerex.checkbook.android.recurrent;

import static com.bramerex.checkbook.android.TestSupport.*;
import static org.junit.Assert.*;

import android.database.Cursor;

import com.bramerex.checkbook.android.database.DBController;
import com.google.gson.Gson;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RecurrentHelperTest {

    private DBController db;
    private int account;

    @Before
    public void setUp() throws Exception {
        reset();
        db = db();
        account = account("Checking");
    }

    /**
     * Builds the column map one recurring row needs. Both date and insert_date hold the same Gson
     * JSON of start. The recurrence code goes in as a string; in these tests code 1 steps a week
     * and code 5 a month, as the asserted counts show.
     */
    private void recurrent(String money, int recurrence, Calendar start) {
        HashMap<String, String> map = new HashMap<>();
        String json = new Gson().toJson(start);
        map.put("payee", "Rent");
        map.put("money", money);
        map.put("category", "Home");
        map.put("date", json);
        map.put("insert_date", json);
        map.put("note", "");
        map.put("code", "");
        map.put("cleared", "true");
        map.put("accountID", String.valueOf(account));
        map.put("recurrence", String.valueOf(recurrence));
        db.insertRecurrent(map);
    }

    /**
     * Today at 00:00:00.000, then shifted by amount units of field; for example midnight(DATE,
     * -14) is two weeks ago at midnight, so the results do not depend on the time the test runs.
     */
    private static Calendar midnight(int field, int amount) {
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        calendar.add(field, amount);
        return calendar;
    }

    /**
     * The cursor is newest first and each row is inserted at index 0, so the list ends oldest
     * first; substring(0, 8) keeps the leading yyyyMMdd part of the stored date.
     */
    private List<String> dates() {
        List<String> dates = new ArrayList<>();
        Cursor cursor = db.getCursorAllTransactionsDESC(account);
        while (cursor.moveToNext())
            dates.add(0, cursor.getString(cursor.getColumnIndex("date")).substring(0, 8));
        cursor.close();
        return dates;
    }

    @Test
    public void missedPeriodsAreCaughtUpOnceADay() {
        Calendar start = midnight(Calendar.DATE, -14);
        recurrent("-50.00", 1, start);
        assertTrue(new RecurrentHelper(context()).processRecurrent());
        // Two weeks ago, one week ago and today.
        assertEquals(3, dates().size());
        // The "%tY%<tm%<td" pattern renders start as yyyyMMdd, so the oldest entry must fall on
        // the start day itself.
        assertEquals(String.format("%tY%<tm%<td", start), dates().get(0));
        // Three payments of -50.00 give a total of -150.
        assertEquals(-150.0, Double.parseDouble(db.getColumnAccount(account, "total_account")), 0.001);
        // A second run on the same day finds nothing due, returns false and adds no rows.
        assertFalse(new RecurrentHelper(context()).processRecurrent());
        assertEquals(3, dates().size());
    }

    @Test
    public void monthlyCatchesUpEachMonthAndStoresTheNextDate() {
        Calendar start = midnight(Calendar.DATE, 0);
        // Start three months back, so the run is expected to insert entries for three, two and one
        // month ago and for today.
        start.add(Calendar.MONTH, -3);
        recurrent("20.00", 5, start);
        new RecurrentHelper(context()).processRecurrent();
        assertEquals(4, dates().size());
        // Four deposits of 20 give 80.
        assertEquals(80.0, Double.parseDouble(db.getColumnAccount(account, "total_account")), 0.001);
        Cursor cursor = db.getCursorAllRecurrents();
        cursor.moveToFirst();
        // insert_date holds the next due date as Gson JSON; after the catch-up it must lie later
        // than now.
        Calendar next = new Gson().fromJson(cursor.getString(cursor.getColumnIndex("insert_date")), Calendar.class);
        assertTrue(next.after(Calendar.getInstance()));
        cursor.close();
    }

    @Test
    public void futureStartInsertsNothing() {
        // The start is two days ahead, so nothing is due yet.
        recurrent("-5.00", 0, midnight(Calendar.DATE, 2));
        assertFalse(new RecurrentHelper(context()).processRecurrent());
        assertTrue(dates().isEmpty());
    }
}
