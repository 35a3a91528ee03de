package fntd.core.tracking;

import fntd.core.options.FNTDoptions;

import ij.ImagePlus;
import ij.measure.ResultsTable;

import java.io.IOException;
import java.io.Serializable;

/**
 * Table of trackspot results, one row per trackspot, stored column by column.
 */
public class TrackspotResults implements Serializable {
    private static final long serialVersionUID = 1L;

    public TrackspotResults(FNTDtrackSpots ft, FNTDoptions options, ImagePlus pimg, ImagePlus bimg, ImagePlus nimg)
            throws InterruptedException {
        throw new UnsupportedOperationException("see issue 4");
    }

    public TrackspotResults(TrackspotResults source, boolean validOnly) {
        throw new UnsupportedOperationException("see issue 4");
    }

    public static String[] getColumnNames() {
        throw new UnsupportedOperationException("see issue 4");
    }

    public int getNSlices() {
        throw new UnsupportedOperationException("see issue 4");
    }

    public int getNFrames() {
        throw new UnsupportedOperationException("see issue 4");
    }

    public int getNPixelsX() {
        throw new UnsupportedOperationException("see issue 4");
    }

    public int getNPixelsY() {
        throw new UnsupportedOperationException("see issue 4");
    }

    public double[] getColumn(int i) {
        throw new UnsupportedOperationException("see issue 4");
    }

    public void setColumn(double[] values, int i) {
        throw new UnsupportedOperationException("see issue 4");
    }

    public double[] getColumnForChannelFrameSlice(int col, int channelIdx, int frameIdx, int sliceIdx) {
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
}
