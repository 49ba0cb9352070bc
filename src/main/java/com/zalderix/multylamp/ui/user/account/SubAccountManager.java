/*
 * Loads the saved accounts as JSON from the preferences when constructed, and rewrites the whole
 * list on every save, which is what keeps the stored value in step with the users list.
 */
package com.zalderix.multylamp.ui.user.account;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.zalderix.multylamp.helper.PrefsUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * The accounts this phone has logged in with, newest first, kept in the preferences so that the
 * next launch can log in without asking.
 */
public class SubAccountManager {
    private static final String KEY = "subAccounts";

    public static class Account {
        private final String name;
        private final String password;

        public Account(String name, String password) {
            this.name = name;
            this.password = password;
        }

        public String getName() {
            return name;
        }

        public String getPassword() {
            return password;
        }
    }

    private final Context context;
    public List<Account> users;

    public SubAccountManager(Context context) {
        this.context = context;
        String json = PrefsUtil.getString(context, KEY);
        // An empty stored value, such as the one logging out leaves, gives an empty list without
        // parsing.
        users = json.isEmpty() ? new ArrayList<Account>()
                : new Gson().<List<Account>>fromJson(json, new TypeToken<List<Account>>() {}.getType());
    }

    public void save(String name, String password) {
        // Walking backwards lets remove(i) drop every entry with this name without skipping the
        // entry that slides into position i.
        for (int i = users.size() - 1; i >= 0; i--) {
            if (users.get(i).getName().equals(name)) {
                users.remove(i);
            }
        }
        // The new entry goes in at index 0, so logging in again with an existing name moves it to
        // the front; the password is stored as given.
        users.add(0, new Account(name, password));
        PrefsUtil.putString(context, KEY, new Gson().toJson(users));
    }
}
