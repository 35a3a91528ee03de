/*
 * Splits the image's stack into planes. On a fixed thread pool, each plane is converted to float,
 * its rolling-ball background is estimated and that background is subtracted, giving a background
 * plane and a net plane per index. A CountDownLatch, counted down once per plane, makes
 * doInBackground wait for every task. The two plane arrays are then assembled into hyperstacks
 * that take the source's channel, slice and frame counts and a copy of its calibration. The
 * getters return null until the worker has finished.
 */
package fntd.core.workflow.workers;

import fntd.core.options.FNTDoptions;
import fntd.core.output.FNTDoutput;
import fntd.core.output.FNTDworkerPublish;
import fntd.core.output.FNTDworkerReturn;

import ij.ImagePlus;
import ij.ImageStack;
import ij.plugin.filter.BackgroundSubtracter;
import ij.process.Blitter;
import ij.process.ImageProcessor;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;

/**
 * Rolling-ball background of each plane; the net image is processed minus background.
 */
public class BackgroundSubtractor extends FNTDswingWorker {
    final ImagePlus img;
    final FNTDoptions options;

    ImagePlus netImage;
    ImagePlus backgroundImage;

    public BackgroundSubtractor(ImagePlus img, FNTDoptions options) {
        this.img = img;
        this.options = options;
    }

    @Override
    public Integer doInBackground() throws Exception {
        publish(new FNTDworkerPublish(FNTDworkerPublish.SHOW_MESSAGE, "Subtracting background..."));
        publish(new FNTDworkerPublish(FNTDworkerPublish.SHOW_PERCENT));
        FNTDoutput.startMessage("Subtracting background...");

        final ImageStack stack = img.getStack();
        final int nPlanes = stack.getSize();
        // Each task writes only its own index of these arrays, and the latch's await makes those
        // writes visible to this thread afterwards.
        final ImageProcessor[] backgrounds = new ImageProcessor[nPlanes];
        final ImageProcessor[] nets = new ImageProcessor[nPlanes];
        final double radius = options.backgroundOptions.rollingBallRadius;

        // keep one processor free, but use at least one thread
        exec = Executors.newFixedThreadPool(Math.max(1, Runtime.getRuntime().availableProcessors() - 1));
        final CountDownLatch latch = new CountDownLatch(nPlanes);
        fp = new FNTDoutput();
        fp.startProgressThread(latch, nPlanes, this);
        for (int i = 0; i < nPlanes; i++) {
            final int idx = i;
            exec.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        nets[idx] = stack.getProcessor(idx + 1).convertToFloat().duplicate();
                        backgrounds[idx] = nets[idx].duplicate();
                        // With the createBackground flag set, the background copy is replaced by
                        // the background itself; subtracting it from the net copy next yields
                        // processed minus background.
                        new BackgroundSubtracter().rollingBallBackground(backgrounds[idx], radius, true, false, false, true, true);
                        nets[idx].copyBits(backgrounds[idx], 0, 0, Blitter.SUBTRACT);
                    } finally {
                        // Counting down in finally lets await return even when a plane's task
                        // throws.
                        latch.countDown();
                    }
                }
            });
        }
        try {
            latch.await();
        } finally {
            // The pool is shut down and the progress thread stopped even if await is interrupted.
            exec.shutdown();
            fp.stopProgressThread();
        }

        backgroundImage = toImage(backgrounds, " - background image");
        netImage = toImage(nets, " - net image");

        FNTDoutput.finishMessage(true);
        setProgress(100);
        return FNTDworkerReturn.ALL_OK;
    }

    ImagePlus toImage(ImageProcessor[] planes, String title) {
        ImageStack stack = new ImageStack(img.getWidth(), img.getHeight());
        for (ImageProcessor ip : planes) {
            stack.addSlice(ip);
        }
        ImagePlus imp = new ImagePlus(options.sampleOptions.shortDescription + title, stack);
        // The planes are added in stack order, so reusing the source's channel, slice and frame
        // counts keeps each plane at its original position.
        imp.setDimensions(img.getNChannels(), img.getNSlices(), img.getNFrames());
        imp.setCalibration(img.getCalibration().copy());
        imp.setOpenAsHyperStack(true);
        return imp;
    }

    /** @return the net image (processed minus background) */
    public ImagePlus getProcessedImage() {
        return netImage;
    }

    public ImagePlus getBackgroundImage() {
        return backgroundImage;
    }
}
