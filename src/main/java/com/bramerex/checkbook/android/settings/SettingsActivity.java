/*
 * Builds the settings screen, where the text, small text and icon of each row all open the same
 * target screen. The recurrent, export and password rows get listeners only when a flag read from
 * the database is true or the stored freeTrial preference is set. Settings data comes from a
 * TinyDB preference store and from the DBController singleton, which is opened before every read.
 * onStart and processPassword both read the password column: onStart uses it to update the
 * checkbox, and processPassword uses it to choose between the add and remove screens. The accounts
 * and customize rows also set the launching intent as this activity's result.
 */
package com.bramerex.checkbook.android.settings;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.NavUtils;

import com.bramerex.checkbook.android.R;
import com.bramerex.checkbook.android.about.AboutActivity;
import com.bramerex.checkbook.android.accounts.AccountsActivity;
import com.bramerex.checkbook.android.categories.CategoriesActivity;
import com.bramerex.checkbook.android.customize.CustomizeActivity;
import com.bramerex.checkbook.android.database.DBController;
import com.bramerex.checkbook.android.export.ExportActivity;
import com.bramerex.checkbook.android.main.MainActivity;
import com.bramerex.checkbook.android.names.NamesActivity;
import com.bramerex.checkbook.android.password.PasswordActivity;
import com.bramerex.checkbook.android.password.PasswordActivityAdd;
import com.bramerex.checkbook.android.password.PasswordActivityRemove;
import com.bramerex.checkbook.android.recurrent.RecurrentActivity;
import com.bramerex.checkbook.android.tinyDB.TinyDB;

