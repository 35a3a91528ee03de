package fntd.core.display;

import ij.ImagePlus;
import ij.gui.Overlay;

/**
 * One image window of the workflow with its overlays.
 */
public class FNTDdisplay {
    public ImagePlus img;

    public void setOverlays(Overlays overlays, boolean showTrackspots, boolean showInvalid) {
        throw new UnsupportedOperationException("see issue 7");
    }

    public void setImageOverlay(boolean showTrackspots, boolean showInvalid) {
        throw new UnsupportedOperationException("see issue 7");
    }

    public void showOverlay(boolean show) {
        throw new UnsupportedOperationException("see issue 7");
    }

    public void setShowLabels(boolean showLabels) {
        throw new UnsupportedOperationException("see issue 7");
    }

    public boolean isShowLabels() {
        throw new UnsupportedOperationException("see issue 7");
    }

    public Overlay getCurOverlay() {
        throw new UnsupportedOperationException("see issue 7");
    }

    public void hide() {
        throw new UnsupportedOperationException("see issue 7");
    }
}
