package com.alibaba.baichuan.android.trade.page;

/** Stand-in for the trade SDK's add-to-cart page. */
public class AlibcAddCartPage extends AlibcBasePage {
    public AlibcAddCartPage(String itemId) {
        super(of("addCart", "itemId", itemId));
    }
}
