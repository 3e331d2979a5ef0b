package com.alibaba.baichuan.android.trade.callback;

/** Stand-in for the sign-in callback of the trade SDK. */
public interface AlibcLoginCallback {
    void onSuccess();

    void onFailure(int code, String msg);
}
