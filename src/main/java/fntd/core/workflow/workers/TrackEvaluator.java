package fntd.core.workflow.workers;

import fntd.core.options.FNTDoptions;
import fntd.core.tracking.FNTDtrackSpots;
import fntd.core.tracking.TrackResults;
import fntd.core.tracking.TrackspotResults;

import ij.ImagePlus;

/**
 * Evaluates the tracks: result tables and the corrections.
 */
public class TrackEvaluator extends FNTDswingWorker {

    public TrackEvaluator(FNTDtrackSpots ft, FNTDoptions options, ImagePlus pimg, ImagePlus bimg, ImagePlus nimg) {
    }

    @Override
    public Integer doInBackground() throws Exception {
        throw new UnsupportedOperationException("see issue 5");
    }

    public TrackspotResults getdfTrackspotsRaw() {
        throw new UnsupportedOperationException("see issue 5");
    }

    public TrackspotResults getdfTrackspots() {
        throw new UnsupportedOperationException("see issue 5");
    }

    public TrackResults getdfTracks() {
        throw new UnsupportedOperationException("see issue 5");
    }

    public double[][] getParametersFOVcorr() {
        throw new UnsupportedOperationException("see issue 5");
    }

    public double[][] getParametersSensCorr() {
        throw new UnsupportedOperationException("see issue 5");
    }
}
