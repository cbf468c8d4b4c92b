/*
 * StaggeredGridLayoutManager that reports no support for predictive item animations, so
 * RecyclerView runs no predictive pre-layout when items change.
 */
package com.player.emp.ui.layout;

import android.support.v7.widget.StaggeredGridLayoutManager;

public class EmpGridLayoutManager extends StaggeredGridLayoutManager {
    public EmpGridLayoutManager(int spanCount, int orientation) {
        super(spanCount, orientation);
    }

    @Override
    public boolean supportsPredictiveItemAnimations() {
        return false;
    }
}
