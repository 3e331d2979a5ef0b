/*
 * Connects a page script to an e-commerce trade SDK and its login service. The jsmethod_ entry
 * points read parameters from a UZModuleContext, build the SDK's page, rebate and tracking
 * objects, and answer through that context with a JSON object of status, code and message.
 * Initialisation must succeed first, because its success callback registers the login broadcast
 * receiver that pushes TBLoginEvent to the page. showItem embeds one reusable WebView. Its client
 * reports page starts, finishes and navigations to listener contexts stored by addEventListener,
 * and it can inject a script whose calls come back through WebContent. Listener contexts are
 * mirrored into the static aliBCApplication holder, and onClean tears down the view, the receiver
 * and the listeners.
 */
package com.norvirel.uzAliBC;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.support.multidex.MultiDex;
import android.text.TextUtils;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.ali.auth.third.core.broadcast.LoginAction;
import com.ali.auth.third.core.model.Session;
import com.ali.auth.third.login.callback.LogoutCallback;
import com.ali.auth.third.ui.context.CallbackContext;
import com.ali.auth.third.ui.webview.BaseWebViewClient;
import com.alibaba.baichuan.android.trade.AlibcTrade;
import com.alibaba.baichuan.android.trade.AlibcTradeSDK;
import com.alibaba.baichuan.android.trade.adapter.login.AlibcLogin;
import com.alibaba.baichuan.android.trade.callback.AlibcLoginCallback;
import com.alibaba.baichuan.android.trade.callback.AlibcTradeCallback;
import com.alibaba.baichuan.android.trade.callback.AlibcTradeInitCallback;
import com.alibaba.baichuan.android.trade.model.AlibcShowParams;
import com.alibaba.baichuan.android.trade.model.AlibcTaokeParams;
import com.alibaba.baichuan.android.trade.model.OpenType;
import com.alibaba.baichuan.android.trade.model.ResultType;
import com.alibaba.baichuan.android.trade.model.TradeResult;
import com.alibaba.baichuan.android.trade.page.AlibcAddCartPage;
import com.alibaba.baichuan.android.trade.page.AlibcBasePage;
import com.alibaba.baichuan.android.trade.page.AlibcDetailPage;
import com.alibaba.baichuan.android.trade.page.AlibcMyCartsPage;
import com.alibaba.baichuan.android.trade.page.AlibcMyOrdersPage;
import com.alibaba.baichuan.android.trade.page.AlibcPage;
import com.alibaba.baichuan.android.trade.page.AlibcShopPage;
import com.uzmap.pkg.openapi.ExternalActivity;
import com.uzmap.pkg.uzcore.UZWebView;
import com.uzmap.pkg.uzcore.uzmodule.UZModule;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class APIModuleAliBC extends UZModule {
    /**
     * Static, so every module instance and any other class reading it share the same listener and
     * detail contexts. Each setter call below keeps it in step with this instance's own fields.
     */
    public static AliBCApplication aliBCApplication = new AliBCApplication();
    public String isvcode;
    /**
     * Turns login broadcasts into a page event. The filter built in addTBLoginState lists every
     * LoginAction constant by name, so valueOf maps each received action back to its constant.
     * Only NOTIFY_LOGIN_SUCCESS produces output: it sends TBLoginEvent with buyerId set to the
     * session openId, or an empty object when openId is empty.
     */
    private BroadcastReceiver tbLoginReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            LoginAction a = LoginAction.valueOf(action);
            switch (a) {
                case NOTIFY_LOGIN_SUCCESS:
                    Session session = AlibcLogin.getInstance().getSession();
                    JSONObject o = new JSONObject();
                    try {
                        if (!TextUtils.isEmpty(session.openId)) {
                            o.put("buyerId", session.openId);
                        }
                        sendEventToHtml5("TBLoginEvent", o);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    break;
                default:
                    break;
            }
        }
    };
    /**
     * Set by addTBLoginState and never cleared, so both unregister paths may run after the
     * receiver is already gone. Their empty catch blocks absorb the IllegalArgumentException
     * Android throws for a receiver that is not registered.
     */
    private boolean hasRegist = false;
    /**
     * Created on the first showItem call and reused by later calls until onClean destroys it.
     * goBack navigates its history.
     */
    private WebView webView = null;
    /**
     * Listener contexts stored by addEventListener. Null means no listener, and the web client
     * then skips that report.
     */
    private UZModuleContext startContext = null;
    private UZModuleContext finishContext = null;
    private UZModuleContext loadingContext = null;
    private UZModuleContext backDetailsContext = null;
    /**
     * Holds the URL of the first page this module's WebView finishes loading. It is captured once
     * because isFirst is never set back to true, so script injection always compares against that
     * first URL.
     */
    private String cartHomeUrl = "";
    private boolean isFirst = true;
    /**
     * Handed to AlibcTrade.show by showItem alone, so the three load reports fire only for the
     * embedded view. They do not fire for showItemFull, the shop page or the add-to-cart page.
     */
    private BaseWebViewClient client = new BaseWebViewClient() {
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            if (null != startContext) {
                JSONObject ret = new JSONObject();
                try {
                    ret.put("status", true);
                    ret.put("title", view.getTitle());
                    ret.put("url", url);
                    // Each listener report carries status true, the view's current title and the
                    // URL, with false as the second success argument. One-shot answers through
                    // okBack pass true there instead.
                    startContext.success(ret, false);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // Example: if the cart page first finishes at URL A, cartHomeUrl becomes A. Later
            // finishes at A still match, while finishes at any other URL B never trigger
            // injection.
            if (isFirst) {
                cartHomeUrl = url;
                isFirst = false;
            }
            // The backDetails script is injected with loadUrl only on the captured first page, and
            // only while a backDetails listener exists and the script text is non-empty.
            if (backDetailsContext != null && !TextUtils.isEmpty(javaScript)) {
                if (TextUtils.equals(url, cartHomeUrl)) {
                    view.loadUrl(javaScript);
                }
            }
            if (null != finishContext) {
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
            super.onPageFinished(view, url);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            if (null != loadingContext) {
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
            // The listener only observes navigation; whether to override loading is decided
            // entirely by the base client.
            return super.shouldOverrideUrlLoading(view, url);
        }
    };
    /**
     * Script text from the backDetails listener, passed to loadUrl as is. The empty string means
     * there is nothing to inject.
     */
    private String javaScript = "";
    /**
     * The backDetails listener's once flag. backGoodsDetails passes it as the second success
     * argument and, when it is true, clears javaScript after the first reply.
     */
    private boolean deleteJsFunction;
    /**
     * Bound to the looper of the thread that constructs the module. showItem posts message 0 after
     * a successful trade when reload was requested, and that message opens ExternalActivity. Other
     * message codes are ignored.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 0) {
                Intent intent = new Intent();
                intent.setClass(mContext, ExternalActivity.class);
                startActivity(intent);
            }
        }
    };

    public APIModuleAliBC(UZWebView webView) {
        super(webView);
    }

    /**
     * Initialises the SDK asynchronously, so the answer comes later from one of the two callbacks.
     * Success answers with code 1; failure answers with the SDK's own code and its message
     * appended.
     */
    public void jsmethod_initALSDK(final UZModuleContext moduleContext) {
        AlibcTradeSDK.asyncInit(mContext, new AlibcTradeInitCallback() {
            @Override
            public void onSuccess() {
                // Registering the login receiver here ties login events to a successful init.
                // Calling init again registers the same receiver again.
                addTBLoginState();
                okBack(true, 1, "淘宝初始化成功", moduleContext);

            }

            @Override
            public void onFailure(int code, String msg) {
                okBack(false, code, "淘宝初始化失败:" + msg, moduleContext);

            }
        });
    }

    /**
     * Sets global rebate parameters, using pid for both of the first two arguments and null for
     * the third. An empty pid leaves any earlier setting unchanged. The call ends with interrupt
     * and no result object.
     */
    public void jsmethod_setTaokeParams(UZModuleContext moduleContext) {
        String pid = moduleContext.optString("pid");
        if (!TextUtils.isEmpty(pid)) {
            AlibcTaokeParams taokeParams = new AlibcTaokeParams(pid, pid, null);
            AlibcTradeSDK.setTaokeParams(taokeParams);
        }

        moduleContext.interrupt();
    }

    /**
     * Builds a filter that lists every LoginAction name at priority 1000, then registers
     * tbLoginReceiver on the module context.
     */
    private void addTBLoginState() {
        IntentFilter mfilter = null;
        try {
            mfilter = new IntentFilter();
            for (LoginAction action : LoginAction.values()) {
                mfilter.addAction(action.name());
            }
            mfilter.setPriority(1000);
        } catch (Exception e) {
            e.printStackTrace();
        }

        mContext.registerReceiver(tbLoginReceiver,
                mfilter);
        hasRegist = true;
    }

    public void jsmethod_destoryAli(UZModuleContext moduleContext) {
        // Tears down the SDK as a whole; the call is ended with interrupt and no result object.
        AlibcTradeSDK.destory();
        moduleContext.interrupt();
    }

    public void jsmethod_unregisterTbBrodcast(UZModuleContext moduleContext) {
        // Unregisters only when a registration was recorded. Errors are swallowed, and the call
        // ends with interrupt either way.
        try {
            if (hasRegist) {
                mContext.unregisterReceiver(tbLoginReceiver);
            }
        } catch (Exception e) {
        }
        moduleContext.interrupt();
    }

    public void jsmethod_setMultiDex(UZModuleContext moduleContext) {
        // Installs MultiDex on the module's context at the moment the script asks for it.
        MultiDex.install(mContext);
        moduleContext.interrupt();
    }

    public void jsmethod_showLogin(final UZModuleContext moduleContext) {
        // Opens the SDK login screen. On success it reads the fresh session and answers code 2
        // with a data object whose Id and userId both hold the openId. On failure it passes the
        // SDK's code and message through okBack.
        AlibcLogin.getInstance().showLogin(getContext(),
                new AlibcLoginCallback() {

                    public void onSuccess() {
                        Session session = AlibcLogin.getInstance()
                                .getSession();
                        JSONObject ret = new JSONObject();
                        try {
                            ret.put("status", true);
                            ret.put("code", 2);
                            ret.put("message", "获取用户信息");
                            JSONObject data = new JSONObject();
                            data.put("userNick", session.nick);
                            data.put("avatarUrl", session.avatarUrl);
                            data.put("Id", session.openId);
                            data.put("userId", session.openId);
                            data.put("isLogin", AlibcLogin.getInstance().isLogin());
                            ret.put("data", data);
                            moduleContext.success(ret, true);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    public void onFailure(int code, String msg) {
                        okBack(false, code, msg, moduleContext);
                    }
                });
    }

    public void jsmethod_logout(final UZModuleContext moduleContext) {
        // Answers code 2 on success, or the SDK's code and message on failure.
        AlibcLogin.getInstance().logout(mContext, new LogoutCallback() {
            @Override
            public void onSuccess() {
                okBack(true, 2, "登出成功", moduleContext);
            }

            @Override
            public void onFailure(int code, String msg) {
                okBack(false, code, msg, moduleContext);
            }
        });
    }

    public void jsmethod_getUserInfor(final UZModuleContext moduleContext) {
        // Reads the current session synchronously. A null session yields status false with code 2.
        // Otherwise data holds the same fields showLogin returns plus authCode, taken from
        // openSid. Both answers pass false as the second success argument, unlike okBack.
        Session session = AlibcLogin.getInstance().getSession();
        JSONObject ret = new JSONObject();
        try {
            if (session == null) {
                ret.put("status", false);
                ret.put("code", 2);
                ret.put("message", "获取淘宝信息失败");
                moduleContext.success(ret, false);
            } else {
                ret.put("status", true);
                ret.put("code", 2);
                ret.put("message", "获取用户信息");
                JSONObject data = new JSONObject();
                data.put("authCode", session.openSid);
                data.put("userId", session.openId);
                data.put("isLogin",
                        AlibcLogin.getInstance().isLogin());
                data.put("userNick", session.nick);
                data.put("avatarUrl", session.avatarUrl);
                data.put("Id", session.openId);
                ret.put("data", data);
                moduleContext.success(ret, false);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void jsmethod_addEventListener(UZModuleContext moduleContext) {
        // Stores the context for one of four event names, replacing any earlier one, and mirrors
        // it to the shared holder. startLoad, finishLoad and loading get no immediate answer, only
        // later reports from the web client. backDetails also reads javaScript and once, then
        // answers at once with added true. Any other name is ignored and gets no answer.
        String name = moduleContext.optString("name");
        if (TextUtils.equals("startLoad", name)) {
            startContext = moduleContext;
            aliBCApplication.setStartContext(startContext);
        } else if (TextUtils.equals("finishLoad", name)) {
            finishContext = moduleContext;
            aliBCApplication.setFinishContext(finishContext);
        } else if (TextUtils.equals("loading", name)) {
            loadingContext = moduleContext;
            aliBCApplication.setLoadingContext(loadingContext);
        } else if (TextUtils.equals("backDetails", name)) {
            backDetailsContext = moduleContext;
            javaScript = backDetailsContext.optString("javaScript");
            deleteJsFunction = backDetailsContext.optBoolean("once");
            aliBCApplication.setBackDetailsContext(moduleContext);
            JSONObject ret = new JSONObject();
            try {
                ret.put("status", true);
                ret.put("added", true);
                moduleContext.success(ret, false);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    public void jsmethod_removeEventListener(UZModuleContext moduleContext) {
        // Clears the named listener here and in the shared holder. Any other or empty name clears
        // all four listeners and the script text. Clearing only backDetails leaves javaScript set,
        // but injection still stops because onPageFinished also requires backDetailsContext.
        String name = moduleContext.optString("name");
        if (TextUtils.equals("startLoad", name)) {
            startContext = null;
            aliBCApplication.setStartContext(null);
        } else if (TextUtils.equals("finishLoad", name)) {
            finishContext = null;
            aliBCApplication.setFinishContext(null);
        } else if (TextUtils.equals("loading", name)) {
            loadingContext = null;
            aliBCApplication.setLoadingContext(null);
        } else if (TextUtils.equals("backDetails", name)) {
            backDetailsContext = null;
            aliBCApplication.setBackDetailsContext(null);
        } else {
            loadingContext = null;
            backDetailsContext = null;
            finishContext = null;
            startContext = null;
            javaScript = "";
            aliBCApplication.setStartContext(null);
            aliBCApplication.setFinishContext(null);
            aliBCApplication.setLoadingContext(null);
            aliBCApplication.setBackDetailsContext(null);
        }
        moduleContext.interrupt();
    }

    public void jsmethod_goBack(final UZModuleContext moduleContext) {
        // Only the no-history case answers, with status true and code 2. A successful back
        // navigation sends nothing.
        if (webView != null && webView.canGoBack()) {
            webView.goBack();
        } else {
            okBack(true, 2, "最后一个页面了", moduleContext);
        }
    }

    public void jsmethod_closeItemPage(final UZModuleContext moduleContext) {
        // Finishes the screen the shared holder reports as current, first toasting message when it
        // is non-empty. With no current screen, nothing is finished and no answer is sent. When
        // removeAllLis is true, every listener and the script text are then cleared, whether or
        // not a screen was closed.
        boolean isRemove = moduleContext.optBoolean("removeAllLis");
        String message = moduleContext.optString("message");
        if (aliBCApplication.getNowAliContext() != null) {

            if (!TextUtils.isEmpty(message)) {
                Toast.makeText(aliBCApplication.getNowAliContext(), message, Toast.LENGTH_LONG).show();
            }
            aliBCApplication.getNowAliContext().finish();

            okBack(true, 2, "页面已关闭", moduleContext);
        }

        if (isRemove) {
            loadingContext = null;
            backDetailsContext = null;
            finishContext = null;
            startContext = null;
            javaScript = "";

            aliBCApplication.setStartContext(null);
            aliBCApplication.setFinishContext(null);
            aliBCApplication.setLoadingContext(null);
            aliBCApplication.setBackDetailsContext(null);
        }

    }

    public void jsmethod_showItemPage(final UZModuleContext moduleContext) {
        // Hands the context to the shared holder and starts AliGoodsDetail. This method itself
        // sends no answer.
        aliBCApplication.setDetailContext(moduleContext);
        Intent intent = new Intent(mContext, AliGoodsDetail.class);
        startActivity(intent);
    }

    public void jsmethod_showItem(final UZModuleContext moduleContext) {
        // Places the reusable WebView at rect x and y with size w by h through
        // insertViewToCurWindow, using fixedOn and fixed (default true).
        JSONObject rect = moduleContext.optJSONObject("rect");

        int x = rect.optInt("x");
        int y = rect.optInt("y");
        int w = rect.optInt("w");
        int h = rect.optInt("h");
        final boolean reload = moduleContext.optBoolean("reload", false);
        boolean fixed = moduleContext.optBoolean("fixed", true);
        String fixedOn = moduleContext.optString("fixedOn");
        // JavaScript and the WebContent interface, exposed to pages as content, are set up only
        // when the view is first created, so an injected script can call content.backGoodsDetails.
        if (null == webView) {
            webView = new WebView(mContext);
            webView.getSettings().setJavaScriptEnabled(true);
            webView.addJavascriptInterface(new WebContent(), "content");
        }
        String name = moduleContext.optString("name");
        AlibcBasePage page = null;
        // name selects the page. For item, an itemId starting with http is opened as a URL page,
        // and any other itemId opens the detail page for that id. cart, order (using orderType and
        // isAllOrder) and addCart build the matching pages.
        if (TextUtils.equals("item", name)) {
            String itemId = moduleContext.optString("itemId");
            if (itemId.startsWith("http")) {
                page = new AlibcPage(itemId);
            } else {
                page = new AlibcDetailPage(itemId);
            }
        } else if (TextUtils.equals("cart", name)) {
            page = new AlibcMyCartsPage();
        } else if (TextUtils.equals("order", name)) {
            int status = moduleContext.optInt("orderType");
            boolean allOrder = moduleContext.optBoolean("isAllOrder", false);
            page = new AlibcMyOrdersPage(status, allOrder);
        } else if (TextUtils.equals("addCart", name)) {
            String itemId = moduleContext.optString("itemId");
            page = new AlibcAddCartPage(itemId);
        }
        // The page opens in H5 mode. The rebate and tracking parameters are null whenever their
        // key inputs are empty.
        AlibcShowParams showParams = new AlibcShowParams(OpenType.H5,
                false);
        AlibcTaokeParams taokeParams = getTaokeParam(moduleContext);
        Map<String, String> exParams = getTrackParams(moduleContext);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                w, h);
        params.leftMargin = x;
        params.topMargin = y;
        insertViewToCurWindow(webView, params, fixedOn, fixed);
        AlibcTrade.show(mContext, webView, client, null, page,
                showParams, taokeParams, exParams,
                new AlibcTradeCallback() {

                    @Override
                    public void onTradeSuccess(
                            TradeResult tradeResult) {
                        // With reload set, message 0 is posted before the result is reported, so
                        // ExternalActivity starts after every successful trade from this call.
                        if (reload) {
                            handler.sendEmptyMessage(0);
                        }
                        switch (tradeResult.resultType) {
                            case TYPECART:
                                okBack(true, 2, "加购成功", moduleContext);
                                break;
                            case TYPEPAY:
                                // Paid order ids are joined with commas, e.g. orders 101 and 102
                                // become "101,102", and returned as orderid with code 2.
                                List list = tradeResult.payResult.paySuccessOrders;
                                String orderid = TextUtils.join(",", list);
                                retBack(true, 2, "支付成功", orderid, moduleContext);
                                break;
                            // Any result other than cart or pay is reported as status false with
                            // code 2.
                            default:
                                okBack(false, 2, "未知操作", moduleContext);
                                break;
                        }
                    }

                    public void onFailure(int code,
                                          String msg) {
                        okBack(false, code, msg, moduleContext);
                    }
                });
    }

    public void jsmethod_showItemFull(final UZModuleContext moduleContext) {
        // Uses the same page selection, parameter helpers and result mapping as showItem, but the
        // SDK opens its own screen. The embedded view, web client reports, script injection and
        // reload step are therefore not involved.
        String name = moduleContext.optString("name");
        AlibcBasePage page = null;
        if (TextUtils.equals("item", name)) {
            String itemId = moduleContext.optString("itemId");
            if (itemId.startsWith("http")) {
                page = new AlibcPage(itemId);
            } else {
                page = new AlibcDetailPage(itemId);
            }


        } else if (TextUtils.equals("cart", name)) {
            page = new AlibcMyCartsPage();
        } else if (TextUtils.equals("order", name)) {
            int status = moduleContext.optInt("orderType");
            boolean allOrder = moduleContext.optBoolean("isAllOrder", false);
            page = new AlibcMyOrdersPage(status, allOrder);
        } else if (TextUtils.equals("addCart", name)) {
            String itemId = moduleContext.optString("itemId");
            page = new AlibcAddCartPage(itemId);
        }
        AlibcShowParams showParams = new AlibcShowParams(OpenType.H5, false);
        AlibcTaokeParams taokeParams = getTaokeParam(moduleContext);
        Map<String, String> exParams = getTrackParams(moduleContext);
        AlibcTrade.show(mContext, page, showParams, taokeParams, exParams, new AlibcTradeCallback() {
            @Override
            public void onTradeSuccess(TradeResult aliTradeResult) {
                switch (aliTradeResult.resultType) {
                    case TYPECART:
                        okBack(true, 2, "加购成功", moduleContext);
                        break;
                    case TYPEPAY:
                        List list = aliTradeResult.payResult.paySuccessOrders;
                        String orderid = TextUtils.join(",", list);
                        retBack(true, 2, "支付成功", orderid, moduleContext);
                        break;
                    default:
                        okBack(false, 2, "未知操作", moduleContext);
                        break;
                }
            }

            @Override
            public void onFailure(int code, String msg) {
                okBack(false, code, msg, moduleContext);
            }
        });

    }

    public void jsmethod_showShopPage(final UZModuleContext moduleContext) {
        // Opens the shop page for shopId. The if chain maps pay, cart and other results the same
        // way the switch statements elsewhere do.
        String shopId = moduleContext.optString("shopId");
        AlibcShopPage page = new AlibcShopPage(shopId);
        AlibcShowParams showParams = new AlibcShowParams(OpenType.H5, false);
        AlibcTaokeParams taokeParams = getTaokeParam(moduleContext);
        Map<String, String> exParams = getTrackParams(moduleContext);
        AlibcTrade.show(mContext, page, showParams, taokeParams, exParams,
                new AlibcTradeCallback() {
                    @Override
                    public void onTradeSuccess(TradeResult aliTradeResult) {

                        if (aliTradeResult.resultType == ResultType.TYPEPAY) {
                            List list = aliTradeResult.payResult.paySuccessOrders;
                            String orderid = TextUtils.join(",", list);
                            retBack(true, 2, "支付成功", orderid, moduleContext);
                        } else if (aliTradeResult.resultType == ResultType.TYPECART) {
                            okBack(true, 2, "加购成功", moduleContext);
                        } else {
                            okBack(false, 2, "未知操作", moduleContext);
                        }
                    }

                    @Override
                    public void onFailure(int code, String msg) {
                        okBack(false, code, msg, moduleContext);
                    }
                });
    }

    public void jsmethod_addTaoKeItem2Cart(final UZModuleContext moduleContext) {
        // Opens the add-to-cart page for itemId, with the same parameter helpers and result
        // mapping as showItem.
        String itemId = moduleContext.optString("itemId");
        AlibcAddCartPage page = new AlibcAddCartPage(itemId);

        AlibcShowParams showParams = new AlibcShowParams(OpenType.H5, false);
        AlibcTaokeParams taokeParams = getTaokeParam(moduleContext);
        Map<String, String> exParams = getTrackParams(moduleContext);
        AlibcTrade.show(mContext, page, showParams, taokeParams, exParams,
                new AlibcTradeCallback() {
                    @Override
                    public void onTradeSuccess(TradeResult aliTradeResult) {
                        switch (aliTradeResult.resultType) {
                            case TYPECART:
                                okBack(true, 2, "加购成功", moduleContext);
                                break;
                            case TYPEPAY:
                                List list = aliTradeResult.payResult.paySuccessOrders;
                                String orderid = TextUtils.join(",", list);
                                retBack(true, 2, "支付成功", orderid, moduleContext);
                                break;
                            default:
                                okBack(false, 2, "未知操作", moduleContext);
                                break;
                        }
                    }

                    @Override
                    public void onFailure(int code, String msg) {
                        okBack(false, code, msg, moduleContext);
                    }
                });
    }

    // --------自己定义的方法
    private void okBack(boolean ok, int code, String oMsg, UZModuleContext context) {
        // Shared one-shot answer of status, code and message, sent with true as the second success
        // argument, unlike the listener reports.
        JSONObject ret = new JSONObject();
        try {
            ret.put("status", ok);
            ret.put("code", code);
            ret.put("message", oMsg);
            context.success(ret, true);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void retBack(boolean ok, int code, String oMsg, String data, UZModuleContext context) {
        // Same as okBack, plus orderid. Paid trades use it to carry the comma-joined order ids.
        JSONObject ret = new JSONObject();
        try {
            ret.put("status", ok);
            ret.put("code", code);
            ret.put("message", oMsg);
            ret.put("orderid", data);
            context.success(ret, true);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    private void errBack(int code, String eMsg, UZModuleContext context) {
        JSONObject err = new JSONObject();
        try {
            err.put("code", code);
            err.put("message", eMsg);
            context.error(null, err, true);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private AlibcTaokeParams getTaokeParam(UZModuleContext moduleContext) {
        // Returns null when pid is empty, so no rebate parameters reach the SDK. Otherwise unionId
        // and subPid are passed as read, possibly as empty strings.
        String pid = moduleContext.optString("pid");
        String unionId = moduleContext.optString("unionId");
        String subPid = moduleContext.optString("subPid");
        AlibcTaokeParams taokeParams = null;
        if (!TextUtils.isEmpty(pid)) {
            taokeParams = new AlibcTaokeParams(pid, unionId, subPid);
        }
        return taokeParams;
    }

    private Map<String, String> getTrackParams(UZModuleContext moduleContext) {
        // Returns null unless isvcode is non-empty. A non-empty isvcode is also set globally on
        // the SDK before the map is built.
        String appIsvCode = moduleContext.optString("isvcode");
        String scm = moduleContext.optString("scm");
        String pvId = moduleContext.optString("pvId");
        String isvParam = moduleContext.optString("isvParam");
        Map<String, String> exParams = new HashMap<String, String>();
        if (!TextUtils.isEmpty(appIsvCode)) {
            AlibcTradeSDK.setISVCode(appIsvCode);
            exParams.put("isv_code", appIsvCode);
            // Each of these three keys defaults to its own name and is replaced only by a
            // non-empty input. Example: isvcode "a1", empty scm, pvId "p9" and empty isvParam give
            // isv_code=a1, scm=scm, pvid=p9, isvParam=isvParam.
            exParams.put("scm", "scm");
            exParams.put("pvid", "pvid");
            exParams.put("isvParam", "isvParam");
            if (!TextUtils.isEmpty(scm)) {
                exParams.put("scm", scm);
            }
            if (!TextUtils.isEmpty(pvId)) {
                exParams.put("pvid", pvId);
            }
            if (!TextUtils.isEmpty(isvParam)) {
                exParams.put("isvParam", isvParam);
            }
        } else {
            exParams = null;
        }
        return exParams;
    }

    public void toast(String msg) {
        Toast.makeText(mContext, msg, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Forwards every activity result to the login SDK's CallbackContext, so results from
        // screens the SDK started reach it.
        CallbackContext.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onClean() {
        // The script interface is removed and the view detached from the window before destroy,
        // which has to be the last call made on a WebView.
        if (null != webView) {
            webView.removeJavascriptInterface("content");
            removeViewFromCurWindow(webView);
            webView.removeAllViews();
            webView.destroy();
        }
        loadingContext = null;
        backDetailsContext = null;
        finishContext = null;
        startContext = null;
        javaScript = "";
        try {
            if (hasRegist) {
                mContext.unregisterReceiver(tbLoginReceiver);
            }
        } catch (Exception e) {
        }
        // The holder is static and outlives this instance, so its contexts are cleared too before
        // super.onClean runs.
        aliBCApplication.setStartContext(null);
        aliBCApplication.setFinishContext(null);
        aliBCApplication.setLoadingContext(null);
        aliBCApplication.setBackDetailsContext(null);
        super.onClean();
    }

    class WebContent {
        @JavascriptInterface
        public void backGoodsDetails(String[] itemId, String[] title) {
            // Nothing is sent when no backDetails listener is registered.
            if (backDetailsContext != null) {
                JSONObject ret = new JSONObject();
                try {
                    ret.put("status", true);
                    // The itemId array is joined with commas, e.g. ["11","22"] gives "11,22".
                    // goodsTitle is added only when title is not null.
                    ret.put("itemId", TextUtils.join(",", itemId));
                    if (null != title) {
                        ret.put("goodsTitle", TextUtils.join(",", title));
                    }
                    // The once flag is both the second success argument and the trigger for
                    // clearing javaScript, after which onPageFinished stops injecting.
                    backDetailsContext.success(ret, deleteJsFunction);
                    if (deleteJsFunction) {
                        javaScript = "";
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
