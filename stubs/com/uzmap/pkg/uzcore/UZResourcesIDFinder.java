package com.uzmap.pkg.uzcore;

import android.app.ActivityThread;
import android.app.Application;

/** Stand-in for the hybrid-app engine's resource lookup: this app's resource ids by name. */
public class UZResourcesIDFinder {
    public static int getResLayoutID(String name) {
        return find(name, "layout");
    }

    public static int getResIdID(String name) {
        return find(name, "id");
    }

    private static int find(String name, String type) {
        Application app = ActivityThread.currentApplication();
        return app.getResources().getIdentifier(name, type, app.getPackageName());
    }
}
