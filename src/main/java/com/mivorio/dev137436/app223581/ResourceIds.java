package com.mivorio.dev137436.app223581;

/**
 * Resource ids that views read under names of their own.
 */
final class ResourceIds {
    private ResourceIds() {
    }

    static final class StyleableIds {
        private StyleableIds() {
        }

        /**
         * The ScrimInsets layouts' attributes; index 0 is insetForeground, the scrim drawable.
         */
        static final int[] ScrimInsetsFrameLayout = R.styleable.ScrimInsetsFrameLayout;
    }
}
