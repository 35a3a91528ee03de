package fntd.core.workflow.workers;

import fntd.core.options.FNTDoptions;

import ij.ImagePlus;

/**
 * Rolling-ball background of each plane; the net image is processed minus background.
 */
public class BackgroundSubtractor extends FNTDswingWorker {

    public BackgroundSubtractor(ImagePlus img, FNTDoptions options) {
    }

    @Override
    public Integer doInBackground() throws Exception {
        throw new UnsupportedOperationException("see issue 3");
    }

    public ImagePlus getProcessedImage() {
        throw new UnsupportedOperationException("see issue 3");
    }

    public ImagePlus getBackgroundImage() {
        throw new UnsupportedOperationException("see issue 3");
    }
}
