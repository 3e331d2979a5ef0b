package com.alibaba.baichuan.android.trade;

import android.content.Context;

import com.alibaba.baichuan.android.trade.callback.AlibcTradeInitCallback;
import com.alibaba.baichuan.android.trade.model.AlibcTaokeParams;

/**
 * Stand-in for the trade SDK, which no registry serves: it keeps the initialised state and the
 * taoke params and ISV code that the pages shown later carry.
 */
public class AlibcTradeSDK {
    static boolean initialised;
    static AlibcTaokeParams taokeParams;
    static String isvCode;

    public static void asyncInit(Context context, AlibcTradeInitCallback callback) {
        // Always succeeds at once and synchronously, while the SDK initialises asynchronously and
        // can report onFailure.
        initialised = true;
        callback.onSuccess();
    }

    public static void setTaokeParams(AlibcTaokeParams params) {
        taokeParams = params;
    }

    public static void setISVCode(String code) {
        isvCode = code;
    }

    public static void destory() {
        initialised = false;
        taokeParams = null;
        isvCode = null;
    }
}
