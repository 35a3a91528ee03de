package fntd.core.io;

import fntd.core.output.FNTDoutput;

import ij.IJ;
import ij.ImagePlus;

/**
 * Opens an image file (TIFF or zip) with ImageJ.
 */
public class OpenImage {

    /** @return the image; a path that cannot be opened ends the program */
    public static ImagePlus open(String path) {
        ImagePlus imp = IJ.openImage(path);
        if (imp == null) {
            FNTDoutput.error("Cannot open image: " + path + ". Exiting...");
        }
        return imp;
    }
}
