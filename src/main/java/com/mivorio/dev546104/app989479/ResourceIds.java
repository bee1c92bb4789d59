/*
 * Exposes the generated R.styleable array under a fixed name, so a view can read its custom
 * attributes with obtainStyledAttributes and pick each one by the indices listed on the field.
 */
package com.mivorio.dev546104.app989479;

/** Resource ids that views read under their own names. */
public final class ResourceIds {

    private ResourceIds() {
    }

    public static final class StyleIds {
        /** Indices: 0 fitMode flags (1 width, 2 height), 1 heightRatio, 2 referenceAncestor, 3 widthRatio. */
        public static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;

        private StyleIds() {
        }
    }
}
