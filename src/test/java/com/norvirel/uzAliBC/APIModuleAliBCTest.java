/*
 * Unit tests of APIModuleAliBC, AliBCApplication and AliGoodsDetail under Robolectric. engine()
 * resets the sign-in and trade state that survives between tests, puts a fresh shared
 * AliBCApplication on the module's static field, and builds a window holding a UZWebView with the
 * module on it. Page events are recorded as "name data" in events. call() invokes a jsmethod_ by
 * reflection and returns the list that collects its answers, including answers that arrive later.
 * The helpers at the end play the engine: shown reads started view intents, embedded finds the
 * view the module added, load drives page callbacks, openDetail launches the item page, and signIn
 * answers the sign-in page.
 */
package com.norvirel.uzAliBC;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ali.auth.third.login.callback.LogoutCallback;
import com.alibaba.baichuan.android.trade.AlibcTrade;
import com.alibaba.baichuan.android.trade.AlibcTradeSDK;
import com.alibaba.baichuan.android.trade.adapter.login.AlibcLogin;
import com.alibaba.baichuan.android.trade.model.ResultType;
import com.alibaba.baichuan.android.trade.model.TradeResult;
import com.uzmap.pkg.openapi.ExternalActivity;
import com.uzmap.pkg.uzcore.UZResourcesIDFinder;
import com.uzmap.pkg.uzcore.UZWebView;
import com.uzmap.pkg.uzcore.uzmodule.AppInfo;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/** Plays the engine: a UZWebView in a window, the module built on it, one UZModuleContext a call. */
@RunWith(RobolectricTestRunner.class)
public class APIModuleAliBCTest {
    /**
     * Spliced into showItem params. x 10, y 64, w 320 and h 480 give the embedded view width 320,
     * height 480, leftMargin 10 and topMargin 64.
     */
    private static final String RECT = "\"rect\":{\"x\":10,\"y\":64,\"w\":320,\"h\":480}";
    /**
     * Expected answers for a cart trade, a payment (its orderid joins the 101 and 102 that trade()
     * sets), any other result type, and a failure reported with code 7.
     */
    private static final String CART = "{\"status\":true,\"code\":2,\"message\":\"加购成功\"}";
    private static final String PAID = "{\"status\":true,\"code\":2,\"message\":\"支付成功\",\"orderid\":\"101,102\"}";
    private static final String OTHER = "{\"status\":false,\"code\":2,\"message\":\"未知操作\"}";
    private static final String FAILED = "{\"status\":false,\"code\":7,\"message\":\"库存不足\"}";
    private Activity window;
    private UZWebView page;
    private APIModuleAliBC module;
    private final List<String> events = new ArrayList<>();
    /**
     * Answer list of the most recent call(); after a trade event, it shows what that call's
     * context received.
     */
    private List<String> lastCall;

    @Before
    public void engine() {
        // Trade SDK and sign-in state are static and outlive a test, so each test starts destroyed
        // and logged out; the logout outcome is ignored.
        AlibcTradeSDK.destory();
        AlibcLogin.getInstance().logout(null, new LogoutCallback() {
            public void onSuccess() {
            }

            public void onFailure(int code, String msg) {
            }
        });
        // A new shared application drops the listener contexts left by earlier tests.
        APIModuleAliBC.aliBCApplication = new AliBCApplication();
        window = Robolectric.buildActivity(Activity.class).setup().get();
        RelativeLayout content = new RelativeLayout(window);
        page = new UZWebView(window);
        content.addView(page);
        window.setContentView(content);
        page.setEventListener((name, data) -> events.add(name + " " + data));
        module = new APIModuleAliBC(page);
    }

    // ---- one test a call

    @Test
    public void initALSDKAnswersAndRegistersTheSignInReceiver() throws Exception {
        // The NOTIFY_LOGIN_SUCCESS receiver is registered by initALSDK and not before it.
        Intent signedIn = new Intent("NOTIFY_LOGIN_SUCCESS");
        assertFalse(shadowOf(window.getApplication()).hasReceiverForIntent(signedIn));
        assertEquals("[{\"status\":true,\"code\":1,\"message\":\"淘宝初始化成功\"}]", call("initALSDK", "{}").toString());
        assertTrue(shadowOf(window.getApplication()).hasReceiverForIntent(signedIn));
    }

