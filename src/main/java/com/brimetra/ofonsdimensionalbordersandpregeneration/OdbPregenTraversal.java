/*
 * Names the two traversal orders and gives each its user-facing label.
 */
package com.brimetra.ofonsdimensionalbordersandpregeneration;

enum OdbPregenTraversal {
    LEGACY_REGION_SCAN,
    CENTER_SPIRAL;

    String displayName() {
        return this == CENTER_SPIRAL ? "center-out" : "legacy edge-first";
    }
}
