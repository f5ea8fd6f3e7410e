/*
 * Removes the password. Only one field is shown, and on save its text is compared with the stored
 * password. A match writes "-1" back, the value PasswordActivity reads as no password, and closes
 * the screen. A miss shows a toast and keeps the screen open for another try.
 */
package com.bramerex.checkbook.android.password;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import com.bramerex.checkbook.android.R;
import com.bramerex.checkbook.android.database.DBController;

/**
 * Removes the stored password once it is entered again.
 */
public class PasswordActivityRemove extends PasswordActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_password);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null)
            actionBar.setDisplayHomeAsUpEnabled(true);
        // Hides the confirmation field of the shared layout, because only the current password is
        // needed here.
        findViewById(R.id.passwordConfirmEditText).setVisibility(View.GONE);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_accounts_save, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_save) {
            String password = ((EditText) findViewById(R.id.passwordEditText)).getText().toString();
            DBController dbController = DBController.getInstance(this);
            // The database is opened before it is read, as in every other settings access in these
            // screens.
            dbController.openDB();
            // An empty entry is not refused here; it matches only if the stored value is also
            // empty.
            if (password.contentEquals(dbController.getColumnGeneral(DBController.COLUMN_SECPIN))) {
                dbController.updateColumnGeneral(DBController.COLUMN_SECPIN, "-1");
                finish();
            } else {
                Toast.makeText(this, R.string.wrong_password, Toast.LENGTH_LONG).show();
            }
            return true;
        } else if (item.getItemId() == android.R.id.home) {
            // Up navigation closes the screen and leaves the password stored.
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
