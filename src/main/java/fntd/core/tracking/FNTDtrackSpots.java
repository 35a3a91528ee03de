package fntd.core.tracking;

import fntd.core.options.FNTDoptions;

import java.io.Serializable;

import mosaic.core.detection.MyFrame;

/**
 * The trackspots of an image, per channel, frame and slice.
 */
public class FNTDtrackSpots implements Serializable {
    private static final long serialVersionUID = 1L;

    /** trackspots indexed [channel][frame][slice][trackspot no] */
    public FNTDtrackSpot[][][][] trackSpots = new FNTDtrackSpot[0][0][0][0];
    public int nChannels, nFrames, nSlices;
    public FNTDoptions options;

    public FNTDtrackSpots() {
    }

    public FNTDtrackSpots(MyFrame[][][] frames, FNTDoptions options) {
        throw new UnsupportedOperationException("see issue 3");
    }

    public FNTDtrackSpots(FNTDtrackSpots source, boolean filter) {
        throw new UnsupportedOperationException("see issue 3");
    }

    public int getNTrackSpots() {
        throw new UnsupportedOperationException("see issue 3");
    }
}
