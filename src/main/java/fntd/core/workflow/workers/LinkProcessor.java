package fntd.core.workflow.workers;

import fntd.core.options.FNTDoptions;
import fntd.core.tracking.FNTDtrackSpots;

/**
 * Links trackspots across slices into tracks.
 */
public class LinkProcessor extends FNTDswingWorker {

    public LinkProcessor(FNTDtrackSpots ft, FNTDoptions options) {
    }

    @Override
    public Integer doInBackground() throws Exception {
        throw new UnsupportedOperationException("see issue 4");
    }

    public FNTDtrackSpots getResultingTracks() {
        throw new UnsupportedOperationException("see issue 4");
    }
}
