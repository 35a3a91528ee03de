/*
 * Builds the trackspot table from the tracked spots and the processed, background and net images,
 * keeps it as the raw table and derives a second one to correct. On that table it applies a
 * per-slice spherical aberration factor, then one fitted FOV polynomial factor per cycle, then
 * intensities relative to each track. A track table is built from it and passed through
 * SensitivityFluctuationCorrector, whose corrected table and parameters become dfTracks and
 * parametersSensCorr. Progress moves to 40, 60, 80 and 100, and the getters return null until
 * doInBackground has run.
 */
package fntd.core.workflow.workers;

import Commons.ArrayCalc;
import Commons.ArrayIndexing;
import Commons.Fitting.Polynomial2D.TwoDPolynomial;
import Commons.WelfordAlgorithm;

import fntd.core.corrections.SensitivityFluctuationCorrector;
import fntd.core.misc.ImageAdaptor;
import fntd.core.options.FNTDoptions;
import fntd.core.output.FNTDoutput;
import fntd.core.output.FNTDworkerPublish;
import fntd.core.output.FNTDworkerReturn;
import fntd.core.tracking.FNTDtrackSpot;
import fntd.core.tracking.FNTDtrackSpots;
import fntd.core.tracking.TrackResults;
import fntd.core.tracking.TrackspotResults;

import ij.ImagePlus;

import java.util.Arrays;
import java.util.stream.IntStream;

/**
 * Evaluates the tracks: result tables and the spherical aberration, FOV uniformity and sensitivity
 * fluctuation corrections.
 */
public class TrackEvaluator extends FNTDswingWorker {
    /**
     * Degree 2 gives (2 + 1) * (2 + 1) = 9 polynomial parameters per FOV cycle.
     */
    final static int FOV_DEGREE = 2;

    final FNTDtrackSpots ft;
    final FNTDoptions options;
    final ImagePlus pimg, bimg, nimg;

    TrackspotResults dfTrackspotsRaw, dfTrackspots;
    TrackResults dfTracks;
    double[][] parametersFOVcorr;
    double[][] parametersSensCorr;

    public TrackEvaluator(FNTDtrackSpots ft, FNTDoptions options, ImagePlus pimg, ImagePlus bimg, ImagePlus nimg) {
        this.ft = ft;
        this.options = options;
        this.pimg = pimg;
        this.bimg = bimg;
        this.nimg = nimg;
    }

    @Override
    public Integer doInBackground() throws Exception {
        publish(new FNTDworkerPublish(FNTDworkerPublish.SHOW_MESSAGE, "Evaluating tracks..."));
        publish(new FNTDworkerPublish(FNTDworkerPublish.SHOW_PERCENT));
        FNTDoutput.startMessage("Evaluating tracks...");
        dfTrackspotsRaw = new TrackspotResults(ft, options, pimg, bimg, nimg);
        dfTrackspots = new TrackspotResults(dfTrackspotsRaw, false);
        FNTDoutput.finishMessage(true);
        setProgress(40);

        correctSphericalAberration();
        setProgress(60);
        correctFOVuniformity();
        dfTrackspots.computeIntensityRelativeToTrack();
        setProgress(80);

        dfTracks = new TrackResults(new TrackspotResults(dfTrackspots, true), options);
        SensitivityFluctuationCorrector sfc = new SensitivityFluctuationCorrector(dfTracks, options);
        dfTracks = sfc.getCorrectedResults();
        parametersSensCorr = sfc.getParameters();
        setProgress(100);

        return FNTDworkerReturn.ALL_OK;
    }

    /** @return indices of the rows of valid tracks (track no > 0, filtered track NO) */
    int[] getValidRows() {
        double[] trackNo = dfTrackspots.getColumn(TrackspotResults.TRACK_NO);
        double[] filtered = dfTrackspots.getColumn(TrackspotResults.FILTERED_TRACK);
        // Example: track numbers {0, 3, 3} with filtered flags {FILTERED_TRACK_NO,
        // FILTERED_TRACK_NO, another value} give {1}, because row 0 has no track and row 2 is
        // filtered.
        return IntStream.range(0, trackNo.length)
                .filter(i -> trackNo[i] > 0 && filtered[i] == FNTDtrackSpot.FILTERED_TRACK_NO).toArray();
    }

