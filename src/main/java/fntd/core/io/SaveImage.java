package fntd.core.io;

import ij.IJ;
import ij.ImagePlus;

/**
 * Saves images with ImageJ.
 */
public class SaveImage {

    /** Saves the image as TIFF; does nothing for a null image. */
    public static void saveTIFF(ImagePlus imp, String path) {
        if (imp != null) {
            IJ.saveAsTiff(imp, path);
        }
    }
}
