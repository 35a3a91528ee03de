package fntd.core.misc;

import ij.ImagePlus;

/**
 * Extracts the frames of a grid range from a tiled image.
 */
public class SubstackExtractor {

    public SubstackExtractor(ImagePlus imp) {
    }

    public ImagePlus getSubstrack(int start, int end) {
        throw new UnsupportedOperationException("see issue 6");
    }
}
