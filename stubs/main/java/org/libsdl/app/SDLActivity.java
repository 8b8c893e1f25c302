/*
 * Stand-in for the native DVD player (an SDL renderer), which can't run here. It is a plain
 * activity that takes the player's extras, PATH (the drive's media URL) and Bookmark (the
 * bookmark file), and plays nothing.
 */
package org.libsdl.app;

import android.app.Activity;

/**
 * Unlike SDL's own SDLActivity, the empty body loads no native library and opens no surface.
 */
public class SDLActivity extends Activity {
}
