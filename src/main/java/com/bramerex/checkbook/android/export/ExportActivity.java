/*
 * Collects export options (accounts from a multi-choice list, a date range or all transactions,
 * and a date format) and writes one CSV file per selected account, then hands the files to other
 * apps through a share chooser. initLayout sets the defaults and listeners, the two date pickers
 * update the one-element arrays fromDate and toDate, and the export menu item calls export().
 * export() clears the export folder, runs an AsyncTask that calls createExportFile for each
 * account, and passes the files it gets back to launchExportIntent. The chosen format index is
 * kept in TinyDB under "dateFormatAdapterList"; the dialog writes it, and both the display and the
 * CSV file names and date column read it.
 */
package com.bramerex.checkbook.android.export;

import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.NavUtils;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.cursoradapter.widget.SimpleCursorAdapter;

import com.opencsv.CSVWriter;
import com.bramerex.checkbook.android.R;
import com.bramerex.checkbook.android.database.DBController;
import com.bramerex.checkbook.android.password.PasswordActivity;
import com.bramerex.checkbook.android.settings.SettingsActivity;
import com.bramerex.checkbook.android.tinyDB.TinyDB;
import com.bramerex.checkbook.android.utils.LongToInt;
import com.bramerex.checkbook.android.utils.MonthFormat;
import com.bramerex.checkbook.android.utils.NumberUtil;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

/**
 * Screen for exporting account transactions to CSV, built on PasswordActivity; every date it
 * handles internally is a yyyyMMdd string.
 */
