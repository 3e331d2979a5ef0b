package com.uzmap.pkg.openapi;

import android.app.Activity;

/** Stand-in for the hybrid-app engine's own window: a plain Activity. */
public class ExternalActivity extends Activity {
}
