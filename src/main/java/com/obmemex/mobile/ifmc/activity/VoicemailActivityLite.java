package com.obmemex.mobile.ifmc.activity;

import android.app.Activity;

/**
 * The voicemail tab.
 */
public class VoicemailActivityLite extends Activity {
}