    @Test
    public void setTaokeParamsHoldsThePidAndAnEmptyPidKeepsIt() throws Exception {
        // An empty pid does not overwrite mm_1, which also fills unionId when no unionId was
        // given.
        call("initALSDK", "{}");
        assertEquals("[]", call("setTaokeParams", "{\"pid\":\"mm_1\"}").toString());
        call("setTaokeParams", "{\"pid\":\"\"}");
        call("showItemFull", "{\"name\":\"cart\"}");
        assertEquals("http://localhost/trade/cart?pid=mm_1&unionId=mm_1", shown());
    }

    @Test
    public void showLoginAnswersTheAccountAndSendsTBLoginEvent() throws Exception {
        call("initALSDK", "{}");
        // showLogin answers only after the account arrives through onActivityResult. nick becomes
        // userNick and openId becomes Id and userId, and TBLoginEvent carries that openId as
        // buyerId.
        assertEquals("[{\"status\":true,\"code\":2,\"message\":\"获取用户信息\",\"data\":{\"userNick\":\"小明\","
                + "\"avatarUrl\":\"a.png\",\"Id\":\"u1\",\"userId\":\"u1\",\"isLogin\":true}}]", signIn(Activity.RESULT_OK, "u1").toString());
        assertEquals("[TBLoginEvent {\"buyerId\":\"u1\"}]", events.toString());
    }

    @Test
    public void logoutEndsTheSession() throws Exception {
        signIn(Activity.RESULT_OK, "u1");
        assertEquals("[{\"status\":true,\"code\":2,\"message\":\"登出成功\"}]", call("logout", "{}").toString());
        assertFalse(call("getUserInfor", "{}").toString().contains("u1"));
    }

    @Test
    public void getUserInforSignedOutAndSignedIn() throws Exception {
        // Before sign-in the call fails; after it, authCode comes from the openSid extra.
        assertEquals("[{\"status\":false,\"code\":2,\"message\":\"获取淘宝信息失败\"}]", call("getUserInfor", "{}").toString());
        signIn(Activity.RESULT_OK, "u1");
        assertEquals("[{\"status\":true,\"code\":2,\"message\":\"获取用户信息\",\"data\":{\"authCode\":\"sid-9\",\"userId\":\"u1\","
                + "\"isLogin\":true,\"userNick\":\"小明\",\"avatarUrl\":\"a.png\",\"Id\":\"u1\"}}]", call("getUserInfor", "{}").toString());
    }

    @Test
    public void listenersHearEveryPageOnTheEmbeddedAndTheItemPage() throws Exception {
        call("initALSDK", "{}");
        List<String> start = call("addEventListener", "{\"name\":\"startLoad\"}");
        List<String> finish = call("addEventListener", "{\"name\":\"finishLoad\"}");
        List<String> loading = call("addEventListener", "{\"name\":\"loading\"}");
        List<String> back = call("addEventListener", "{\"name\":\"backDetails\"}");
        call("showItem", "{" + RECT + ",\"name\":\"cart\"}");
        WebView web = embedded();
        load(web, "http://localhost/a");
        // Taking over a URL answers the loading listener with that URL.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "http://localhost/b");
        ((APIModuleAliBC.WebContent) shadowOf(web).getJavascriptInterface("content")).backGoodsDetails(new String[]{"1", "2"}, new String[]{"A", "B"});
        WebView item = view(openDetail("{\"name\":\"cart\"}").get(), "ali_goods_webview");
        load(item, "http://localhost/c");
        shadowOf(item).getWebViewClient().shouldOverrideUrlLoading(item, "http://localhost/d");
        ((AliGoodsDetail.Content) shadowOf(item).getJavascriptInterface("content")).backGoodsDetails(new String[]{"3"}, null);
        String cart = "http://localhost/trade/cart";
        // The title in startLoad and finishLoad answers is the cart address first loaded into the
        // view, and url is the address passed to the callback.
        assertEquals("[" + page(cart, "http://localhost/a") + ", " + page(cart, "http://localhost/c") + "]", start.toString());
        assertEquals(start, finish);
        assertEquals("[" + page(cart, "http://localhost/b") + ", " + page(cart, "http://localhost/d") + "]", loading.toString());
        // The first backDetails answer is the registration acknowledgement. Item ids and titles
        // are then joined with commas, and goodsTitle is left out when titles is null.
        assertEquals("[{\"status\":true,\"added\":true}, {\"status\":true,\"itemId\":\"1,2\",\"goodsTitle\":\"A,B\"}, "
                + "{\"status\":true,\"itemId\":\"3\"}]", back.toString());
    }

