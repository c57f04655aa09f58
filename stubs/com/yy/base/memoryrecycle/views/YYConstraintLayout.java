// Replacement: app view base class (RelativeLayout), small working version written for this module.
package com.yy.base.memoryrecycle.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

/** Constraint layout is not available here; a RelativeLayout takes its place. */
public class YYConstraintLayout extends RelativeLayout {
    public YYConstraintLayout(Context context) {
        super(context);
    }

    public YYConstraintLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