    /** Bartz2014: the factor of slice s is the mean intensity of all valid trackspots over that of slice s. */
    void correctSphericalAberration() {
        double[] intensity = dfTrackspots.getColumn(TrackspotResults.INTENSITY);
        double[] slice = dfTrackspots.getColumn(TrackspotResults.SLICE_NO);
        double[] factor = new double[intensity.length];
        // Factor 1 everywhere leaves intensities as they were when the option is not Bartz2014,
        // and both columns are still written.
        Arrays.fill(factor, 1);
        if (options.correctionOptions.correctionSpherAbb.equals("Bartz2014")) {
            int[] valid = getValidRows();
            // Sized by slice count plus one, so that 1-based slice numbers index it directly;
            // index 0 and any slice without valid spots keep factor 1.
            double[] sliceFactor = new double[dfTrackspots.getNSlices() + 1];
            Arrays.fill(sliceFactor, 1);
            double[] sum = new double[sliceFactor.length];
            int[] n = new int[sliceFactor.length];
            for (int i : valid) {
                sum[(int) slice[i]] += intensity[i];
                n[(int) slice[i]]++;
            }
            // The mean over all valid spots weights each slice by its spot count. Example: an
            // overall mean of 800 and a slice 3 mean of 400 give slice 3 the factor 2.
            double mean = new WelfordAlgorithm(ArrayIndexing.getSubArray(intensity, valid)).getMean();
            for (int s = 1; s < sliceFactor.length; s++) {
                if (n[s] > 0) {
                    sliceFactor[s] = mean / (sum[s] / n[s]);
                }
            }
            // Every row takes its slice's factor, invalid rows included, although only valid rows
            // went into the means.
            for (int i = 0; i < factor.length; i++) {
                factor[i] = sliceFactor[(int) slice[i]];
            }
            FNTDoutput.message("Did spherical aberration correction", 1);
        }
        ArrayCalc.multArrays(intensity, factor, intensity);
        dfTrackspots.setColumn(factor, TrackspotResults.SPHER_ABB_CORRECTION_FACTOR);
        dfTrackspots.setColumn(intensity, TrackspotResults.INTENSITY_SPHER_ABB_CORRECTED);
    }

    /** Bartz2014: fits a 2D polynomial to the valid trackspots' intensity over X, Y, once per cycle. */
    void correctFOVuniformity() {
        int nCycles = options.correctionOptions.nCyclesFOVuniform;
        int nParameters = (FOV_DEGREE + 1) * (FOV_DEGREE + 1);
        boolean bartz = options.correctionOptions.correctionFOVuniform.equals("Bartz2014");
        double[] intensity = dfTrackspots.getColumn(TrackspotResults.INTENSITY);
        double[] x = dfTrackspots.getColumn(TrackspotResults.X);
        double[] y = dfTrackspots.getColumn(TrackspotResults.Y);
        double[] total = dfTrackspots.getColumn(TrackspotResults.FOV_CORRECTION_FACTOR);
        int[] valid = getValidRows();

        // One parameter row per cycle; with zero cycles the array is empty and intensity is
        // written out unchanged.
        parametersFOVcorr = new double[nCycles][nParameters];
        for (int cycle = 0; cycle < nCycles; cycle++) {
            double[] start = new double[nParameters];
            // The fit starts from a constant polynomial at the mean valid intensity as it stands
            // in this cycle, after the factors of earlier cycles were multiplied in.
            start[0] = new WelfordAlgorithm(ArrayIndexing.getSubArray(intensity, valid)).getMean();
            // These fallback parameters, a constant 1 with every other term 0, remain when the
            // option is not Bartz2014 or the fit throws; a successful fit replaces the whole row.
            parametersFOVcorr[cycle][0] = 1;
            if (bartz) {
                try {
                    parametersFOVcorr[cycle] = new TwoDPolynomial(ArrayIndexing.getSubArray(x, valid),
                            ArrayIndexing.getSubArray(y, valid), ArrayIndexing.getSubArray(intensity, valid),
                            FOV_DEGREE, start, new int[]{100, 1000}).doFit().getPoint().toArray();
                } catch (Exception e) {
                    // A failed fit is only reported, and the factor is then computed from the
                    // fallback row.
                    FNTDoutput.warning("Fitting of FOV function failed. Will skip correction step.");
                }
            }
            double[] factor = ImageAdaptor.getPolynomialCorrFactor(FOV_DEGREE, parametersFOVcorr[cycle], x, y);
            ArrayCalc.multArrays(intensity, factor, intensity);
            ArrayCalc.multArrays(total, factor, total);
            // Each cycle's own factors go to a column of their own, offset by the cycle from the
            // first-cycle column.
            dfTrackspots.setColumn(factor, TrackspotResults.FOV_CORRECTION_FACTOR_CYCLE_1 + cycle);
            if (bartz) {
                FNTDoutput.message("Did FOV correction - cycle " + (cycle + 1), 1);
            }
        }
        dfTrackspots.setColumn(intensity, TrackspotResults.INTENSITY_FOV_CORRECTED);
    }

    public TrackspotResults getdfTrackspotsRaw() {
        return dfTrackspotsRaw;
    }

    public TrackspotResults getdfTrackspots() {
        return dfTrackspots;
    }

    public TrackResults getdfTracks() {
        return dfTracks;
    }

    public double[][] getParametersFOVcorr() {
        return parametersFOVcorr;
    }

    public double[][] getParametersSensCorr() {
        return parametersSensCorr;
    }
}
