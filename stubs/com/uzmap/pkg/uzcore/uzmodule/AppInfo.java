package com.uzmap.pkg.uzcore.uzmodule;

/** Stand-in for the hybrid-app engine's description of the app, handed to a module's delegate. */
public class AppInfo {
}
