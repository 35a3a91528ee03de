package fntd.core.display;

import ij.gui.Overlay;

import java.util.ArrayList;

/**
 * What the name of an overlay ROI tells: track or trackspot, its number and index in the overlay.
 * Names are "Track <no>" and "Trackspot <no>" (OverlayCreator).
 */
public class RoiInfo {
    final static String TRACK = "Track ";
    final static String TRACKSPOT = "Trackspot ";

    final boolean track;
    final int no;
    int overlayIdx = -1;

    RoiInfo(boolean track, int no) {
        this.track = track;
        this.no = no;
    }

    public static boolean isTrack(String roiName) {
        return roiName != null && roiName.startsWith(TRACK);
    }

    /** @return the info of a track or trackspot ROI name, number -1 for any other name */
    public static RoiInfo decomposeRoiName(String roiName) {
        boolean track = isTrack(roiName);
        String prefix = track ? TRACK : TRACKSPOT;
        try {
            if (roiName != null && roiName.startsWith(prefix)) {
                return new RoiInfo(track, Integer.parseInt(roiName.substring(prefix.length()).trim()));
            }
        } catch (NumberFormatException e) {
            // not one of ours
        }
        return new RoiInfo(false, -1);
    }

    /** @return the info of every ROI of the overlay, in overlay order */
    public static ArrayList<RoiInfo> getRoiInfos(Overlay overlay) {
        ArrayList<RoiInfo> infos = new ArrayList<RoiInfo>();
        for (int i = 0; i < overlay.size(); i++) {
            RoiInfo info = decomposeRoiName(overlay.get(i).getName());
            info.overlayIdx = i;
            infos.add(info);
        }
        return infos;
    }

    public boolean isTrack() {
        return track;
    }

    public int getNo() {
        return no;
    }

    public int getOverlayIdx() {
        return overlayIdx;
    }
}
