package com.alibaba.baichuan.android.trade.model;

/** Stand-in for the trade SDK's result types: added to the cart, paid, or anything else. */
public enum ResultType {
    TYPECART, TYPEPAY, TYPEOTHER
}