public class SettingsActivity extends PasswordActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        Toolbar toolbar = findViewById(R.id.toolbar);
        // The toolbar must be installed as the support action bar before getSupportActionBar can
        // return it. Enabling home-as-up makes the arrow deliver android.R.id.home to
        // onOptionsItemSelected.
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null)
            actionBar.setDisplayHomeAsUpEnabled(true);

        TinyDB settings = new TinyDB(this.getApplicationContext());
        DBController dbController = DBController.getInstance(this);
        // openDB runs before any getColumnGeneral read; onStart and processPassword repeat it on
        // the same singleton.
        dbController.openDB();

        TextView exportPremiumTextView = findViewById(R.id.exportPremiumTextView);
        TextView recurrentPremiumTextView = findViewById(R.id.recurrentPremiumTextView);
        TextView passwordPremiumTextView = findViewById(R.id.passwordPremiumTextView);
        CheckBox passwordCheckBox = findViewById(R.id.passwordCheckBox);

        // display or not premium labels
        boolean upgraded = Boolean.parseBoolean(dbController.getColumnGeneral("column_general_six"));
        // freeTrial is false when it was never stored. The upgraded flag above is true only when
        // the column holds the text "true" in any letter case; anything else, including null,
        // gives false. Either one unlocks the premium rows below.
        final boolean freeTrial = settings.getBoolean("freeTrial", false);
        // The export and recurrent labels become INVISIBLE and keep their space, while the
        // password label is GONE. The checkbox's existing params get ALIGN_PARENT_RIGHT added, and
        // they must be set again with setLayoutParams for the rule to apply.
        if (upgraded) {
            exportPremiumTextView.setVisibility(View.INVISIBLE);
            recurrentPremiumTextView.setVisibility(View.INVISIBLE);
            passwordPremiumTextView.setVisibility(View.GONE);
            RelativeLayout.LayoutParams rlp = (RelativeLayout.LayoutParams) passwordCheckBox.getLayoutParams();
            rlp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            passwordCheckBox.setLayoutParams(rlp);
        }

        // names activity table
        TextView payeeTextView = findViewById(R.id.payeeTextView);
        // Each part of a row has its own listener with the same target, so a tap anywhere on the
        // row opens the names screen. The rows below follow the same pattern.
        payeeTextView.setOnClickListener(v -> startActivity(new Intent(SettingsActivity.this,
                NamesActivity.class)));
        TextView payeeSmallTextView = findViewById(R.id.payeeSmallTextView);
        payeeSmallTextView.setOnClickListener(v -> startActivity(new Intent(SettingsActivity.this,
                NamesActivity.class)));
        ImageView payeeImageView = findViewById(R.id.imageViewPayee);
        payeeImageView.setOnClickListener(v -> startActivity(new Intent(SettingsActivity.this,
                NamesActivity.class)));

        // categories and subcategories activity table
        TextView categoryTextView = findViewById(R.id.categoryTextView);
        categoryTextView.setOnClickListener(v -> startActivity(new Intent(SettingsActivity.this,
                CategoriesActivity.class)));
        TextView categorySmallTextView = findViewById(R.id.categorySmallTextView);
        categorySmallTextView.setOnClickListener(v -> startActivity(new Intent(SettingsActivity.this,
                CategoriesActivity.class)));
        ImageView categoryImageView = findViewById(R.id.imageViewCategory);
        categoryImageView.setOnClickListener(v -> startActivity(
                new Intent(SettingsActivity.this, CategoriesActivity.class)));

        // accounts activity table
        TextView accountTextView = findViewById(R.id.accountTextView);
        // Besides opening the accounts screen, this adds accountAccess=true to the intent that
        // launched settings and stores it as a RESULT_OK result. The caller only receives it once
        // this activity finishes.
        accountTextView.setOnClickListener(v -> {
            startActivity(new Intent(SettingsActivity.this,
                    AccountsActivity.class));
            Intent intent = getIntent();
            intent.putExtra("accountAccess", true);
            setResult(Activity.RESULT_OK, intent);});
        TextView accountSmallTextView = findViewById(R.id.accountSmallTextView);
        accountSmallTextView.setOnClickListener(v -> {
            startActivity(new Intent(SettingsActivity.this,
                    AccountsActivity.class));
            Intent intent = getIntent();
            intent.putExtra("accountAccess", true);
            setResult(Activity.RESULT_OK, intent);
        });
        ImageView accountImageView = findViewById(R.id.imageViewAccount);
        accountImageView.setOnClickListener(v -> {
            startActivity(new Intent(SettingsActivity.this, AccountsActivity.class));
            Intent intent = getIntent();
            intent.putExtra("accountAccess", true);
            setResult(Activity.RESULT_OK, intent);
        });

        // rate label
        TextView rateTextView = findViewById(R.id.rateTextView);
        rateTextView.setOnClickListener(v -> launchRateIntent());
        ImageView rateImageView = findViewById(R.id.imageViewRate);
        rateImageView.setOnClickListener(v -> launchRateIntent());
        TextView rateSmallTextView = findViewById(R.id.rateSmallTextView);
        rateSmallTextView.setOnClickListener(v -> launchRateIntent());

        // about label
        TextView aboutTextView = findViewById(R.id.aboutTextView);
        aboutTextView.setOnClickListener(v -> launchAboutIntent());
        ImageView aboutImageView = findViewById(R.id.imageViewAbout);
        aboutImageView.setOnClickListener(v -> launchAboutIntent());
        TextView aboutSmallTextView = findViewById(R.id.aboutSmallTextView);
        aboutSmallTextView.setOnClickListener(v -> launchAboutIntent());

        // recurrent labels
        TextView titleRecurrentTextView = findViewById(R.id.recurrentTextView);
        // Without the upgraded flag or a free trial, these rows get no listener, so tapping them
        // does nothing. The export and password rows below use the same condition.
        if (upgraded || freeTrial)
            titleRecurrentTextView.setOnClickListener(v -> startActivity(new Intent(SettingsActivity.this,
                    RecurrentActivity.class)));
        TextView titleRecurrentSmallTextView = findViewById(R.id.recurrentSmallTextView);
        if (upgraded || freeTrial)
            titleRecurrentSmallTextView.setOnClickListener(v -> startActivity(new Intent(SettingsActivity.this,
                    RecurrentActivity.class)));
        ImageView imageViewRecurrent = findViewById(R.id.imageViewRecurrent);
        if (upgraded || freeTrial)
            imageViewRecurrent.setOnClickListener(v -> startActivity(new Intent(SettingsActivity.this,
                    RecurrentActivity.class)));

        // export CSV labels
        TextView exportCSVTextView = findViewById(R.id.exportCSVTextView);
        if (upgraded || freeTrial)
            exportCSVTextView.setOnClickListener(v -> exportIntent());
        TextView exportCSVSmallTextView = findViewById(R.id.exportCSVSmallTextView);
        if (upgraded || freeTrial)
            exportCSVSmallTextView.setOnClickListener(v -> exportIntent());
        ImageView exportCSVImageView = findViewById(R.id.imageViewExportCSV);
        if (upgraded || freeTrial)
            exportCSVImageView.setOnClickListener(v -> exportIntent());

        // password labels
        TextView passwordTextView = findViewById(R.id.passwordTextView);
        if (upgraded || freeTrial)
            passwordTextView.setOnClickListener(v -> processPassword());
        TextView passwordSmallTextView = findViewById(R.id.passwordSmallTextView);
        if (upgraded || freeTrial)
            passwordSmallTextView.setOnClickListener(v -> processPassword());
        ImageView passwordImageView = findViewById(R.id.imageViewPassword);
        if (upgraded || freeTrial)
            passwordImageView.setOnClickListener(v -> processPassword());
        // For unlocked users, a click opens a password screen through processPassword, and onStart
        // later resets the check state from the stored value. Otherwise every check is undone at
        // once, so the box cannot stay checked, even when onStart calls setChecked(true).
        if (upgraded || freeTrial)
            passwordCheckBox.setOnClickListener(v -> processPassword());
        else
            passwordCheckBox.setOnCheckedChangeListener((cb, isChecked) -> cb.setChecked(false));

        // customize labels
        TextView customizeTextView = findViewById(R.id.customizeTextView);
        // Uses the same result pattern as the accounts rows. Because each listener writes to the
        // object from getIntent, tapping both kinds of row leaves both extras on the result.
        customizeTextView.setOnClickListener(v -> {
            startActivity(new Intent(SettingsActivity.this, CustomizeActivity.class));
            Intent intent = getIntent();
            intent.putExtra("customizeAccess", true);
            setResult(Activity.RESULT_OK, intent);});
        TextView customizeSmallTextView = findViewById(R.id.customizeSmallTextView);
        customizeSmallTextView.setOnClickListener(v -> {
            startActivity(new Intent(SettingsActivity.this, CustomizeActivity.class));
            Intent intent = getIntent();
            intent.putExtra("customizeAccess", true);
            setResult(Activity.RESULT_OK, intent);});
        ImageView customizeImageView = findViewById(R.id.imageViewCustomize);
        customizeImageView.setOnClickListener(v -> {
            startActivity(new Intent(SettingsActivity.this, CustomizeActivity.class));
            Intent intent = getIntent();
            intent.putExtra("customizeAccess", true);
            setResult(Activity.RESULT_OK, intent);});
    }

    @Override
    public void onStart() {
        super.onStart();

        // onStart also runs when the user returns from the add or remove password screen. Reading
        // the column again here keeps the checkbox in sync: it is checked for any stored value
        // other than "-1".
        DBController dbController = DBController.getInstance(this);
        dbController.openDB();
        String passwordStr = dbController.getColumnGeneral("column_general_eight");
        CheckBox passwordCheckBox = findViewById(R.id.passwordCheckBox);
        passwordCheckBox.setChecked(!passwordStr.contentEquals("-1"));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The parent class handles the up arrow first. If it returns false, the declared parent
        // activity intent is used, or MainActivity when none is declared.
        if (item.getItemId() == android.R.id.home) {
            if (!super.onOptionsItemSelected(item)) {
                Intent upIntent = getParentActivityIntent();
                if (upIntent == null) {
                    upIntent = new Intent(this, MainActivity.class);
                }
                // With CLEAR_TOP and SINGLE_TOP together, an existing instance of the target in
                // the task is reused and the screens above it are cleared, instead of a new
                // instance being created. navigateUpTo then finishes this activity.
                upIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                upIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

                NavUtils.navigateUpTo(this, upIntent);
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public void exportIntent() {
        startActivity(new Intent(this, ExportActivity.class));
    }

    private void processPassword() {
        DBController controller = DBController.getInstance(this);
        controller.openDB();
        // The value "-1" opens the add-password screen, and any other value opens the remove
        // screen. The column is read at tap time, so the choice follows the latest stored value.
        String pwString = controller.getColumnGeneral("column_general_eight");
        if (pwString.contentEquals("-1"))
            startActivity(new Intent(this, PasswordActivityAdd.class));
        else
            startActivity(new Intent(this, PasswordActivityRemove.class));
    }

    private void launchRateIntent() {
        // The package name makes the market: link point to this app's own store listing.
        Uri uri = Uri.parse("market://details?id=" + this.getPackageName());
        Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
        // To count with Play market backstack, After pressing back button,
        // to taken back to our application, we need to add following flags to intent.
        goToMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY |
                Intent.FLAG_ACTIVITY_NEW_DOCUMENT |
                Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
        // An empty list from queryIntentActivities means no installed app handles market: links.
        // In that case startActivity would throw ActivityNotFoundException, so the web store
        // address is opened instead.
        if (this.getPackageManager().queryIntentActivities(goToMarket, 0).size() > 0)
            startActivity(goToMarket);
        else { // market app wasn't available, open Google Play website inside the browser
            Uri address = Uri.parse("http://play.google.com/store/apps/details?id="
                    + this.getPackageName());
            // The browser intent gets the same flags as the market intent, so both paths behave
            // alike when the user presses back.
            Intent openInBrowser = new Intent(Intent.ACTION_VIEW, address);
            openInBrowser.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY |
                    Intent.FLAG_ACTIVITY_NEW_DOCUMENT |
                    Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
            startActivity(openInBrowser);
        }
    }

    private void launchAboutIntent() {
        Intent intent = new Intent(SettingsActivity.this, AboutActivity.class);
        startActivity(intent);
    }
}
