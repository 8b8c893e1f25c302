/*
 * Holds a LinkMovementMethod subclass that is served as one shared instance, created on the first
 * getInstance call.
 */
package com.priravel.uiwidget;

import android.text.method.LinkMovementMethod;
import android.text.method.MovementMethod;

public class SmiLinkTextView {

    /** Makes the links of a text view's text clickable. */
    public static class SmiLinkTextViewMovementMethod extends LinkMovementMethod {

        private static SmiLinkTextViewMovementMethod sInstance;

        public static MovementMethod getInstance() {
            // Created on first use and then returned to every later caller.
            if (sInstance == null) {
                sInstance = new SmiLinkTextViewMovementMethod();
            }
            return sInstance;
        }
    }
}
