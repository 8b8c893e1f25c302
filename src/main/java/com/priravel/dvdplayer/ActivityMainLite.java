/*
 * Base activity for the app's screens. It holds a log tag, a logger, a handler on the main looper
 * and the SkuBase instance set in onCreate, plus short-toast helpers for subclasses.
 */
package com.priravel.dvdplayer;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import com.priravel.dvdplayer.sku.SkuBase;

public class ActivityMainLite extends Activity {

    protected final String mLogTag = "DVDPlayer";
    protected final Logger mLog = new Logger();
    /**
     * Bound to the main looper, so posted work runs on the UI thread whichever thread posts it.
     */
    protected final Handler mMsgHandler = new Handler(Looper.getMainLooper());
    /**
     * Null until onCreate runs, so subclasses must call super.onCreate before reading it.
     */
    protected SkuBase mSkuInstance = null;

    /**
     * Forwards each log level straight to android.util.Log with the given tag.
     */
    static final class Logger {
        void i(String tag, String msg) { Log.i(tag, msg); }
        void d(String tag, String msg) { Log.d(tag, msg); }
        void v(String tag, String msg) { Log.v(tag, msg); }
        void e(String tag, String msg) { Log.e(tag, msg); }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mSkuInstance = SkuBase.getInstance(this);
    }

    protected void toastMsgShort(String msg) {
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
    }

    protected void toastMsgShort(int resId) {
        Toast.makeText(this, resId, Toast.LENGTH_SHORT).show();
    }
}