    @Test
    public void showItemEmbedsThePageAndGoBackAnswersOnTheLastPage() throws Exception {
        call("initALSDK", "{}");
        List<String> answers = call("showItem", "{" + RECT + ",\"name\":\"item\",\"itemId\":\"42\"}");
        WebView web = embedded();
        RelativeLayout.LayoutParams at = (RelativeLayout.LayoutParams) web.getLayoutParams();
        // Expected values follow RECT, in the order width, height, left margin, top margin.
        assertEquals(Arrays.asList(320, 480, 10, 64), Arrays.asList(at.width, at.height, at.leftMargin, at.topMargin));
        assertEquals("http://localhost/trade/detail?itemId=42", shadowOf(web).getLastLoadedUrl());
        // A trade result answers the showItem context that started it.
        AlibcTrade.tradeSucceeded(trade(ResultType.TYPECART));
        assertEquals("[" + CART + "]", answers.toString());
        // With no history to go back to, goBack answers instead of moving.
        assertEquals("[{\"status\":true,\"code\":2,\"message\":\"最后一个页面了\"}]", call("goBack", "{}").toString());
    }

    @Test
    public void showItemPageOpensAliGoodsDetailAndCloseItemPageClosesIt() throws Exception {
        call("initALSDK", "{}");
        AliGoodsDetail detail = openDetail("{\"name\":\"cart\",\"pageTitle\":\"购物车\"}").get();
        WebView web = view(detail, "ali_goods_webview");
        assertEquals("http://localhost/trade/cart", shadowOf(web).getLastLoadedUrl());
        load(web, "http://localhost/trade/cart");
        assertEquals("购物车", ((TextView) view(detail, "title_bar_title")).getText().toString());
        // The page title given in the params shows once the page loads, and both title bar buttons
        // are visible.
        assertTrue(view(detail, "title_bar_back_button").isShown() && view(detail, "title_bar_close_button").isShown());
        // closeItemPage toasts its message, answers, and finishes the open item page.
        assertEquals("[{\"status\":true,\"code\":2,\"message\":\"页面已关闭\"}]", call("closeItemPage", "{\"message\":\"再见\"}").toString());
        assertEquals("再见", ShadowToast.getTextOfLatestToast());
        assertTrue(detail.isFinishing());
    }

    @Test
    public void theSdkShowsItemShopAndAddCartPagesItself() throws Exception {
        call("initALSDK", "{}");
        call("showItemFull", "{\"name\":\"item\",\"itemId\":\"42\"}");
        // These entries leave the page to the SDK, which starts a view intent for its address.
        assertEquals("http://localhost/trade/detail?itemId=42", shown());
        call("showShopPage", "{\"shopId\":\"7\"}");
        assertEquals("http://localhost/trade/shop?shopId=7", shown());
        call("addTaoKeItem2Cart", "{\"itemId\":\"42\"}");
        assertEquals("http://localhost/trade/addCart?itemId=42", shown());
    }

