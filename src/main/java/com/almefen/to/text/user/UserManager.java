/*
 * Lazily created singleton that loads the saved user once, on the first getInstance, and then
 * serves it from memory. saveUser and clearUser change the in-memory user at once and queue the
 * preference write with apply.
 */
package com.almefen.to.text.user;

import android.content.SharedPreferences;

import com.almefen.to.text.App;
import com.almefen.to.text.loginAndVip.model.User;
import com.google.gson.Gson;

/** Keeps the signed-in user, saved as Gson JSON in SharedPreferences across restarts. */
public class UserManager {
    private static final String KEY_USER = "cur_user";
    private static UserManager instance;
    private final SharedPreferences prefs;
    private final Gson gson = new Gson();
    private User curUser;

    private UserManager() {
        // Needs App.onCreate to have run, since it reads the static App instance; mode 0 is
        // private.
        prefs = App.getContext().getSharedPreferences("user", 0);
        String json = prefs.getString(KEY_USER, null);
        if (json != null) {
            curUser = gson.fromJson(json, User.class);
        }
    }

    public static synchronized UserManager getInstance() {
        if (instance == null) {
            instance = new UserManager();
        }
        return instance;
    }

    public boolean isLogin() {
        return curUser != null;
    }

    public boolean isVip() {
        // Not signed in counts as not VIP.
        return curUser != null && curUser.getIsVip() == 1;
    }

    public User getCurUser() {
        return curUser;
    }

    public void saveUser(User user) {
        // Replaces the whole stored record, not single fields.
        curUser = user;
        prefs.edit().putString(KEY_USER, gson.toJson(user)).apply();
    }

    public void clearUser() {
        curUser = null;
        prefs.edit().remove(KEY_USER).apply();
    }
}
