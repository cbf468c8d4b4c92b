/*
 * LinearLayoutManager, used for the queue list, that reports no support for predictive item
 * animations, so RecyclerView skips the predictive pre-layout pass.
 */
package com.player.emp.ui.layout;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;

public class EmpLinearLayoutManager extends LinearLayoutManager {
    public EmpLinearLayoutManager(Context context) {
        super(context);
    }

    @Override
    public boolean supportsPredictiveItemAnimations() {
        return false;
    }
}
