/*
 * Lets the user set a password. The save item reads the password field and its confirmation,
 * refuses an empty or mismatched entry with a toast, and otherwise writes the password into the
 * general settings through DBController, marks the app unlocked and closes. Marking it unlocked
 * matters because the stored value is no longer "-1", so PasswordActivity would otherwise ask for
 * the new password as soon as the screen behind this one starts again.
 */
package com.bramerex.checkbook.android.password;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import com.bramerex.checkbook.android.R;
import com.bramerex.checkbook.android.database.DBController;

/**
 * Stores a new password, entered twice.
 */
public class PasswordActivityAdd extends PasswordActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout holds both password fields; the remove screen uses the same layout and hides
        // the confirmation field.
        setContentView(R.layout.activity_password);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null)
            actionBar.setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Uses the accounts save menu, whose action_save item is handled below.
        getMenuInflater().inflate(R.menu.menu_accounts_save, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_save) {
            String password = ((EditText) findViewById(R.id.passwordEditText)).getText().toString();
            String confirm = ((EditText) findViewById(R.id.passwordConfirmEditText)).getText().toString();
            // An empty password is refused before the fields are compared, so an empty string is
            // never stored.
            if (password.isEmpty()) {
                Toast.makeText(this, R.string.please_enter_password, Toast.LENGTH_LONG).show();
            } else if (!password.contentEquals(confirm)) {
                Toast.makeText(this, R.string.passwords_dont_match, Toast.LENGTH_LONG).show();
            } else {
                DBController dbController = DBController.getInstance(this);
                dbController.openDB();
                dbController.updateColumnGeneral(DBController.COLUMN_SECPIN, password);
                setUnlocked();
                finish();
            }
            return true;
        } else if (item.getItemId() == android.R.id.home) {
            // Up navigation only closes the screen and leaves the stored password as it was.
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
