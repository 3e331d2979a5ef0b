package com.uzmap.pkg.uzcore.uzmodule;

import android.app.Activity;
import android.content.Context;

/** Stand-in for the hybrid-app engine's module delegate, told of the app's and windows' lifecycle. */
public abstract class ApplicationDelegate {
    public void onApplicationCreate(Context context, AppInfo appInfo) {
    }

    public void onActivityFinish(Activity activity, AppInfo appInfo) {
    }
}
