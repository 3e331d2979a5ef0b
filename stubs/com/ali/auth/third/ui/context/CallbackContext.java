package com.ali.auth.third.ui.context;

import android.content.Intent;

import com.alibaba.baichuan.android.trade.adapter.login.AlibcLogin;

/** Stand-in for the sign-in SDK's result hook: the sign-in page's result comes back here. */
public class CallbackContext {
    public static void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == AlibcLogin.REQUEST_CODE) {
            AlibcLogin.getInstance().onLoginResult(resultCode, data);
        }
    }
}
