package com.player.emp;

/**
 * Styleable attribute sets read by the app's own views and behaviours.
 */
public final class AttrStyles {

    public static final class Styleable {
        /**
         * Indices: 0 start margin, 1 end margin, 2 top margin, 3 bottom margin, 4 avatar padding.
         */
        public static final int[] AvatarImageBehavior = R.styleable.AvatarImageBehavior;
    }
}
