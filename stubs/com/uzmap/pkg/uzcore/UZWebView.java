package com.uzmap.pkg.uzcore;

import android.content.Context;
import android.webkit.WebView;

import org.json.JSONObject;

/**
 * Stand-in for the hybrid-app engine's page, which no registry serves: a WebView that modules are
 * built on and that page events are sent to. Whoever listens on the page gets each event.
 */
public class UZWebView extends WebView {
    public interface EventListener {
        void onEvent(String name, JSONObject data);
    }

    private EventListener eventListener;

    public UZWebView(Context context) {
        super(context);
    }

    public void setEventListener(EventListener eventListener) {
        this.eventListener = eventListener;
    }

    public void sendEvent(String name, JSONObject data) {
        if (eventListener != null) {
            eventListener.onEvent(name, data);
        }
    }
}
