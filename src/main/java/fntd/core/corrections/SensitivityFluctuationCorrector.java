/*
 * Rescales per-track intensities to remove position- or frame-dependent detector sensitivity,
 * working directly on the TrackResults passed in. The constructor stores the tracks and options
 * and immediately runs the method named by the correctionFluctuation option, so
 * getCorrectedResults and getParameters are ready right after construction. Both fitting methods
 * first pick reference tracks whose intensity lies between two percentiles, derive one
 * multiplicative factor per track, multiply INTENSITY by it and record the factor in
 * SENS_CORRECTION_FACTOR. The fitted coefficients or per-frame factors stay in parametersSenscorr.
 */
package fntd.core.corrections;

import Commons.ArrayCalc;
import Commons.ArrayCasting;
import Commons.ArrayIndexing;
import Commons.Fitting.Polynomial2D.TwoDPolynomial;
import Commons.Fitting.Polynomial2D.TwoDPolynomialFunction;
import Commons.WelfordAlgorithm;

import fntd.core.options.FNTDoptions;
import fntd.core.output.FNTDoutput;
import fntd.core.tracking.TrackResults;
import fntd.core.tracking.TrackspotResults;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

import org.apache.commons.math3.fitting.leastsquares.LeastSquaresOptimizer;

public class SensitivityFluctuationCorrector {

    final FNTDoptions fo;

    TrackResults dfTracks;
    /**
     * Shape depends on the method: a 1x1 {1} by default, one 16-coefficient row per cycle for
     * Bartz2014, or one row holding a factor per frame for the frame-wise method.
     */
    double[][] parametersSenscorr;

    public SensitivityFluctuationCorrector(TrackResults dfTracks, FNTDoptions fo) throws IOException {

        this.dfTracks = dfTracks;
        this.fo = fo;

        parametersSenscorr = new double[1][1];
        parametersSenscorr[0][0] = 1;

        doCorrection();
    }

    public TrackResults getCorrectedResults() {
        return dfTracks;
    }

    private void doCorrection() throws IOException {

        // Matching is case-insensitive. "none" writes factor 1 for every track and leaves
        // INTENSITY untouched; any other unknown name is passed to FNTDoutput.error.
        switch (fo.correctionOptions.correctionFluctuation.toLowerCase()) {
            case "bartz2014":
                Bartz2014sensCorrection();
                break;
            case "frame-wise tracks":
                frameWiseTracksCorrection();
                break;
            case "none":
                double[] corrFactor = new double[dfTracks.getNTracks()];
                Arrays.fill(corrFactor, 0, corrFactor.length, 1);
                dfTracks.setColumn(corrFactor, TrackspotResults.SENS_CORRECTION_FACTOR);
                break;
            default:
                FNTDoutput.error("Sensitivity fluctuation method chosen is not yet implemented. Exiting...");
                break;
        }

    }

