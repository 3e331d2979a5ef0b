package com.alibaba.baichuan.android.trade.adapter.login;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.ali.auth.third.core.broadcast.LoginAction;
import com.ali.auth.third.core.model.Session;
import com.ali.auth.third.login.callback.LogoutCallback;
import com.alibaba.baichuan.android.trade.callback.AlibcLoginCallback;

/**
 * Stand-in for the sign-in service: showLogin opens the sign-in page for a result, and that result
 * comes back through CallbackContext.onActivityResult. RESULT_OK with an account starts the session.
 */
public class AlibcLogin {
    public static final int REQUEST_CODE = 0xA11;
    public static final String LOGIN_PAGE = "http://localhost/login";
    private static final AlibcLogin INSTANCE = new AlibcLogin();
    private Session session;
    private Activity loginActivity;
    private AlibcLoginCallback loginCallback;

    public static AlibcLogin getInstance() {
        return INSTANCE;
    }

    public void showLogin(Activity activity, AlibcLoginCallback callback) {
        loginActivity = activity;
        loginCallback = callback;
        activity.startActivityForResult(new Intent(Intent.ACTION_VIEW, Uri.parse(LOGIN_PAGE)), REQUEST_CODE);
    }

    /** The sign-in page's result, with the account as extras openId, openSid, nick, avatarUrl. */
    public void onLoginResult(int resultCode, Intent data) {
        AlibcLoginCallback callback = loginCallback;
        loginCallback = null;
        if (callback == null) {
            return;
        }
        if (resultCode != Activity.RESULT_OK || data == null) {
            callback.onFailure(resultCode, "sign-in not completed");
            return;
        }
        Session account = new Session();
        account.openId = data.getStringExtra("openId");
        account.openSid = data.getStringExtra("openSid");
        account.nick = data.getStringExtra("nick");
        account.avatarUrl = data.getStringExtra("avatarUrl");
        session = account;
        Intent notify = new Intent(LoginAction.NOTIFY_LOGIN_SUCCESS.name());
        notify.setPackage(loginActivity.getPackageName());
        loginActivity.sendBroadcast(notify);
        callback.onSuccess();
    }

    public Session getSession() {
        return session;
    }

    public boolean isLogin() {
        return session != null;
    }

    public void logout(Context context, LogoutCallback callback) {
        session = null;
        callback.onSuccess();
    }
}
