/*
 * Stores a checkbook's data in one SQLite file through a single shared helper: an accounts table,
 * one transaction table per account named a plus the account id, category and payee lists,
 * recurring entries, and a one-row general table of settings. Callers get the instance from
 * getInstance and must call openDB first, because every data method works on the dataBase field
 * that openDB fills. All values are kept as text, so amounts, flags and dates are filtered and
 * sorted by SQL expressions built here. Account rows and their transaction tables are created and
 * dropped together, and most transaction reads first fetch the account's sort direction.
 */
package com.bramerex.checkbook.android.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Build;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.bramerex.checkbook.android.backupRestore.BackupJobData;
import com.bramerex.checkbook.android.utils.FileUtils;
import com.bramerex.checkbook.android.utils.LastZeroDigit;
import com.bramerex.checkbook.android.utils.LoggerUtils;
import com.bramerex.checkbook.android.utils.LongToInt;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Locale;

/**
 * Extending SQLiteOpenHelper lets the framework call onConfigure, onCreate and onUpgrade when the
 * file is first opened; the private constructor and getInstance keep one helper, and so one shared
 * connection field, per process.
 */
public class DBController extends SQLiteOpenHelper {

    /**
     * Written into the general table when insertGeneralSettings creates the settings row.
     */
    public static final String DATABASE_ID = "volkroncheckbookapp";
    /**
     * File name handed to SQLiteOpenHelper, which opens or creates it in the app's database
     * directory.
     */
    public static final String DB_NAME = "checkbook.db";
    public static final int DAYS_TRIAL = 14;

    /**
     * One row per account; its row id also names that account's transaction table, so the account
     * with id 3 keeps its transactions in table a3.
     */
    private static final String ACCOUNTS_TABLE = "accounts";

    private static final String CATEGORIES_TABLE = "category_list_table";
    private static final String PAYEES_TABLE = "payee_list_table";
    private static final String RECURRENT_TABLE = "recurrent_table";
    /**
     * Has the same columns as each per-account table; getCursorEmptyTransactions reads it and no
     * method in this class writes to it.
     */
    private static final String EMPTY_ACCOUNT = "empty_account";
    /**
     * Holds the app-wide settings row; updates to it carry no WHERE clause and reads take the
     * first row.
     */
    public static final String GENERAL_TABLE = "general_table";

    /**
     * Primary key name shared by every table; Android's cursor adapters expect a column called
     * _id.
     */
    public final static String COLUMN_ID = "_id";
    public final static String COLUMN_NOTE = "notes";
    public final static String COLUMN_CODE = "checks";
    /**
     * Running balance stored on each transaction row; getAccountLastRunningTotal reads it from the
     * newest row.
     */
    public final static String COLUMN_TOTAL = "total";
    /**
     * In transaction tables it is compared against day bounds that end in a six-digit time; in the
     * recurrent table it is parsed as JSON text by recurOrderByDay.
     */
    public final static String COLUMN_DATE = "date";
    public final static String COLUMN_MONEY = "money";
    public final static String COLUMN_IMAGES = "images";
    public final static String COLUMN_PAYEE = "payee";
    public final static String COLUMN_RECURRENT = "recurrent";
    public final static String COLUMN_CATEGORY = "category";
    /**
     * Holds the text true or false; the uncleared queries bind false as a parameter to match it.
     */
    public final static String COLUMN_CLEARED = "cleared";

    /**
     * Numeric code kept as text; updateRecurrences parses it with Integer.parseInt when
     * renumbering.
     */
    public final static String COLUMN_RECURRENCE = "recurrence";
    /**
     * JSON text whose year, month and dayOfMonth fields recurOrderBy pulls out for sorting.
     */
    public final static String COLUMN_INSERT_DATE = "insert_date";
    public final static String COLUMN_ACCOUNT_ID = "account_id";

    public final static String COLUMN_TOTAL_CLEARED = "total_cleared";
    public final static String COLUMN_TOTAL_ACCOUNT = "total_account";
    public final static String COLUMN_DEFAULT_CATEGORY = "default_category";
    public final static String COLUMN_DEFAULT_CLEARED = "default_cleared";
    public final static String COLUMN_ACCOUNT_NAME = "account_name";
    public final static String COLUMN_DEFAULT_SHOW = "account_show";
    public final static String COLUMN_ACCOUNT_POSITION = "account_position";
    public final static String COLUMN_ACCOUNT_CHECKBOX_BALANCE = "account_checkbox_balances";
    /**
     * Stored under the column name checkbox_show; insertAccount sets it to -1.
     */
    public final static String COLUMN_START_BALANCE_ID = "checkbox_show";

    /**
     * Per-account sort direction, spliced as is into ORDER BY clauses; new accounts and the
     * version-2 upgrade both give it DESC.
     */
    public final static String COLUMN_SORT_LISTVIEW = "sort_listview";

    /**
     * The general table's columns carry generic stored names, and these constants give each one
     * its meaning in code; the stored strings are what existing files contain, so editing one here
     * stops it matching those files.
     */
    public final static String COLUMN_CURRENT_ACCOUNT = "column_general_three";
    public final static String COLUMN_LAST_RECURRENT_CHECK = "column_general_two";
    public final static String COLUMN_DATABASE_ID = "column_general_four";
    public final static String COLUMN_DONT_SHOW_RATE = "column_general_five";
    public final static String COLUMN_PREMIUM = "column_general_six";
    public final static String COLUMN_LOCALE = "column_general_seven";
    public final static String COLUMN_SECPIN = "column_general_eight";
    public final static String COLUMN_AUTO_BACKUP_JSON = "column_general_nine";
    /**
     * Private, so other code reaches it only through isAutoDecimal and setAutoDecimal, which store
     * 1 or 0.
     */
    private final static String COLUMN_AUTO_DECIMAL = "column_general_ten";

    /**
     * Current accounts schema; every column is text, including totals and positions, which is why
     * getCursorAccountsPosOrdered casts the position before sorting.
     */
    private static final String DATABASE_CREATE = "create table "
            + ACCOUNTS_TABLE + "(" + COLUMN_ID
            + " integer primary key autoincrement, " + COLUMN_TOTAL_ACCOUNT
            + " text not null, " + COLUMN_DEFAULT_CATEGORY + " text not null, "
            + COLUMN_DEFAULT_CLEARED + " text not null, " + COLUMN_ACCOUNT_NAME
            + " text not null, " + COLUMN_TOTAL_CLEARED + " text not null, "
            + COLUMN_DEFAULT_SHOW + " text not null, " + COLUMN_ACCOUNT_POSITION
            + " text not null, " + COLUMN_START_BALANCE_ID + " text not null, " +
            COLUMN_ACCOUNT_CHECKBOX_BALANCE + " text not null, " + COLUMN_SORT_LISTVIEW + " text not null);";

    /**
     * Same column list and types that addAccount uses for each per-account transaction table.
     */
    private static final String EMPTY_ACCOUNT_CREATE = "create table "
            + EMPTY_ACCOUNT + "(" + COLUMN_ID
            + " integer primary key autoincrement, " + COLUMN_PAYEE
            + " text not null, " + COLUMN_MONEY + " text not null, "
            + COLUMN_CATEGORY + " text not null, " + COLUMN_DATE
            + " text not null, " + COLUMN_NOTE + " text not null, "
            + COLUMN_CODE + " text not null, " + COLUMN_TOTAL
            + " text not null, " + COLUMN_CLEARED + " text not null, "
            + COLUMN_IMAGES + " text not null, " + COLUMN_RECURRENT
            + " text not null);";

    /**
     * Category names only; uniqueness is not enforced by the schema, and categoryListContains is
     * the check available for it.
     */
    private static final String CATEGORIES_LIST_CREATE = "create table "
            + CATEGORIES_TABLE + "(" + COLUMN_ID
            + " integer primary key autoincrement, " + COLUMN_CATEGORY
            + " text not null);";

    /**
     * Each payee carries one category name as plain text, not a key into the categories table.
     */
    private static final String PAYEES_LIST_CREATE = "create table "
            + PAYEES_TABLE + "(" + COLUMN_ID
            + " integer primary key autoincrement, " + COLUMN_PAYEE
            + " text not null, " + COLUMN_CATEGORY + " text not null);";

    /**
     * Also run by onUpgrade when the recurrent table is rebuilt, so a rebuilt table always gets
     * the current columns.
     */
    private final String RECURRENT_CREATE = "create table "
            + RECURRENT_TABLE + "(" + COLUMN_ID
            + " integer primary key autoincrement, " + COLUMN_PAYEE
            + " text not null, " + COLUMN_MONEY + " text not null, "
            + COLUMN_CATEGORY + " text not null, " + COLUMN_DATE
            + " text not null, " + COLUMN_NOTE + " text not null, "
            + COLUMN_CODE + " text not null, " + COLUMN_CLEARED
            + " text not null, " + COLUMN_ACCOUNT_ID + " text not null, "
            + COLUMN_INSERT_DATE + " text not null, " + COLUMN_RECURRENCE
            + " text not null);";

