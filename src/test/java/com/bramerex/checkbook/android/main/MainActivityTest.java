package com.bramerex.checkbook.android.main;

import static com.bramerex.checkbook.android.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.bramerex.checkbook.android.R;
import com.bramerex.checkbook.android.accounts.AccountAddActivity;
import com.bramerex.checkbook.android.transactions.TransactionAddActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Before
    public void setUp() throws Exception {
        reset();
    }

    @Test
    public void firstStartOffersToCreateAnAccount() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        View create = activity.findViewById(R.id.createAccountView);
        assertEquals(View.VISIBLE, create.getVisibility());
        create.performClick();
        assertEquals(AccountAddActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void addedTransactionShowsInLedgerAndBalance() {
        int account = account("Checking");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(activity).clickMenuItem(R.id.action_add);
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(TransactionAddActivity.class.getName(), started.intent.getComponent().getClassName());
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK,
                transaction(25.5, "20261201120000", "Shop", false));
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = activity.findViewById(R.id.listViewMain);
        assertEquals(1, list.getAdapter().getCount());
        assertTrue(((TextView) activity.findViewById(R.id.balanceView)).getText().toString().contains("25.50"));
    }
}
