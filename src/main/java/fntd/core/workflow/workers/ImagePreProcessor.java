/*
 * Builds a float copy of the image's stack plane by plane, reporting progress, and wraps it as a
 * hyperstack with the source's dimensions and a copy of its calibration; getProcessedImage returns
 * null until doInBackground has finished.
 */
package fntd.core.workflow.workers;

import fntd.core.options.FNTDoptions;
import fntd.core.output.FNTDoutput;
import fntd.core.output.FNTDworkerPublish;
import fntd.core.output.FNTDworkerReturn;

import ij.ImagePlus;
import ij.ImageStack;

/**
 * Converts the original image to a 32-bit float hyperstack.
 */
public class ImagePreProcessor extends FNTDswingWorker {
    final ImagePlus img;
    final FNTDoptions options;

    ImagePlus processedImage;

    public ImagePreProcessor(ImagePlus img, FNTDoptions options) {
        this.img = img;
        this.options = options;
    }

    @Override
    public Integer doInBackground() throws Exception {
        publish(new FNTDworkerPublish(FNTDworkerPublish.SHOW_MESSAGE, "Converting image to 32-bit..."));
        publish(new FNTDworkerPublish(FNTDworkerPublish.SHOW_PERCENT));
        FNTDoutput.startMessage("Converting image to 32-bit...");

        ImageStack stack = img.getStack();
        ImageStack floatStack = new ImageStack(img.getWidth(), img.getHeight());
        for (int i = 1; i <= stack.getSize(); i++) {
            // ImageStack indices run from 1; duplicate gives the float stack its own pixel arrays,
            // apart from the original's.
            floatStack.addSlice(stack.getSliceLabel(i), stack.getProcessor(i).convertToFloat().duplicate());
            // Multiplying before dividing keeps whole-number steps: with 12 planes, plane 3
            // reports 300 / 12 = 25.
            setProgress(100 * i / stack.getSize());
        }
        processedImage = new ImagePlus(options.sampleOptions.shortDescription + " - processed image", floatStack);
        processedImage.setDimensions(img.getNChannels(), img.getNSlices(), img.getNFrames());
        processedImage.setCalibration(img.getCalibration().copy());
        // Only the copied calibration is changed, so the float values are used without a density
        // calibration while the source image keeps its own.
        processedImage.getCalibration().disableDensityCalibration();
        processedImage.setOpenAsHyperStack(true);

        FNTDoutput.finishMessage(true);
        setProgress(100);
        return FNTDworkerReturn.ALL_OK;
    }

    public ImagePlus getProcessedImage() {
        return processedImage;
    }
}