    /**
     * Every column is NOT NULL with no default, so insertGeneralSettings has to supply a value for
     * each one.
     */
    private static final String GENERAL_CREATE = "create table " + GENERAL_TABLE
            + "(" + COLUMN_ID + " integer primary key autoincrement, "
            + COLUMN_CURRENT_ACCOUNT + " text not null, " + COLUMN_DATABASE_ID
            + " text not null, " + COLUMN_LAST_RECURRENT_CHECK
            + " text not null, " + COLUMN_DONT_SHOW_RATE
            + " text not null, " + COLUMN_PREMIUM + " text not null, "
            + COLUMN_LOCALE + " text not null, " + COLUMN_SECPIN
            + " text not null, " + COLUMN_AUTO_BACKUP_JSON + " text not null, "
            + COLUMN_AUTO_DECIMAL + " text not null);";

    /**
     * Transaction fields used for export: everything except the id, images and recurrent marker.
     */
    private static final String[] columnsExport = {COLUMN_PAYEE, COLUMN_MONEY,
            COLUMN_CATEGORY, COLUMN_DATE, COLUMN_NOTE, COLUMN_CODE, COLUMN_TOTAL,
            COLUMN_CLEARED};

    /**
     * Column set for recurrent queries; getRecurrent can only read fields that appear here.
     */
    private final String[] allColumnsRecurrent = {COLUMN_ID, COLUMN_PAYEE,
            COLUMN_MONEY, COLUMN_CATEGORY, COLUMN_DATE, COLUMN_NOTE,
            COLUMN_CLEARED, COLUMN_CODE, COLUMN_RECURRENCE, COLUMN_ACCOUNT_ID, COLUMN_INSERT_DATE};

    /**
     * Full transaction column set; SELECT * in the all-accounts queries returns these same columns
     * because every account table shares one schema.
     */
    private static final String[] allColumnsTransactions = {COLUMN_ID, COLUMN_PAYEE,
            COLUMN_MONEY, COLUMN_CATEGORY, COLUMN_DATE, COLUMN_NOTE, COLUMN_CODE,
            COLUMN_TOTAL, COLUMN_CLEARED, COLUMN_IMAGES, COLUMN_RECURRENT};

    /**
     * getColumnAccount queries exactly these columns, so it can only return one of them.
     */
    private final String[] allColumnsAccounts = { COLUMN_ID,
            COLUMN_TOTAL_ACCOUNT, COLUMN_DEFAULT_CATEGORY, COLUMN_DEFAULT_CLEARED,
            COLUMN_ACCOUNT_NAME, COLUMN_TOTAL_CLEARED, COLUMN_DEFAULT_SHOW,
            COLUMN_ACCOUNT_POSITION, COLUMN_START_BALANCE_ID,
            COLUMN_SORT_LISTVIEW, COLUMN_ACCOUNT_CHECKBOX_BALANCE};

    /**
     * Connection shared by all data methods; null until openDB runs, and replaced by openDB after
     * closeDB has closed it.
     */
    private SQLiteDatabase dataBase;
    /**
     * Single helper instance handed out by getInstance.
     */
    private static DBController sInstance;
    /**
     * Raising this makes SQLiteOpenHelper call onUpgrade with the stored version on the next open;
     * each step there is keyed to the version that introduced it.
     */
    private static final int DATABASE_VERSION = 6;

    private DBController(Context context) {
        super(context, DB_NAME, null, DATABASE_VERSION);
    }

    /**
     * Synchronized so two threads cannot both see null and build two helpers, each with its own
     * connection field.
     */
    public static synchronized DBController getInstance(Context context) {

        if (sInstance == null) {
            // The application context is stored instead of the caller's, so the long-lived helper
            // does not keep an Activity or other short-lived context reachable.
            sInstance = new DBController(context.getApplicationContext());
        }
        return sInstance;
    }

    /**
     * Opens only when there is no connection or the old one was closed, so repeated calls reuse
     * one connection; the first getWritableDatabase call is where onConfigure, onCreate or
     * onUpgrade run, and a file that cannot be opened surfaces as SQLException.
     */
    public synchronized void openDB() throws SQLException {
        if (dataBase == null || !dataBase.isOpen()) {
            dataBase = this.getWritableDatabase();
        }
    }

    /**
     * Copies srcDB to dstDB with FileUtils while a non-exclusive transaction is open on the
     * current connection, and returns false only when the copy throws IOException. The finally
     * block ends the transaction on both the success and the failure path. Needs openDB to have
     * run first, since it uses dataBase directly.
     */
    public synchronized boolean copyDB(File srcDB, File dstDB) {

        dataBase.beginTransactionNonExclusive();
        try {
            FileUtils.copyFile(srcDB, dstDB);
        } catch (IOException e) {
            LoggerUtils.log("E", "DBController", "Not able to copy or restore database: " + e.getMessage());
            LoggerUtils.logException(e);
            e.printStackTrace();
            return false;
        } finally {
            dataBase.setTransactionSuccessful();
            dataBase.endTransaction();
        }

        return true;
    }

    /**
     * Closes only an open connection, so calling it twice or before openDB does nothing.
     */
    public synchronized void closeDB() {
        if (dataBase != null && dataBase.isOpen())
            dataBase.close();
    }

    /**
     * With write-ahead logging off, committed changes are written into the main database file
     * rather than a separate log file, so a plain file copy such as the one in copyDB contains
     * them.
     */
    @Override
    public void onConfigure(SQLiteDatabase db) {
        db.disableWriteAheadLogging();
    }

    /**
     * Runs once, when the file has no schema yet; it creates the six fixed tables but no account
     * tables and no settings row, so a new file still needs insertGeneralSettings and addAccount.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(DATABASE_CREATE);
        db.execSQL(EMPTY_ACCOUNT_CREATE);
        db.execSQL(PAYEES_LIST_CREATE);
        db.execSQL(CATEGORIES_LIST_CREATE);
        db.execSQL(RECURRENT_CREATE);
        db.execSQL(GENERAL_CREATE);
    }

    /**
     * The steps are separate if-blocks, not else-ifs, so an older file passes through every later
     * step in order: from version 1 all four run, from version 5 only the last. The version 4 step
     * replaces the recurrent table and discards its rows, so the version 5 renumbering has data to
     * change only when starting from version 4.
     */
    @Override
    public void onUpgrade( SQLiteDatabase db, int oldVersion, int newVersion ) {
        Log.w(DBController.class.getName(), "Upgrading database from version " + oldVersion + " to " + newVersion + "");
        if ( oldVersion < 2 ) {
            // A NOT NULL column needs a default before SQLite will add it to a table that already
            // has rows; existing accounts get DESC, the same as new ones.
            db.execSQL("ALTER TABLE accounts ADD COLUMN sort_listview TEXT NOT NULL DEFAULT 'DESC';");
        }
        if ( oldVersion < 4 ) {
            // IF EXISTS lets the step run even when the old table is absent.
            db.execSQL("DROP TABLE IF EXISTS " + RECURRENT_TABLE);
            db.execSQL(RECURRENT_CREATE);
        }
        if ( oldVersion < 5 ) {
            updateRecurrences(db);
        }
        if ( oldVersion < 6 ) {
            // Existing accounts receive true through the default, matching the value insertAccount
            // gives new accounts.
            db.execSQL("ALTER TABLE accounts ADD COLUMN " + COLUMN_ACCOUNT_CHECKBOX_BALANCE + " TEXT NOT NULL DEFAULT 'true';");
        }
    }

    // Remaps the old recurrence codes 3, 4 and 5 to 5, 7 and 9.
    private void updateRecurrences(SQLiteDatabase database) {
        // Reads every recurrent row; the order does not change the result, because each row is
        // updated by its own id.
        Cursor cursor = database.query(RECURRENT_TABLE, allColumnsRecurrent, null, null, null, null, COLUMN_ID + " DESC");
        while (cursor.moveToNext()) {
            // Throws NumberFormatException if a stored code is not an integer string. The else-if
            // chain below looks at the value read once per row, so a row read as 3 becomes 5 and
            // is not carried on to 9 in the same pass, and codes outside 3 to 5 are left as they
            // are.
            int recurrence = Integer.parseInt(cursor.getString(cursor.getColumnIndex(COLUMN_RECURRENCE)));
            int index_id = cursor.getColumnIndex(COLUMN_ID);
            if (recurrence == 3) {
                ContentValues valuesRecurrent = new ContentValues();
                valuesRecurrent.put(COLUMN_RECURRENCE, String.valueOf(5));
                database.update(RECURRENT_TABLE, valuesRecurrent, COLUMN_ID + " = "
                    + cursor.getLong(index_id), null);
            }
            else if (recurrence == 4) {
                ContentValues valuesRecurrent = new ContentValues();
                valuesRecurrent.put(COLUMN_RECURRENCE,  String.valueOf(7));
                database.update(RECURRENT_TABLE, valuesRecurrent, COLUMN_ID + " = "
                    + cursor.getLong(index_id), null);
            }
            else if (recurrence == 5) {
                ContentValues valuesRecurrent = new ContentValues();
                valuesRecurrent.put(COLUMN_RECURRENCE,  String.valueOf(9));
                database.update(RECURRENT_TABLE, valuesRecurrent, COLUMN_ID + " = "
                    + cursor.getLong(index_id), null);
            }
        }
        // The cursor is closed once every row has been visited.
        if (!cursor.isClosed()) {
            cursor.close();
        }
    }

    //GENERAL FILES///////////////////////////////

