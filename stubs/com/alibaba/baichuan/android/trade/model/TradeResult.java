package com.alibaba.baichuan.android.trade.model;

import java.util.List;

/** Stand-in for the trade SDK's trade result: its type and, for a payment, the paid orders. */
public class TradeResult {
    public ResultType resultType;
    public PayResult payResult;

    public static class PayResult {
        public List<String> paySuccessOrders;
    }
}
