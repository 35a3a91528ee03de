package fntd.core.display;

import ij.ImagePlus;
import ij.gui.Overlay;
import ij.gui.Roi;

/**
 * One image window of the workflow with its overlays.
 */
public class FNTDdisplay {
    public ImagePlus img;
    /** the maximum-intensity image takes the AVERAGE overlays */
    final boolean averaged;
    Overlays overlays;
    Overlay curOverlay;
    boolean showLabels = false;

    public FNTDdisplay(ImagePlus img, boolean averaged) {
        this.img = img;
        this.averaged = averaged;
    }

    public void setOverlays(Overlays overlays, boolean showTrackspots, boolean showInvalid) {
        this.overlays = overlays;
        setImageOverlay(showTrackspots, showInvalid);
    }

    /** Puts the ROIs of the overlays that the settings select on the image. */
    public void setImageOverlay(boolean showTrackspots, boolean showInvalid) {
        if (overlays == null) {
            return;
        }
        curOverlay = overlays.getOverlay(averaged, showTrackspots, showInvalid);
        if (!img.isHyperStack() && img.getStackSize() > 1) {
            curOverlay = toStackPositions(curOverlay);
        }
        curOverlay.drawLabels(showLabels);
        curOverlay.drawNames(showLabels);
        boolean hidden = img.getHideOverlay();
        img.setOverlay(curOverlay);
        img.setHideOverlay(hidden);
    }

    /** ImageJ draws a ROI on every plane of a stack that is no hyperstack unless it has a stack position. */
    Overlay toStackPositions(Overlay overlay) {
        Overlay stackOverlay = new Overlay();
        for (Roi roi : overlay.toArray()) {
            int c = roi.getCPosition(), z = roi.getZPosition(), t = roi.getTPosition();
            Roi copy = (Roi) roi.clone();
            boolean all = c == 0 && img.getNChannels() > 1 || z == 0 && img.getNSlices() > 1 || t == 0 && img.getNFrames() > 1;
            copy.setPosition(all ? 0 : img.getStackIndex(Math.max(c, 1), Math.max(z, 1), Math.max(t, 1)));
            stackOverlay.add(copy);
        }
        return stackOverlay;
    }

    public void showOverlay(boolean show) {
        img.setHideOverlay(!show);
    }

    public void setShowLabels(boolean showLabels) {
        this.showLabels = showLabels;
        if (curOverlay != null) {
            curOverlay.drawLabels(showLabels);
            curOverlay.drawNames(showLabels);
            img.draw();
        }
    }

    public boolean isShowLabels() {
        return showLabels;
    }

    public Overlay getCurOverlay() {
        return curOverlay;
    }

    /** Opens the window, or brings it to front. */
    public void show() {
        if (img.getWindow() == null) {
            img.show();
        } else {
            img.getWindow().toFront();
        }
    }

    /** Closes the window and keeps the image. */
    public void hide() {
        if (img.getWindow() != null) {
            img.hide();
        }
    }
}
