package fntd.core.workflow.workers;

import fntd.core.options.FNTDoptions;

import ij.ImagePlus;

/**
 * Converts the original image to a 32-bit float hyperstack.
 */
public class ImagePreProcessor extends FNTDswingWorker {

    public ImagePreProcessor(ImagePlus img, FNTDoptions options) {
    }

    @Override
    public Integer doInBackground() throws Exception {
        throw new UnsupportedOperationException("see issue 3");
    }

    public ImagePlus getProcessedImage() {
        throw new UnsupportedOperationException("see issue 3");
    }
}
