package com.alibaba.baichuan.android.trade.page;

/** Stand-in for the trade SDK's item detail page. */
public class AlibcDetailPage extends AlibcBasePage {
    public AlibcDetailPage(String itemId) {
        super(of("detail", "itemId", itemId));
    }
}
