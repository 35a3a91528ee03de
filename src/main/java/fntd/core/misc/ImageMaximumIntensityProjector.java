package fntd.core.misc;

import ij.ImagePlus;
import ij.ImageStack;
import ij.process.Blitter;
import ij.process.ImageProcessor;

/**
 * Maximum intensity projection over the slices of a hyperstack.
 */
public class ImageMaximumIntensityProjector {

    /** @return a 32-bit hyperstack with img's channels and frames and one slice, the maximum over the slices */
    public static ImagePlus getImage(ImagePlus img) {
        ImageStack stack = img.getStack();
        ImageStack maxStack = new ImageStack(img.getWidth(), img.getHeight());
        for (int frame = 1; frame <= img.getNFrames(); frame++) {
            for (int channel = 1; channel <= img.getNChannels(); channel++) {
                ImageProcessor max = stack.getProcessor(img.getStackIndex(channel, 1, frame)).convertToFloat().duplicate();
                for (int slice = 2; slice <= img.getNSlices(); slice++) {
                    max.copyBits(stack.getProcessor(img.getStackIndex(channel, slice, frame)).convertToFloat(), 0, 0, Blitter.MAX);
                }
                maxStack.addSlice(max);
            }
        }
        ImagePlus maxImg = new ImagePlus("MAX_" + img.getTitle(), maxStack);
        maxImg.setDimensions(img.getNChannels(), 1, img.getNFrames());
        maxImg.setCalibration(img.getCalibration().copy());
        maxImg.setOpenAsHyperStack(true);
        return maxImg;
    }
}
