package fntd.core.misc;

import ij.ImagePlus;

/**
 * Maximum intensity projection over the slices of a hyperstack.
 */
public class ImageMaximumIntensityProjector {

    public static ImagePlus getImage(ImagePlus img) {
        throw new UnsupportedOperationException("see issue 3");
    }
}