    @Test
    public void tearDownDestroysTheSdkAndUnregistersTheReceiver() throws Exception {
        AliBCApplication delegate = new AliBCApplication();
        delegate.onApplicationCreate(window.getApplication(), new AppInfo());
        // Expected answer of an entry called while the trade SDK is not initialised.
        String uninitialised = "[{\"status\":false,\"code\":-1,\"message\":\"trade SDK not initialised\"}]";
        call("initALSDK", "{}");
        // destoryAli answers nothing but leaves the SDK uninitialised.
        assertEquals("[]", call("destoryAli", "{}").toString());
        assertEquals(uninitialised, call("showItemFull", "{\"name\":\"cart\"}").toString());
        call("initALSDK", "{}");
        // onActivityFinish also destroys the SDK that initALSDK started again.
        delegate.onActivityFinish(window, new AppInfo());
        assertEquals(uninitialised, call("showItemFull", "{\"name\":\"cart\"}").toString());
        call("unregisterTbBrodcast", "{}");
        // A second unregister answers nothing and does not throw.
        assertEquals("[]", call("unregisterTbBrodcast", "{}").toString());
        assertFalse(shadowOf(window.getApplication()).hasReceiverForIntent(new Intent("NOTIFY_LOGIN_SUCCESS")));
    }

    @Test
    public void onCleanRemovesTheEmbeddedPageAndEveryListener() throws Exception {
        call("initALSDK", "{}");
        for (String name : new String[]{"startLoad", "finishLoad", "loading", "backDetails"}) {
            call("addEventListener", "{\"name\":\"" + name + "\",\"javaScript\":\"javascript:go()\"}");
        }
        call("showItem", "{" + RECT + ",\"name\":\"cart\"}");
        WebView web = embedded();
        // onClean removes the embedded view and its script interface and clears the four listener
        // contexts on the shared application.
        module.onClean();
        assertNull(embedded());
        assertNull(shadowOf(web).getJavascriptInterface("content"));
        AliBCApplication shared = APIModuleAliBC.aliBCApplication;
        assertEquals(Arrays.asList(null, null, null, null), Arrays.asList(shared.getStartContext(),
                shared.getFinishContext(), shared.getLoadingContext(), shared.getBackDetailsContext()));
    }

    @Test
    public void setMultiDexInstallsWithoutAnAnswer() throws Exception {
        // setMultiDex never answers.
        assertEquals("[]", call("setMultiDex", "{}").toString());
    }

    @Test
    public void activityResultsReachTheSignInSdk() throws Exception {
        call("initALSDK", "{}");
        // A cancelled sign-in answers code 0 and sends no event; no account is kept.
        assertEquals("[{\"status\":false,\"code\":0,\"message\":\"sign-in not completed\"}]",
                signIn(Activity.RESULT_CANCELED, "u1").toString());
        assertEquals("[]", events.toString());
        assertFalse(call("getUserInfor", "{}").toString().contains("u1"));
    }

    // ---- the rules and branches the calls rest on

    @Test
    public void thePageFollowsNameInEachEntry() throws Exception {
        call("initALSDK", "{}");
        // An itemId that is already a URL is loaded as it is, and a plain id becomes a detail
        // address. Each case is checked in showItemFull, showItem and showItemPage.
        String[][] cases = {
                {"{\"name\":\"item\",\"itemId\":\"http://localhost/x\"}", "http://localhost/x"},
                {"{\"name\":\"item\",\"itemId\":\"42\"}", "http://localhost/trade/detail?itemId=42"},
                {"{\"name\":\"cart\"}", "http://localhost/trade/cart"},
                {"{\"name\":\"order\",\"orderType\":2,\"isAllOrder\":true}", "http://localhost/trade/orders?orderType=2&isAllOrder=true"},
                {"{\"name\":\"addCart\",\"itemId\":\"42\"}", "http://localhost/trade/addCart?itemId=42"}};
        for (String[] c : cases) {
            call("showItemFull", c[0]);
            assertEquals(c[1], shown());
            // Each case has a single brace, so this only adds RECT to the front of its params.
            call("showItem", c[0].replace("{", "{" + RECT + ","));
            assertEquals(c[1], shadowOf(embedded()).getLastLoadedUrl());
            assertEquals(c[1], shadowOf((WebView) view(openDetail(c[0]).get(), "ali_goods_webview")).getLastLoadedUrl());
        }
        // A name with no page answers code -2.
        assertEquals("[{\"status\":false,\"code\":-2,\"message\":\"no page to show\"}]", call("showItemFull", "{\"name\":\"shop\"}").toString());
    }

