package com.uzmap.pkg.uzcore.uzmodule;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.uzmap.pkg.uzcore.UZWebView;

import org.json.JSONObject;

/**
 * Stand-in for the hybrid-app engine's module base class: a module lives on the page's UZWebView,
 * in the window (Activity) that holds it.
 */
public class UZModule {
    protected Activity mContext;
    private final UZWebView uzWebView;

    public UZModule(UZWebView webView) {
        uzWebView = webView;
        mContext = (Activity) webView.getContext();
    }

    public Activity getContext() {
        return mContext;
    }

    public void startActivity(Intent intent) {
        mContext.startActivity(intent);
    }

    public void sendEventToHtml5(String name, JSONObject data) {
        uzWebView.sendEvent(name, data);
    }

    /** Adds the view to the window that holds the page; a view already shown is moved. */
    public void insertViewToCurWindow(View view, RelativeLayout.LayoutParams params, String fixedOn, boolean fixed) {
        // fixedOn and fixed go unused, unlike APICloud, where fixedOn names the target frame and
        // fixed stops the view scrolling with the page.
        removeViewFromCurWindow(view);
        ((ViewGroup) uzWebView.getParent()).addView(view, params);
    }

    public void removeViewFromCurWindow(View view) {
        if (view.getParent() != null) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    protected void onClean() {
    }
}
