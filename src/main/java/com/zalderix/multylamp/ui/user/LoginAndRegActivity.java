/*
 * Login reads the name and password at the moment of the click and hands them to AccountAuth. On
 * success the pair goes into SubAccountManager's saved list, MainActivity starts and this screen
 * finishes; on failure the info text shows the reason. Register sends the name, password and email
 * and only reports the outcome here, so the user stays on this screen to log in.
 */
package com.zalderix.multylamp.ui.user;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.zalderix.multylamp.WIFI_AWS_IOT_Jellyfish.R;
import com.zalderix.multylamp.ui.activity.BaseActivity;
import com.zalderix.multylamp.ui.activity.MainActivity;
import com.zalderix.multylamp.ui.callback.LoginCallback;
import com.zalderix.multylamp.ui.user.account.AccountAuth;
import com.zalderix.multylamp.ui.user.account.SubAccountManager;

/**
 * Logs in with a name and password, or registers a new account. After a login the account is
 * saved, so the next launch goes straight to the main screen.
 */
public class LoginAndRegActivity extends BaseActivity {
    private EditText nameEdit;
    private EditText passwordEdit;
    private EditText emailEdit;
    private TextView messageText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        nameEdit = (EditText) findViewById(R.id.name);
        passwordEdit = (EditText) findViewById(R.id.psw);
        emailEdit = (EditText) findViewById(R.id.email);
        messageText = (TextView) findViewById(R.id.info);
        // One AccountAuth serves both buttons for the life of the screen.
        final AccountAuth auth = new AccountAuth(this);
        findViewById(R.id.btnLogin).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final String name = nameEdit.getText().toString();
                final String password = passwordEdit.getText().toString();
                auth.login(name, password, new LoginCallback() {
                    @Override
                    public void onResult(boolean success, String error) {
                        if (success) {
                            // Saving moves this name to the front of the saved accounts and
                            // replaces any older entry with the same name.
                            new SubAccountManager(LoginAndRegActivity.this).save(name, password);
                            startActivity(new Intent(LoginAndRegActivity.this, MainActivity.class));
                            // Finishing removes the login screen from the back stack, so Back from
                            // MainActivity does not return here.
                            finish();
                        } else {
                            // The error text from the server or the parser is appended directly
                            // after the LoginFailed string.
                            messageText.setText(getString(R.string.LoginFailed) + error);
                        }
                    }
                });
            }
        });
        findViewById(R.id.btnRegister).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                auth.register(nameEdit.getText().toString(), passwordEdit.getText().toString(),
                        emailEdit.getText().toString(), new LoginCallback() {
                            @Override
                            public void onResult(boolean success, String error) {
                                // A successful registration neither logs in nor saves the account;
                                // only the message changes.
                                messageText.setText(success ? getString(R.string.Registered) : getString(R.string.RegisterFailed) + error);
                            }
                        });
            }
        });
    }
}
