package com.alibaba.baichuan.android.trade.model;

/** Stand-in for the trade SDK's open types: H5 shows the page as a web page in the app. */
public enum OpenType {
    H5
}
