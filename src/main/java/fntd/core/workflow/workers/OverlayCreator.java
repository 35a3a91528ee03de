/*
 * Reads the trackspot columns of the table and walks its rows once, adding a point ROI per
 * trackspot coloured by its filtering state and critical-distance flag while summing positions per
 * track, channel and frame. A second pass turns each sum into an oval centred on the track's mean
 * position. add stores every ROI twice, once with its slice and once with slice 0. Progress covers
 * 0 to 50 in the first pass and 50 to 100 in the second.
 */
package fntd.core.workflow.workers;

import fntd.core.display.Overlays;
import fntd.core.output.FNTDworkerPublish;
import fntd.core.output.FNTDworkerReturn;
import fntd.core.tracking.FNTDtrackSpot;
import fntd.core.tracking.TrackspotResults;

import ij.gui.OvalRoi;
import ij.gui.PointRoi;
import ij.gui.Roi;

import java.awt.Color;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Builds the overlays of the trackspots and tracks of a table: a point per trackspot, an oval per track
 * around its mean position; AVERAGE holds copies without the slice for the max-intensity image.
 */
public class OverlayCreator extends FNTDswingWorker {
    final TrackspotResults df;
    Overlays overlays;

    public OverlayCreator(TrackspotResults df) {
        this.df = df;
    }

    @Override
    public Integer doInBackground() throws Exception {
        publish(new FNTDworkerPublish(FNTDworkerPublish.SHOW_MESSAGE, "Creating overlays..."));
        publish(new FNTDworkerPublish(FNTDworkerPublish.SHOW_PERCENT));
        overlays = new Overlays();
        double[] trackNo = df.getColumn(TrackspotResults.TRACK_NO), frame = df.getColumn(TrackspotResults.FRAME_NO),
                channel = df.getColumn(TrackspotResults.CHANNEL_NO), slice = df.getColumn(TrackspotResults.SLICE_NO),
                x = df.getColumn(TrackspotResults.X), y = df.getColumn(TrackspotResults.Y),
                filteredTrack = df.getColumn(TrackspotResults.FILTERED_TRACK),
                below = df.getColumn(TrackspotResults.BELOW_CRITICAL_DISTANCE),
                no = df.getColumn(TrackspotResults.TRACKSPOT_NO),
                filteredTrackspot = df.getColumn(TrackspotResults.FILTERED_TRACKSPOT);
        // per track (number, channel, frame): sum of X, sum of Y, count, validity
        Map<String, double[]> tracks = new LinkedHashMap<String, double[]>();
        for (int i = 0; i < trackNo.length; i++) {
            // Rows with a track number of 0 or less are untracked and never valid.
            boolean valid = trackNo[i] > 0 && filteredTrack[i] == FNTDtrackSpot.FILTERED_TRACK_NO;
            boolean isBelow = below[i] == FNTDtrackSpot.BELOW_CRITICAL_DISTANCE_YES;
            // A filtered trackspot takes its colour first; otherwise validity and then the
            // critical-distance flag choose among the four remaining colours.
            Color color = filteredTrackspot[i] > FNTDtrackSpot.FILTERED_TRACKSPOT_NO ? Overlays.TRACKSPOT_FILTERED
                    : valid ? (isBelow ? Overlays.VALID_TRACKSPOT_BELOW_CRITICAL_DISTANCE : Overlays.VALID_TRACKSPOT_ABOVE_CRITICAL_DISTANCE)
                    : (isBelow ? Overlays.INVALID_TRACKSPOT_BELOW_CRITICAL_DISTANCE : Overlays.INVALID_TRACKSPOT_ABOVE_CRITICAL_DISTANCE);
            Roi roi = new PointRoi(x[i], y[i]);
            roi.setName("Trackspot " + (int) no[i]);
            roi.setStrokeColor(color);
            add(roi, Overlays.TRACKSPOTS, valid, (int) channel[i], (int) slice[i], (int) frame[i]);
            if (trackNo[i] > 0) {
                // The same track number in another channel or frame gets its own entry, and
                // LinkedHashMap keeps the ovals in first-seen table order.
                String key = (int) trackNo[i] + " " + (int) channel[i] + " " + (int) frame[i];
                double[] t = tracks.get(key);
                if (t == null) {
                    // Layout is sum X, sum Y, count, validity, track number, channel, frame;
                    // validity comes from the track's first row only.
                    tracks.put(key, t = new double[] {0, 0, 0, valid ? 1 : 0, trackNo[i], channel[i], frame[i]});
                }
                t[0] += x[i];
                t[1] += y[i];
                t[2]++;
            }
            // An empty table skips the loop, so this division never sees a zero length.
            setProgress(50 * (i + 1) / trackNo.length);
        }
        int k = 0;
        double r = Overlays.TRACK_OVERLAY_RADIUS;
        for (double[] t : tracks.values()) {
            // The box's top-left corner is the mean minus r with side 2r, so mean (10, 20) with r
            // = 5 gives (5, 15, 10, 10); the count is at least 1 because an entry is only created
            // for a row.
            Roi roi = new OvalRoi(t[0] / t[2] - r, t[1] / t[2] - r, 2 * r, 2 * r);
            roi.setName("Track " + (int) t[4]);
            roi.setStrokeColor(t[3] > 0 ? Overlays.sampleValidTrackColor() : Overlays.sampleInvalidTrackColor());
            // Tracks span several slices, so they are placed at slice 0.
            add(roi, Overlays.TRACKS, t[3] > 0, (int) t[5], 0, (int) t[6]);
            // k is incremented before dividing, so the last oval reaches exactly 100.
            setProgress(50 + 50 * ++k / tracks.size());
        }
        return FNTDworkerReturn.ALL_OK;
    }

    /** Adds the ROI at (channel, slice, frame) to REGULAR and a copy without the slice to AVERAGE. */
    void add(Roi roi, String type, boolean valid, int channel, int slice, int frame) {
        String validity = valid ? Overlays.VALID : Overlays.INVALID;
        // The clone is taken before setPosition so each copy gets its own position.
        Roi average = (Roi) roi.clone();
        roi.setPosition(channel, slice, frame);
        average.setPosition(channel, 0, frame);
        overlays.addRoi(roi, Overlays.REGULAR, type, validity);
        overlays.addRoi(average, Overlays.AVERAGE, type, validity);
    }

    public Overlays getOverlays() {
        return overlays;
    }
}
