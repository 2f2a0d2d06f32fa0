package com.elnoren.mobile.login;

import android.content.Context;

import com.elnoren.mobile.user.UserInfo;

/**
 * The account of the signed-in user, as kept by {@link LoginManager}.
 */
public class AccountManager {

    private final Context context;

    private AccountManager(Context context) {
        this.context = context;
    }

    public static AccountManager getInstance(Context context) {
        return new AccountManager(context);
    }

    public UserInfo getAccount() {
        return LoginManager.getInstance(context).getCurrentUser();
    }
}