    /**
     * Fits a degree-3 polynomial in the absolute track position (ABS_X, ABS_Y) to the reference
     * intensities, then divides each track by its predicted value relative to the mean prediction.
     * This is repeated nCyclesFluctuation times.
     */
    private void Bartz2014sensCorrection() throws IOException {

        // a skipped correction or fit keeps the constant polynomial (factor 1) for its cycles
        parametersSenscorr = new double[5][16];
        for (double[] parameters : parametersSenscorr) {
            parameters[0] = 1;
        }

        // The frame count is read from the first track's N_FRAMES entry only.
        if (dfTracks.getColumn(TrackspotResults.N_FRAMES)[0] == 1) {
            FNTDoutput.warning("Sensitivity fluctuation correction enabled for single frame image - skipping!");
            return;
        }

        // Requires a square frame count: 4 gives sqrt 2.0 and x = 2, so 4.0 == 4.0 and the
        // correction proceeds; 6 gives sqrt about 2.449 and x = 2, so 6.0 != 4.0 and it is
        // skipped.
        double sqrt = Math.sqrt(dfTracks.getColumn(TrackspotResults.N_FRAMES)[0]);
        int x = (int) sqrt;
        if (Math.pow(sqrt, 2) != Math.pow(x, 2)) {
            FNTDoutput.warning("Sensitivity fluctuation correction type \"Bartz2014\" enabled for non square image - skipping!");
            return;
        }

        // Selected once before the loop, so every cycle fits the same tracks, chosen from the
        // uncorrected intensities.
        int[] indices = getTrackIndicesWithinIntensityLimits();

        if (indices.length == 0) {
            FNTDoutput.error("No tracks available for sensitivity correction - check intensity percentiles.");
        }

        int nIterations = fo.correctionOptions.nCyclesFluctuation;

        double[] absX = dfTracks.getColumn(TrackspotResults.ABS_X);
        double[] absY = dfTracks.getColumn(TrackspotResults.ABS_Y);

        for (int nIter = 0; nIter < nIterations; nIter++) {

            // Read anew each cycle, so each fit sees the intensities already corrected by earlier
            // cycles and the corrections compound.
            double[] meanIntensities = dfTracks.getColumn(TrackspotResults.INTENSITY);

            double[] start = new double[]{1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1};
            TwoDPolynomial tdp = new TwoDPolynomial(ArrayIndexing.getSubArray(absX, indices),
                    ArrayIndexing.getSubArray(absY, indices),
                    ArrayIndexing.getSubArray(meanIntensities, indices),
                    3, start, new int[]{100, 1000});

            double[] corrFactor = new double[absX.length];
            try {
                LeastSquaresOptimizer.Optimum opt = tdp.doFit();

                double[] optimalValues = opt.getPoint().toArray();
                parametersSenscorr[nIter] = optimalValues;

                // Evaluates the fitted surface at every track position, not only at the reference
                // tracks used for the fit.
                TwoDPolynomialFunction tdpf = new TwoDPolynomialFunction(absX, absY, 3);

                double[] predict = tdpf.retMVF().value(optimalValues);
                double meanPredict = ArrayCalc.getMeanValue(predict);

                for (int i = 0; i < predict.length; i++) {
                    // Equals meanPredict / predict: a predicted 90 against a mean of 100 gives
                    // about 1.111, brightening the track, while 110 gives about 0.909.
                    corrFactor[i] = 1 / (predict[i] / meanPredict);
                }
            } catch (Exception e) {
                FNTDoutput.warning("Fitting of sensitivity function failed. Will skip correction step.");
                for (int i = 0; i < corrFactor.length; i++) {
                    corrFactor[i] = 1;
                }
            }

            ArrayCalc.multArrays(corrFactor, meanIntensities, meanIntensities);          
            dfTracks.setColumn(meanIntensities, TrackspotResults.INTENSITY);
            
            // Accumulates across cycles: a stored 1.1 followed by a cycle factor of 0.95 is
            // written back as 1.045.
            double[] preCorrFactor = dfTracks.getColumn(TrackspotResults.SENS_CORRECTION_FACTOR);   
            ArrayCalc.multArrays(preCorrFactor, corrFactor, corrFactor);
            
            dfTracks.setColumn(corrFactor, TrackspotResults.SENS_CORRECTION_FACTOR);    
            
            FNTDoutput.message("Did sensitivity fluctuation correction - cycle " + (nIter + 1), 1);
        }
    }

