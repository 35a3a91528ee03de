package fntd.core.display;

import ij.gui.Overlay;
import ij.gui.Roi;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Collections;

import org.apache.commons.collections4.map.MultiKeyMap;

/**
 * This class is used to create an image overlay of the found tracks in images which is to be displayed in the gui.
 */
public class Overlays {

    /* Multi-map for all possible ROIs which are displayed in the gui.
        1. Depending on the state of the gui, either "Regular" or "Average" images are displayed.
        2. Either "Tracks" or "Trackspots" are displayed.
        3. Whether it is a valid or an invalid track depending on the filter settings of the gui.
    */
    public MultiKeyMap<String, ArrayList<Roi>> rois = new MultiKeyMap<String, ArrayList<Roi>>();

    /**
     * Name of the image (sub-) set to which the image (sub-) overlay belongs.
     */

    public final static String REGULAR = "Regular";
    public final static String AVERAGE = "Average";

    /**
     * Name of the ROI type to which the overlay entry belongs.
     */
    public final static String TRACKS = "Tracks";
    public final static String TRACKSPOTS = "Trackspots";

    /**
     * Whether the entry corresponds to a valid or invalid entry (if filter settings are used).
     */

    public final static String VALID = "Valid";
    public final static String INVALID = "Invalid";

    /**
     * Radius and colors of the overlays.
     */
    public static final int TRACK_OVERLAY_RADIUS = 8;
    public static final Color VALID_TRACKSPOT_ABOVE_CRITICAL_DISTANCE = Color.GREEN;
    public static final Color VALID_TRACKSPOT_BELOW_CRITICAL_DISTANCE = Color.ORANGE;
    public static final Color INVALID_TRACKSPOT_ABOVE_CRITICAL_DISTANCE = new Color(0, 127, 0);
    public static final Color INVALID_TRACKSPOT_BELOW_CRITICAL_DISTANCE = new Color(127, 127, 0);
    public static final Color TRACKSPOT_FILTERED = Color.RED;
    public static final Color HIGHLIGHT_COLOR = Color.YELLOW;

    /**
     * Red is always 0, green falls in [0.75, 1.0) and blue in [0.5, 1.0), so valid tracks get a
     * random green-to-cyan shade and never share a colour with invalid ones.
     */
    public static Color sampleValidTrackColor() {
        return new Color(
                0f,
                (float)(0.75 + 0.25 * Math.random()),
                (float)(0.5 + 0.5 * Math.random()));
    }

    /**
     * Green is always 0, red falls in [0.25, 1.0) and blue in [0.5, 1.0), so invalid tracks get a
     * random purple-to-magenta shade with no green.
     */
    public static Color sampleInvalidTrackColor() {
        return new Color(
                (float)(0.25 + 0.75 * Math.random()),
                0f,
                (float)(0.5 + 0.5 * Math.random()));
    }

    /**
     * All eight key triples get an empty list up front, so get, addRoi and add never see null for
     * these keys. Any other combination of keys returns null from the map.
     */
    public Overlays() {
        rois.put(REGULAR, TRACKS, VALID, new ArrayList<Roi>());
        rois.put(REGULAR, TRACKS, INVALID, new ArrayList<Roi>());
        rois.put(REGULAR, TRACKSPOTS, VALID, new ArrayList<Roi>());
        rois.put(REGULAR, TRACKSPOTS, INVALID, new ArrayList<Roi>());
        rois.put(AVERAGE, TRACKS, VALID, new ArrayList<Roi>());
        rois.put(AVERAGE, TRACKS, INVALID, new ArrayList<Roi>());
        rois.put(AVERAGE, TRACKSPOTS, VALID, new ArrayList<Roi>());
        rois.put(AVERAGE, TRACKSPOTS, INVALID, new ArrayList<Roi>());
    }

    /**
     * get the ROIs corresponding to the keys. Returns null if rois = null.
     * @param key1 first key
     * @param key2 second key
     * @param key3 third key
     * @return list of ROIs fitting the keys
     */
    public ArrayList<Roi> getRois(String key1, String key2, String key3) {
        // The field is public and not final, so it may have been set to null from outside.
        if(rois != null) {
            return rois.get(key1, key2, key3);
        }
        return null;
    }

    /**
     * Only the eight key triples created in the constructor have a list. Any other triple gives
     * null here, and the call throws a NullPointerException.
     */
    public void addRoi(Roi roi, String key1, String key2, String key3) {
        rois.get(key1, key2, key3).add(roi);
    }

    /**
     * Appends the other object's ROI references to this one's lists. Both objects must hold all
     * eight lists, or addAll receives null.
     */
    public void add(Overlays overlaysToAdd) {
        rois.get(REGULAR, TRACKS, VALID).addAll(overlaysToAdd.get(REGULAR, TRACKS, VALID));
        rois.get(REGULAR, TRACKS, INVALID).addAll(overlaysToAdd.get(REGULAR, TRACKS, INVALID));
        rois.get(REGULAR, TRACKSPOTS, VALID).addAll(overlaysToAdd.get(REGULAR, TRACKSPOTS, VALID));
        rois.get(REGULAR, TRACKSPOTS, INVALID).addAll(overlaysToAdd.get(REGULAR, TRACKSPOTS, INVALID));
        rois.get(AVERAGE, TRACKS, VALID).addAll(overlaysToAdd.get(AVERAGE, TRACKS, VALID));
        rois.get(AVERAGE, TRACKS, INVALID).addAll(overlaysToAdd.get(AVERAGE, TRACKS, INVALID));
        rois.get(AVERAGE, TRACKSPOTS, VALID).addAll(overlaysToAdd.get(AVERAGE, TRACKSPOTS, VALID));
        rois.get(AVERAGE, TRACKSPOTS, INVALID).addAll(overlaysToAdd.get(AVERAGE, TRACKSPOTS, INVALID));
    }

