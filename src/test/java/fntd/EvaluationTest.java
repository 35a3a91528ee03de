/*
 * Runs the windowless workflow end to end on synthetic track images with known distortions and
 * checks the results. A written results file must read back identical through the R interface, and
 * each correction must even out the distortion it targets. Bad options, files or images must end
 * the command-line jobs with an error message. image builds the test stack, process saves it with
 * a chosen set of corrections and runs the workflow, and cv and mean summarise result tables
 * indexed by column first and row second.
 */
package fntd;

import static fntd.core.tracking.TrackspotResults.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import fntd.core.io.FNTDresultsWriter;
import fntd.core.options.FNTDoptions;
import fntd.core.workflow.FNTDworkflow;
import fntd.interfaces.Rworkflow;

import ij.IJ;
import ij.ImagePlus;

import java.io.File;
import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Date;
import java.util.Random;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class EvaluationTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * 2x2 frames of 64x64 px, three slices, 25 straight tracks per frame; the spots' peak falls off by depth
     * per slice, by vignette towards the frame's corners and rises by gradient across the whole detector.
     */
    public static ImagePlus image(double depth, double vignette, double gradient) {
        ImagePlus imp = TestImages.blank(64, 64, 1, 3, 4, 100);
        // A fixed seed makes the Gaussian noise, of standard deviation 2, the same on every run.
        Random random = new Random(1);
        for (int i = 1; i <= imp.getStackSize(); i++) {
            float[] pixels = (float[]) imp.getStack().getPixels(i);
            for (int k = 0; k < pixels.length; k++) pixels[k] += (float) (2 * random.nextGaussian());
        }
        for (int f = 1; f <= 4; f++)
            for (int s = 1; s <= 3; s++)
                for (double x = 8.5; x < 64; x += 12)
                    for (double y = 8.5; y < 64; y += 12) {
                        // 2048 is 32 squared times 2, so r2 is about 0.54 at the grid corner (8.5,
                        // 8.5) and near 0 at the centre (32.5, 32.5).
                        double r2 = ((x - 32) * (x - 32) + (y - 32) * (y - 32)) / 2048;
                        // Integer arithmetic places frame f in a 2x2 grid: frames 2 and 4 shift by
                        // 64 in x and frames 3 and 4 by 64 in y, so abs runs from 17 in frame 1 up
                        // to 241 in frame 4.
                        double abs = x + (f - 1) % 2 * 64 + y + (f - 1) / 2 * 64;
                        // Example: depth 0.3 scales slice 3 by 1 - 0.3 * 2 = 0.4 against slice 1,
                        // the ratio the corrections test expects.
                        TestImages.addSpot(imp, 1, s, f, x, y, 1000 * (1 - depth * (s - 1))
                                * (1 - vignette * r2) * (1 + gradient * abs / 256));
                    }
        return imp;
    }

    /** Runs the windowless workflow as Rworkflow.process does, on the image saved as TIFF. */
    FNTDworkflow process(ImagePlus imp, String spherAbb, String fov, String fluctuation, int cycles) throws Exception {
        // newFile creates an empty file; appending .tif gives a separate path for the TIFF beside
        // it.
        String image = tmp.newFile().getPath() + ".tif";
        IJ.saveAsTiff(imp, image);
        FNTDoptions options = new FNTDoptions();
        options.correctionOptions.correctionSpherAbb = spherAbb;
        options.correctionOptions.correctionFOVuniform = fov;
        options.correctionOptions.correctionFluctuation = fluctuation;
        options.correctionOptions.nCyclesFOVuniform = options.correctionOptions.nCyclesFluctuation = cycles;
        String xml = tmp.newFile().getPath();
        options.saveAsXML(xml);
        return Rworkflow.process("ID", image, xml, false);
    }

    /**
     * Population coefficient of variation, standard deviation over mean: for {1, 3} the mean is 2,
     * the variance 1 and the result 0.5.
     */
    static double cv(double[] v) {
        double mean = 0, sq = 0;
        for (double x : v) mean += x / v.length;
        for (double x : v) sq += (x - mean) * (x - mean) / v.length;
        return Math.sqrt(sq) / mean;
    }

    /** @return the mean of column col over the rows whose column by equals value */
    static double mean(double[][] table, int col, int by, double value) {
        double sum = 0, n = 0;
        for (int i = 0; i < table[col].length; i++)
            if (table[by][i] == value) {
                sum += table[col][i];
                n++;
            }
        return sum / n;
    }

    @Test(timeout = 120000)
    public void processedFileLoadsBackThroughR() throws Exception {
        FNTDworkflow wf = process(image(0.2, 0.2, 0.3), "Bartz2014", "Bartz2014", "Bartz2014", 2);
        String file = tmp.getRoot() + "/ID.fntd";
        // The writer runs on the test thread, so the file is complete before it is read back.
        new FNTDresultsWriter(wf, file).doInBackground();
        FNTDworkflow read = Rworkflow.loadResultsFile(file);

        assertEquals(Rworkflow.getOptions(wf), Rworkflow.getOptions(read));
        double[][] tracks = Rworkflow.getTrackResultsData(read);
        // deepEquals compares exactly, so every value must survive writing and reading unchanged.
        assertTrue(Arrays.deepEquals(Rworkflow.getTrackResultsData(wf), tracks));
        assertTrue(Arrays.deepEquals(Rworkflow.getTrackspotResultsData(wf),
                Rworkflow.getTrackspotResultsData(read)));
        assertTrue(Arrays.deepEquals(Rworkflow.getTrackspotResultsRawData(wf),
                Rworkflow.getTrackspotResultsRawData(read)));
        assertTrue(Arrays.deepEquals(wf.getParametersFOVcorr(), read.getParametersFOVcorr()));
        assertTrue(Arrays.deepEquals(wf.getParametersSensCorr(), read.getParametersSensCorr()));
        // 25 tracks per frame in 4 frames give 100 tracks.
        assertEquals(100, tracks[0].length);
        assertEquals(tracks.length, Rworkflow.getTrackResultsColNames(read).length);
        double[][] spots = Rworkflow.getTrackspotResultsData(read);
        assertEquals(spots.length, Rworkflow.getTrackspotResultsColNames(read).length);

        // the R factors at the table's positions are the table's factors (FOV degree 2, sensitivity degree 3)
        assertArrayEquals(spots[FOV_CORRECTION_FACTOR],
                Rworkflow.getFOVcorrection(read, spots[X], spots[Y])[5], 1e-9);
        assertArrayEquals(tracks[SENS_CORRECTION_FACTOR],
                Rworkflow.getSensCorrection(read, tracks[ABS_X], tracks[ABS_Y])[5], 1e-9);
    }

    @Test(timeout = 300000)
    public void correctionsEvenOutWhatWasPutIn() throws Exception {
        // spherical aberration: the slices' mean intensities become equal; FOV: the vignetting goes
        FNTDworkflow wf = process(image(0.3, 0.4, 0), "Bartz2014", "Bartz2014", "None", 1);
        double[][] spots = wf.getTrackspotResults().getProperties();
        // The 0.02 tolerance around the 0.4 built into image leaves room for the noise.
        assertEquals(0.4, mean(spots, INTENSITY_UNCORRECTED, SLICE_NO, 3) / mean(spots, INTENSITY_UNCORRECTED, SLICE_NO, 1), 0.02);
        for (int s = 1; s <= 3; s++) {
            assertEquals(1, mean(spots, INTENSITY_SPHER_ABB_CORRECTED, SLICE_NO, s)
                    / mean(spots, INTENSITY_SPHER_ABB_CORRECTED, SLICE_NO, 1), 0.005);
        }
        // The FOV step must cut the spread across spots to under a fifth of what remained after
        // the spherical aberration step.
        assertTrue(cv(spots[INTENSITY_FOV_CORRECTED]) < cv(spots[INTENSITY_SPHER_ABB_CORRECTED]) / 5);
        // With fluctuation correction None, the sensitivity parameters are the single value 1.
        assertArrayEquals(new double[][]{{1}}, wf.getParametersSensCorr());

        // sensitivity Bartz2014: the gradient across the 2x2 grid goes; FOV None: factor 1
        ImagePlus gradient = image(0, 0, 0.6);
        // The same image object is saved to a new TIFF for each run that uses it.
        wf = process(gradient, "None", "None", "Bartz2014", 1);
        double[][] tracks = wf.getTrackResults().getProperties();
        assertTrue(cv(tracks[INTENSITY]) < cv(tracks[INTENSITY_UNCORRECTED]) / 5);
        for (double factor : wf.getTrackspotResults().getColumn(FOV_CORRECTION_FACTOR)) assertEquals(1, factor, 0);

        // frame-wise tracks: one factor per frame, the frames' mean intensities become equal
        wf = process(gradient, "None", "None", "Frame-wise tracks", 1);
        tracks = wf.getTrackResults().getProperties();
        assertEquals(4, wf.getParametersSensCorr()[0].length);
        // Example: frame 1 spots average abs 65 and frame 4 spots 193, so their gradient factors
        // are 1 + 0.6 * 65 / 256 ≈ 1.15 and 1 + 0.6 * 193 / 256 ≈ 1.45, a ratio near 1.26.
        assertTrue(mean(tracks, INTENSITY_UNCORRECTED, FRAME_NO, 4) / mean(tracks, INTENSITY_UNCORRECTED, FRAME_NO, 1) > 1.2);
        for (int f = 1; f <= 4; f++) {
            assertEquals(1, mean(tracks, INTENSITY, FRAME_NO, f) / mean(tracks, INTENSITY, FRAME_NO, 1), 0.05);
            // The mean factor of a frame's tracks must match that frame's parameter, which holds
            // when every track of the frame carries it.
            assertEquals(wf.getParametersSensCorr()[0][f - 1], mean(tracks, SENS_CORRECTION_FACTOR, FRAME_NO, f), 1e-9);
        }
    }

    @Test(timeout = 200000)
    public void mistakesEndWithMessageAndStatus1() throws Exception {
        String image = tmp.getRoot() + "/image.tif";
        IJ.saveAsTiff(image(0, 0, 0), image);
        String xml = tmp.getRoot() + "/options.xml";
        FNTDoptions options = new FNTDoptions();
        // An unknown fluctuation correction name must stop the process job with the
        // not-implemented message.
        options.correctionOptions.correctionFluctuation = "Bogus";
        options.saveAsXML(xml);
        assertTrue(TestImages.run(tmp.getRoot(), 1, "process", "-s", "ID", "-i", image, "-o", xml).contains("not yet implemented. Exiting..."));

        File notFntd = tmp.newFile("no.fntd");
        try (FileOutputStream out = new FileOutputStream(notFntd)) {
            // Plain text with no serialized header must make unpack fail with an error.
            out.write("not an FNTD file".getBytes(StandardCharsets.UTF_8));
        }
        assertTrue(TestImages.run(tmp.getRoot(), 1, "unpack", "-f", notFntd.getPath()).contains("ERROR: "));

        // a type that no FNTD file holds is refused before it is used (here in place of the sample ID)
        File foreign = tmp.newFile("foreign.fntd");
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(foreign))) {
            out.writeObject(FNTDresultsWriter.FILE_TYPE);
            out.writeObject(FNTDresultsWriter.FILE_VERSION);
            out.writeObject(new Date(0));
        }
        assertTrue(TestImages.run(tmp.getRoot(), 1, "unpack", "-f", foreign.getPath())
                .contains("ERROR: Error while reading results file."));

        // A missing image must fail, and no results file for the sample ID may be left behind.
        assertTrue(TestImages.run(tmp.getRoot(), 1, "process", "-s", "ID", "-i", tmp.getRoot() + "/missing.tif", "-o", xml)
                .contains("Cannot open image"));
        assertTrue(!Files.exists(tmp.getRoot().toPath().resolve("ID.fntd")));
    }
}