    /**
     * Groups the reference tracks by FRAME_NO, averages each frame with WelfordAlgorithm and
     * scales every track by the mean of the frame means divided by its own frame's mean. For frame
     * means 80, 100 and 120 the factors are 1.25, 1 and about 0.833. Unlike Bartz2014, the factors
     * overwrite SENS_CORRECTION_FACTOR instead of multiplying it.
     */
    private void frameWiseTracksCorrection() throws IOException {

        int nFrames = (int) dfTracks.getColumn(TrackspotResults.N_FRAMES)[0];

        if (nFrames == 1) {
            FNTDoutput.warning("Sensitivity fluctuation correction enabled for single frame image - skipping!");
            return;
        }

        double[] meanIntensities = dfTracks.getColumn(TrackspotResults.INTENSITY);
        int[] frameNo = ArrayCasting.arrayCastToInt(dfTracks.getColumn(TrackspotResults.FRAME_NO));

        int[] indices = getTrackIndicesWithinIntensityLimits();

        if (indices.length == 0) {
            FNTDoutput.error("No tracks available for sensitivity correction - check intensity percentiles.");
        }

        parametersSenscorr = new double[1][nFrames];

        double[] meanIntensitiesWithinLimits = ArrayIndexing.getSubArray(meanIntensities, indices);
        int[] frameNoWithinLimits = ArrayIndexing.getSubArray(frameNo, indices);

        double[] meanFrameIntensities = new double[nFrames];
        for (int i = 0; i < nFrames; i++) {
            // Looks up frame i + 1, because frame numbers start at 1 while the loop index starts
            // at 0.
            int[] frameIndices = ArrayIndexing.getIndices(i + 1, frameNoWithinLimits, true);
            double[] frameIntensities = ArrayIndexing.getSubArray(meanIntensitiesWithinLimits, frameIndices);
            WelfordAlgorithm wa = new WelfordAlgorithm(frameIntensities);
            meanFrameIntensities[i] = wa.getMean();
        }
        WelfordAlgorithm wa = new WelfordAlgorithm(meanFrameIntensities);
        double meanMeanIntensity = wa.getMean();

        double[] corrFactorFrame = new double[nFrames];
        for (int i = 0; i < nFrames; i++) {
            // A frame whose mean is 0 gets factor 0 instead of a division by zero, so every track
            // in it ends with intensity 0.
            if (meanFrameIntensities[i] != 0) {
                corrFactorFrame[i] = meanMeanIntensity / meanFrameIntensities[i];
            } else {
                corrFactorFrame[i] = 0;
            }
            parametersSenscorr[0][i] = corrFactorFrame[i];
        }
        double[] corrFactors = new double[meanIntensities.length];
        double[] newMeanIntensities = new double[meanIntensities.length];
        for (int i = 0; i < meanIntensities.length; i++) {
            // frame numbers are 1-based
            corrFactors[i] = corrFactorFrame[frameNo[i] - 1];
            newMeanIntensities[i] = meanIntensities[i] * corrFactors[i];
        }
        dfTracks.setColumn(newMeanIntensities, TrackspotResults.INTENSITY);

        dfTracks.setColumn(corrFactors, TrackspotResults.SENS_CORRECTION_FACTOR);
    }

    /**
     * Indexes the sorted intensities at ceil(p * n) - 1, clamped to [0, n - 1], with the
     * percentiles given as fractions: for n = 200, 0.1 gives index 19 and 0.9 gives index 179, and
     * 0 clamps to index 0. The limits also fill the LOWER_INTENSITY_LIMIT and
     * UPPER_INTENSITY_LIMIT arrays returned by getColumn. With no tracks, get throws
     * IndexOutOfBoundsException.
     */
    public double[] getAndStoreIntensityLimits() {
        double[] meanIntensities = dfTracks.getColumn(TrackspotResults.INTENSITY);

        // sort intensity array
        ArrayList<Double> intensityArray = new ArrayList<>();
        for (int i = 0; i < meanIntensities.length; i++) {
            intensityArray.add(meanIntensities[i]);
        }
        Collections.sort(intensityArray);

        double lowerPercentile = fo.correctionOptions.lowerPercentileFluctuation;
        double upperPercentile = fo.correctionOptions.upperPercentileFluctuation;

        int lowerPercentileIdx = (int) Math.max(0, Math.ceil(lowerPercentile * intensityArray.size()) - 1);
        int upperPercentileIdx = (int) Math.min(meanIntensities.length - 1, Math.ceil(upperPercentile * intensityArray.size()) - 1);

        double lowerLimit = intensityArray.get(lowerPercentileIdx);
        double upperLimit = intensityArray.get(upperPercentileIdx);

        double[] limits = new double[2];
        Arrays.fill(dfTracks.getColumn(TrackspotResults.LOWER_INTENSITY_LIMIT), lowerLimit);
        Arrays.fill(dfTracks.getColumn(TrackspotResults.UPPER_INTENSITY_LIMIT), upperLimit);
        limits[0] = lowerLimit;
        limits[1] = upperLimit;

        return limits;
    }

    /**
     * Both limits are inclusive, so tracks tied with a limit value are all kept, and the indices
     * come back in ascending track order.
     */
    public int[] getTrackIndicesWithinIntensityLimits() {
        double[] limits = getAndStoreIntensityLimits();
        double[] meanIntensities = dfTracks.getColumn(TrackspotResults.INTENSITY);
        ArrayList<Integer> idx = new ArrayList<>();
        for (int i = 0; i < dfTracks.getNTracks(); i++) {
            if (meanIntensities[i] >= limits[0] & meanIntensities[i] <= limits[1]) {
                idx.add(i);
            }
        }

        int[] indices = new int[idx.size()];
        for (int i = 0; i < idx.size(); i++) {
            indices[i] = idx.get(i);
        }

        return indices;
    }

    /**
     * Returns the field itself, so changes made by the caller show up here as well.
     */
    public double[][] getParameters() {
        return parametersSenscorr;
    }
}