    public void insertGeneralSettings() {
        ContentValues initialValues = new ContentValues();
        initialValues.put(COLUMN_CURRENT_ACCOUNT, "-1");
        initialValues.put(COLUMN_LAST_RECURRENT_CHECK, "-1");
        initialValues.put(COLUMN_DATABASE_ID, DBController.DATABASE_ID);
        initialValues.put(COLUMN_DONT_SHOW_RATE, "-1");
        initialValues.put(COLUMN_PREMIUM, "false");
        // The default Locale is stored as Gson JSON text rather than as a language tag.
        initialValues.put(COLUMN_LOCALE, new Gson().toJson(Locale.getDefault()));
        initialValues.put(COLUMN_SECPIN, "-1");
        // Starts with the three-entry default backup map instead of the -1 marker.
        initialValues.put(COLUMN_AUTO_BACKUP_JSON, initAutoBackupJsonHash());
        // Automatic decimal entry starts switched on.
        initialValues.put(COLUMN_AUTO_DECIMAL, "1");
        dataBase.insertOrThrow(GENERAL_TABLE, null, initialValues);
    }

    public boolean isAutoDecimal() {
        // Only the exact text 1 counts as on; any other stored value reads as off.
        return getColumnGeneral(COLUMN_AUTO_DECIMAL).contentEquals("1");
    }

    /**
     * Writes 1 or 0, the two values isAutoDecimal distinguishes.
     */
    public void setAutoDecimal(boolean autoDecimal) {
        updateColumnGeneral(COLUMN_AUTO_DECIMAL, autoDecimal ? "1" : "0");
    }

    /**
     * Parses the stored backup-job JSON into a map keyed by job tag. A stored -1 is first replaced
     * by the default map and written back, so later reads find real JSON and return the same three
     * entries.
     */
    public HashMap<String, BackupJobData> getJobsHash() {

        String json = getColumnGeneral(DBController.COLUMN_AUTO_BACKUP_JSON);
        if (json.contentEquals("-1")) {
            json = initAutoBackupJsonHash();
            updateColumnGeneral(DBController.COLUMN_AUTO_BACKUP_JSON, json);
        }
        // The anonymous TypeToken subclass keeps the generic type at runtime, so Gson builds
        // BackupJobData values instead of plain maps.
        return new Gson().fromJson(json, new TypeToken<HashMap<String, BackupJobData>>() {
        }.getType());

    }

    /**
     * Replaces the whole stored JSON, so any job tag missing from the passed map is no longer
     * stored.
     */
    public void saveJobsHash(HashMap<String, BackupJobData> jobsHash) {
        updateColumnGeneral(DBController.COLUMN_AUTO_BACKUP_JSON, new Gson().toJson(jobsHash));
    }

    /**
     * Builds a map of three job tags, each holding a freshly constructed BackupJobData, and
     * returns it as JSON; insertGeneralSettings and the -1 reset in getJobsHash both use it.
     */
    public String initAutoBackupJsonHash() {
        HashMap<String, BackupJobData> jobsHash = new HashMap<>();
        jobsHash.put("job_auto_backup_sd_tag", new BackupJobData());
        jobsHash.put("job_auto_backup_drive_tag", new BackupJobData());
        jobsHash.put("job_auto_backup_dropbox_tag", new BackupJobData());
        return new Gson().toJson(jobsHash);
    }

    /**
     * Has no WHERE clause, so the change applies to every row of the general table, which holds a
     * single row after insertGeneralSettings. columnName is placed into the statement as is, so it
     * has to be one of the general column constants.
     */
    public void updateColumnGeneral(String columnName, String change) {
        ContentValues values = new ContentValues();
        values.put(columnName, change);
        dataBase.update(GENERAL_TABLE, values, null, null);
    }

    /**
     * Reads the named column of the first row; it expects insertGeneralSettings to have created
     * that row, since the read goes ahead after moveToFirst without checking its result.
     */
    public String getColumnGeneral(String columnName) {
        Cursor cursor = dataBase.query(GENERAL_TABLE, new String[]{COLUMN_ID, columnName}, null,
                null, null, null, null);
        cursor.moveToFirst();
        String column = cursor.getString(cursor.getColumnIndex(columnName));
        cursor.close();
        return column;
    }

    //RECURRENT FILES////////////////////////////////

    public Cursor getCursorAccountRecurrents(int index_account) {
        // account_id is stored as text but compared with the int in the clause; rows come back in
        // the order recurOrderBy builds.
        return dataBase.query(RECURRENT_TABLE, allColumnsRecurrent,
                DBController.COLUMN_ACCOUNT_ID + " = " + index_account, null, null, null, recurOrderBy());
    }

    /**
     * Every recurrent row for every account; deleteRecurrent and deleteAccountRecurrents count it
     * to see whether any remain.
     */
    public Cursor getCursorAllRecurrents() {
        return dataBase.query(RECURRENT_TABLE, allColumnsRecurrent,
                null, null, null, null, recurOrderBy());
    }

