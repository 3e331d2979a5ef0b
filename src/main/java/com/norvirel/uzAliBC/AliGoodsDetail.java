/*
 * Displays an Alibc trade page (item, cart, orders or add-to-cart) inside a WebView under a custom
 * title bar. onCreate copies the callback contexts from the shared application delegate, then
 * showItemPage reads the options from detailContext, builds the page, taoke and tracking
 * parameters and passes them with this activity's WebView and client to AlibcTrade.show. The
 * WebView client reports page start, navigation and finish to their own callbacks and runs a
 * configured script on the first page's URL. Pages can call back through the "content" JavaScript
 * bridge to hand item ids to backDetailsContext, and trade results or failures reach detailContext
 * through okBack and retBack.
 */
package com.norvirel.uzAliBC;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ali.auth.third.ui.webview.BaseWebViewClient;
import com.alibaba.baichuan.android.trade.AlibcTrade;
import com.alibaba.baichuan.android.trade.AlibcTradeSDK;
import com.alibaba.baichuan.android.trade.callback.AlibcTradeCallback;
import com.alibaba.baichuan.android.trade.model.AlibcShowParams;
import com.alibaba.baichuan.android.trade.model.AlibcTaokeParams;
import com.alibaba.baichuan.android.trade.model.OpenType;
import com.alibaba.baichuan.android.trade.model.TradeResult;
import com.alibaba.baichuan.android.trade.page.AlibcAddCartPage;
import com.alibaba.baichuan.android.trade.page.AlibcBasePage;
import com.alibaba.baichuan.android.trade.page.AlibcDetailPage;
import com.alibaba.baichuan.android.trade.page.AlibcMyCartsPage;
import com.alibaba.baichuan.android.trade.page.AlibcMyOrdersPage;
import com.alibaba.baichuan.android.trade.page.AlibcPage;
import com.uzmap.pkg.uzcore.UZResourcesIDFinder;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class AliGoodsDetail extends Activity {
    private WebView webView;
    private ImageView back;
    private ImageView close;
    private TextView title;
    /**
     * The first finished page's URL is stored in cartHomeUrl, and the script is injected only when
     * a later load finishes at that same URL.
     */
    private boolean isFirst = true;
    private String cartHomeUrl = "";
    private RelativeLayout titleBar;
    /**
     * When hideTitleBar is true or pageTitle is non-empty, the title is not replaced by the web
     * page's title.
     */
    private boolean hideTitleBar = false;
    //头部自定义
    private String pageTitle = "";
    /**
     * When true, the system back key closes the activity at once instead of walking back through
     * the web history.
     */
    private boolean onBackPress = false;
    /**
     * Passed to WebView.loadUrl, so it runs as script only when given in javascript: URL form; an
     * empty value disables injection.
     */
    private String javaScript = "";
    /**
     * When true, the first bridge call clears javaScript and passes true as the callback's second
     * flag.
     */
    private boolean deleteJsFunction = false;

    private UZModuleContext detailContext;
    private UZModuleContext backDetailsContext;
    private UZModuleContext startContext;
    private UZModuleContext loadingContext;
    private UZModuleContext finishContext;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(UZResourcesIDFinder.getResLayoutID("ali_goods_detail_self"));
        // Must run before the WebView is used below, because it looks up the views and copies the
        // callback contexts.
        initData();
        APIModuleAliBC.aliBCApplication.setNowAliContext(this);
        // Without a detail request there is nothing to open, so a failure message is written into
        // the blank page instead.
        if (detailContext == null) {
            webView.loadUrl("javascript:{document.body.style.textAlign = 'center';document.body.innerHTML = '获取详情失败！';}");
        } else {
            showItemPage();
        }
    }

    private void initData() {
        webView = this.findViewById(UZResourcesIDFinder.getResIdID("ali_goods_webview"));
        back = this.findViewById(UZResourcesIDFinder.getResIdID("title_bar_back_button"));
        close = this.findViewById(UZResourcesIDFinder.getResIdID("title_bar_close_button"));
        title = this.findViewById(UZResourcesIDFinder.getResIdID("title_bar_title"));
        titleBar = this.findViewById(UZResourcesIDFinder.getResIdID("ali_goods_title_bar"));
        webView.getSettings().setJavaScriptEnabled(true);
        // Exposes Content to page scripts under the name "content"; onDestroy removes it under the
        // same name.
        webView.addJavascriptInterface(new Content(), "content");
        // These are copied once, so contexts set on the delegate after this activity starts are
        // not seen.
        detailContext = APIModuleAliBC.aliBCApplication.getDetailContext();
        startContext = APIModuleAliBC.aliBCApplication.getStartContext();
        loadingContext = APIModuleAliBC.aliBCApplication.getLoadingContext();
        finishContext = APIModuleAliBC.aliBCApplication.getFinishContext();
        backDetailsContext = APIModuleAliBC.aliBCApplication.getBackDetailsContext();

        // The script and the once flag are read only when a back-details callback exists;
        // otherwise javaScript stays empty and injection never happens.
        if (backDetailsContext != null) {
            javaScript = backDetailsContext.optString("javaScript");
            deleteJsFunction = backDetailsContext.optBoolean("once");
        }

        //自定义头部
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The title-bar back button steps back through the WebView history and only closes
                // the activity when there is no history left.
                if (webView.canGoBack()) {
                    webView.goBack();
                } else {
                    finish();
                }
            }
        });

        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    @Override
    protected void onDestroy() {
        // The bridge is removed before destroy, and detailContext is cleared so that a later
        // launch without a new request shows the failure message.
        if (webView != null) {
            webView.removeJavascriptInterface("content");
            webView.removeAllViews();
            webView.destroy();
        }
        APIModuleAliBC.aliBCApplication.setDetailContext(null);
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        if (onBackPress) {
            super.onBackPressed();
        } else {
            if (webView.canGoBack()) {
                webView.goBack();
            } else {
                finish();
            }
        }
    }

    /**
     * Given to AlibcTrade.show; each event callback sends status, the current title and the URL,
     * passing false as the second flag where the final trade results pass true.
     */
    private BaseWebViewClient client = new BaseWebViewClient() {

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);

            if (startContext != null) {
                JSONObject ret = new JSONObject();
                try {
                    ret.put("status", true);
                    ret.put("title", view.getTitle());
                    ret.put("url", url);
                    startContext.success(ret, false);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // The title bar follows the page title only when no fixed pageTitle was given and the
            // bar is shown.
            if (TextUtils.isEmpty(pageTitle) && !hideTitleBar) {
                title.setText(view.getTitle());
            }

            // For example, if the first load finishes at URL A, cartHomeUrl becomes A and any
            // later load finishing at A runs the script again until it is cleared.
            if (isFirst) {
                cartHomeUrl = url;
                isFirst = false;
            }

            if (backDetailsContext != null && !TextUtils.isEmpty(javaScript)) {
                if (TextUtils.equals(url, cartHomeUrl)) {
                    view.loadUrl(javaScript);
                }
            }

            if (finishContext != null) {
                JSONObject ret = new JSONObject();
                try {
                    ret.put("status", true);
                    ret.put("title", view.getTitle());
                    ret.put("url", url);
                    finishContext.success(ret, false);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            // The base client is called only after the title, script and finish callback have been
            // handled.
            super.onPageFinished(view, url);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {

            // Runs before the new URL loads, so view.getTitle() still returns the current page's
            // title.
            if (TextUtils.isEmpty(pageTitle) && !hideTitleBar) {
                title.setText(view.getTitle());
            }

            if (loadingContext != null) {
                JSONObject ret = new JSONObject();
                try {
                    ret.put("status", true);
                    ret.put("title", view.getTitle());
                    ret.put("url", url);
                    loadingContext.success(ret, false);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            // The decision on whether to override the load is left to the base client.
            return super.shouldOverrideUrlLoading(view, url);
        }
    };

    class Content {
        @JavascriptInterface
        public void backGoodsDetails(String[] itemId, String[] title) {
            if (backDetailsContext != null) {
                JSONObject ret = new JSONObject();
                try {
                    ret.put("status", true);
                    ret.put("itemId", TextUtils.join(",", itemId));
                    if (title != null) {
                        ret.put("goodsTitle", TextUtils.join(",", title));
                    }
                    // Clearing the script stops it from being injected again on later page
                    // finishes.
                    if (deleteJsFunction) {
                        javaScript = "";
                    }
                    backDetailsContext.success(ret, deleteJsFunction);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public void showItemPage() {
        if (detailContext != null) {

            String name = detailContext.optString("name");
            //加页头
            hideTitleBar = detailContext.optBoolean("hideTitleBar", false);
            pageTitle = detailContext.optString("pageTitle");
            onBackPress = detailContext.optBoolean("onBackPress");

            // INVISIBLE hides the bar but keeps its space in the layout.
            if (hideTitleBar) {
                titleBar.setVisibility(View.INVISIBLE);
            }
            if (!TextUtils.isEmpty(pageTitle)) {
                title.setText(pageTitle);
            }

            AlibcBasePage alibcBasePage = null;

            // "item" opens a full URL as a generic page when itemId starts with "http" and an item
            // detail page otherwise; "cart", "order" and "addCart" pick their own page types, and
            // any other name leaves alibcBasePage null.
            if (TextUtils.equals("item", name)) {
                String itemId = detailContext.optString("itemId");
                if (itemId.startsWith("http")) {
                    alibcBasePage = new AlibcPage(itemId);
                } else {
                    alibcBasePage = new AlibcDetailPage(itemId);
                }

            } else if (TextUtils.equals("cart", name)) {
                alibcBasePage = new AlibcMyCartsPage();
            } else if (TextUtils.equals("order", name)) {
                // orderType falls back to 0 when absent.
                int orderType = detailContext.optInt("orderType");
                boolean isAllOrder = detailContext.optBoolean("isAllOrder", false);
                alibcBasePage = new AlibcMyOrdersPage(orderType, isAllOrder);
            } else if (TextUtils.equals("addCart", name)) {
                String itemId = detailContext.optString("itemId");
                alibcBasePage = new AlibcAddCartPage(itemId);
            }

            //设置页面打开方式
            AlibcShowParams showParams = new AlibcShowParams(OpenType.H5, false);

            //结果回调和淘客参数
            AlibcTaokeParams alibcTaokeParams = getTaokeParam(detailContext);
            Map<String, String> exParams = getTrackParams(detailContext);
            // The trade page renders in this activity's WebView through client, and the callback
            // below gets the trade outcome.
            AlibcTrade.show(this, webView, client, null, alibcBasePage,
                    showParams, alibcTaokeParams, exParams, new AlibcTradeCallback() {

                        @Override
                        public void onTradeSuccess(TradeResult tradeResult) {
                            //打开电商组件，用户操作中成功信息回调。tradeResult：成功信息（结果类型：加购，支付；支付结果）
                            switch (tradeResult.resultType) {
                                // Add-to-cart and payment both report code 2; any other result
                                // type reports status false with the same code.
                                case TYPECART://加购成功
                                    okBack(true, 2, "加购成功", detailContext);
                                    break;
                                case TYPEPAY: //支付成功
                                    // Paid order ids are joined with commas into the orderid
                                    // field.
                                    List<String> list = tradeResult.payResult.paySuccessOrders;
                                    String orderid = TextUtils.join(",", list);
                                    retBack(true, 2, "支付成功", orderid, detailContext);
                                    break;
                                default:
                                    okBack(false, 2, "未知操作", detailContext);
                                    break;
                            }
                        }

                        // The SDK's own failure code and message are passed through unchanged.
                        @Override
                        public void onFailure(int code, String msg) {
                            //打开电商组件失败信息回调
                            okBack(false, code, msg, detailContext);
                        }
                    });
        }
    }


    /**
     * Returns null when pid is empty; unionId and subPid are passed along even when empty.
     */
    private AlibcTaokeParams getTaokeParam(UZModuleContext detailContext) {
        String pid = detailContext.optString("pid");
        String unionId = detailContext.optString("unionId");
        String subPid = detailContext.optString("subPid");

        AlibcTaokeParams alibcTaokeParams = null;

        if (!TextUtils.isEmpty(pid)) {
            alibcTaokeParams = new AlibcTaokeParams(pid, unionId, subPid);
        }
        return alibcTaokeParams;
    }

    /**
     * Returns null without an isvcode; with one, each key's value starts as the key's own name and
     * is replaced by its option when non-empty, so isvcode "X" with only scm "S" gives isv_code X,
     * scm S, pvid "pvid" and isvParam "isvParam".
     */
    private Map<String, String> getTrackParams(UZModuleContext detailContext) {
        String appIsvCode = detailContext.optString("isvcode");
        String scm = detailContext.optString("scm");
        String pvId = detailContext.optString("pvId");
        String isvParam = detailContext.optString("isvParam");

        Map<String, String> exParams = new HashMap<>();

        if (!TextUtils.isEmpty(appIsvCode)) {
            // Also sets the ISV code on the SDK itself, beyond this one call.
            AlibcTradeSDK.setISVCode(appIsvCode);
            exParams.put("isv_code", appIsvCode);
            exParams.put("scm", "scm");
            exParams.put("pvid", "pvid");
            exParams.put("isvParam", "isvParam");
            if (!TextUtils.isEmpty(scm)) exParams.put("scm", scm);
            if (!TextUtils.isEmpty(pvId)) exParams.put("pvid", pvId);
            if (!TextUtils.isEmpty(isvParam)) exParams.put("isvParam", isvParam);
        } else {
            exParams = null;
        }
        return exParams;
    }

    /**
     * Sends status, code and message to the given context with true as the second flag.
     */
    private void okBack(boolean status, int code, String oMsg, UZModuleContext detailContext) {
        JSONObject ret = new JSONObject();
        try {
            ret.put("status", status);
            ret.put("code", code);
            ret.put("message", oMsg);
            detailContext.success(ret, true);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Same result as okBack, plus the paid order ids under "orderid".
     */
    private void retBack(boolean status, int code, String oMsg, String data, UZModuleContext detailContext) {
        JSONObject ret = new JSONObject();
        try {
            ret.put("status", status);
            ret.put("code", code);
            ret.put("message", oMsg);
            ret.put("orderid", data);
            detailContext.success(ret, true);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
