package fntd.core.tracking;

import fntd.core.options.FNTDoptions;

import ij.measure.ResultsTable;

import java.io.IOException;
import java.io.Serializable;
import java.util.Arrays;
import java.util.TreeMap;

/**
 * Table of track results, one row per track (ascending track no), stored column by column.
 * Columns 0-62 of {@link TrackspotResults} (same indices), each the mean over the track's trackspots.
 */
public class TrackResults implements Serializable {
    private static final long serialVersionUID = 1L;

    public static final int N_COLUMNS = 63;

    /** [column][row] */
    final double[][] columns;

    /** One row per track no > 0 in the trackspot table given. */
    public TrackResults(TrackspotResults trackspots, FNTDoptions options) {
        double[] trackNo = trackspots.getColumn(TrackspotResults.TRACK_NO);
        TreeMap<Double, Integer> rowOfTrack = new TreeMap<>();
        for (double no : trackNo) {
            if (no > 0) rowOfTrack.put(no, 0);
        }
        int row = 0;
        for (Double no : rowOfTrack.keySet()) rowOfTrack.put(no, row++);
        columns = new double[N_COLUMNS][rowOfTrack.size()];
        int[] n = new int[rowOfTrack.size()];
        for (int i = 0; i < trackNo.length; i++) {
            if (trackNo[i] <= 0) continue;
            int r = rowOfTrack.get(trackNo[i]);
            n[r]++;
            for (int c = 0; c < N_COLUMNS; c++) columns[c][r] += trackspots.getColumn(c)[i];
        }
        for (int c = 0; c < N_COLUMNS; c++)
            for (int r = 0; r < n.length; r++) columns[c][r] /= n[r];
    }

    public static String[] getColumnNames() {
        return Arrays.copyOf(TrackspotResults.getColumnNames(), N_COLUMNS);
    }

    public int getNTracks() {
        return columns[0].length;
    }

    /** @return the stored column itself */
    public double[] getColumn(int i) {
        return columns[i];
    }

    public void setColumn(double[] values, int i) {
        System.arraycopy(values, 0, columns[i], 0, columns[i].length);
    }

    /** @return a copy of the table as double[column][row] */
    public double[][] getProperties() {
        return TrackspotResults.copy(columns);
    }

    public void saveToCSV(String path) throws IOException {
        TrackspotResults.saveToCSV(path, getColumnNames(), columns);
    }

    public ResultsTable getResultsTable() {
        return TrackspotResults.resultsTable(getColumnNames(), columns);
    }

    /**
     * Position of the frames on the detector: nFramesX = nFramesY = sqrt(nFrames) when nFrames is a square,
     * else one row; frame f (1-based) sits at column (f-1) % nFramesX, row (f-1) / nFramesX.
     */
    public static class FrameCoordinates {
        public int nFramesX, nFramesY;
        public double[] absX, absY;
        final int nPixelsX, nPixelsY;

        public FrameCoordinates(int nFrames, int nPixelsX, int nPixelsY) {
            int root = (int) Math.round(Math.sqrt(nFrames));
            nFramesX = root * root == nFrames ? root : nFrames;
            nFramesY = root * root == nFrames ? root : 1;
            this.nPixelsX = nPixelsX;
            this.nPixelsY = nPixelsY;
        }

        /** Fills absX, absY with the positions (x, y) in frames frameNo (1-based) on the detector. */
        public void getAbsCoordinates(double[] x, double[] y, int[] frameNo) {
            absX = new double[x.length];
            absY = new double[y.length];
            for (int i = 0; i < x.length; i++) {
                absX[i] = x[i] + (frameNo[i] - 1) % nFramesX * nPixelsX;
                absY[i] = y[i] + (frameNo[i] - 1) / nFramesX * nPixelsY;
            }
        }
    }
}
