package com.alibaba.baichuan.android.trade.page;

import android.net.Uri;

/** Stand-in for the trade SDK's page: each page knows the address it shows. */
public abstract class AlibcBasePage {
    /** The stand-in shop's pages are addresses on this machine. */
    static final String SHOP = "http://localhost/trade/";
    private final String url;

    protected AlibcBasePage(String url) {
        this.url = url;
    }

    static String of(String kind, String name, String value) {
        return SHOP + kind + "?" + name + "=" + Uri.encode(value);
    }

    public String getUrl() {
        return url;
    }
}