    @Test
    public void taokeParamsNeedAPidAndTrackParamsAnIsvcode() throws Exception {
        call("initALSDK", "{}");
        // Without a pid, the taoke and track params are dropped, so scm is left out.
        call("showShopPage", "{\"shopId\":\"7\",\"scm\":\"s\"}");
        assertEquals("http://localhost/trade/shop?shopId=7", shown());
        call("showShopPage", "{\"shopId\":\"7\",\"pid\":\"mm_2\",\"unionId\":\"u2\",\"subPid\":\"s2\",\"isvcode\":\"isv\",\"pvId\":\"9\"}");
        // With a pid, absent track values appear as their own key name (isvParam=isvParam,
        // scm=scm), and the keys are listed in code-point order.
        assertEquals("http://localhost/trade/shop?shopId=7&isvParam=isvParam&isv_code=isv&pid=mm_2&pvid=9&scm=scm&subPid=s2&unionId=u2", shown());
        WebView item = view(openDetail("{\"name\":\"cart\",\"pid\":\"mm_3\",\"unionId\":\"u3\",\"subPid\":\"s3\",\"isvcode\":\"isv2\",\"scm\":\"s\",\"isvParam\":\"p\"}").get(), "ali_goods_webview");
        // Here pvId is absent, so pvid=pvid, while the scm and isvParam given are kept.
        assertEquals("http://localhost/trade/cart?isvParam=p&isv_code=isv2&pid=mm_3&pvid=pvid&scm=s&subPid=s3&unionId=u3", shadowOf(item).getLastLoadedUrl());
    }

    @Test
    public void tradeResultsAnswerCartPayOtherAndFailureInEveryEntry() throws Exception {
        call("initALSDK", "{}");
        // Every entry is run four times, once for each outcome: cart, pay, other and failure.
        String[] entries = {"showItem {" + RECT + ",\"name\":\"cart\"}", "showItemFull {\"name\":\"cart\"}",
                "showShopPage {\"shopId\":\"7\"}", "addTaoKeItem2Cart {\"itemId\":\"42\"}", "showItemPage {\"name\":\"cart\"}"};
        for (String entry : entries) {
            String name = entry.substring(0, entry.indexOf(' '));
            String params = entry.substring(entry.indexOf(' ') + 1);
            List<String> answers = new ArrayList<>();
            for (ResultType type : new ResultType[]{ResultType.TYPECART, ResultType.TYPEPAY, ResultType.TYPEOTHER, null}) {
                if (name.equals("showItemPage")) {
                    // showItemPage starts an activity, so openDetail runs it and consumes the
                    // intent; lastCall is still that call's list.
                    openDetail(params);
                } else {
                    call(name, params);
                }
                if (type == null) {
                    // Failure is reported with code 7, which becomes the code in FAILED.
                    AlibcTrade.tradeFailed(7, "库存不足");
                } else {
                    AlibcTrade.tradeSucceeded(trade(type));
                }
                answers.addAll(lastCall);
            }
            assertEquals(name, "[" + CART + ", " + PAID + ", " + OTHER + ", " + FAILED + "]", answers.toString());
        }
    }

