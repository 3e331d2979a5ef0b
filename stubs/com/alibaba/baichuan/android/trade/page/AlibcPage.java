package com.alibaba.baichuan.android.trade.page;

/** Stand-in for the trade SDK's page of any address. */
public class AlibcPage extends AlibcBasePage {
    public AlibcPage(String url) {
        super(url);
    }
}
