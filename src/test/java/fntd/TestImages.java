package fntd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import fntd.core.workflow.FNTDworkflow;

import ij.ImagePlus;
import ij.ImageStack;
import ij.process.FloatProcessor;
import ij.process.ImageProcessor;

import java.io.File;
import java.util.Scanner;
import java.util.concurrent.TimeUnit;

/**
 * Small synthetic FNTD images for the tests, and running the program on them.
 */
public class TestImages {

    /** @return a 32-bit hyperstack filled with value */
    public static ImagePlus blank(int width, int height, int nChannels, int nSlices, int nFrames, double value) {
        ImageStack stack = new ImageStack(width, height);
        // The stack holds one plane per channel, slice and frame, and setDimensions needs the
        // stack size to equal that product.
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
                // The +0.5 puts each pixel at its centre, so a spot at 16.5 peaks on pixel 16.
                double r2 = Math.pow(i + 0.5 - x, 2) + Math.pow(j + 0.5 - y, 2);
                // Beyond 6 px the Gaussian is below exp(-18), about 1.5e-8 of the peak, so it is
                // left out.
                if (r2 < 36) {
                    // The spot adds to the pixel values already there, so spots stack on
                    // background and on each other.
                    ip.putPixelValue(i, j, ip.getPixelValue(i, j) + peak * Math.exp(-r2 / 2));
                }
            }
        }
    }

    /** Waits until the workflow has the status bit. */
    public static void await(FNTDworkflow wf, int bit) throws InterruptedException {
        // Status is a bit mask, and this polls for up to 600 x 100 ms = 60 s.
        for (int i = 0; i < 600 && (wf.getStatus() & bit) == 0; i++) Thread.sleep(100);
        assertTrue("status bit " + bit, (wf.getStatus() & bit) != 0);
    }

    /** Runs processing, background subtraction and tracking step by step without a window. */
    public static void trackWithoutWindow(FNTDworkflow wf) throws Exception {
        // Each run is asynchronous, so every step waits for its status bit before the next one
        // uses its result.
        wf.runProcessImage(false);
        await(wf, FNTDworkflow.WORKFLOW_STATUS_PROCESSED_IMAGE_PRESENT);
        wf.runSubtractBackground(wf.getProcessedImage(), false);
        await(wf, FNTDworkflow.WORKFLOW_STATUS_NET_IMAGE_PRESENT);
        wf.runTracking(false, false, false);
        await(wf, FNTDworkflow.WORKFLOW_STATUS_TRACKED);
    }

    /** Runs the program in a child JVM in dir (FNTDoutput.error ends the process); @return its output */
    public static String run(File dir, int expectedStatus, String... args) throws Exception {
        String[] command = new String[args.length + 4];
        // The child uses the same Java installation and class path as the test JVM.
        command[0] = System.getProperty("java.home") + "/bin/java";
        command[1] = "-cp";
        command[2] = System.getProperty("java.class.path");
        command[3] = "fntd.interfaces.Standalone";
        System.arraycopy(args, 0, command, 4, args.length);
        Process p = new ProcessBuilder(command).directory(dir).redirectErrorStream(true).start();
        // The "\\A" delimiter reads the whole output as one token. Reading it before waitFor stops
        // the child from blocking on a full pipe. Empty output makes next() throw.
        String out = new Scanner(p.getInputStream()).useDelimiter("\\A").next();
        assertTrue(p.waitFor(60, TimeUnit.SECONDS));
        // The output serves as the failure message.
        assertEquals(out, expectedStatus, p.exitValue());
        return out;
    }
}
