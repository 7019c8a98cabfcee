/*
 * Stand-in for the ad service's configuration: the app is built without the ad service, and the
 * screens ask for no ad position other than NONE.
 */
package com.mivorio.dev137436.app223581;

public final class AdConfig {
    private AdConfig() {
    }

    /** Where a screen wants its ad; NONE shows no ad. */
    public enum AdPosition {
        NONE
    }
}
