/*
 * Checks that the currency and auto-decimal choices made on the customize screen reach other code.
 * The affected places are the selected-currency label, NumberUtil's currency format, and how a new
 * TransactionAddActivity rewrites digits typed into its amount field. Each test starts from a
 * reset app with one account. The currency dialog is clicked at the position of a Locale in
 * NumberUtil.getAllLocaleCurrencies(), so that list must match the dialog's item order.
 */
package com.bramerex.checkbook.android.customize;

import static com.bramerex.checkbook.android.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.bramerex.checkbook.android.R;
import com.bramerex.checkbook.android.transactions.TransactionAddActivity;
import com.bramerex.checkbook.android.utils.NumberUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class CustomizeActivityTest {

    private CustomizeActivity activity;

    @Before
    public void setUp() throws Exception {
        reset();
        startApp();
        account("Checking");
        activity = Robolectric.buildActivity(CustomizeActivity.class).setup().get();
    }

    @Test
    public void chosenCurrencyChangesHowAmountsAreShown() {
        // With no choice made, the label shows the US dollar code and symbol.
        assertEquals("USD $", ((TextView) activity.findViewById(R.id.currencySelectedTextView)).getText().toString());
        activity.findViewById(R.id.currencyTextView).performClick();
        // indexOf returns -1 if the list lacks this locale, and the click below would then miss.
        int japan = NumberUtil.getAllLocaleCurrencies().indexOf(Locale.JAPAN);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, japan, japan);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("JPY ￥", ((TextView) activity.findViewById(R.id.currencySelectedTextView)).getText().toString());
        // The yen has no fraction digits, so 1234 formats as ￥1,234 with no decimal part.
        assertEquals("￥1,234", NumberUtil.getCurrencyFormat(context()).format(1234));
    }

    @Test
    public void amountsAreTypedWithTheCurrencySeparator() {
        activity.findViewById(R.id.currencyTextView).performClick();
        int swiss = NumberUtil.getAllLocaleCurrencies().indexOf(new Locale("fr", "CH"));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, swiss, swiss);
        shadowOf(Looper.getMainLooper()).idle();
        // A new add screen reads the stored currency when it is built, so it must be created after
        // the choice.
        TransactionAddActivity add = Robolectric.buildActivity(TransactionAddActivity.class).setup().get();
        EditText money = add.findViewById(R.id.moneyTransactionView);
        money.setText("1250");
        // Typed digits are read as cents: 1250 becomes 12.50, using the separator of the chosen
        // Swiss French currency.
        assertEquals("12.50", money.getText().toString());
    }

    @Test
    public void autoDecimalChangesHowAmountsAreTyped() {
        activity.findViewById(R.id.autoDecimalTextView).performClick();
        // Tapping the main row turns auto-decimal off, and a new amount field then starts empty.
        assertFalse(db().isAutoDecimal());
        TransactionAddActivity plain = Robolectric.buildActivity(TransactionAddActivity.class).setup().get();
        assertEquals("", ((EditText) plain.findViewById(R.id.moneyTransactionView)).getText().toString());
        activity.findViewById(R.id.autoDecimalSmallTextView).performClick();
        // The small row turns it back on.
        assertTrue(db().isAutoDecimal());
        TransactionAddActivity auto = Robolectric.buildActivity(TransactionAddActivity.class).setup().get();
        EditText money = auto.findViewById(R.id.moneyTransactionView);
        money.setText("123456");
        // 123456 is shifted two places and grouped: 1,234.56.
        assertEquals("1,234.56", money.getText().toString());
    }
}
