package com.alibaba.baichuan.android.trade;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.alibaba.baichuan.android.trade.callback.AlibcTradeCallback;
import com.alibaba.baichuan.android.trade.model.AlibcShowParams;
import com.alibaba.baichuan.android.trade.model.AlibcTaokeParams;
import com.alibaba.baichuan.android.trade.model.TradeResult;
import com.alibaba.baichuan.android.trade.page.AlibcBasePage;

import java.util.Map;
import java.util.TreeMap;

/**
 * Stand-in for the trade SDK's page display (a billing service: it never reports a cart or a
 * payment by itself). A page's address carries the taoke params and the track params. Only a test's
 * own call hands a trade result to the callback of the page last shown.
 */
public class AlibcTrade {
    public static final int NOT_INITIALISED = -1;
    public static final int NO_PAGE = -2;
    private static AlibcTradeCallback lastCallback;

    public static void show(Activity activity, WebView webView, WebViewClient client, WebChromeClient chromeClient,
                            AlibcBasePage page, AlibcShowParams showParams, AlibcTaokeParams taokeParams,
                            Map<String, String> exParams, AlibcTradeCallback callback) {
        String url = address(page, taokeParams, exParams, callback);
        if (url == null) {
            return;
        }
        webView.setWebViewClient(client);
        webView.loadUrl(url);
    }

    public static void show(Context context, AlibcBasePage page, AlibcShowParams showParams,
                            AlibcTaokeParams taokeParams, Map<String, String> exParams, AlibcTradeCallback callback) {
        String url = address(page, taokeParams, exParams, callback);
        if (url == null) {
            return;
        }
        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    /** For tests only: the shop reports a trade of the page last shown. */
    public static void tradeSucceeded(TradeResult result) {
        lastCallback.onTradeSuccess(result);
    }

    /** For tests only: the page last shown reports a failed trade. */
    public static void tradeFailed(int code, String msg) {
        lastCallback.onFailure(code, msg);
    }

    private static String address(AlibcBasePage page, AlibcTaokeParams taokeParams, Map<String, String> exParams,
                                  AlibcTradeCallback callback) {
        if (!AlibcTradeSDK.initialised) {
            callback.onFailure(NOT_INITIALISED, "trade SDK not initialised");
            return null;
        }
        if (page == null) {
            callback.onFailure(NO_PAGE, "no page to show");
            return null;
        }
        lastCallback = callback;
        Map<String, String> query = new TreeMap<>();
        AlibcTaokeParams taoke = taokeParams != null ? taokeParams : AlibcTradeSDK.taokeParams;
        if (taoke != null) {
            query.put("pid", taoke.pid);
            if (!TextUtils.isEmpty(taoke.unionId)) {
                query.put("unionId", taoke.unionId);
            }
            if (!TextUtils.isEmpty(taoke.subPid)) {
                query.put("subPid", taoke.subPid);
            }
        }
        if (AlibcTradeSDK.isvCode != null) {
            query.put("isv_code", AlibcTradeSDK.isvCode);
        }
        if (exParams != null) {
            query.putAll(exParams);
        }
        Uri.Builder builder = Uri.parse(page.getUrl()).buildUpon();
        for (Map.Entry<String, String> entry : query.entrySet()) {
            builder.appendQueryParameter(entry.getKey(), entry.getValue());
        }
        return builder.build().toString();
    }
}
