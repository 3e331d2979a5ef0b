package com.alibaba.baichuan.android.trade.page;

/** Stand-in for the trade SDK's orders page. */
public class AlibcMyOrdersPage extends AlibcBasePage {
    public AlibcMyOrdersPage(int orderType, boolean isAllOrder) {
        super(SHOP + "orders?orderType=" + orderType + "&isAllOrder=" + isAllOrder);
    }
}
