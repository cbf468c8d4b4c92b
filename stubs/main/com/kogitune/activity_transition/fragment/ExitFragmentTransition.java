// Stand-in for the unserved PreLollipopTransition library's exit transition: back leaves the
// fragment without an animation.
package com.kogitune.activity_transition.fragment;

/**
 * The way back from a fragment that {@link FragmentTransition} animated in.
 */
public class ExitFragmentTransition {

    /**
     * Listens for back to animate the cover out: the stand-in animates nothing, so back pops the
     * fragment as usual.
     */
    public void startExitListening() {
    }
}
