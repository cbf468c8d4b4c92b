// Stand-in for the unserved mediarouter-v7 MediaRouteButton: a plain View, no cast device here.
package android.support.v7.app;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/**
 * Media route button that routes nowhere.
 */
public class MediaRouteButton extends View {

    public MediaRouteButton(Context context) {
        super(context);
    }

    /**
     * Draws nothing and ignores taps, unlike the library's cast button.
     */
    public MediaRouteButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
