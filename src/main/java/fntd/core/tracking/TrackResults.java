package fntd.core.tracking;

import fntd.core.options.FNTDoptions;

import ij.measure.ResultsTable;

import java.io.IOException;
import java.io.Serializable;

/**
 * Table of track results, one row per track, stored column by column.
 */
public class TrackResults implements Serializable {
    private static final long serialVersionUID = 1L;

    public TrackResults(TrackspotResults trackspots, FNTDoptions options) {
        throw new UnsupportedOperationException("see issue 4");
    }

    public static String[] getColumnNames() {
        throw new UnsupportedOperationException("see issue 4");
    }

    public int getNTracks() {
        throw new UnsupportedOperationException("see issue 4");
    }

    public double[] getColumn(int i) {
        throw new UnsupportedOperationException("see issue 4");
    }

    public void setColumn(double[] values, int i) {
        throw new UnsupportedOperationException("see issue 4");
    }

    public double[][] getProperties() {
        throw new UnsupportedOperationException("see issue 4");
    }

    public void saveToCSV(String path) throws IOException {
        throw new UnsupportedOperationException("see issue 4");
    }

    public ResultsTable getResultsTable() {
        throw new UnsupportedOperationException("see issue 4");
    }

    /**
     * Position of the frames on the detector (design: frames tile the detector).
     */
    public static class FrameCoordinates {
        public int nFramesX, nFramesY;
        public double[] absX, absY;

        public FrameCoordinates(int nFrames, int nPixelsX, int nPixelsY) {
            throw new UnsupportedOperationException("see issue 4");
        }

        public void getAbsCoordinates(double[] x, double[] y, int[] frameNo) {
            throw new UnsupportedOperationException("see issue 4");
        }
    }
}
