package com.alibaba.baichuan.android.trade.page;

/** Stand-in for the trade SDK's cart page. */
public class AlibcMyCartsPage extends AlibcBasePage {
    public AlibcMyCartsPage() {
        super(SHOP + "cart");
    }
}