public class ExportActivity extends PasswordActivity {
    /**
     * One sample date rendered in formats 0 to 3. The list position of each entry equals the
     * stored format index, so it must stay in the same order as the cases in getFormattedDate.
     */
    private final ArrayList<String> dateList = new ArrayList<>();
    /**
     * A one-element array so the date-picker lambdas can replace the yyyyMMdd value in place, and
     * the background export reads whatever was last picked.
     */
    private String[] fromDate;
    private String[] toDate;
    /**
     * Kept as a field because onPreExecute reads its checked state when an export starts.
     */
    private RadioButton allTransactionsRadio;
    /**
     * Multiple-choice list of accounts; export() reads its checked positions and row ids.
     */
    private ListView accountListView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_export);

        // Set up the toolbar
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeAsUpIndicator(R.drawable.ic_close_white_24px);
        }
        initLayout();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.menu_export, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The export action starts the whole export flow; the home branch below handles the close
        // icon set in onCreate.
        if (id == R.id.action_export) {
            export();

        } else if (id == android.R.id.home) {
            // Respond to the action bar's close button
            if (!super.onOptionsItemSelected(item)) {
                // Falls back to SettingsActivity when no parent is declared. CLEAR_TOP together
                // with SINGLE_TOP reuses an existing instance of the target instead of stacking a
                // new copy on top of it.
                Intent upIntent = getParentActivityIntent();
                if (upIntent == null) {
                    upIntent = new Intent(this, SettingsActivity.class);
                }
                upIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                upIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                NavUtils.navigateUpTo(this, upIntent);
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void initLayout() {
        TextView fromButton;
        final TextView toButton;
        RadioButton dateRangeRadioButton;
        String[] toFormattedDate, fromFormattedDate;
        int currentYear, currentMonth, currentDay;

        toButton = findViewById(R.id.toButton);
        fromButton = findViewById(R.id.fromButton);
        dateRangeRadioButton = findViewById(R.id.dateRangeRadioButton);
        allTransactionsRadio = findViewById(R.id.allTransactionsRadioButton);
        accountListView = findViewById(R.id.exportListView);
        TextView selectDateFormatTextView = findViewById(R.id.selectDateFormatTextView);
        TextView dateFormatTextView = findViewById(R.id.dateFormatTextView);

        selectDateFormatTextView.setOnClickListener(view -> dateFormatDialog());
        dateFormatTextView.setOnClickListener(view -> dateFormatDialog());
        // Formats the same fixed date four ways so the dialog list shows what each format looks
        // like, for example "2010-04-25" for index 1 and "25-04-2010" for index 3.
        dateList.add(getFormattedDate("20100425", 0));
        dateList.add(getFormattedDate("20100425", 1));
        dateList.add(getFormattedDate("20100425", 2));
        dateList.add(getFormattedDate("20100425", 3));
        TinyDB tinyDB = new TinyDB(getApplicationContext());
        // Index 0 (plain yyyyMMdd) is used until the user picks a format in the dialog.
        int dateFormat = tinyDB.getInt("dateFormatAdapterList", 0);
        dateFormatTextView.setText(dateList.get(dateFormat));
        allTransactionsRadio.setChecked(false);
        dateRangeRadioButton.setChecked(true);
        // Each listener unchecks the other radio button by hand, which keeps the two options
        // exclusive. Choosing all transactions also greys out and disables both date buttons,
        // because their range is then ignored.
        allTransactionsRadio.setOnCheckedChangeListener((compoundButton, b) -> {
            if (b) {
                dateRangeRadioButton.setChecked(false);
                toButton.setEnabled(false);
                fromButton.setEnabled(false);
                toButton.setTextColor(ContextCompat.getColor(ExportActivity.this, R.color.colorDarkerGray));
                fromButton.setTextColor(ContextCompat.getColor(ExportActivity.this, R.color.colorDarkerGray));
            }
        });
        dateRangeRadioButton.setOnCheckedChangeListener((compoundButton, b) -> {
            if (b) {
                allTransactionsRadio.setChecked(false);
                toButton.setEnabled(true);
                fromButton.setEnabled(true);
                toButton.setTextColor(ContextCompat.getColor(ExportActivity.this, R.color.colorBlack));
                fromButton.setTextColor(ContextCompat.getColor(ExportActivity.this, R.color.colorBlack));
            }
        });
        // Defaults to date of today, format.
        Calendar calendar = Calendar.getInstance();
        currentDay = calendar.get(Calendar.DAY_OF_MONTH);
        // Calendar.MONTH is zero-based, so 1 is added to get the 01 to 12 value used in the
        // yyyyMMdd strings.
        currentMonth = calendar.get(Calendar.MONTH) + 1;
        currentYear = calendar.get(Calendar.YEAR);
        // The end of the range defaults to today; toFormattedDate holds the text shown on the
        // button.
        toDate = new String[]{String.format(Locale.US, "%s%02d%02d",
                currentYear, currentMonth, currentDay)};
        toFormattedDate = new String[]{String.format(Locale.US, "%s %02d, %02d",
                MonthFormat.ToString(this, currentMonth), currentDay, currentYear)};
        toButton.setText(toFormattedDate[0]);
        toButton.setOnClickListener(setToButtonListener(toDate,
                toFormattedDate, toButton));

        // Default to first of month
        currentDay = 1;
        // The start of the range defaults to the first day of the current month, so the default
        // range runs from the 1st to today.
        fromDate = new String[]{String.format(Locale.US, "%s%02d%02d",
                currentYear, currentMonth, currentDay)};
        fromFormattedDate = new String[]{String.format(Locale.US, "%s %02d, %02d",
                MonthFormat.ToString(this, currentMonth), currentDay, currentYear)};
        fromButton.setText(fromFormattedDate[0]);
        fromButton.setOnClickListener(setFromButtonListener(fromDate, fromFormattedDate, fromButton));

        // The database is opened before the accounts cursor is requested. The cursor backs the
        // list for the life of the activity.
        DBController dbController = DBController.getInstance(ExportActivity.this);
        dbController.openDB();
        Cursor allAccountsCursor = dbController.getCursorAccountsPosOrdered();
        String[] columns = new String[]{"account_name"};
        int[] viewsID = new int[]{android.R.id.text1};
        // Maps each account's account_name to the row text. The row id that export() later reads
        // comes from the cursor's _id column, which SimpleCursorAdapter requires.
        SimpleCursorAdapter spinnerCursorAdapter = new SimpleCursorAdapter(this,
                R.layout.select_dialog_multiplechoice, allAccountsCursor, columns, viewsID,
                Integer.MIN_VALUE); // Init the adapter
        accountListView.setAdapter(spinnerCursorAdapter); // Set the adapter
    }

    private void dateFormatDialog() {
        // A one-element holder so the click lambda can record the chosen index.
        final int[] position = new int[1];

        AlertDialog.Builder builder = new AlertDialog.Builder(ExportActivity.this);
        builder.setTitle(R.string.select_date_format);
        // Use an adapter to add the list items
        ExportDateFormatAdapter adapter = new ExportDateFormatAdapter(ExportActivity.this,
                android.R.layout.simple_list_item_single_choice, dateList);
        TinyDB tinyDB = new TinyDB(getApplicationContext());
        int dateFormat = tinyDB.getInt("dateFormatAdapterList", 0);
        // Preselects the stored format. Tapping an entry updates the label, saves the index
        // straight away and closes the dialog; Cancel leaves the saved index as it was.
        builder.setSingleChoiceItems(adapter, dateFormat, (dialogInterface, i) -> {
            // Set the value of the text field
            ((TextView) findViewById(R.id.dateFormatTextView)).setText(dateList.get(i));
            position[0] = i;
            // Save the dateFormatAdapterList
            tinyDB.putInt("dateFormatAdapterList", position[0]);
            dialogInterface.dismiss();
        });
        builder.setNegativeButton(R.string.cancel, (dialogInterface, i) -> dialogInterface.dismiss());
        builder.show();
    }

    /**
     * Builds a click listener that opens a date picker on the value currently held in
     * dateFormattedValue[0]. On selection it writes both the yyyyMMdd string and the display text
     * back through the shared arrays.
     */
    private View.OnClickListener setFromButtonListener(final String[] dateFormattedValue,
                                                       final String[] dateDisplayValue, final TextView textView) {
        // The picker uses a zero-based month, so the stored month has 1 subtracted when the dialog
        // opens and 1 added on selection. For example, "20100425" opens at year 2010, month index
        // 3, day 25.
        return view -> new DatePickerDialog(ExportActivity.this,
                (view1, selectedYear, selectedMonth, selectedDay) -> {
                    dateFormattedValue[0] = String.format(Locale.US, "%s%02d%02d",
                            selectedYear, selectedMonth + 1, selectedDay);
                    dateDisplayValue[0] = String.format(Locale.US, "%s %02d, %s",
                            MonthFormat.ToString(ExportActivity.this, (selectedMonth + 1)), selectedDay, selectedYear);
                    textView.setText(dateDisplayValue[0]);
                }, Integer.parseInt(dateFormattedValue[0].substring(0, 4)),
                Integer.parseInt(dateFormattedValue[0].substring(4, 6)) - 1,
                Integer.parseInt(dateFormattedValue[0].substring(6, 8))).show();
    }

    /**
     * Same behaviour as setFromButtonListener, applied to the end date and its button.
     */
    private View.OnClickListener setToButtonListener(final String[] dateFormattedValue,
                                                     final String[] dateDisplayValue, final TextView textView) {
        return view -> new DatePickerDialog(ExportActivity.this, (view1, selectedYear, selectedMonth, selectedDay) -> {

                    dateFormattedValue[0] = String.format(Locale.US, "%s%02d%02d",
                            selectedYear, selectedMonth + 1, selectedDay);
                    dateDisplayValue[0] = String.format(Locale.US, "%s %02d, %s",
                            MonthFormat.ToString(ExportActivity.this, (selectedMonth + 1)), selectedDay, selectedYear);
                    textView.setText(dateDisplayValue[0]);
                }, Integer.parseInt(dateFormattedValue[0].substring(0, 4)),
                Integer.parseInt(dateFormattedValue[0].substring(4, 6)) - 1,
                Integer.parseInt(dateFormattedValue[0].substring(6, 8))).show();
    }

    private void export() {
        // Also works as a flag: it stays 0 only if no position is checked, which the test below
        // uses to detect an empty selection.
        int accountID = 0;

        final int count = accountListView.getCount();
        // Keyed by list position; positions that are missing read as false.
        final SparseBooleanArray checked = accountListView.getCheckedItemPositions();
        final ArrayList<Integer> selectedAccountIDs = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            if (checked.get(i)) {
                // The list item id is the account's row id, narrowed from long to int.
                accountID = LongToInt.convert(accountListView.getItemIdAtPosition(i));
                selectedAccountIDs.add(accountID);
                // Forces the flag to a nonzero value after any checked row is found.
                accountID = 2;
            }
        }
        // No accounts were selected
        if (accountID == 0) {
            Toast.makeText(ExportActivity.this, R.string.select_account,
                    Toast.LENGTH_LONG).show();
        } else {
            // Remove any files left over from a previous export
            File tempExportFileDirectory = new File(getApplicationContext().getFilesDir(), "export/");
            //noinspection ResultOfMethodCallIgnored
            tempExportFileDirectory.mkdirs();
            // Empties the export folder before a new run, so the files shared afterwards come only
            // from this run. A failed delete is logged and the export carries on.
            for (File tempExportFile : tempExportFileDirectory.listFiles()) {
                if (!tempExportFile.delete()) {
                    Log.e("ExportActivity", "Could not delete tempExportFile");
                }
            }
            // Export the files
            /*
             * We create export files in an AsyncTask
             * while showing a progress bar.
             */
            new AsyncTask<Void, Void, ArrayList<File>>() {
                // Read on the UI thread in onPreExecute, so the background work uses the choice as
                // it stood when the export began.
                boolean isAllTransactions;
                // Set to null by the dialog itself when it leaves the window, so onPostExecute
                // only dismisses a dialog that is still attached.
                private ProgressDialog progressBar;

                @Override
                protected void onPreExecute() {
                    isAllTransactions = allTransactionsRadio.isChecked();
                    // Setup the dialog box
                    progressBar = new ProgressDialog(ExportActivity.this) {
                        @Override
                        public void onDetachedFromWindow() {
                            super.onDetachedFromWindow();
                            progressBar = null;
                        }
                    };
                    // Not cancelable, so the user cannot dismiss the spinner while the files are
                    // being written.
                    progressBar.setCancelable(false);
                    progressBar.setMessage(getString(R.string.creating_export_files));
                    progressBar.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                    progressBar.setIndeterminate(true);
                    progressBar.show();
                    super.onPreExecute();
                }

                @Override
                protected ArrayList<File> doInBackground(Void... voids) {
                    // Runs off the UI thread and writes one file per selected account, in the
                    // order the accounts appear in the list.
                    DBController dbController = DBController.getInstance(ExportActivity.this);
                    dbController.openDB();
                    ArrayList<File> exportFiles = new ArrayList<>();
                    for (int accountID : selectedAccountIDs) {
                        File file;
                        try {
                            // Reads the range values at run time, so the latest picker choices are
                            // used.
                            file = createExportFile(accountID, fromDate[0], toDate[0], isAllTransactions);
                            // Null means the account had no rows in the range. The user is told,
                            // and no file is added.
                            if (file == null) {
                                final String s = String.format(Locale.US,
                                        "%s %s %s", getString(R.string.no_transactions_for_account),
                                        dbController.getColumnAccount(accountID, "account_name"),
                                        getString(R.string.not_exported));
                                // Toasts have to be shown on the UI thread, so they are posted
                                // from this background thread.
                                runOnUiThread(() -> Toast.makeText(ExportActivity.this, s,
                                        Toast.LENGTH_LONG).show());
                            } else {
                                exportFiles.add(file);
                            }
                        } catch (IOException e) {
                            // Each IOException is caught per account, so a failure on one account
                            // still lets the rest be exported.
                            e.printStackTrace();

                            final String failure = String.format(Locale.US, "%s %s",
                                    getString(R.string.export_failed),
                                    dbController.getColumnAccount(accountID, "account_name"));
                            Log.e("SettingsActivity-CSV", failure);
                            runOnUiThread(() -> Toast.makeText(ExportActivity.this, failure,
                                    Toast.LENGTH_LONG).show());
                        }
                    }
                    return exportFiles;
                }

                @Override
                protected void onPostExecute(ArrayList<File> results) {
                    super.onPostExecute(results);
                    // The null check covers the case where the dialog was detached and cleared its
                    // reference.
                    if (progressBar != null && progressBar.isShowing()) {
                        progressBar.dismiss();
                    }
                    // No export files were created
                    if (results.isEmpty()) {
                        Toast.makeText(ExportActivity.this, R.string.no_data_to_export,
                                Toast.LENGTH_LONG).show();
                    } else {
                        // Only files that were actually written reach the share chooser.
                        launchExportIntent(results);
                    }
                }
            }.execute();
        }
    }

    private void launchExportIntent(ArrayList<File> exportFiles) {
        final ArrayList<Uri> URIs = new ArrayList<>();
        for (File exportFile : exportFiles) {
            // The authority must match the FileProvider declared in the manifest, and the export
            // folder must be covered by that provider's paths, or getUriForFile throws.
            Uri u = FileProvider.getUriForFile(getApplicationContext(),
                    "com.bramerex.checkbook.android.fileprovider", exportFile);
            URIs.add(u);
        }

        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_SEND);
        // This replaces the earlier ACTION_SEND, so the intent ends as ACTION_SEND_MULTIPLE, which
        // carries the list of URIs in EXTRA_STREAM.
        intent.setAction(Intent.ACTION_SEND_MULTIPLE);
        intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, URIs);
        intent.setType("text/csv");
        startActivity(Intent.createChooser(intent,
                getString(R.string.select_option_to_export)));
    }

    /**
     * Writes every transaction of one account, either in the given yyyyMMdd range or all of them,
     * to export/<account>_<start>_<end>.csv in internal storage. Returns null when there are no
     * rows, and otherwise returns the written file.
     */
    private File createExportFile(int exportAccountID, String fromDateS,
                                  String toDateS, boolean exportAllTrans) throws IOException {
        String startDate, endDate;
        Cursor cursor;

        DBController dbController = DBController.getInstance(ExportActivity.this);
        dbController.openDB();

        if (exportAllTrans) {
            cursor = dbController.getCursorExportAll(exportAccountID);
            if (cursor.getCount() == 0) {
                cursor.close();
                return null;
            }
            // In all-transactions mode, the file-name dates are taken from the cursor's last and
            // first rows. The swap below puts them in ascending order whichever way the cursor is
            // sorted.
            cursor.moveToLast();
            startDate = cursor.getString(cursor.getColumnIndex("date"));
            cursor.moveToFirst();
            endDate = cursor.getString(cursor.getColumnIndex("date"));
        } else {
            startDate = fromDateS;
            endDate = toDateS;
            cursor = dbController.getCursorExportDateRange(exportAccountID, fromDateS, toDateS);
            if (cursor.getCount() == 0) {
                cursor.close();
                return null;
            }
        }
        //Switch dates if startDate > endDate
        if (Long.parseLong(startDate) > Long.parseLong(endDate)) {
            // yyyyMMdd strings compare correctly as numbers. A start of 20100425 with an end of
            // 20100401 gets swapped, so the file name always reads earliest date first.
            String temp = endDate;
            endDate = startDate;
            startDate = temp;
        }
        TinyDB tinyDB = new TinyDB(getApplicationContext());
        int dateFormat = tinyDB.getInt("dateFormatAdapterList", 0);
        // Both the name and the dates use the saved display format, so with index 1 a name looks
        // like "<account>_2010-04-01_2010-04-25.csv".
        String fileName = String.format(Locale.US, "%s_%s_%s.csv",
                dbController.getColumnAccount(exportAccountID, "account_name"),
                getFormattedDate(startDate, dateFormat), getFormattedDate(endDate, dateFormat));
        File exportFile = new File(getApplicationContext().getFilesDir(), "export/" + fileName);
        //Ensure directories exist
        //noinspection ResultOfMethodCallIgnored
        exportFile.getParentFile().mkdirs();

        // FileWriter replaces any existing file with the same name.
        CSVWriter writer = new CSVWriter(new FileWriter(exportFile));
        // Include column headings in the export
        String[] row = new String[]{getString(R.string.date),
                getString(R.string.balance1), getString(R.string.amount), getString(R.string.type),
                getString(R.string.status), getString(R.string.name),
                getString(R.string.category), getString(R.string.codeNumber),
                getString(R.string.note)};
        // The header row uses localized labels; the same array is then reused for every data row.
        writer.writeNext(row);

        String info, total, money, verified, mType;
        // Both total and money are parsed as doubles and reformatted with this formatter before
        // they are written.
        NumberFormat formatter = NumberUtil.getNumberFormatDecimal(ExportActivity.this, false);
        double dTotal, dMoney;

        // The all-transactions branch leaves the cursor on its first row. Moving before the first
        // row makes the moveToNext loop start at row 0 instead of skipping it.
        cursor.moveToPosition(-1);
        // Map data to the row elements
        while (cursor.moveToNext()) {
            info = cursor.getString(cursor.getColumnIndex("date"));
            info = getFormattedDate(info, dateFormat);
            total = cursor.getString(cursor.getColumnIndex("total"));
            money = cursor.getString(cursor.getColumnIndex("money"));
            // Have the mType of transaction
            if (money.substring(0, 1).contentEquals("-")) {
                // A leading minus sign on the stored amount marks a payment; any other amount
                // counts as a deposit.
                mType = "Payment";
            } else {
                mType = "Deposit";
            }

            dTotal = Double.parseDouble(total);
            dMoney = Double.parseDouble(money);
            total = formatter.format(dTotal);
            money = formatter.format(dMoney);

            row[0] = info;
            row[1] = total;
            row[2] = money;
            row[3] = mType;
            info = cursor.getString(cursor.getColumnIndex("cleared"));
            // Only the exact string "true" counts as verified; any other value is exported as
            // unverified.
            if (info.contentEquals("true")) {
                verified = getString(R.string.verified); //verified
            } else {
                verified = getString(R.string.unverified); //not verified or unknown
            }
            row[4] = verified;

            row[5] = cursor.getString(cursor.getColumnIndex("payee"));
            row[6] = cursor.getString(cursor.getColumnIndex("category"));
            row[7] = cursor.getString(cursor.getColumnIndex("checks"));
            row[8] = cursor.getString(cursor.getColumnIndex("notes"));
            writer.writeNext(row);
        }

        // Closing the writer flushes the buffered rows to the file before its path is returned.
        writer.close();
        cursor.close();

        return exportFile;
    }

    /**
     * Splits a yyyyMMdd string into year, month and day (it needs at least 8 characters) and
     * rejoins them for the given format index. For example, "20100425" gives "20100425" for 0,
     * "2010-04-25" for 1, "04-25-2010" for 2 and "25-04-2010" for 3.
     */
    private String getFormattedDate(final String rawDate, int dateFormat) {
        String y, m, d;
        y = rawDate.substring(0, 4);
        m = rawDate.substring(4, 6);
        d = rawDate.substring(6, 8);
        switch (dateFormat) {
            case 0:
                return String.format(Locale.US, "%s%s%s", y, m, d);
            case 1:
                return String.format(Locale.US, "%s-%s-%s", y, m, d);
            case 2:
                return String.format(Locale.US, "%s-%s-%s", m, d, y);
            case 3:
                return String.format(Locale.US, "%s-%s-%s", d, m, y);
        }
        // Unknown format: fall back to the plain format
        return String.format(Locale.US, "%s%s%s", y, m, d);
    }
}
