/*
 * Subclass of the swipe-to-refresh layout that adds no behaviour; it has the two constructors used
 * when the view is built from code and from XML.
 */
package com.multiplatform.helper;

import android.content.Context;
import android.util.AttributeSet;

import com.orangegangsters.github.swipyrefreshlayout.library.SwipyRefreshLayout;

// the pull-to-refresh of the detail screens
public class CustomSwipeToRefresh extends SwipyRefreshLayout {
    public CustomSwipeToRefresh(Context context) {
        super(context);
    }

    public CustomSwipeToRefresh(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
