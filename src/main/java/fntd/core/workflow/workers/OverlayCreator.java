package fntd.core.workflow.workers;

import fntd.core.display.Overlays;
import fntd.core.tracking.TrackspotResults;

/**
 * Builds the overlays of the trackspots and tracks of a table.
 */
public class OverlayCreator extends FNTDswingWorker {

    public OverlayCreator(TrackspotResults df) {
    }

    @Override
    public Integer doInBackground() throws Exception {
        throw new UnsupportedOperationException("see issue 7");
    }

    public Overlays getOverlays() {
        throw new UnsupportedOperationException("see issue 7");
    }
}
