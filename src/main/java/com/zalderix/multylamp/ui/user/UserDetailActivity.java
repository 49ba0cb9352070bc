/*
 * Shows the name and email of the User passed as the "user" extra above a Log out button, or the
 * TokenNull text when the user has no name; both views are built in code.
 */
package com.zalderix.multylamp.ui.user;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalderix.multylamp.WIFI_AWS_IOT_Jellyfish.R;
import com.zalderix.multylamp.entity.User;
import com.zalderix.multylamp.helper.PrefsUtil;
import com.zalderix.multylamp.ui.activity.BaseActivity;

/**
 * The account given as the "user" extra; Log out forgets the saved accounts and shows the login.
 */
public class UserDetailActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        User user = (User) getIntent().getSerializableExtra("user");
        TextView info = new TextView(this);
        info.setText(user.getName() == null ? getString(R.string.TokenNull) : user.getName() + "\n" + user.getEmail());
        Button logout = new Button(this);
        logout.setText(R.string.Logout);
        logout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Writing an empty string under the key that SubAccountManager reads leaves it
                // with an empty account list, so the next launch cannot log in without asking.
                PrefsUtil.putString(UserDetailActivity.this, "subAccounts", "");
                Intent intent = new Intent(UserDetailActivity.this, LoginAndRegActivity.class);
                // CLEAR_TASK together with NEW_TASK discards every activity of the task, so the
                // login screen is the only one left and Back cannot return to this account.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
            }
        });
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(32, 32, 32, 32);
        layout.addView(info);
        layout.addView(logout);
        setContentView(layout);
    }
}
