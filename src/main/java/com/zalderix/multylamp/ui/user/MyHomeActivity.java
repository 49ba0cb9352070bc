/*
 * Lists the names of the accounts saved by SubAccountManager, newest login first, in a plain
 * ListView built in code with no layout file.
 */
package com.zalderix.multylamp.ui.user;

import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.zalderix.multylamp.ui.activity.BaseActivity;
import com.zalderix.multylamp.ui.user.account.SubAccountManager;

import java.util.ArrayList;
import java.util.List;

/**
 * The accounts that have logged in to this home on this phone.
 */
public class MyHomeActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        List<String> names = new ArrayList<>();
        // The names are copied out because ArrayAdapter shows each item's toString; with nothing
        // saved, the list is simply empty.
        for (SubAccountManager.Account account : new SubAccountManager(this).users) {
            names.add(account.getName());
        }
        ListView list = new ListView(this);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, names));
        setContentView(list);
    }
}
