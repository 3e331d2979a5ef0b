/*
 * Keeps the module's shared state in one application delegate: five UZModuleContext callbacks and
 * the most recent trade Activity. AliGoodsDetail reaches this object through
 * APIModuleAliBC.aliBCApplication, copies the callbacks once when it is created, sets itself as
 * the current Activity and clears the detail callback when it is destroyed. When any activity
 * finishes, the delegate also shuts down the Alibc trade SDK.
 */
package com.norvirel.uzAliBC;

import android.app.Activity;
import android.content.Context;

import com.alibaba.baichuan.android.trade.AlibcTradeSDK;
import com.uzmap.pkg.uzcore.uzmodule.AppInfo;
import com.uzmap.pkg.uzcore.uzmodule.ApplicationDelegate;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;

public class AliBCApplication extends ApplicationDelegate {

    @Override
    public void onApplicationCreate(Context context, AppInfo appInfo) {
        super.onApplicationCreate(context, appInfo);
    }

    /**
     * AliGoodsDetail reads these callbacks only in its onCreate, so one has an effect only if it
     * is set before that activity starts; detailContext is reset to null when the activity is
     * destroyed.
     */
    private UZModuleContext startContext;
    private UZModuleContext loadingContext;
    private UZModuleContext finishContext;
    private UZModuleContext backDetailsContext;
    private UZModuleContext detailContext;
    /**
     * Set by AliGoodsDetail.onCreate to the instance being created; no shown code clears it.
     */
    private Activity nowAliContext;

    public UZModuleContext getStartContext() {
        return startContext;
    }

    public void setStartContext(UZModuleContext startContext) {
        this.startContext = startContext;
    }

    public UZModuleContext getLoadingContext() {
        return loadingContext;
    }

    public void setLoadingContext(UZModuleContext loadingContext) {
        this.loadingContext = loadingContext;
    }

    public UZModuleContext getFinishContext() {
        return finishContext;
    }

    public void setFinishContext(UZModuleContext finishContext) {
        this.finishContext = finishContext;
    }

    public UZModuleContext getBackDetailsContext() {
        return backDetailsContext;
    }

    public void setBackDetailsContext(UZModuleContext backDetailsContext) {
        this.backDetailsContext = backDetailsContext;
    }

    public UZModuleContext getDetailContext() {
        return detailContext;
    }

    public void setDetailContext(UZModuleContext detailContext) {
        this.detailContext = detailContext;
    }

    public Activity getNowAliContext() {
        return nowAliContext;
    }

    public void setNowAliContext(Activity nowAliContext) {
        this.nowAliContext = nowAliContext;
    }

    /**
     * Destroys the trade SDK before the delegate's own finish handling, on every activity finish
     * the delegate receives.
     */
    @Override
    public void onActivityFinish(Activity activity, AppInfo appInfo) {
        AlibcTradeSDK.destory();
        super.onActivityFinish(activity, appInfo);
    }
}
