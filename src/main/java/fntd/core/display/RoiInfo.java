package fntd.core.display;

import ij.gui.Overlay;

import java.util.ArrayList;

/**
 * What the name of an overlay ROI tells: track or trackspot, its number and index in the overlay.
 */
public class RoiInfo {

    public static boolean isTrack(String roiName) {
        throw new UnsupportedOperationException("see issue 7");
    }

    public static RoiInfo decomposeRoiName(String roiName) {
        throw new UnsupportedOperationException("see issue 7");
    }

    public static ArrayList<RoiInfo> getRoiInfos(Overlay overlay) {
        throw new UnsupportedOperationException("see issue 7");
    }

    public boolean isTrack() {
        throw new UnsupportedOperationException("see issue 7");
    }

    public int getNo() {
        throw new UnsupportedOperationException("see issue 7");
    }

    public int getOverlayIdx() {
        throw new UnsupportedOperationException("see issue 7");
    }
}
