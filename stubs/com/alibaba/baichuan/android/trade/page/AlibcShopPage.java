package com.alibaba.baichuan.android.trade.page;

/** Stand-in for the trade SDK's shop page. */
public class AlibcShopPage extends AlibcBasePage {
    public AlibcShopPage(String shopId) {
        super(of("shop", "shopId", shopId));
    }
}
