/*
 * Tests spot detection and its supporting steps on synthetic 64-pixel images with Gaussian spots
 * of known position and peak. The workflow test drives processing, background subtraction and
 * tracking through FNTDworkflow and matches each detected trackspot to a placed spot. The other
 * tests call the workers, the feature point detector and the trackspot containers directly,
 * running doInBackground on the test thread so results are ready when it returns. Thresholds, the
 * cut, M0/M2 filtering with renumbering and removal of a linear background ramp are each checked
 * against counts or values worked out from the inputs.
 */
package fntd.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import fntd.TestImages;
import fntd.core.options.FNTDoptions;
import fntd.core.tracking.FNTDfeaturePointDetector;
import fntd.core.tracking.FNTDtrackSpot;
import fntd.core.tracking.FNTDtrackSpots;
import fntd.core.workflow.FNTDworkflow;
import fntd.core.workflow.workers.BackgroundSubtractor;
import fntd.core.workflow.workers.TrackProcessor;

import ij.ImagePlus;
import ij.process.ImageProcessor;

import java.util.Vector;

import mosaic.core.detection.MyFrame;
import mosaic.core.detection.Particle;

import org.junit.Test;

public class DetectionTest {
    /**
     * Width and height of the square test images; assertDims expects it as well.
     */
    static final int S = 64;

    /** spot (x, y, peak) of frame f, slice s */
    static double[][] spots(int f, int s) {
        // Three spots per plane with peaks 100, 150 and 200, moved by the 0-based slice s and
        // frame f; for f = 1, s = 2 they lie at (16.1, 18.2), (44.3, 19.7) and (30, 46).
        return new double[][] {{15.5 + 0.3 * s, 17.2 + f, 100}, {44.3, 20.5 - 0.4 * s, 150}, {30, 45 + f, 200}};
    }


    @Test
    public void workflowFindsSpots() throws Exception {
        ImagePlus img = TestImages.blank(S, S, 1, 3, 2, 0);
        for (int f = 1; f <= 2; f++)
            for (int s = 1; s <= 3; s++) {
                ImageProcessor ip = img.getStack().getProcessor(img.getStackIndex(1, s, f));
                for (int y = 0; y < S; y++)
                    for (int x = 0; x < S; x++)
                        ip.putPixelValue(x, y, 50 + x + 0.5 * y + 10 * s);
                // spots takes 0-based indices, matching the loops that check the results.
                for (double[] p : spots(f - 1, s - 1))
                    TestImages.addSpot(img, 1, s, f, p[0], p[1], p[2]);
            }
        FNTDworkflow wf = new FNTDworkflow("test", new FNTDoptions(), img);
        TestImages.trackWithoutWindow(wf);

        assertEquals("FNTD - processed image", wf.getProcessedImage().getTitle());
        assertEquals(ImagePlus.GRAY32, wf.getNetImage().getType());
        FNTDtrackSpots ft = wf.getTrackspotsAll();
        // Two frames times three slices times three spots.
        assertEquals(6 * 3, ft.getNTrackSpots());
        for (int f = 0; f < 2; f++)
            for (int s = 0; s < 3; s++) {
                FNTDtrackSpot[] found = ft.trackSpots[0][f][s];
                double[][] put = spots(f, s);
                assertEquals(put.length, found.length);
                double m0 = 0; // put in by increasing brightness
                for (double[] p : put) {
                    // A found spot matches when both coordinates lie within half a pixel of the
                    // placed centre.
                    FNTDtrackSpot m = null;
                    for (FNTDtrackSpot t : found)
                        if (Math.abs(t.iX - p[0]) < 0.5 && Math.abs(t.iY - p[1]) < 0.5)
                            m = t;
                    assertTrue("spot " + p[0] + "," + p[1], m != null && m.frameIdx == f && m.sliceIdx == s);
                    // m0 must rise strictly through peaks 100, 150, 200, so a brighter spot gets a
                    // larger m0.
                    assertTrue(m.m0 > m0);
                    m0 = m.m0;
                }
            }
        assertEquals(18, wf.getTrackspots().getNTrackSpots());
        // The restored image keeps three slices and the max intensity image collapses them to one;
        // both keep two frames and 32-bit type.
        assertDims(wf.getRestoredImage(), 3, "FNTD - restored image");
        assertDims(wf.getMaxIntImage(), 1, "FNTD - max int image");
    }

