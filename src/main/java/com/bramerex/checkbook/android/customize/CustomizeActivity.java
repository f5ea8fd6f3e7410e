/*
 * Settings screen for the currency and the auto-decimal option, both read from and written to the
 * shared DBController. The chosen currency is stored as a Gson-serialized Locale in
 * "column_general_seven". onCreate shows its code and symbol, and any of the three currency labels
 * opens a single-choice dialog of locales. A pick updates the label, rewrites the stored JSON and
 * closes the dialog. The auto-decimal switch saves each change, and its two labels toggle it
 * through the same listener.
 */
package com.bramerex.checkbook.android.customize;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.NavUtils;

import com.google.gson.Gson;
import com.bramerex.checkbook.android.R;
import com.bramerex.checkbook.android.database.DBController;
import com.bramerex.checkbook.android.password.PasswordActivity;
import com.bramerex.checkbook.android.settings.SettingsActivity;
import com.bramerex.checkbook.android.utils.NumberUtil;

import java.util.ArrayList;
import java.util.Currency;
import java.util.Locale;

public class CustomizeActivity extends PasswordActivity {

    private SwitchCompat autoDecimalSwitch;
    private DBController dataBase;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_customize);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();

        if(actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        dataBase = DBController.getInstance(this);

        // The database is opened before the stored currency and auto-decimal values are read
        // below.
        dataBase.openDB();

        TextView currencyLabel = findViewById(R.id.currencyTextView);

        currencyLabel.setOnClickListener(v -> currencyListDialog());

        TextView currencySmallLabel = findViewById(R.id.currencySmallTextView);

        currencySmallLabel.setOnClickListener(v -> currencyListDialog());

        TextView selectedCurrencyLabel = findViewById(R.id.currencySelectedTextView);

        String defaultCurrencyJSON = dataBase.getColumnGeneral("column_general_seven");
        Gson gson = new Gson();
        // Expects the column to hold a JSON Locale such as the one currencyListDialog writes with
        // toJson, so the value survives the round trip.
        Locale l = gson.fromJson(defaultCurrencyJSON, Locale.class);

        String currencyCode = Currency.getInstance(l).getCurrencyCode();
        String currencySymbol = Currency.getInstance(l).getSymbol(l);

        String selectedCurrencyValue = String.format(Locale.US, "%s %s", currencyCode, currencySymbol);

        selectedCurrencyLabel.setText(selectedCurrencyValue);

        selectedCurrencyLabel.setOnClickListener(v -> currencyListDialog());

        autoDecimalSwitch = findViewById(R.id.autoDecimalSwitchView);

        boolean autoDecimalStatus = dataBase.isAutoDecimal();

        // The state is set before the listener is attached, so showing the stored value does not
        // write it back.
        autoDecimalSwitch.setChecked(autoDecimalStatus);

        autoDecimalSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> dataBase.setAutoDecimal(isChecked));

        TextView autoDecimalLabel = findViewById(R.id.autoDecimalTextView);

        // setChecked fires the change listener above, so tapping a label also saves the new value.
        autoDecimalLabel.setOnClickListener(v -> autoDecimalSwitch.setChecked(!autoDecimalSwitch.isChecked()));

        TextView autoDecimalSmallLabel = findViewById(R.id.autoDecimalSmallTextView);

        autoDecimalSmallLabel.setOnClickListener(v -> autoDecimalSwitch.setChecked(!autoDecimalSwitch.isChecked()));

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        if (item.getItemId() == android.R.id.home) {

            // The home button is handled here only if the superclass did not consume it.
            if (!super.onOptionsItemSelected(item)) {

                Intent upIntent = getParentActivityIntent();
                // getParentActivityIntent returns null when no parent activity is declared, so the
                // settings screen is used instead.
                if (upIntent == null) {
                    upIntent = new Intent(this, SettingsActivity.class);
                }
                // CLEAR_TOP together with SINGLE_TOP returns to an existing settings instance
                // instead of stacking a new one.
                upIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                upIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                NavUtils.navigateUpTo(this, upIntent);
            }
            return true;
        }

        return super.onOptionsItemSelected(item);

    }

    private void currencyListDialog() {

        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);
        alertBuilder.setTitle(R.string.select_currency);

        ArrayList<Locale> locales = NumberUtil.getAllLocaleCurrencies();

        CurrencyAdapter currencyAdapter = new CurrencyAdapter(this, android.R.layout.simple_list_item_single_choice, locales);

        String defaultCurrencyJSON = dataBase.getColumnGeneral("column_general_seven");
        Gson gson = new Gson();
        // indexOf compares with Locale.equals. If the stored locale is not in the list it gives
        // -1, and the dialog then opens with no row checked.
        int defaultCurrencyIndex = locales.indexOf(gson.fromJson(defaultCurrencyJSON, Locale.class));

        alertBuilder.setSingleChoiceItems(currencyAdapter, defaultCurrencyIndex, (dialog, which) -> {

            // The label is looked up again because the one found in onCreate is local to that
            // method.
            TextView selectedCurrencyLabel = findViewById(R.id.currencySelectedTextView);
            Currency defaultCurrency = Currency.getInstance(locales.get(which));
            String selectedCurrencyValue = String.format(Locale.US, "%s %s", defaultCurrency.getCurrencyCode(), defaultCurrency.getSymbol(locales.get(which)));
            selectedCurrencyLabel.setText(selectedCurrencyValue);
            // The pick is stored as JSON so that onCreate and the next dialog can restore it and
            // match it against the list.
            dataBase.updateColumnGeneral("column_general_seven", new Gson().toJson(locales.get(which)));
            dialog.dismiss();

        });

        alertBuilder.setNegativeButton(R.string.cancel, (dialog, which) -> dialog.dismiss());

        alertBuilder.show();

    }

}