    /**
     * Above API 19 this sorts by year, then month, then day of the insert date, each pulled out of
     * its JSON text as an integer, and then by the day of the date column. The ASC applies to the
     * last key only, and the others use SQL's default ascending order. On API 19 and below it
     * falls back to the newest id first.
     */
    private String recurOrderBy() {
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT){
            return recurOrderByYear(DBController.COLUMN_INSERT_DATE) + ", " +
                    recurOrderByMonth(DBController.COLUMN_INSERT_DATE) + ", " +
                    recurOrderByDay(DBController.COLUMN_INSERT_DATE) + ", " +
                    recurOrderByDay(DBController.COLUMN_DATE) + " ASC";
        }else {
            return DBController.COLUMN_ID + " DESC";
        }
    }

    /**
     * INSTR gives the 1-based position of "year": and SUBSTR counts from 1 as well, so adding the
     * 7 characters of that key lands on the first digit; exactly 4 characters are read and cast to
     * an integer.
     */
    private String recurOrderByYear(String COLUMN_DDMMYYYY) {
        String sub1 = "INSTR(" + COLUMN_DDMMYYYY + ", '\"year\":') + 7";
        String sub2 = "4";
        return "CAST(SUBSTR(" + COLUMN_DDMMYYYY + ", " + sub1 + ", " + sub2 + ") AS INTEGER)";
    }

    /**
     * Reads the digits between "month": and ,"dayOfMonth":, whatever their count. If "month":
     * starts at 15 and ,"dayOfMonth": at 24, reading starts at 15 + 8 = 23 for 24 − 15 − 8 = 1
     * character, a single digit.
     */
    private String recurOrderByMonth(String COLUMN_DDMMYYYY) {
        String sub1 = "INSTR(" + COLUMN_DDMMYYYY + ", '\"month\":') + 8";
        String sub2 = "INSTR(" + COLUMN_DDMMYYYY + ", ',\"dayOfMonth\":') - INSTR(" + COLUMN_DDMMYYYY + ", '\"month\":') - 8";
        return "CAST(SUBSTR(" + COLUMN_DDMMYYYY + ", " + sub1 + ", " + sub2 + ") AS INTEGER)";
    }

    /**
     * Same approach with the 13-character key "dayOfMonth": and the following ,"hourOfDay": key.
     * If the first starts at 30 and the second at 45, reading starts at 43 for 45 − 30 − 13 = 2
     * characters.
     */
    private String recurOrderByDay(String COLUMN_DDMMYYYY) {
        String sub1 = "INSTR(" + COLUMN_DDMMYYYY + ", '\"dayOfMonth\":') + 13";
        String sub2 = "INSTR(" + COLUMN_DDMMYYYY + ", ',\"hourOfDay\":') - INSTR(" + COLUMN_DDMMYYYY + ", '\"dayOfMonth\":') - 13";
        return "CAST(SUBSTR(" + COLUMN_DDMMYYYY + ", " + sub1 + ", " + sub2 + ") AS INTEGER)";
    }

    /**
     * After removing the row it counts every remaining recurrent across all accounts; only when
     * none are left does the last-check marker go back to -1.
     */
    public void deleteRecurrent(long recurrentId) {
        dataBase.delete(RECURRENT_TABLE, COLUMN_ID + " = " + recurrentId, null);
        Cursor recurrents = getCursorAllRecurrents();
        if(recurrents.getCount() == 0) {
            updateColumnGeneral(DBController.COLUMN_LAST_RECURRENT_CHECK, "-1");
        }
        recurrents.close();
    }

    /**
     * Removes all recurrents of one account, then applies the same empty-table reset as
     * deleteRecurrent.
     */
    public void deleteAccountRecurrents(int index_account) {
        dataBase.delete(RECURRENT_TABLE, COLUMN_ACCOUNT_ID + " = " + index_account,
                null);
        Cursor recurrents = getCursorAllRecurrents();
        if(recurrents.getCount() == 0) {
            updateColumnGeneral(DBController.COLUMN_LAST_RECURRENT_CHECK, "-1");
        }
        recurrents.close();

    }

    /**
     * Reads most fields under their column names but note, accountID and code under those short
     * keys, which is the same key set getRecurrent returns. A missing key puts null into a NOT
     * NULL column, and insertOrThrow then throws SQLException.
     */
    public void insertRecurrent(HashMap<String, String> recurrent) {
        ContentValues values = new ContentValues();
        values.put(COLUMN_PAYEE, recurrent.get(COLUMN_PAYEE));
        values.put(COLUMN_MONEY, recurrent.get(COLUMN_MONEY));
        values.put(COLUMN_CATEGORY, recurrent.get(COLUMN_CATEGORY));
        values.put(COLUMN_DATE, recurrent.get(COLUMN_DATE));
        values.put(COLUMN_NOTE, recurrent.get("note"));
        values.put(COLUMN_CLEARED, recurrent.get(COLUMN_CLEARED));
        values.put(COLUMN_ACCOUNT_ID, recurrent.get("accountID"));
        values.put(COLUMN_RECURRENCE, recurrent.get(COLUMN_RECURRENCE));
        values.put(COLUMN_CODE, recurrent.get("code"));
        values.put(COLUMN_INSERT_DATE, recurrent.get(COLUMN_INSERT_DATE));

        // The marker is reset before the insert, so it is already -1 even if the insert then
        // throws.
        updateColumnGeneral(COLUMN_LAST_RECURRENT_CHECK, "-1");

        dataBase.insertOrThrow(RECURRENT_TABLE, null, values);
    }

    /**
     * column is spliced into the statement as is, so it must be a real recurrent column name.
     */
    public void updateRecurrentColumn(String column, String value, long recurrent_id) {
        ContentValues values = new ContentValues();
        values.put(column, value);
        dataBase.update(RECURRENT_TABLE, values, COLUMN_ID + " = " + recurrent_id,
                null);
    }

    /**
     * Overwrites every stored field from the map, using the same keys as insertRecurrent, and also
     * resets the last-check marker before writing.
     */
    public void updateRecurrent(HashMap<String, String> recurrent, long index_recurrent) {
        ContentValues values = new ContentValues();

        values.put(COLUMN_PAYEE, recurrent.get(COLUMN_PAYEE));
        values.put(COLUMN_MONEY, recurrent.get(COLUMN_MONEY));
        values.put(COLUMN_CATEGORY, recurrent.get(COLUMN_CATEGORY));
        values.put(COLUMN_DATE, recurrent.get(COLUMN_DATE));
        values.put(COLUMN_NOTE, recurrent.get("note"));
        values.put(COLUMN_CODE, recurrent.get("code"));
        values.put(COLUMN_CLEARED, recurrent.get(COLUMN_CLEARED));
        values.put(COLUMN_ACCOUNT_ID, recurrent.get("accountID"));
        values.put(COLUMN_RECURRENCE, recurrent.get(COLUMN_RECURRENCE));
        values.put(COLUMN_INSERT_DATE, recurrent.get(COLUMN_INSERT_DATE));

        updateColumnGeneral(COLUMN_LAST_RECURRENT_CHECK, "-1");

        dataBase.update(RECURRENT_TABLE, values, COLUMN_ID + " = " + index_recurrent,
                null);
    }

    /**
     * Cursor over at most one row, since the id is the primary key.
     */
    public Cursor getCursorRecurrent(long index_recurrent) {
        return dataBase.query(RECURRENT_TABLE, allColumnsRecurrent,
                COLUMN_ID + " = " + index_recurrent, null, null, null, null);
    }

    /**
     * Returns the row as a map under the keys insertRecurrent and updateRecurrent read, so the map
     * can be edited and written back. It expects the id to exist, reading straight after
     * moveToFirst.
     */
    public HashMap<String, String> getRecurrent(long index_recurrent) {
        HashMap<String, String> map = new HashMap<>();
        Cursor cursor = dataBase.query(RECURRENT_TABLE, allColumnsRecurrent,
                COLUMN_ID + " = " + index_recurrent, null, null, null, null);
        cursor.moveToFirst();
        map.put(COLUMN_PAYEE,
                cursor.getString(cursor.getColumnIndex(COLUMN_PAYEE)));
        map.put(COLUMN_MONEY,
                cursor.getString(cursor.getColumnIndex(COLUMN_MONEY)));
        map.put(COLUMN_CATEGORY,
                cursor.getString(cursor.getColumnIndex(COLUMN_CATEGORY)));
        map.put(COLUMN_DATE, cursor.getString(cursor.getColumnIndex(COLUMN_DATE)));
        map.put("note", cursor.getString(cursor.getColumnIndex(COLUMN_NOTE)));
        map.put(COLUMN_CLEARED,
                cursor.getString(cursor.getColumnIndex(COLUMN_CLEARED)));
        map.put("accountID",
                cursor.getString(cursor.getColumnIndex(COLUMN_ACCOUNT_ID)));
        map.put(COLUMN_RECURRENCE,
                cursor.getString(cursor.getColumnIndex(COLUMN_RECURRENCE)));
        map.put("code",
                cursor.getString(cursor.getColumnIndex(COLUMN_CODE)));
        map.put(COLUMN_INSERT_DATE, cursor.getString(cursor.getColumnIndex(COLUMN_INSERT_DATE)));
        cursor.close();
        return map;
    }

    //ACCOUNT FILES////////////////////////////////

    public int addAccount(String accountName) {
        int indexLastAccount = insertAccount(accountName);
        String tableName = "a" + String.valueOf(indexLastAccount);
        String DATABASE_CREATE = "create table "
                + tableName + "(" + COLUMN_ID
                + " integer primary key autoincrement, " + COLUMN_PAYEE
                + " text not null, " + COLUMN_MONEY + " text not null, "
                + COLUMN_CATEGORY + " text not null, " + COLUMN_DATE
                + " text not null, " + COLUMN_NOTE + " text not null, "
                + COLUMN_CODE + " text not null, " + COLUMN_TOTAL
                + " text not null, " + COLUMN_CLEARED + " text not null, "
                + COLUMN_IMAGES + " text not null, " + COLUMN_RECURRENT
                + " text not null);";
        dataBase.execSQL(DATABASE_CREATE);
        return indexLastAccount;
    }

    /**
     * Gives a new account zero balances as the text 0.00, both default flags true, show set to
     * all, position and start balance id -1, the balance checkbox on and DESC sorting.
     */
    private int insertAccount(String accountName) {
        int accountID;
        ContentValues values = new ContentValues();
        values.put(COLUMN_TOTAL_ACCOUNT, "0.00");
        values.put(COLUMN_TOTAL_CLEARED, "0.00");
        values.put(COLUMN_DEFAULT_CATEGORY, "true");
        values.put(COLUMN_DEFAULT_CLEARED, "true");
        values.put(COLUMN_ACCOUNT_NAME, accountName);
        values.put(COLUMN_DEFAULT_SHOW, "all");
        values.put(COLUMN_ACCOUNT_POSITION, "-1");
        values.put(COLUMN_START_BALANCE_ID, "-1");
        values.put(COLUMN_ACCOUNT_CHECKBOX_BALANCE, "true");
        values.put(COLUMN_SORT_LISTVIEW, "DESC");
        // insertOrThrow returns the new row id as a long, or throws on failure; LongToInt.convert
        // turns it into the int used for table names and by the other account methods.
        accountID = LongToInt.convert(dataBase.insertOrThrow(ACCOUNTS_TABLE, null, values));
        return accountID;
    }

    /**
     * Deletes the account row and drops table a plus the id; IF EXISTS keeps the drop from failing
     * when that table is already gone. Recurrent rows for the account are removed separately, by
     * deleteAccountRecurrents.
     */
    public void deleteAccount(int index_account) {
        String tableName = "a" + String.valueOf(index_account);
        dataBase.delete(ACCOUNTS_TABLE, COLUMN_ID + " = " + index_account, null);
        dataBase.execSQL("DROP TABLE IF EXISTS " + tableName);
    }

    /**
     * Positions are text, so the CAST makes 10 sort after 2 rather than before it; accounts still
     * at the default -1 come first.
     */
    public Cursor getCursorAccountsPosOrdered() {
        return dataBase.query(ACCOUNTS_TABLE, new String[]{COLUMN_ID,
                        COLUMN_ACCOUNT_NAME, COLUMN_ACCOUNT_POSITION, COLUMN_TOTAL_ACCOUNT,
                        COLUMN_TOTAL_CLEARED, COLUMN_ACCOUNT_CHECKBOX_BALANCE}, null, null,
                null, null, "CAST(" + COLUMN_ACCOUNT_POSITION + " AS INTEGER) ASC");
    }

    /**
     * columnName is placed into the statement as is; the change applies only to the row with the
     * given id.
     */
    public void updateColumnAccount(int index_account, String columnName,
                                    String change) {
        ContentValues values = new ContentValues();
        values.put(columnName, change);
        dataBase.update(ACCOUNTS_TABLE, values, COLUMN_ID + " = " + index_account,
                null);
    }

    /**
     * Stores the given text as the account's total balance.
     */
    public void setAccountTotalBalance(int accountID, String totalBalance) {
        updateColumnAccount(accountID, COLUMN_TOTAL_ACCOUNT, totalBalance);
    }

    /**
     * Stores the given text as the account's cleared balance.
     */
    public void setAccountVerifiedBalance(int accountID, String verifiedBalance) {
        updateColumnAccount(accountID, COLUMN_TOTAL_CLEARED, verifiedBalance);
    }

    /**
     * Starts from the newest running total and subtracts the amount of every uncleared
     * transaction. With a total of 100.00 and uncleared amounts -30 and 10, the result is 100 −
     * (−30) − 10 = 120.0.
     */
    public String getAccountLastRunningVerified(int index_account) {
        String lastRunningVerified;
        Double lastRunningVerifiedDouble = Double.parseDouble(getAccountLastRunningTotal(index_account));

        Cursor cursor = getCursorUnclearedTransactions(index_account);
        if (cursor.getCount() == 0) {
            // String.valueOf on a Double gives Java's default formatting, so the 0.00 of an empty
            // account comes back as 0.0, not two decimals.
            lastRunningVerified = String.valueOf(lastRunningVerifiedDouble);
            cursor.close();
        } else {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                // getColumnIndexOrThrow throws if the money column were missing, instead of
                // returning -1.
                Double money = Double.parseDouble(cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_MONEY)));
                lastRunningVerifiedDouble -= money;
                cursor.moveToNext();
            }
            cursor.close();
            lastRunningVerified = String.valueOf(lastRunningVerifiedDouble);
        }
        return lastRunningVerified;
    }

    /**
     * Takes the total column of the first row in newest-first order, which is the running balance
     * after the latest transaction; an account with no transactions gives 0.00.
     */
    public String getAccountLastRunningTotal(int index_account) {
        String lastRunningTotal;
        Cursor cursor = getCursorAllTransactionsDESC(index_account);

        if (cursor.getCount() == 0) {
            lastRunningTotal = "0.00";
            cursor.close();
        } else {
            cursor.moveToFirst();
            lastRunningTotal = cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_TOTAL));
            cursor.close();
        }
        return lastRunningTotal;
    }

    /**
     * columnName has to be one of allColumnsAccounts, and the account id is expected to exist,
     * since the read goes ahead after moveToFirst without checking its result.
     */
    public String getColumnAccount(int index_account, String columnName) {
        Cursor cursor = dataBase.query(ACCOUNTS_TABLE, allColumnsAccounts, COLUMN_ID
                + " = " + index_account, null, null, null, null);
        cursor.moveToFirst();
        String column = cursor.getString(cursor.getColumnIndex(columnName));
        cursor.close();
        return column;
    }

    /**
     * Case-insensitive exact match; SQLite's NOCASE folds only ASCII letters, and the name is
     * bound as a parameter rather than placed into the SQL.
     */
    public boolean AccountsListContains(String accountName) {
        String selection = "account_name =? COLLATE NOCASE";
        String[] selectionArgs = {accountName};
        Cursor cursor = dataBase.query(ACCOUNTS_TABLE, new String[]
                {COLUMN_ACCOUNT_NAME}, selection, selectionArgs, null, null, null);
        boolean accountAlreadyExists = cursor.getCount() != 0;
        cursor.close();
        return accountAlreadyExists;
    }

    //CATEGORIES FILES/////////////////////////////

    public Cursor getCursorAllCategories() {
        // Sorted by name with SQLite's default binary ordering, so uppercase names come before
        // lowercase ones.
        return dataBase.query(CATEGORIES_TABLE, new String[]{COLUMN_ID,
                        COLUMN_CATEGORY}, null, null, null, null, COLUMN_CATEGORY + " ASC");
    }

    /**
     * No duplicate check here; callers can use categoryListContains first.
     */
    public void insertCategory(String category) {
        ContentValues values = new ContentValues();
        values.put(COLUMN_CATEGORY, category);
        dataBase.insertOrThrow(CATEGORIES_TABLE, null, values);
    }

    /**
     * Renames only the row with the given id; payees and transactions that hold the old name as
     * text keep it.
     */
    public void updateCategory(String newCategory, long index_category) {
        ContentValues values = new ContentValues();
        values.put(COLUMN_CATEGORY, newCategory);
        dataBase.update(CATEGORIES_TABLE, values, COLUMN_ID + " = " + index_category,
                null);
    }

    /**
     * Removes only the category row; stored category text in other tables stays as it was.
     */
    public void deleteCategory(long index_category) {
        dataBase.delete(CATEGORIES_TABLE, COLUMN_ID + " = " + index_category, null);
    }

    /**
     * A null WHERE clause removes every category row.
     */
    public void deleteAllCategories() {
        dataBase.delete(CATEGORIES_TABLE, null, null);
    }

    /**
     * Expects the id to exist, reading straight after moveToFirst.
     */
    public String getCategory(long index_category) {
        Cursor cursor = dataBase.query(CATEGORIES_TABLE, new String[]{COLUMN_CATEGORY},
                COLUMN_ID + " = " + index_category, null, null, null, null);
        cursor.moveToFirst();
        String category = cursor.getString(cursor.getColumnIndex(COLUMN_CATEGORY));
        cursor.close();
        return category;
    }

    /**
     * Same NOCASE exact-match test as AccountsListContains, against category names.
     */
    public boolean categoryListContains(String category) {
        String selection = "category =? COLLATE NOCASE";
        String[] selectionArgs = {category};
        Cursor cursor = dataBase.query(CATEGORIES_TABLE, new String[]
                {COLUMN_CATEGORY}, selection, selectionArgs, null, null, null, null);
        boolean accountAlreadyExists = cursor.getCount() != 0;
        cursor.close();
        return accountAlreadyExists;
    }

    /**
     * Matches the text anywhere in the name; a percent sign or underscore typed in the query also
     * works as a LIKE wildcard, because the query is wrapped but not escaped.
     */
    public Cursor getCursorSearchCategories(String query) {
        final String selection = COLUMN_CATEGORY + " LIKE ? COLLATE NOCASE";
        final String[] selectionArgs = {"%" + query + "%"};
        return dataBase.query(CATEGORIES_TABLE, new String[]{COLUMN_ID,
                COLUMN_CATEGORY}, selection, selectionArgs, null, null, COLUMN_CATEGORY + " ASC");
    }

    //PAYEE FILES///////////////////////////////////

    public Cursor getCursorAllPayees() {
        // Sorted by payee name, each row carrying its category text.
        return dataBase.query(PAYEES_TABLE, new String[]{COLUMN_ID,
                        COLUMN_PAYEE, COLUMN_CATEGORY}, null, null, null, null, COLUMN_PAYEE + " ASC");
    }

    /**
     * Stores the payee with its category; no duplicate check is made here.
     */
    public void insertPayee(String payee, String category) {
        ContentValues values = new ContentValues();
        values.put(COLUMN_PAYEE, payee);
        values.put(COLUMN_CATEGORY, category);
        dataBase.insertOrThrow(PAYEES_TABLE, null, values);
    }

    /**
     * Overwrites both payee and category of the row with the given id.
     */
    public void updatePayee(String payee, String category, long index_payee) {
        ContentValues values = new ContentValues();
        values.put(COLUMN_PAYEE, payee);
        values.put(COLUMN_CATEGORY, category);
        dataBase.update(PAYEES_TABLE, values, COLUMN_ID + " = " + index_payee, null);
    }

    /**
     * Removes only the payee row with the given id.
     */
    public void deletePayee(long index_payee) {
        dataBase.delete(PAYEES_TABLE, COLUMN_ID + " = " + index_payee, null);
    }

    /**
     * A null WHERE clause removes every payee row.
     */
    public void deleteAllPayees() {
        dataBase.delete(PAYEES_TABLE, null, null);
    }

    /**
     * Same NOCASE exact-match test as the other list checks, against payee names.
     */
    public boolean payeeListContains(final String payee) {
        String selection = "payee =? COLLATE NOCASE";
        String[] selectionArgs = {payee};
        Cursor cursor = dataBase.query(PAYEES_TABLE, new String[]
                {COLUMN_PAYEE}, selection, selectionArgs, null, null, null, null);
        boolean accountAlreadyExists = cursor.getCount() != 0;
        cursor.close();
        return accountAlreadyExists;
    }

    /**
     * Returns payee and category under their column names; expects the id to exist.
     */
    public HashMap<String, String> getPayee(long index_payee) {
        HashMap<String, String> map = new HashMap<>();
        Cursor cursor = dataBase.query(PAYEES_TABLE, new String[]{COLUMN_PAYEE,
                        COLUMN_CATEGORY}, COLUMN_ID + " = " + index_payee, null, null, null,
                null);
        cursor.moveToFirst();
        String payee = cursor.getString(cursor.getColumnIndex(COLUMN_PAYEE));
        String category = cursor.getString(cursor.getColumnIndex(COLUMN_CATEGORY));
        map.put(COLUMN_PAYEE, payee);
        map.put(COLUMN_CATEGORY, category);
        cursor.close();
        return map;
    }

    /**
     * Substring match on the payee name, returning only id and payee.
     */
    public Cursor getCursorSearchPayees(String query) {
        final String selection = COLUMN_PAYEE + " LIKE ? COLLATE NOCASE";
        final String[] selectionArgs = {"%" + query + "%"};
        return dataBase.query(PAYEES_TABLE, new String[]{COLUMN_ID,
                COLUMN_PAYEE}, selection, selectionArgs, null, null, COLUMN_PAYEE + " ASC");
    }

    //TRANSACTION FILES///////////////////////////////////

    public long insertTransaction(HashMap<String, String> transactionValues, int account_id) {
        String tableName = "a" + String.valueOf(account_id);
        ContentValues values = new ContentValues();
        values.put(COLUMN_PAYEE, transactionValues.get(COLUMN_PAYEE));
        values.put(COLUMN_MONEY, transactionValues.get(COLUMN_MONEY));
        values.put(COLUMN_CATEGORY, transactionValues.get(COLUMN_CATEGORY));
        values.put(COLUMN_DATE, transactionValues.get(COLUMN_DATE));
        values.put(COLUMN_NOTE, transactionValues.get("note"));
        values.put(COLUMN_CODE, transactionValues.get("check"));
        values.put(COLUMN_TOTAL, transactionValues.get("totalcontent"));
        values.put(COLUMN_CLEARED, transactionValues.get(COLUMN_CLEARED));
        values.put(COLUMN_IMAGES, "-1");
        values.put(COLUMN_RECURRENT, transactionValues.get(COLUMN_RECURRENT));
        return dataBase.insertOrThrow(tableName, null, values);
    }

    /**
     * Rewrites the same fields insertTransaction reads, except images and recurrent, which keep
     * their stored values.
     */
    public void updateTransaction(HashMap<String, String> transactionValues,
                                  String transactionID, int account_id) {
        String tableName = "a" + String.valueOf(account_id);
        ContentValues values = new ContentValues();
        values.put(COLUMN_PAYEE, transactionValues.get(COLUMN_PAYEE));
        values.put(COLUMN_MONEY, transactionValues.get(COLUMN_MONEY));
        values.put(COLUMN_CATEGORY, transactionValues.get(COLUMN_CATEGORY));
        values.put(COLUMN_DATE, transactionValues.get(COLUMN_DATE));
        values.put(COLUMN_NOTE, transactionValues.get("note"));
        values.put(COLUMN_CODE, transactionValues.get("check"));
        values.put(COLUMN_TOTAL, transactionValues.get("totalcontent"));
        values.put(COLUMN_CLEARED, transactionValues.get(COLUMN_CLEARED));
        dataBase.update(tableName, values, COLUMN_ID + " = "
                + transactionID, null);
    }

    /**
     * Deletes the row with that id from the given account's table.
     */
    public void deleteTransaction(String transactionID, int account_id) {
        String tableName = "a" + String.valueOf(account_id);
        dataBase.delete(tableName, COLUMN_ID + " = " + transactionID,
                null);
    }

    /**
     * Orders by date and then id, both in the account's stored direction, so with DESC the newest
     * day comes first and same-day rows show the latest insert first. Each call runs two
     * getColumnAccount queries to build the clause.
     */
    public Cursor getCursorAllTransactions(int account_id) {
        String tableName = "a" + String.valueOf(account_id);
        return dataBase.query(tableName, allColumnsTransactions, null, null, null,
                null, COLUMN_DATE + " " + getColumnAccount(account_id, COLUMN_SORT_LISTVIEW) + ", " + COLUMN_ID + " " + getColumnAccount(account_id, COLUMN_SORT_LISTVIEW));
    }

    /**
     * Returns only the export columns, limited to the day range and sorted like the account's
     * list.
     */
    public Cursor getCursorExportDateRange(int account_id, String fromDate, String toDate) {
        String tableName = "a" + String.valueOf(account_id);
        // The day strings are extended to the first and last second of the day: fromDate gets
        // 000000 appended and toDate gets 235959, so a range from day X to day Y covers X000000
        // through Y235959 and both end days are included whole.
        String query_string = COLUMN_DATE + " <= " + toDate + "235959" + " AND " + COLUMN_DATE + " >= " + fromDate + "000000";
        return dataBase.query(tableName, columnsExport, query_string, null, null, null,
                COLUMN_DATE + " " + getColumnAccount(account_id, COLUMN_SORT_LISTVIEW) + ", " + COLUMN_ID + " " + getColumnAccount(account_id, COLUMN_SORT_LISTVIEW));
    }

    /**
     * Export columns for every transaction, in the account's sort direction.
     */
    public Cursor getCursorExportAll(int account_id) {
        String tableName = "a" + String.valueOf(account_id);
        return dataBase.query(tableName, columnsExport, null, null, null, null,
                COLUMN_DATE + " " + getColumnAccount(account_id, COLUMN_SORT_LISTVIEW) + ", " + COLUMN_ID + " " + getColumnAccount(account_id, COLUMN_SORT_LISTVIEW));
    }

    /**
     * Always newest first, whatever the account's sort setting; getAccountLastRunningTotal depends
     * on this to find the latest running total in the first row.
     */
    public Cursor getCursorAllTransactionsDESC(int account_id) {
        String tableName = "a" + String.valueOf(account_id);
        return dataBase.query(tableName, allColumnsTransactions, null, null,
                null, null, COLUMN_DATE + " " + "DESC" + ", " + COLUMN_ID + " "
                        + "DESC");
    }

    /**
     * Only rows whose amount is below zero, sorted like the account's list.
     */
    public Cursor getCursorExpensesTransactions(int account_id) {
        String tableName = "a" + String.valueOf(account_id);
        final String selection = COLUMN_MONEY + " < 0";

        return dataBase.query(tableName, allColumnsTransactions, selection, null, null,
                null, COLUMN_DATE + " " + getColumnAccount(account_id, COLUMN_SORT_LISTVIEW) + ", " + COLUMN_ID + " " + getColumnAccount(account_id, COLUMN_SORT_LISTVIEW)
        );


    }

    public Cursor getCursorDepositsTransactions(int account_id) {
        String tableName = "a" + String.valueOf(account_id);
        // The >= 0 test puts zero amounts with deposits, so each row falls into exactly one of the
        // expense or deposit queries.
        final String selection = COLUMN_MONEY + " >= 0";

        return dataBase.query(tableName, allColumnsTransactions, selection, null, null,
                null, COLUMN_DATE + " " + getColumnAccount(account_id, COLUMN_SORT_LISTVIEW) + ", " + COLUMN_ID + " " + getColumnAccount(account_id, COLUMN_SORT_LISTVIEW)
        );
    }

    /**
     * Rows whose cleared column holds false, bound as a parameter; getAccountLastRunningVerified
     * sums these.
     */
    public Cursor getCursorUnclearedTransactions(int account_id) {
        String tableName = "a" + String.valueOf(account_id);

        final String selection = COLUMN_CLEARED + " =? ";
        final String[] selectionArgs = {"false"};
        return dataBase.query(tableName, allColumnsTransactions, selection, selectionArgs, null,
                null, COLUMN_DATE + " " + getColumnAccount(account_id, COLUMN_SORT_LISTVIEW) + ", " + COLUMN_ID + " " + getColumnAccount(account_id, COLUMN_SORT_LISTVIEW)
        );
    }

    /**
     * Matches the category case-insensitively within the day range and sets no ORDER BY, so the
     * row order is left to SQLite.
     */
    public Cursor getCursorCategoryDateTransactions(int account_id, String category, String fromDate, String toDate) {
        String tableName = "a" + String.valueOf(account_id);
        String queryString = DBController.COLUMN_DATE + " <= " + toDate + "235959" + " AND "
                + DBController.COLUMN_DATE + " >= " + fromDate + "000000" + " AND "
                + DBController.COLUMN_CATEGORY + " =? COLLATE NOCASE";
        String[] selectionArgs = {category};

        return dataBase.query(tableName, allColumnsTransactions,
                queryString, selectionArgs, null, null, null);
    }

    /**
     * Deposits only, within the day range and category, newest date first; ties on date have no
     * set order.
     */
    public Cursor getCursorCategoryDateDepositTransactions(int account_id, String category, String fromDate, String toDate) {
        String tableName = "a" + String.valueOf(account_id);
        String queryString = DBController.COLUMN_DATE + " <= " + toDate + "235959" + " AND "
                + DBController.COLUMN_DATE + " >= " + fromDate + "000000" + " AND "
                + DBController.COLUMN_CATEGORY + " =? COLLATE NOCASE" + " AND "
                + DBController.COLUMN_MONEY + " >= 0";
        String orderBy = DBController.COLUMN_DATE + " DESC";
        String[] selectionArgs = {category};

        return dataBase.query(tableName, allColumnsTransactions, queryString, selectionArgs, null, null, orderBy);
    }

    /**
     * Expenses only, otherwise the same as the deposit variant.
     */
    public Cursor getCursorCategoryDateExpenseTransactions(int account_id, String category, String fromDate, String toDate) {
        String tableName = "a" + String.valueOf(account_id);
        String queryString = DBController.COLUMN_DATE + " <= " + toDate + "235959" + " AND "
                + DBController.COLUMN_DATE + " >= " + fromDate + "000000" + " AND "
                + DBController.COLUMN_CATEGORY + " =? COLLATE NOCASE" + " AND "
                + DBController.COLUMN_MONEY + " < 0";
        String orderBy = DBController.COLUMN_DATE + " DESC";
        String[] selectionArgs = {category};

        return dataBase.query(tableName, allColumnsTransactions, queryString, selectionArgs, null, null, orderBy);
    }

    /**
     * Covers every account at once. With accounts 1, 4 and 7 the query becomes SELECT * FROM a1
     * WHERE … UNION ALL SELECT * FROM a4 WHERE … UNION ALL SELECT * FROM a7 WHERE … ORDER BY date
     * DESC, bound with the category three times. SELECT * can be combined this way because
     * addAccount gives every table the same columns.
     */
    public Cursor getCursorCategoryDateDepositTransactionsAll(String category, String fromDate, String toDate) {
        StringBuilder query = new StringBuilder();
        Cursor accountsPosOrdered = getCursorAccountsPosOrdered();
        // One argument slot per account, since each SELECT carries exactly one ? for the category.
        String[] selectionArgs = new String[accountsPosOrdered.getCount()];

        String generalQuery = DBController.COLUMN_DATE + " <= " + toDate + "235959" + " AND "
                + DBController.COLUMN_DATE + " >= " + fromDate + "000000" + " AND "
                + DBController.COLUMN_CATEGORY + " =? COLLATE NOCASE" + " AND "
                + DBController.COLUMN_MONEY + " >= 0";

        int index_cursor = 0;
        // one SELECT per account table, joined with UNION ALL
        while (accountsPosOrdered.moveToNext()) {
            int index_account = LongToInt.convert(accountsPosOrdered.getLong(accountsPosOrdered.getColumnIndex(DBController.COLUMN_ID)));

            // UNION ALL goes before every SELECT except the first; it keeps every row rather than
            // removing duplicates.
            if (index_cursor > 0) {
                query.append(" UNION ALL ");
            }
            String tableName = "a" + String.valueOf(index_account);
            query.append("SELECT * FROM ").append(tableName).append(" WHERE ").append(generalQuery);

            selectionArgs[index_cursor] = category;
            index_cursor++;
        }
        // A single ORDER BY after the last SELECT sorts the combined rows from all accounts.
        query.append(" ORDER BY ").append(DBController.COLUMN_DATE).append(" DESC");

        accountsPosOrdered.close();
        return dataBase.rawQuery(query.toString(), selectionArgs);
    }

    /**
     * Same construction as the deposit version, keeping only amounts below zero.
     */
    public Cursor getCursorCategoryDateExpenseTransactionsAll(String category, String fromDate, String toDate) {
        StringBuilder query = new StringBuilder();
        Cursor accountsPosOrdered = getCursorAccountsPosOrdered();
        String[] selectionArgs = new String[accountsPosOrdered.getCount()];

        String generalQuery = DBController.COLUMN_DATE + " <= " + toDate + "235959" + " AND "
                + DBController.COLUMN_DATE + " >= " + fromDate + "000000" + " AND "
                + DBController.COLUMN_CATEGORY + " =? COLLATE NOCASE" + " AND "
                + DBController.COLUMN_MONEY + " < 0";

        int index_cursor = 0;
        // one SELECT per account table, joined with UNION ALL
        while (accountsPosOrdered.moveToNext()) {
            int index_account = LongToInt.convert(accountsPosOrdered.getLong(accountsPosOrdered.getColumnIndex(DBController.COLUMN_ID)));

            if (index_cursor > 0) {
                query.append(" UNION ALL ");
            }
            String tableName = "a" + String.valueOf(index_account);
            query.append("SELECT * FROM ").append(tableName).append(" WHERE ").append(generalQuery);

            selectionArgs[index_cursor] = category;
            index_cursor++;
        }
        query.append(" ORDER BY ").append(DBController.COLUMN_DATE).append(" DESC");

        accountsPosOrdered.close();
        return dataBase.rawQuery(query.toString(), selectionArgs);
    }

    /**
     * Cursor over the empty_account table with the transaction columns and no filter or ordering.
     */
    public Cursor getCursorEmptyTransactions() {
        return dataBase.query(EMPTY_ACCOUNT, allColumnsTransactions, null, null, null, null, null);

    }

    /**
     * Returns the row under the keys insertTransaction and updateTransaction read, so it can be
     * edited and written back; images and recurrent are left out. It returns null both for the id
     * true and for an id with no row.
     */
    public HashMap<String, String> getTransaction(String transactionID, int account_id) {
        // The id true is answered with null and a log entry before any query runs.
        if (transactionID.contentEquals("true")) {
            LoggerUtils.log("E", "DBController", "Error: For old account created before adding starting balance.");
            return null;
        }

        HashMap<String, String> transaction = new HashMap<>();
        String tableName = "a" + String.valueOf(account_id);
        Cursor cursor = dataBase.query(tableName, allColumnsTransactions, COLUMN_ID + " = "
                + transactionID, null, null, null, null);
        // moveToFirst is false when no row has this id, which leads to the null branch.
        if (cursor.moveToFirst()) {
            transaction.put(COLUMN_PAYEE,
                    cursor.getString(cursor.getColumnIndex(COLUMN_PAYEE)));
            transaction.put(COLUMN_MONEY,
                    cursor.getString(cursor.getColumnIndex(COLUMN_MONEY)));
            transaction.put(COLUMN_CATEGORY,
                    cursor.getString(cursor.getColumnIndex(COLUMN_CATEGORY)));
            transaction.put(COLUMN_DATE,
                    cursor.getString(cursor.getColumnIndex(COLUMN_DATE)));
            transaction.put("note",
                    cursor.getString(cursor.getColumnIndex(COLUMN_NOTE)));
            transaction.put("check",
                    cursor.getString(cursor.getColumnIndex(COLUMN_CODE)));
            transaction.put("totalcontent",
                    cursor.getString(cursor.getColumnIndex(COLUMN_TOTAL)));
            transaction.put(COLUMN_CLEARED, cursor.getString(cursor.getColumnIndex(
                    COLUMN_CLEARED)));
            cursor.close();
            return transaction;
        } else {
            LoggerUtils.log("E", "DBController", "Error: Transaction don't exists");
            cursor.close();
            return null;
        }
    }

    /**
     * All transactions in the day range, ordered by the account's direction.
     */
    public Cursor getCursorDateRangeAllTransactions(String fromDate, String toDate, int account_id) {
        String tableName = "a" + String.valueOf(account_id);

        String query = COLUMN_DATE + " <= " + toDate + "235959" + " AND " + COLUMN_DATE + " >= " + fromDate + "000000";

        return dataBase.query(tableName, allColumnsTransactions, query, null,
                null, null, COLUMN_DATE + " " + getColumnAccount(account_id, COLUMN_SORT_LISTVIEW) + ", " + COLUMN_ID + " " + getColumnAccount(account_id, COLUMN_SORT_LISTVIEW)
        );

    }

    /**
     * Returns only id, total and money, always newest first regardless of the account setting, so
     * the first row carries the latest running total in the range.
     */
    public Cursor getCursorDateRangeAllTransactionsContent(String fromDate, String toDate, int account_id) {
        String tableName = "a" + String.valueOf(account_id);
        String[] columns = {COLUMN_ID, COLUMN_TOTAL, COLUMN_MONEY};

        String query = COLUMN_DATE + " <= " + toDate + "235959" + " AND " + COLUMN_DATE + " >= " + fromDate + "000000";

        return dataBase.query(tableName, columns, query, null,
                null, null, COLUMN_DATE + " DESC" + ", " + COLUMN_ID + " "
                        + "DESC"
        );
    }

    /**
     * Deposits in the day range, zero included, in the account's order.
     */
    public Cursor getCursorDateRangeDepositsTransactions(String fromDate, String toDate, int account_id) {
        String tableName = "a" + String.valueOf(account_id);

        String query = COLUMN_DATE + " <= " + toDate + "235959" + " AND "
                + COLUMN_DATE + " >= " + fromDate + "000000" + " AND "
                + DBController.COLUMN_MONEY + " >= 0";
        return dataBase.query(tableName, allColumnsTransactions,
                query, null, null, null, COLUMN_DATE + " " + getColumnAccount(account_id, COLUMN_SORT_LISTVIEW) + ", " + COLUMN_ID + " " + getColumnAccount(account_id, COLUMN_SORT_LISTVIEW)
        );
    }

    /**
     * Expenses in the day range, in the account's order.
     */
    public Cursor getCursorDateRangeExpensesTransactions(String fromDate, String toDate, int account_id) {
        String tableName = "a" + String.valueOf(account_id);

        String query = COLUMN_DATE + " <= " + toDate + "235959" + " AND "
                + COLUMN_DATE + " >= " + fromDate + "000000" + " AND "
                + DBController.COLUMN_MONEY + " < 0";
        return dataBase.query(tableName, allColumnsTransactions,
                query, null, null, null, COLUMN_DATE + " " + getColumnAccount(account_id, COLUMN_SORT_LISTVIEW) + ", " + COLUMN_ID + " " + getColumnAccount(account_id, COLUMN_SORT_LISTVIEW)
        );
    }

    /**
     * Uncleared rows in the day range; false is bound to the single ? in the clause.
     */
    public Cursor getCursorDateRangeUnclearedTransactions(String fromDate, String toDate, int account_id) {
        String tableName = "a" + String.valueOf(account_id);

        String query = COLUMN_DATE + " <= " + toDate + "235959" + " AND "
                + COLUMN_DATE + " >= " + fromDate + "000000" + " AND "
                + COLUMN_CLEARED + " =? ";
        String[] selectionArgs = {"false"};

        return dataBase.query(tableName, allColumnsTransactions,
                query, selectionArgs, null, null, COLUMN_DATE + " " + getColumnAccount(account_id, COLUMN_SORT_LISTVIEW) + ", " + COLUMN_ID + " " + getColumnAccount(account_id, COLUMN_SORT_LISTVIEW));

    }

    /**
     * Six placeholders bound in order: payee, category and note contain the query, money starts
     * with a minus and the query, money starts with the query, and the check number contains it. A
     * query of 12 therefore matches amounts 12.50 and -120 but not 312, while text fields match 12
     * anywhere.
     */
    public Cursor getCursorSearchAllTransactions(Context context, final String query, int account_id) {
        String tableName = "a" + String.valueOf(account_id);

        final String selection = COLUMN_PAYEE + " LIKE  ? COLLATE NOCASE OR "
                + COLUMN_CATEGORY + " LIKE  ? COLLATE NOCASE OR " + COLUMN_NOTE
                + " LIKE  ? COLLATE NOCASE OR " + COLUMN_MONEY + " LIKE  ? COLLATE NOCASE OR "
                + COLUMN_MONEY + " LIKE  ? COLLATE NOCASE OR " + COLUMN_CODE + " LIKE  ? COLLATE NOCASE";


        // Only the two money arguments use a prefix pattern; the other four wrap the query in % on
        // both sides.
        String queryPositive = query + "%";
        String queryNegative = "-" + queryPositive;
        final String[] selectionArgs = {"%" + query + "%", "%" + query + "%", "%" + query + "%", queryNegative, queryPositive, "%" + query + "%"};
        //the trailing % makes a money search also match longer amounts with the same leading digits (es. typing 1 shows both 1 and 100)
        if (LastZeroDigit.getPattern(context).matcher(query).matches()) {
            queryPositive = query.substring(0, query.length() - 1);
            queryNegative = "-" + queryPositive;
            final String[] selectionArgs2 = {"%" + query + "%", "%" + query + "%", "%" + query + "%", queryNegative, queryPositive, "%" + query + "%"};
            return dataBase.query(tableName, allColumnsTransactions, selection, selectionArgs2, null, null, COLUMN_DATE + " "
                    + getColumnAccount(account_id, COLUMN_SORT_LISTVIEW) + ", " + COLUMN_ID + " "
                    + getColumnAccount(account_id, COLUMN_SORT_LISTVIEW));
        } else {
            return dataBase.query(tableName, allColumnsTransactions, selection, selectionArgs,
                    null, null, COLUMN_DATE + " " + getColumnAccount(account_id, COLUMN_SORT_LISTVIEW)
                            + ", " + COLUMN_ID + " " + getColumnAccount(account_id, COLUMN_SORT_LISTVIEW));
        }
    }


    /**
     * The OR group sits in parentheses because AND binds tighter than OR; without them the >= 0
     * test would apply only to the last LIKE. Only the positive money prefix is bound, since
     * negative amounts are excluded anyway.
     */
    public Cursor getCursorSearchDepositsTransactions(Context context, final String query, int account_id) {
        String tableName = "a" + String.valueOf(account_id);

        final String selection = "(" + COLUMN_PAYEE + " LIKE  ? COLLATE NOCASE OR "
                + COLUMN_CATEGORY + " LIKE  ? COLLATE NOCASE OR " + COLUMN_NOTE
                + " LIKE  ? COLLATE NOCASE OR " + COLUMN_MONEY + " LIKE  ? COLLATE NOCASE OR "
                + COLUMN_CODE + " LIKE  ? COLLATE NOCASE) AND " + DBController.COLUMN_MONEY + " >= 0";
        String queryPositive = query + "%";
        // Five arguments for five placeholders: three text fields, the money prefix and the check
        // number.
        final String[] selectionArgs = {"%" + query + "%", "%" + query + "%", "%" + query + "%", queryPositive, "%" + query + "%"};

        // Same last-character trim as the all-transactions search, applied to the single money
        // prefix.
        if (LastZeroDigit.getPattern(context).matcher(query).matches()) {
            queryPositive = query.substring(0, query.length() - 1);
            final String[] selectionArgs2 = {"%" + query + "%", "%" + query + "%", "%" + query + "%", queryPositive, "%" + query + "%"};
            return dataBase.query(tableName, allColumnsTransactions, selection, selectionArgs2, null, null, COLUMN_DATE + " "
                    + getColumnAccount(account_id, COLUMN_SORT_LISTVIEW) + ", " + COLUMN_ID + " "
                    + getColumnAccount(account_id, COLUMN_SORT_LISTVIEW));
        } else {
            return dataBase.query(tableName, allColumnsTransactions, selection, selectionArgs,
                    null, null, COLUMN_DATE + " " + getColumnAccount(account_id, COLUMN_SORT_LISTVIEW)
                            + ", " + COLUMN_ID + " " + getColumnAccount(account_id, COLUMN_SORT_LISTVIEW));
        }
    }

    /**
     * Mirrors the deposit search, binding only the negative money prefix and keeping amounts below
     * zero.
     */
    public Cursor getCursorSearchExpensesTransactions(Context context, final String query, int account_id) {
        String tableName = "a" + String.valueOf(account_id);

        final String selection = "(" + COLUMN_PAYEE + " LIKE  ? COLLATE NOCASE OR "
                + COLUMN_CATEGORY + " LIKE  ? COLLATE NOCASE OR " + COLUMN_NOTE
                + " LIKE  ? COLLATE NOCASE OR " + COLUMN_MONEY + " LIKE  ? COLLATE NOCASE OR "
                + COLUMN_CODE + " LIKE  ? COLLATE NOCASE) AND " + DBController.COLUMN_MONEY + " < 0";
        String queryPositive = query + "%";
        String queryNegative = "-" + queryPositive;
        // The fourth argument is the minus-prefixed pattern, so only negative amounts starting
        // with the query match on money.
        final String[] selectionArgs = {"%" + query + "%", "%" + query + "%", "%" + query + "%", queryNegative, "%" + query + "%"};

        // Trims the last character of the money prefix when LastZeroDigit's pattern matches,
        // leaving the text-field arguments unchanged.
        if (LastZeroDigit.getPattern(context).matcher(query).matches()) {
            queryPositive = query.substring(0, query.length() - 1);
            queryNegative = "-" + queryPositive;
            final String[] selectionArgs2 = {"%" + query + "%", "%" + query + "%", "%" + query + "%", queryNegative, "%" + query + "%"};
            return dataBase.query(tableName, allColumnsTransactions, selection, selectionArgs2, null, null, COLUMN_DATE + " "
                    + getColumnAccount(account_id, COLUMN_SORT_LISTVIEW) + ", " + COLUMN_ID + " "
                    + getColumnAccount(account_id, COLUMN_SORT_LISTVIEW));
        } else {
            return dataBase.query(tableName, allColumnsTransactions, selection, selectionArgs,
                    null, null, COLUMN_DATE + " " + getColumnAccount(account_id, COLUMN_SORT_LISTVIEW)
                            + ", " + COLUMN_ID + " " + getColumnAccount(account_id, COLUMN_SORT_LISTVIEW));
        }
    }

    /**
     * Combines the six-argument search of getCursorSearchAllTransactions with the cleared test, so
     * the seventh argument is the bound false.
     */
    public Cursor getCursorSearchUnclearedTransactions(Context context, final String query, int account_id) {
        String tableName = "a" + String.valueOf(account_id);

        final String selection = "(" + COLUMN_PAYEE + " LIKE  ? COLLATE NOCASE OR "
                + COLUMN_CATEGORY + " LIKE  ? COLLATE NOCASE OR " + COLUMN_NOTE
                + " LIKE  ? COLLATE NOCASE OR " + COLUMN_MONEY + " LIKE  ? COLLATE NOCASE OR "
                + COLUMN_MONEY + " LIKE  ? COLLATE NOCASE OR " + COLUMN_CODE + " LIKE  ? COLLATE NOCASE) AND " + COLUMN_CLEARED + " =? ";

        String queryPositive = query + "%";
        String queryNegative = "-" + queryPositive;
        // Seven arguments in placeholder order, ending with false for the cleared column outside
        // the parentheses.
        final String[] selectionArgs = {"%" + query + "%", "%" + query + "%", "%" + query + "%", queryNegative, queryPositive, "%" + query + "%", "false"};

        // Same last-character trim of both money prefixes as the all-transactions search.
        if (LastZeroDigit.getPattern(context).matcher(query).matches()) {
            queryPositive = query.substring(0, query.length() - 1);
            queryNegative = "-" + queryPositive;
            final String[] selectionArgs2 = {"%" + query + "%", "%" + query + "%", "%" + query + "%", queryNegative, queryPositive, "%" + query + "%", "false"};
            return dataBase.query(tableName, allColumnsTransactions, selection, selectionArgs2, null, null, COLUMN_DATE + " "
                    + getColumnAccount(account_id, COLUMN_SORT_LISTVIEW) + ", " + COLUMN_ID + " "
                    + getColumnAccount(account_id, COLUMN_SORT_LISTVIEW));
        } else {
            return dataBase.query(tableName, allColumnsTransactions, selection, selectionArgs,
                    null, null, COLUMN_DATE + " " + getColumnAccount(account_id, COLUMN_SORT_LISTVIEW)
                            + ", " + COLUMN_ID + " " + getColumnAccount(account_id, COLUMN_SORT_LISTVIEW));

        }
    }
}