    /** An absolute threshold holds for the whole stack: the same spots are found whichever slice lies higher. */
    @Test
    public void absoluteThresholdIsTheSameForEveryPlane() throws Exception {
        FNTDoptions options = new FNTDoptions();
        options.trackerOptions.absoluteThreshold = true;
        options.trackerOptions.threshold = 400;
        // Raises the background of plane 1, then of plane 2, by 100 under the same two spots per
        // slice; the count must be 2 both times.
        for (int raised = 1; raised <= 2; raised++) {
            ImagePlus img = TestImages.blank(32, 32, 1, 2, 1, 0);
            img.getStack().getProcessor(raised).set(100);
            for (int s = 1; s <= 2; s++) {
                TestImages.addSpot(img, 1, s, 1, 8.5, 8.5, 1000);
                TestImages.addSpot(img, 1, s, 1, 22.5, 22.5, 2000);
            }
            TrackProcessor tp = new TrackProcessor(img, options);
            // Called directly, so detection completes on the test thread before the count is read.
            tp.doInBackground();
            assertEquals("slice " + raised + " raised", 2, tp.getAllTrackspots().getNTrackSpots());
        }
    }

    static void assertDims(ImagePlus imp, int nSlices, String title) {
        assertEquals(title, imp.getTitle());
        assertEquals(ImagePlus.GRAY32, imp.getType());
        // ImageJ dimension order is width, height, channels, slices, frames.
        assertArrayEquals(new int[] {S, S, 1, nSlices, 2}, imp.getDimensions());
    }

    /** two bright spots (peak 100) and two dim ones (peak 10) on 0 */
    static Vector<Particle> detect(float cut, float threshold, float orgThreshold, boolean absolute, double... extra) {
        ImagePlus img = TestImages.blank(S, S, 1, 1, 1, 0);
        double[] peaks = {100, 10, 100, 10};
        // i % 2 picks the column and i / 2 the row: peaks 100 sit at (16.5, 16.5) and (16.5,
        // 48.5), peaks 10 at x 48.5, so both bright spots share x 16.5.
        for (int i = 0; i < 4; i++)
            TestImages.addSpot(img, 1, 1, 1, 16.5 + 32 * (i % 2), 16.5 + 32 * (i / 2), peaks[i]);
        // An optional fifth spot is given as x, y, peak.
        if (extra.length > 0)
            TestImages.addSpot(img, 1, 1, 1, extra[0], extra[1], extra[2]);
        FNTDfeaturePointDetector fpd = new FNTDfeaturePointDetector((float) img.getStatistics().max, 0, cut,
                threshold, 3, orgThreshold, absolute);
        Vector<Particle> found = fpd.featurePointDetection(img.getStack());
        assertEquals(S, fpd.getRestored_fps().getProcessor(1).getWidth());
        return found;
    }

    @Test
    public void thresholdsAndCut() {
        // Relative threshold 0.005 keeps just the two bright spots, found at x 16.5; 0.02 keeps
        // all four.
        Vector<Particle> bright = detect(0, 0.005f, 0, false);
        assertEquals(2, bright.size());
        for (Particle p : bright)
            assertEquals(16.5, p.iX, 0.01);
        assertEquals(4, detect(0, 0.02f, 0, false).size());
        // Absolute threshold 10 keeps two spots, 1 keeps four.
        assertEquals(2, detect(0, 0, 10, true).size());
        assertEquals(4, detect(0, 0, 1, true).size());
        // all four spots are like one other; a fifth, brighter one is unlike all
        assertEquals(5, detect(0, 0, 1, true, 40.5, 40.5, 300).size());
        // With cut 1 the spot of peak 300 at (40.5, 40.5) is dropped and the four others stay.
        Vector<Particle> cut = detect(1, 0, 1, true, 40.5, 40.5, 300);
        assertEquals(4, cut.size());
        for (Particle p : cut)
            assertTrue(p.iX != 40.5f);
    }

