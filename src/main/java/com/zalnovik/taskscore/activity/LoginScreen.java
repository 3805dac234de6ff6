/*
 * One form handles both login and registration: the confirm-password field's visibility is the
 * mode, which change_action toggles, and action validates input for that mode, hands email and
 * password to SyncService and closes the screen. When Constants.PRO is false, creation also shows
 * a blocking dialog that offers the pro download.
 */
package com.zalnovik.taskscore.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.zalnovik.taskscore.R;
import com.zalnovik.taskscore.sync.SyncService;
import com.zalnovik.taskscore.sync.User;
import com.zalnovik.taskscore.util.Constants;

public class LoginScreen extends BaseActivity {

    Button mAction, mChangeAction;
    EditText mEmail, mPassword, mConfirmPassword;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.loginscreen);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null)
            actionBar.hide();

        mEmail = (EditText) findViewById(R.id.email);
        mPassword = (EditText) findViewById(R.id.password);
        mConfirmPassword = (EditText) findViewById(R.id.passwordConfirm);
        mAction = (Button) findViewById(R.id.action);
        mChangeAction = (Button) findViewById(R.id.change_action);

        String email = new User(this).getEmail();
        if (email.length() == 0) {
            // change_action ignores its view argument, so null is fine here; with no saved email
            // the form is switched once from the layout's initial mode.
            change_action(null);
        } else {
            mEmail.setText(email);
        }

        downloadPro();
    }
    
    public void downloadPro() {
        if (!Constants.PRO) {
            // setCancelable(false) means back cannot dismiss the dialog, and both buttons finish
            // the screen, so without PRO the form cannot be used.
            new AlertDialog.Builder(this)
                .setCancelable(false)
                .setMessage(R.string.download_tasks_pro)
                .setNegativeButton(R.string.close, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }
                    }
                )
                .setPositiveButton(R.string.download, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            startActivity(new Intent(Intent.ACTION_VIEW,
                                    Uri.parse("http://play.google.com/store/apps/details?id=com.ixvalor.taskspro")));
                            finish();
                        }
                    }
                )
                .show();
        }
    }

    public void change_action(View view) {
        // GONE means login mode; each call swaps the field's visibility and both button labels
        // together, so the action button names the current mode and the other button names the
        // alternative.
        if (mConfirmPassword.getVisibility() == View.GONE) {
            mConfirmPassword.setVisibility(View.VISIBLE);
            mChangeAction.setText(R.string.login);
            mAction.setText(R.string.signup);
        } else {
            mConfirmPassword.setVisibility(View.GONE);
            mChangeAction.setText(R.string.signup);
            mAction.setText(R.string.login);
        }
    }

    public void action(View view) {

        // Only the email is trimmed; passwords are taken as typed, so leading or trailing spaces
        // count.
        String email    = mEmail.getText().toString().trim();
        String pass     = mPassword.getText().toString();
        String confirm  = mConfirmPassword.getText().toString();

        if (mConfirmPassword.getVisibility() == View.GONE) {
            // Login

            if ("".equals(email) || "".equals(pass)) return;

            SyncService.startLogin(this, email, pass);

        } else {
            // Register

            if ("".equals(email)) return;

            // Registration needs at least 6 characters: a 5-character password stops here with a
            // toast, while a 6-character one goes on to the match check.
            if (pass.length() < 6) {
                Toast.makeText(this, R.string.password_too_short, Toast.LENGTH_SHORT).show();
                return;
            }

            if (!pass.equals(confirm)) {
                Toast.makeText(this, R.string.passwords_not_match, Toast.LENGTH_SHORT).show();
                return;
            }

            SyncService.startRegister(this, email, pass);
        }

        // Reached only after a start call; every early return above keeps the screen open so the
        // user can correct the input.
        finish();

    }

}
