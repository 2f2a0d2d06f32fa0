package com.elnoren.mobile.login;

import android.content.Context;

import com.elnoren.mobile.user.UserInfo;

/**
 * Holds the signed-in user. Sign-in itself is not part of this program: whoever signs the user in
 * hands the user to {@link #setCurrentUser}.
 */
public class LoginManager {

    private static LoginManager instance;
    private UserInfo currentUser;

    public static synchronized LoginManager getInstance(Context context) {
        if (instance == null) {
            instance = new LoginManager();
        }
        return instance;
    }

    public void setCurrentUser(UserInfo user) {
        currentUser = user;
    }

    public UserInfo getCurrentUser() {
        return currentUser;
    }

    public UserInfo getUserInfo() {
        return getCurrentUser();
    }
}