    @Test
    public void filteredCopy() {
        FNTDoptions options = new FNTDoptions();
        options.trackerOptions.minM0 = 1;
        options.trackerOptions.maxM2 = 2;
        MyFrame[][][] frames = {{{new MyFrame(1), new MyFrame(1)}}};
        // Pairs {m0, m2}: the first passes both limits, the second fails minM0, the third fails
        // maxM2 and the fourth fails both, matching the flags checked below.
        float[][] m02 = {{2, 1}, {0.5f, 1}, {2, 3}, {0.5f, 3}};
        // Slice 0 gets all four pairs, slice 1 gets pair 1 then pair 0, so there are six spots and
        // slice 1's passing spot sits second.
        int[][] order = {{0, 1, 2, 3}, {1, 0}};
        for (int s = 0; s < 2; s++) {
            Vector<Particle> ps = new Vector<Particle>();
            for (int i : order[s]) {
                Particle p = new Particle();
                p.m0 = m02[i][0];
                p.m2 = m02[i][1];
                ps.add(p);
            }
            frames[0][0][s].setParticles(ps);
        }
        FNTDtrackSpots all = new FNTDtrackSpots(frames, options);
        assertEquals(6, all.getNTrackSpots());
        // Second spot of slice 1 is pair 0, hence trackSpotId 1 and m0 2.
        FNTDtrackSpot t = all.trackSpots[0][0][1][1];
        assertArrayEquals(new float[] {0, 1, 1, 2}, new float[] {t.frameIdx, t.sliceIdx, t.trackSpotId, t.m0}, 0);
        // Filtered copy: same channel, frame and slice counts, only passing spots.
        FNTDtrackSpots ft = new FNTDtrackSpots(all, true);
        assertArrayEquals(new int[] {1, 1, 2}, new int[] {ft.nChannels, ft.nFrames, ft.nSlices});
        int[] flags = {FNTDtrackSpot.FILTERED_TRACKSPOT_NO, FNTDtrackSpot.FILTERED_TRACKSPOT_YES_M0,
            FNTDtrackSpot.FILTERED_TRACKSPOT_YES_M2,
            FNTDtrackSpot.FILTERED_TRACKSPOT_YES_M0 | FNTDtrackSpot.FILTERED_TRACKSPOT_YES_M2};
        for (int i = 0; i < 4; i++)
            assertEquals(flags[i], all.trackSpots[0][0][0][i].filteredTrackspot);
        assertEquals(1, ft.trackSpots[0][0][0].length);
        // The copy holds new spot objects, not the originals.
        assertNotSame(all.trackSpots[0][0][0][0], ft.trackSpots[0][0][0][0]);
        assertEquals(1, ft.trackSpots[0][0][1].length);
        t = ft.trackSpots[0][0][1][0];
        // The survivor of slice 1 is renumbered from id 1 to 0.
        assertArrayEquals(new float[] {1, 0, 2}, new float[] {t.sliceIdx, t.trackSpotId, t.m0}, 0);
        assertEquals(2, ft.getNTrackSpots());
    }

    @Test
    public void rampBackgroundRemoved() throws Exception {
        ImagePlus img = TestImages.blank(S, S, 1, 1, 1, 0);
        ImageProcessor ip = img.getProcessor();
        for (int y = 0; y < S; y++)
            for (int x = 0; x < S; x++)
                ip.putPixelValue(x, y, 50 + x + 0.5 * y);
        // The spot centre falls on pixel (32, 32), whose centre is 32.5.
        TestImages.addSpot(img, 1, 1, 1, 32.5, 32.5, 100);
        BackgroundSubtractor bs = new BackgroundSubtractor(img, new FNTDoptions());
        bs.doInBackground();
        ImageProcessor net = bs.getProcessedImage().getProcessor();
        assertEquals("FNTD - background image", bs.getBackgroundImage().getTitle());
        // Far from the spot the ramp must be gone to within 1; at the centre the peak of 100 must
        // remain within 10.
        assertEquals(0, net.getf(10, 50), 1);
        assertEquals(100, net.getf(32, 32), 10);
    }
}
