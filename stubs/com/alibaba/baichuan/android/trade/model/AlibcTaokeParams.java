package com.alibaba.baichuan.android.trade.model;

/** Stand-in for the trade SDK's taoke (affiliate) params. */
public class AlibcTaokeParams {
    public final String pid;
    public final String unionId;
    public final String subPid;

    public AlibcTaokeParams(String pid, String unionId, String subPid) {
        this.pid = pid;
        this.unionId = unionId;
        this.subPid = subPid;
    }
}
