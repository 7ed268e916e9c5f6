/*
 * Shared names and limits: saved-data keys for border, pregeneration and HUD state, coordinate
 * caps, region geometry, and tick intervals.
 */
package com.brimetra.ofonsdimensionalbordersandpregeneration;

final class OdbConstants {
    static final String BUILD_NAME = "ODBP-014-ReleasePolish1";

    static final String DATA_NAME = "ofons_dimensional_borders";
    static final String PREGEN_DATA_NAME = "ofons_dimensional_borders_pregen";
    static final String HUD_DATA_NAME = "ofons_dimensional_borders_hud";

    static final double MAX_RADIUS = 29_999_984.0D;
    static final double MAX_CENTER = 29_999_984.0D;

    static final int REGION_CHUNKS = 32;
    /**
     * A 32×32 region gives 1024 chunk slots, which is the BitSet size OdbKnownFullCache uses per
     * region.
     */
    static final int REGION_SLOT_COUNT = REGION_CHUNKS * REGION_CHUNKS;

    static final int PROGRESS_DIRTY_INTERVAL = 256;

    static final int ADAPT_INTERVAL_TICKS = 20;
    static final int HUD_REFRESH_TICKS = 20;

    static final int MAX_COMMIT_BACKLOG = 4_096;

    private OdbConstants() {
    }
}