    @Test
    public void showItemReloadOpensExternalActivityAfterATrade() throws Exception {
        call("initALSDK", "{}");
        // With reload set, nothing starts at call time; a pay result later starts ExternalActivity
        // once the looper runs.
        call("showItem", "{" + RECT + ",\"name\":\"cart\",\"reload\":true}");
        assertNull(shadowOf(window).getNextStartedActivity());
        AlibcTrade.tradeSucceeded(trade(ResultType.TYPEPAY));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(ExternalActivity.class.getName(), shadowOf(window).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void backDetailsRunsOnTheFirstPageAndOnceEndsIt() throws Exception {
        call("initALSDK", "{}");
        for (boolean once : new boolean[]{true, false}) {
            List<String> back = call("addEventListener", "{\"name\":\"backDetails\",\"javaScript\":\"javascript:go()\",\"once\":" + once + "}");
            call("showItem", "{" + RECT + ",\"name\":\"cart\"}");
            WebView web = embedded();
            // home is the view's first page; coming back to it after another page loads the
            // backDetails script.
            load(web, "http://localhost/home");
            web.loadUrl("http://localhost/other");
            load(web, "http://localhost/other");
            assertEquals("http://localhost/other", shadowOf(web).getLastLoadedUrl());
            load(web, "http://localhost/home");
            assertEquals("javascript:go()", shadowOf(web).getLastLoadedUrl());
            APIModuleAliBC.WebContent content = (APIModuleAliBC.WebContent) shadowOf(web).getJavascriptInterface("content");
            // With once set, only the first backGoodsDetails answers: the acknowledgement plus one
            // answer makes 2. Without it both answer, making 3.
            content.backGoodsDetails(new String[]{"1"}, null);
            content.backGoodsDetails(new String[]{"2"}, null);
            web.loadUrl("http://localhost/home");
            load(web, "http://localhost/home");
            // After once has fired, returning home no longer loads the script.
            assertEquals(once ? "http://localhost/home" : "javascript:go()", shadowOf(web).getLastLoadedUrl());
            assertEquals(once ? 2 : 3, back.size());
            // A fresh module for the next round, so listeners from the first round do not count.
            module.onClean();
            module = new APIModuleAliBC(page);
        }
    }

    @Test
    public void removeEventListenerStopsEachNameAndAnUnknownNameStopsAll() throws Exception {
        call("initALSDK", "{}");
        String[] names = {"startLoad", "finishLoad", "loading", "backDetails"};
        // "all" is not a listener name, and removing it stops every listener.
        for (String removed : new String[]{"startLoad", "finishLoad", "loading", "backDetails", "all"}) {
            List<List<String>> heard = new ArrayList<>();
            for (String name : names) {
                heard.add(call("addEventListener", "{\"name\":\"" + name + "\",\"javaScript\":\"javascript:go()\"}"));
            }
            call("removeEventListener", "{\"name\":\"" + removed + "\"}");
            call("showItem", "{" + RECT + ",\"name\":\"cart\"}");
            WebView web = embedded();
            load(web, "http://localhost/home");
            shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "http://localhost/b");
            ((APIModuleAliBC.WebContent) shadowOf(web).getJavascriptInterface("content")).backGoodsDetails(new String[]{"1"}, null);
            for (int i = 0; i < names.length; i++) {
                // The backDetails list already holds its registration acknowledgement, which
                // removal does not take back.
                int acknowledged = names[i].equals("backDetails") ? 1 : 0;
                boolean stopped = removed.equals(names[i]) || removed.equals("all");
                assertEquals(removed + " " + names[i], stopped ? acknowledged : acknowledged + 1, heard.get(i).size());
            }
            boolean backKept = !removed.equals("backDetails") && !removed.equals("all");
            // The script is loaded on the first page only while backDetails is still registered.
            assertEquals(backKept, "javascript:go()".equals(shadowOf(web).getLastLoadedUrl()));
            module.onClean();
            module = new APIModuleAliBC(page);
        }
    }

    @Test
    public void closeItemPageAnswersOnlyForAnOpenPageAndRemoveAllLisClearsListeners() throws Exception {
        call("initALSDK", "{}");
        List<String> start = call("addEventListener", "{\"name\":\"startLoad\"}");
        // With no item page open, closeItemPage answers nothing.
        assertEquals("[]", call("closeItemPage", "{}").toString());
        AliGoodsDetail detail = openDetail("{\"name\":\"cart\"}").get();
        // removeAllLis also clears the listeners, so later loads on both kinds of view do not
        // reach start.
        assertEquals(1, call("closeItemPage", "{\"removeAllLis\":true}").size());
        assertTrue(detail.isFinishing());
        call("showItem", "{" + RECT + ",\"name\":\"cart\"}");
        load(embedded(), "http://localhost/a");
        load(view(openDetail("{\"name\":\"cart\"}").get(), "ali_goods_webview"), "http://localhost/b");
        assertEquals("[]", start.toString());
    }

    @Test
    public void goBackStepsBackWithoutAnAnswerWhileThereIsHistory() throws Exception {
        call("initALSDK", "{}");
        call("showItem", "{" + RECT + ",\"name\":\"cart\"}");
        WebView web = embedded();
        shadowOf(web).pushEntryToHistory("http://localhost/a");
        shadowOf(web).pushEntryToHistory("http://localhost/b");
        // With earlier history, goBack moves back and gives no answer.
        assertEquals("[]", call("goBack", "{}").toString());
        assertEquals("http://localhost/a", web.getUrl());
    }

    @Test
    public void itemPageWithoutADetailContextWritesTheError() {
        // Launched without the intent that showItemPage builds, the item page loads a page that
        // contains the error text.
        AliGoodsDetail detail = Robolectric.buildActivity(AliGoodsDetail.class).setup().get();
        assertTrue(shadowOf((WebView) view(detail, "ali_goods_webview")).getLastLoadedUrl().contains("获取详情失败！"));
    }

    @Test
    public void itemPageTitleComesFromThePageUnlessTheBarIsHidden() throws Exception {
        call("initALSDK", "{}");
        for (boolean hidden : new boolean[]{false, true}) {
            AliGoodsDetail detail = openDetail("{\"name\":\"cart\",\"hideTitleBar\":" + hidden + "}").get();
            load(view(detail, "ali_goods_webview"), "http://localhost/trade/cart");
            // A hidden bar is INVISIBLE, and its title stays empty after the load; otherwise the
            // title is the loaded cart address.
            assertEquals(hidden ? View.INVISIBLE : View.VISIBLE, view(detail, "ali_goods_title_bar").getVisibility());
            assertEquals(hidden ? "" : "http://localhost/trade/cart", ((TextView) view(detail, "title_bar_title")).getText().toString());
        }
    }

    @Test
    public void itemPageBackButtonStepsThroughHistoryThenCloses() throws Exception {
        call("initALSDK", "{}");
        for (String button : new String[]{"title_bar_back_button", "title_bar_close_button"}) {
            AliGoodsDetail detail = openDetail("{\"name\":\"cart\"}").get();
            WebView web = view(detail, "ali_goods_webview");
            shadowOf(web).pushEntryToHistory("http://localhost/a");
            shadowOf(web).pushEntryToHistory("http://localhost/b");
            // With history, the back button goes back and the close button finishes. Once no
            // earlier entry is left, back also finishes.
            view(detail, button).performClick();
            assertEquals(button.contains("close"), detail.isFinishing());
            view(detail, button).performClick();
            assertTrue(detail.isFinishing());
        }
    }

    @Test
    public void itemPageBackKeyStepsBackUnlessOnBackPress() throws Exception {
        call("initALSDK", "{}");
        for (boolean onBackPress : new boolean[]{false, true}) {
            AliGoodsDetail detail = openDetail("{\"name\":\"cart\",\"onBackPress\":" + onBackPress + "}").get();
            WebView web = view(detail, "ali_goods_webview");
            shadowOf(web).pushEntryToHistory("http://localhost/a");
            shadowOf(web).pushEntryToHistory("http://localhost/b");
            // Without onBackPress, the back key steps back through history and the page stays;
            // with it, the page finishes.
            detail.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            detail.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
            assertEquals(onBackPress, detail.isFinishing());
        }
    }

    @Test
    public void tbLoginEventNeedsInitAndCarriesBuyerIdOnlyForAnOpenId() throws Exception {
        // Before initALSDK, a sign-in sends no event. After it, an account with no openId sends
        // TBLoginEvent with empty data.
        signIn(Activity.RESULT_OK, "u1");
        assertEquals("[]", events.toString());
        call("initALSDK", "{}");
        signIn(Activity.RESULT_OK, null);
        assertEquals("[TBLoginEvent {}]", events.toString());
    }

    // ---- the engine's part

    private static String page(String title, String url) {
        // Expected startLoad, finishLoad or loading answer for a page title and URL.
        return "{\"status\":true,\"title\":\"" + title + "\",\"url\":\"" + url + "\"}";
    }

    private List<String> call(String name, String params) throws Exception {
        List<String> answers = new ArrayList<>();
        UZModuleContext context = new UZModuleContext(new JSONObject(params),
                (ret, err) -> answers.add(String.valueOf(err == null ? ret : err).replace("\\/", "/")));
        lastCall = answers;
        APIModuleAliBC.class.getMethod("jsmethod_" + name, UZModuleContext.class).invoke(module, context);
        // Idling runs the work the call posted to the main thread before the answers are read.
        shadowOf(Looper.getMainLooper()).idle();
        return answers;
    }

    private String shown() {
        // Consumes the next started intent, so each call sees the next one; null when nothing was
        // started.
        Intent intent = shadowOf(window).getNextStartedActivity();
        return intent == null ? null : String.valueOf(intent.getData());
    }

    private WebView embedded() {
        RelativeLayout content = (RelativeLayout) page.getParent();
        for (int i = 0; i < content.getChildCount(); i++) {
            // The embedded view is the first child next to the page that is not a UZWebView; null
            // once it has been removed.
            if (!(content.getChildAt(i) instanceof UZWebView)) {
                return (WebView) content.getChildAt(i);
            }
        }
        return null;
    }

    private static void load(WebView view, String url) {
        // Calls the client directly without loading, so getLastLoadedUrl shows only loads made by
        // the code under test.
        WebViewClient client = shadowOf(view).getWebViewClient();
        client.onPageStarted(view, url, null);
        client.onPageFinished(view, url);
    }

    private static TradeResult trade(ResultType type) {
        TradeResult result = new TradeResult();
        result.resultType = type;
        result.payResult = new TradeResult.PayResult();
        // These two orders give the orderid 101,102 that PAID expects.
        result.payResult.paySuccessOrders = Arrays.asList("101", "102");
        return result;
    }

    private ActivityController<AliGoodsDetail> openDetail(String params) throws Exception {
        call("showItemPage", params);
        // Consumes the intent that showItemPage started, checks that it targets AliGoodsDetail,
        // and builds the page from it.
        Intent intent = shadowOf(window).getNextStartedActivity();
        assertEquals(AliGoodsDetail.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(AliGoodsDetail.class, intent).setup();
    }

    private static <T extends View> T view(Activity activity, String id) {
        // The id is looked up by name through UZResourcesIDFinder; the result is cast to what the
        // caller expects.
        return activity.findViewById(UZResourcesIDFinder.getResIdID(id));
    }

    private List<String> signIn(int resultCode, String openId) throws Exception {
        // showLogin must open the sign-in page for a result. The account is then returned on that
        // request code, with openId only when given, and the answers fill in after
        // onActivityResult.
        List<String> answers = call("showLogin", "{}");
        ShadowActivity.IntentForResult page = shadowOf(window).getNextStartedActivityForResult();
        assertEquals(AlibcLogin.LOGIN_PAGE, String.valueOf(page.intent.getData()));
        Intent account = new Intent().putExtra("openSid", "sid-9").putExtra("nick", "小明").putExtra("avatarUrl", "a.png");
        if (openId != null) {
            account.putExtra("openId", openId);
        }
        module.onActivityResult(page.requestCode, resultCode, account);
        shadowOf(Looper.getMainLooper()).idle();
        return answers;
    }
}
