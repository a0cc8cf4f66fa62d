// Stand-in for com.github.jivimberg.library.AutoResizeTextView (the library is not served here):
// a plain TextView.
package com.github.jivimberg.library;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

public class AutoResizeTextView extends TextView {

    public AutoResizeTextView(Context context) {
        super(context);
    }

    public AutoResizeTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
