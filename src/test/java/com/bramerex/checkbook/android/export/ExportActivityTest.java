/*
 * Drives the export screen. setUp creates Checking with a cleared 100 and an uncleared -30.5, plus
 * an empty Savings, runs async tasks inline and keeps the account list. The first test picks a
 * date format, ticks all transactions and both accounts, exports, and reads the shared intent and
 * the CSV written under files/export. The second checks two refusals: no ticked account, and the
 * default date range finding no rows.
 */
package com.bramerex.checkbook.android.export;

import static com.bramerex.checkbook.android.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.bramerex.checkbook.android.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ExportActivityTest {

    private ExportActivity activity;
    private ListView accounts;

    @Before
    public void setUp() throws Exception {
        reset();
        // Export work on AsyncTask runs at once on the calling thread, so files exist when the
        // menu click returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        startApp();
        int checking = account("Checking");
        account("Savings");
        add(checking, 100, "20250301090000", "Salary", true);
        add(checking, -30.5, "20250302100000", "Shop", false);
        activity = Robolectric.buildActivity(ExportActivity.class).setup().get();
        accounts = activity.findViewById(R.id.exportListView);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void allTransactionsOfTheTickedAccountsAreSharedAsCsv() throws Exception {
        activity.findViewById(R.id.selectDateFormatTextView).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);
        idle();
        assertEquals("2010-04-25", ((TextView) activity.findViewById(R.id.dateFormatTextView)).getText().toString());
        ((RadioButton) activity.findViewById(R.id.allTransactionsRadioButton)).setChecked(true);
        // Position 0 is Checking and position 1 is Savings, as the file name and toast show.
        accounts.setItemChecked(0, true);
        accounts.setItemChecked(1, true);
        shadowOf(activity).clickMenuItem(R.id.action_export);
        idle();

        Intent chooser = shadowOf(activity).getNextStartedActivity();
        // The share intent is wrapped in a chooser; the real send intent sits in EXTRA_INTENT.
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, share.getAction());
        ArrayList<Uri> streams = share.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        // Only one stream: Savings has no rows, so it gets no file and is named in a toast
        // instead.
        assertEquals(1, streams.size());
        assertEquals("com.bramerex.checkbook.android.fileprovider", streams.get(0).getAuthority());
        assertTrue(ShadowToast.getTextOfLatestToast().contains("Savings"));

        // The file name joins the account name with the first and last transaction dates in the
        // chosen format.
        File csv = new File(activity.getFilesDir(), "export/Checking_2025-03-01_2025-03-02.csv");
        List<String> lines = Files.readAllLines(csv.toPath());
        // One header line plus the two transactions.
        assertEquals(3, lines.size());
        assertTrue(lines.get(0).startsWith("\"Date\",\"Balance\",\"Amount\""));
        // The running balance after the shop row is 100 - 30.50 = 69.50; all fields are quoted.
        assertTrue(lines.contains("\"2025-03-02\",\"69.50\",\"-30.50\",\"Payment\",\"Uncleared\",\"Shop\",\"Food\",\"\",\"\""));
    }

    @Test
    public void dateRangeWithoutRowsAndNoTickedAccountAreRefused() {
        shadowOf(activity).clickMenuItem(R.id.action_export);
        // With nothing ticked, the export is refused before any work starts, so no idle is needed.
        assertEquals(activity.getString(R.string.select_account), ShadowToast.getTextOfLatestToast());
        accounts.setItemChecked(0, true);
        shadowOf(activity).clickMenuItem(R.id.action_export);
        idle();
        assertEquals(activity.getString(R.string.no_data_to_export), ShadowToast.getTextOfLatestToast());
        // No rows in range means nothing is shared.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
