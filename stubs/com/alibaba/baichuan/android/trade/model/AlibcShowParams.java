package com.alibaba.baichuan.android.trade.model;

/** Stand-in for the trade SDK's display options: how a page opens. */
public class AlibcShowParams {
    public final OpenType openType;
    public final boolean clientFallback;

    public AlibcShowParams(OpenType openType, boolean clientFallback) {
        this.openType = openType;
        this.clientFallback = clientFallback;
    }
}