    public ArrayList<Roi> get(String key1, String key2, String key3) {
        return rois.get(key1, key2, key3);
    }

    /**
     * Returns a list of the Track ID's of a list of Roi names.
     * @param roiNames - list of strings containing the roi names
     * @return list of track ID's
     */
    public static ArrayList<Integer> getTrackNos(ArrayList<String> roiNames) {
        ArrayList<Integer> trackNos = new ArrayList<Integer>();
        for (String roiName : roiNames) {
            // Names that are not tracks are skipped, so the result can be shorter than the input
            // and its positions need not match the input's.
            if (RoiInfo.isTrack(roiName)) {
                trackNos.add(RoiInfo.decomposeRoiName(roiName).getNo());
            }
        }
        return trackNos;
    }

    /**
     * Get the overlay indices of the track Rois with the given track numbers.
     * @param overlay - the overlay
     * @param trackNos - an list of TrackID's for which the index position of its Roi in an overlay should be found
     * @return list of indices
     */
    public static ArrayList<Integer> getRoiIndexForTrackNos(Overlay overlay, ArrayList<Integer> trackNos) {
        ArrayList<RoiInfo> roiInfos = RoiInfo.getRoiInfos(overlay);
        // The result runs parallel to trackNos. A -1 stays wherever no track ROI in the overlay
        // has that number.
        ArrayList<Integer> roiIndex = new ArrayList<Integer>(Collections.nCopies(trackNos.size(), -1));
        for (int i = 0; i < trackNos.size(); i++) {
            for (RoiInfo roiInfo : roiInfos) {
                // If several track ROIs share a number, the last one in overlay order wins.
                if (roiInfo.isTrack() && roiInfo.getNo() == trackNos.get(i)) {
                    roiIndex.set(i, roiInfo.getOverlayIdx());
                }
            }
        }
        return roiIndex;
    }

    /**
     * Get an array list of all the names of the Roi's in an overlay.
     * @param overlay - the overlay
     * @return list of strings
     */
    public static ArrayList<String> getRoiNames(Overlay overlay) {
        ArrayList<String> roiNames = new ArrayList<String>();
        for (int i = 0; i < overlay.size(); i++) {
            roiNames.add(overlay.get(i).getName());
        }
        return roiNames;
    }

    /**
     * Get an array list of the Roi's ID's.
     * @param overlay - the overlay
     * @return track ID's
     */
    public static ArrayList<Integer> getTrackNos(Overlay overlay) {
        return getTrackNos(getRoiNames(overlay));
    }

    /**
     * Returns an ROI overlay that contains the desired ROIs depending on settings by user
     * @param averageImage Display average intensity image or regular images
     * @param showTrackspots Whether to show trackspots or only the linked tracks.
     * @param showInvalid Whether to show invalid Tracks and Trackspots.
     * @return The ROI overlay which can be used to display in a gui.
     */
    Overlay getOverlay(boolean averageImage, boolean showTrackspots, boolean showInvalid) {
        // ROIs are added as tracks before trackspots and valid before invalid. This order fixes
        // each ROI's overlay index, which getRoiIndexForTrackNos reports.
        Overlay imageOverlay = new Overlay();
        // add tracks
        if (averageImage) {
            for (Roi roi : rois.get(AVERAGE, TRACKS, VALID)) {
                imageOverlay.add(roi);
            }
            if (showInvalid) {
                for (Roi roi : rois.get(AVERAGE, TRACKS, INVALID)) {
                    imageOverlay.add(roi);
                }
            }
        } else {
            for (Roi roi : rois.get(REGULAR, TRACKS, VALID)) {
                imageOverlay.add(roi);
            }
            if (showInvalid) {
                for (Roi roi : rois.get(REGULAR, TRACKS, INVALID)) {
                    imageOverlay.add(roi);
                }
            }
        }
        // add trackspots
        if (showTrackspots) {
            // Trackspots are added only when requested. Invalid ones also need showInvalid.
            if (averageImage) {
                for (Roi roi : rois.get(AVERAGE, TRACKSPOTS, VALID)) {
                    imageOverlay.add(roi);
                }
                if (showInvalid) {
                    for (Roi roi : rois.get(AVERAGE, TRACKSPOTS, INVALID)) {
                        imageOverlay.add(roi);
                    }
                }
            } else {
                for (Roi roi : rois.get(REGULAR, TRACKSPOTS, VALID)) {
                    imageOverlay.add(roi);
                }
                if (showInvalid) {
                    for (Roi roi : rois.get(REGULAR, TRACKSPOTS, INVALID)) {
                        imageOverlay.add(roi);
                    }
                }
            }
        }
        return imageOverlay;
    }

}
