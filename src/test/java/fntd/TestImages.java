package fntd;

import ij.ImagePlus;
import ij.ImageStack;
import ij.process.FloatProcessor;
import ij.process.ImageProcessor;

/**
 * Small synthetic FNTD images for the tests.
 */
public class TestImages {

    /** @return a 32-bit hyperstack filled with value */
    public static ImagePlus blank(int width, int height, int nChannels, int nSlices, int nFrames, double value) {
        ImageStack stack = new ImageStack(width, height);
        for (int i = 0; i < nChannels * nSlices * nFrames; i++) {
            FloatProcessor fp = new FloatProcessor(width, height);
            fp.set(value);
            stack.addSlice(fp);
        }
        ImagePlus imp = new ImagePlus("test image", stack);
        imp.setDimensions(nChannels, nSlices, nFrames);
        imp.setOpenAsHyperStack(true);
        return imp;
    }

    /** Adds a Gaussian spot (sigma 1 px) of the given peak centred at (x, y); pixel i spans [i, i+1). */
    public static void addSpot(ImagePlus imp, int channel, int slice, int frame, double x, double y, double peak) {
        ImageProcessor ip = imp.getStack().getProcessor(imp.getStackIndex(channel, slice, frame));
        for (int j = 0; j < ip.getHeight(); j++) {
            for (int i = 0; i < ip.getWidth(); i++) {
                double r2 = Math.pow(i + 0.5 - x, 2) + Math.pow(j + 0.5 - y, 2);
                if (r2 < 36) {
                    ip.putPixelValue(i, j, ip.getPixelValue(i, j) + peak * Math.exp(-r2 / 2));
                }
            }
        }
    }
}
