/*
 * Checks two image operations end to end on small synthetic 32-bit hyperstacks. The subset test
 * saves a plane-coded TIFF, runs the standalone program in a child JVM and reads the written
 * subset back, checking its shape and which planes it kept; a second run with an out-of-range grid
 * must exit with status 1. The adaptation test runs the workflow without a window on spot images,
 * polls until the sensitivity parameters exist, then runs ImageAdaptor and compares the adapted
 * image with the net image pixel by pixel.
 */
package fntd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import fntd.core.misc.ImageAdaptor;
import fntd.core.options.FNTDoptions;
import fntd.core.workflow.FNTDworkflow;

import ij.IJ;
import ij.ImagePlus;
import ij.plugin.Duplicator;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SubsetAdaptTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void subsetKeepsGridRangeAndRefusesOutside() throws Exception {
        ImagePlus imp = TestImages.blank(4, 3, 2, 2, 9, 0);
        for (int i = 1; i <= imp.getStackSize(); i++) {
            int[] czt = imp.convertIndexToPosition(i);
            // convertIndexToPosition gives 1-based {channel, slice, frame}, so each plane holds
            // 100·frame + 10·slice + channel; for example channel 2, slice 1, frame 5 holds 512,
            // so any output plane names its source.
            imp.getStack().getProcessor(i).set(100 * czt[2] + 10 * czt[1] + czt[0]);
        }
        String path = new File(tmp.getRoot(), "img.tif").getPath();
        IJ.saveAsTiff(imp, path);

        TestImages.run(tmp.getRoot(), 0, "subset", "-i", path, "2", "3");
        ImagePlus sub = IJ.openImage(new File(tmp.getRoot(), "img_subsetImage.tif").getPath());
        assertEquals(2, sub.getNChannels());
        assertEquals(2, sub.getNSlices());
        assertEquals(4, sub.getNFrames());
        // Taking the nine frames row by row as a 3x3 grid, frames 5, 6, 8 and 9 are the block of
        // rows and columns 2 to 3; output frame t must come from frames[t-1].
        int[] frames = {5, 6, 8, 9};
        for (int i = 1; i <= sub.getStackSize(); i++) {
            int[] czt = sub.convertIndexToPosition(i);
            assertEquals(100 * frames[czt[2] - 1] + 10 * czt[1] + czt[0], sub.getStack().getProcessor(i).getf(0), 0);
        }

        // Range 2 to 4 runs past the third row and column, so the child must exit with status 1
        // and report it.
        assertTrue(TestImages.run(tmp.getRoot(), 1, "subset", "-i", path, "-o", path + "x.tif", "2", "4")
                .contains("outside the 3x3 frame grid"));
    }

    /** The adapted net image is the net image times the spherical aberration, FOV and sensitivity factors. */
    @Test
    public void adaptImageAppliesEvaluationFactors() throws Exception {
        ImagePlus imp = TestImages.blank(48, 48, 1, 2, 4, 10);
        for (int f = 1; f <= 4; f++) {
            for (int s = 1; s <= 2; s++) {
                for (int x = 6; x < 44; x += 9) {
                    for (int y = 6; y < 44; y += 9) {
                        // Peaks grow with slice, frame and position on a background of 10; for
                        // example slice 2, frame 4 at (42, 42.6) gives 1000·1.6·1.8·1.633 ≈ 4703.
                        TestImages.addSpot(imp, 1, s, f, x, y + 0.3 * s, 1000 * (1 + 0.3 * s) * (1 + 0.2 * f) * (1 + 0.01 * x + 0.005 * y));
                    }
                }
            }
        }
        // on a single frame the Bartz2014 sensitivity correction is skipped: its factors are 1
        for (String[] c : new String[][]{{"Bartz2014", "4"}, {"Frame-wise tracks", "4"}, {"Bartz2014", "1"}}) {
            String sens = c[0];
            boolean one = c[1].equals("1");
            FNTDoptions o = new FNTDoptions();
            o.trackerOptions.threshold = 5;
            o.correctionOptions.correctionSpherAbb = o.correctionOptions.correctionFOVuniform = "Bartz2014";
            o.correctionOptions.correctionFluctuation = sens;
            // Duplicator takes first and last channel, slice and frame: channel 1, slices 1 to 2,
            // frame 4 only.
            ImagePlus input = one ? new Duplicator().run(imp, 1, 1, 1, 2, 4, 4) : imp;
            FNTDworkflow wf = new FNTDworkflow("T", o, input);
            wf.startWithoutGUI();
            // startWithoutGUI returns before the work is done, so this polls every 100 ms, for at
            // most 60 s, until sensitivity parameters exist.
            for (int t = 0; t < 600 && wf.getParametersSensCorr() == null; t++) {
                Thread.sleep(100);
            }
            ImageAdaptor ia = new ImageAdaptor(wf);
            ia.run(true);
            // last plane (slice 2, frame 4: grid column 1, row 1), pixel (5, 7)
            double expected = wf.getTrackspotResults().getColumnForChannelFrameSlice(79, 0, 0, 1)[0]
                    * ia.getFovCorrImages()[5].getProcessor().getf(5, 7) * (one ? 1 : sens.equals("Bartz2014")
                    ? ia.getSensCorrImages()[5].getProcessor().getf(5 + 48, 7 + 48) : wf.getParametersSensCorr()[0][3]);
            // The same plane in both inputs: stack index 2 for the single frame, 8 for the full
            // image.
            int n = input.getStackIndex(1, 2, input.getNFrames());
            assertEquals(sens + " on " + c[1], expected, ia.getAdpImage().getStack().getProcessor(n).getf(5, 7)
                    / wf.getNetImage().getStack().getProcessor(n).getf(5, 7), 1e-4);
        }
    }
}
