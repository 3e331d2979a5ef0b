package com.alibaba.baichuan.android.trade.model;

/** Stand-in for the trade SDK's display options: how a page opens (the stand-in shows every page as H5). */
public class AlibcShowParams {
    public AlibcShowParams(OpenType openType, boolean clientFallback) {
    }
}
