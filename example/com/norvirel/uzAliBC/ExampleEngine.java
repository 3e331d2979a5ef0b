/*
 * Runs a script of page calls against the module under Robolectric and prints what each call
 * answers and causes. run() builds an activity holding a UZWebView, starts the application
 * delegate, builds the module on that page, and reads the calls file line by line. A plain line
 * calls the matching jsmethod_ by reflection. A line starting with @ plays the user or the page
 * through play(). After every line, settle() plays the Android system and the browser until
 * nothing changes. signInRequest carries the request code from settle() to play(), and loaded,
 * backs and scripted record what browse() has already handled for each view.
 */
package com.norvirel.uzAliBC;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.baichuan.android.trade.adapter.login.AlibcLogin;
import com.uzmap.pkg.uzcore.UZResourcesIDFinder;
import com.uzmap.pkg.uzcore.UZWebView;
import com.uzmap.pkg.uzcore.uzmodule.AppInfo;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

/**
 * The start: plays the hybrid-app engine, the Android system and the browser around the module,
 * and runs the page calls of the file named by -Dcalls (one per line; see example/calls.txt).
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleEngine {
    private Activity window;
    private APIModuleAliBC module;
    /**
     * Activities that settle() launched from started intents; their windows are searched for web
     * views, and each one is destroyed and dropped once it is finishing.
     */
    private final List<ActivityController<? extends Activity>> opened = new ArrayList<>();
    /**
     * Last URL that browse() acted on for each view, so the same address is not replayed on every
     * pass of settle().
     */
    private final Map<WebView, String> loaded = new HashMap<>();
    /**
     * Go-back count last seen for each view; a different count means goBack was called since the
     * previous pass.
     */
    private final Map<WebView, Integer> backs = new HashMap<>();
    private WebView scripted;
    private int signInRequest = -1;

    @Test
    public void run() throws Exception {
        window = Robolectric.buildActivity(Activity.class).setup().get();
        RelativeLayout content = new RelativeLayout(window);
        UZWebView page = new UZWebView(window);
        content.addView(page);
        window.setContentView(content);
        // Events the module sends to the page are only printed, as "event <name> <data>".
        page.setEventListener((name, data) -> System.out.println("event " + name + " " + data));
        AliBCApplication delegate = new AliBCApplication();
        AppInfo appInfo = new AppInfo();
        // The delegate gets onApplicationCreate before the module is built, and onActivityFinish
        // only after onClean at the end, matching an app's start and finish.
        delegate.onApplicationCreate(window.getApplication(), appInfo);
        module = new APIModuleAliBC(page);

        // A line is a call name, then an optional JSON object after the first space. For example,
        // showItem {"name":"cart"} gives the name showItem and those params, while logout alone
        // gives {}. Blank lines and lines starting with # are skipped.
        for (String line : Files.readAllLines(Paths.get(System.getProperty("calls", "example/calls.txt")))) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            System.out.println("> " + line);
            int space = line.indexOf(' ');
            String name = space < 0 ? line : line.substring(0, space);
            JSONObject params = new JSONObject(space < 0 ? "{}" : line.substring(space + 1));
            if (name.startsWith("@")) {
                play(name, params);
            } else {
                // The error is printed in place of the result when it is non-null; the
                // JSON-escaped "\/" is turned back into "/" for readability.
                UZModuleContext context = new UZModuleContext(params,
                        (ret, err) -> System.out.println(name + " -> " + String.valueOf(err == null ? ret : err).replace("\\/", "/")));
                // A name with no jsmethod_ counterpart throws NoSuchMethodException and ends the
                // whole run.
                APIModuleAliBC.class.getMethod("jsmethod_" + name, UZModuleContext.class).invoke(module, context);
            }
            // Settling after each line plays the intents and page loads that the call caused
            // before the next line is read.
            settle();
        }
        module.onClean();
        delegate.onActivityFinish(window, appInfo);
        settle();
    }

    /** The user's and the page's own lines: @signin {account}, @cancel, @click {url}, @script {itemIds, titles}. */
    private void play(String name, JSONObject params) throws Exception {
        // Every param becomes a string extra of the account intent. @signin answers RESULT_OK and
        // @cancel answers RESULT_CANCELED, both with the code recorded by settle(), which is -1 if
        // no for-result launch happened.
        if (name.equals("@signin") || name.equals("@cancel")) {
            Intent account = new Intent();
            for (Iterator<String> keys = params.keys(); keys.hasNext(); ) {
                String key = keys.next();
                account.putExtra(key, params.getString(key));
            }
            module.onActivityResult(signInRequest, name.equals("@signin") ? Activity.RESULT_OK : Activity.RESULT_CANCELED, account);
        } else if (name.equals("@click")) {
            // The click goes to the last web view that webViews() finds, which is in the newest
            // opened activity if it has one. It throws when there is no view. As in a browser, the
            // URL is loaded only when the client does not take it over.
            List<WebView> views = webViews();
            WebView view = views.get(views.size() - 1);
            String url = params.getString("url");
            if (!shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, url)) {
                view.loadUrl(url);
            }
        } else if (name.equals("@script") && scripted != null) {
            // The interface class differs between the embedded view and the item page, so
            // backGoodsDetails is found by reflection. Titles are optional and pass as null.
            Object bridge = shadowOf(scripted).getJavascriptInterface("content");
            bridge.getClass().getMethod("backGoodsDetails", String[].class, String[].class)
                    .invoke(bridge, strings(params.getJSONArray("itemIds")), strings(params.optJSONArray("titles")));
        }
    }

    /** Runs the main looper, then plays the system (started activities) and the browser (page loads). */
    private void settle() {
        // Each pass may start activities or load pages that cause more work, so passes repeat
        // until one changes nothing.
        boolean busy = true;
        while (busy) {
            shadowOf(Looper.getMainLooper()).idle();
            busy = false;
            ShadowActivity system = shadowOf(window);
            ShadowActivity.IntentForResult forResult;
            // For-result launches only update signInRequest; they are not built as activities and
            // do not keep the loop going.
            while ((forResult = system.getNextStartedActivityForResult()) != null) {
                signInRequest = forResult.requestCode;
            }
            Intent intent;
            while ((intent = system.getNextStartedActivity()) != null) {
                busy = true;
                // An intent with no component is a view intent for an address; it is only printed,
                // and the sign-in page is labelled.
                if (intent.getComponent() == null) {
                    System.out.println("@view " + intent.getData()
                            + (AlibcLogin.LOGIN_PAGE.equals(String.valueOf(intent.getData())) ? " (sign-in page, for a result)" : ""));
                } else {
                    System.out.println("@start " + intent.getComponent().getShortClassName());
                    // An intent with a component builds that activity with the intent and runs it
                    // through setup; its title bar text is printed when it has one.
                    ActivityController<? extends Activity> controller = Robolectric.buildActivity(classOf(intent), intent).setup();
                    opened.add(controller);
                    View title = controller.get().findViewById(UZResourcesIDFinder.getResIdID("title_bar_title"));
                    if (title != null) {
                        System.out.println("@screen title bar: " + ((TextView) title).getText());
                    }
                }
            }
            // Finishing activities are driven through pause, stop and destroy, and removed so that
            // their views are no longer searched.
            for (Iterator<ActivityController<? extends Activity>> it = opened.iterator(); it.hasNext(); ) {
                ActivityController<? extends Activity> controller = it.next();
                if (controller.get().isFinishing()) {
                    System.out.println("@finish " + controller.get().getLocalClassName());
                    controller.pause().stop().destroy();
                    it.remove();
                    busy = true;
                }
            }
            // Any page load marks the pass busy, because page callbacks can start activities or
            // load further URLs.
            for (WebView view : webViews()) {
                busy |= browse(view);
            }
        }
    }

    /** What a browser does with the last address given to the view: page start and finish, or the script run. */
    private boolean browse(WebView view) {
        ShadowWebView browser = shadowOf(view);
        String url = browser.getLastLoadedUrl();
        // A back is detected by comparing the view's go-back count with the count stored on the
        // previous pass.
        boolean back = backs.getOrDefault(view, 0) != browser.getGoBackInvocations();
        backs.put(view, browser.getGoBackInvocations());
        if (back) {
            // After a back, the current history entry is replayed even if it equals the last
            // loaded URL.
            url = view.getUrl();
        } else if (url == null || url.equals(loaded.get(view))) {
            return false;
        }
        String before = loaded.put(view, url);
        if (url.startsWith("javascript:")) {
            System.out.println("@script " + url);
            // A script runs in the page shown; the page and its title stay.
            ReflectionHelpers.setField(browser, "originalUrl", before);
            // A script gets no history entry and no page callbacks.
            scripted = view;
            return true;
        }
        // Only forward loads push history; a back has already moved within the history.
        if (!back) {
            browser.pushEntryToHistory(url);
        }
        System.out.println("@page " + url);
        // Start and finish are called back to back; a URL that a listener loads in them is picked
        // up on the next pass.
        browser.getWebViewClient().onPageStarted(view, url, null);
        browser.getWebViewClient().onPageFinished(view, url);
        return true;
    }

    /**
     * The main window is searched first, then opened activities in launch order, so the last view
     * found belongs to the newest activity.
     */
    private List<WebView> webViews() {
        List<WebView> views = new ArrayList<>();
        collect(window.getWindow().getDecorView(), views);
        for (ActivityController<? extends Activity> controller : opened) {
            collect(controller.get().getWindow().getDecorView(), views);
        }
        return views;
    }

    private static void collect(View view, List<WebView> views) {
        // The engine's own UZWebView is skipped, and a WebView's children are not searched.
        if (view instanceof WebView && !(view instanceof UZWebView)) {
            views.add((WebView) view);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), views);
            }
        }
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> classOf(Intent intent) {
        try {
            return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * A null array gives null, so an absent titles param reaches backGoodsDetails as a null array.
     */
    private static String[] strings(JSONArray array) throws Exception {
        if (array == null) {
            return null;
        }
        String[] values = new String[array.length()];
        for (int i = 0; i < values.length; i++) {
            values[i] = array.getString(i);
        }
        return values;
    }
}
