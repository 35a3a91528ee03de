/*
 * Copies the given trackspots, then for each channel and frame resets every trackspot's link
 * fields and flags those that have another trackspot of the same slice closer than the critical
 * distance. It then links slices into chains by greedy shortest-step matching, filling gaps of one
 * slice before longer jumps up to linkRange. Each chain is numbered from its first trackspot and
 * marked filtered when every one of its trackspots is below the critical distance.
 * getResultingTracks returns null until doInBackground has run link.
 */
package fntd.core.workflow.workers;

import fntd.core.options.FNTDoptions;
import fntd.core.output.FNTDoutput;
import fntd.core.output.FNTDworkerPublish;
import fntd.core.output.FNTDworkerReturn;
import fntd.core.tracking.FNTDtrackSpot;
import fntd.core.tracking.FNTDtrackSpots;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Links trackspots across slices into tracks (per channel and frame), numbers the tracks and flags
 * trackspots below the critical distance. Works on a copy of the trackspots given.
 */
public class LinkProcessor extends FNTDswingWorker {
    final FNTDtrackSpots source;
    final FNTDoptions options;
    FNTDtrackSpots ft;

    public LinkProcessor(FNTDtrackSpots ft, FNTDoptions options) {
        this.source = ft;
        this.options = options;
    }

    @Override
    public Integer doInBackground() throws Exception {
        publish(new FNTDworkerPublish(FNTDworkerPublish.SHOW_MESSAGE, "Linking trackspots..."));
        publish(new FNTDworkerPublish(FNTDworkerPublish.SHOW_PERCENT));
        FNTDoutput.startMessage("Linking trackspots...");
        link();
        FNTDoutput.finishMessage(true);
        setProgress(100);
        return FNTDworkerReturn.ALL_OK;
    }

    private void link() throws IOException, ClassNotFoundException {
        // Working on a serialization round-trip copy leaves the source's link fields untouched;
        // every object reachable from it must be Serializable or writeObject throws.
        ft = copy(source);
        // Squared thresholds are compared with distanceSq so no square roots are needed; a
        // maxDisplacement of 3 becomes 9.
        final double maxDisplacementSq = options.linkerOptions.maxDisplacement * options.linkerOptions.maxDisplacement;
        final double criticalDistanceSq = options.linkerOptions.criticalDistance * options.linkerOptions.criticalDistance;
        // A linkRange below 1 is raised to 1 so adjacent slices are always tried.
        final int linkRange = Math.max(1, options.linkerOptions.linkRange);
        // The counter runs across all channels and frames, so track numbers start at 1 and are
        // unique over the whole set.
        int trackNo = 0;
        for (int c = 0; c < ft.nChannels; c++) {
            for (int f = 0; f < ft.nFrames; f++) {
                FNTDtrackSpot[][] planes = ft.trackSpots[c][f];
                for (FNTDtrackSpot[] plane : planes) {
                    for (FNTDtrackSpot p : plane) {
                        p.wipeLinkInformation();
                        p.lx = 0;
                        p.ly = 0;
                        p.cost = 0;
                        p.belowCriticalDistance = FNTDtrackSpot.BELOW_CRITICAL_DISTANCE_NO;
                        for (FNTDtrackSpot q : plane) {
                            // The comparison is strict and only looks within the same slice, at a
                            // quadratic cost per slice.
                            if (q != p && p.distanceSq(q) < criticalDistanceSq) {
                                p.belowCriticalDistance = FNTDtrackSpot.BELOW_CRITICAL_DISTANCE_YES;
                            }
                        }
                    }
                }
                // nearest slice first: all links spanning d slices before those spanning d+1
                for (int d = 1; d <= linkRange; d++) {
                    for (int s = 0; s + d < planes.length; s++) {
                        // Each call only links trackspots still free on the needed side, so links
                        // found at a smaller gap are never replaced by longer ones.
                        linkPlanes(planes, s, s + d, maxDisplacementSq);
                    }
                }
                // number the chains from their first trackspot
                for (int s = 0; s < planes.length; s++) {
                    for (FNTDtrackSpot first : planes[s]) {
                        // Only a trackspot without a predecessor starts a track; the others are
                        // reached by following next links, so each gets one track number.
                        if (first.prevTrackSpotNo >= 0) continue;
                        trackNo++;
                        boolean allBelow = true;
                        List<FNTDtrackSpot> track = new ArrayList<>();
                        for (FNTDtrackSpot p = first; p != null;
                                p = p.nextTrackSpotNo < 0 ? null : planes[p.nextTrackSpotSliceIdx][p.nextTrackSpotNo]) {
                            p.trackNo = trackNo;
                            track.add(p);
                            // A single trackspot at or above the critical distance makes the whole
                            // track unfiltered.
                            allBelow &= p.belowCriticalDistance == FNTDtrackSpot.BELOW_CRITICAL_DISTANCE_YES;
                        }
                        for (FNTDtrackSpot p : track) {
                            p.filteredTrack = allBelow ? FNTDtrackSpot.FILTERED_TRACK_YES_ALL_BELOW_CRIT
                                    : FNTDtrackSpot.FILTERED_TRACK_NO;
                        }
                    }
                }
                // Progress counts finished (channel, frame) pairs and is capped at 99 so 100 is
                // only set after link returns; with 2 channels and 3 frames, c=1, f=0 gives
                // 100*4/6 = 66.
                setProgress(Math.min(99, 100 * (c * ft.nFrames + f + 1) / Math.max(1, ft.nChannels * ft.nFrames)));
            }
        }
    }

    /** Links free trackspots of slice s1 to free ones of slice s2 within the maximal displacement, shortest step first. */
    private static void linkPlanes(FNTDtrackSpot[][] planes, int s1, int s2, double maxDisplacementSq) {
        // Each candidate is {squared distance, index in s1, index in s2}, built only from
        // trackspots of s1 without a successor and of s2 without a predecessor.
        List<double[]> candidates = new ArrayList<>();
        for (int i = 0; i < planes[s1].length; i++) {
            if (planes[s1][i].nextTrackSpotNo >= 0) continue;
            for (int j = 0; j < planes[s2].length; j++) {
                double d2 = planes[s1][i].distanceSq(planes[s2][j]);
                if (planes[s2][j].prevTrackSpotNo < 0 && d2 <= maxDisplacementSq) {
                    candidates.add(new double[]{d2, i, j});
                }
            }
        }
        // Ascending order makes the matching greedy: with p0-q0 at 1, p0-q1 at 2 and p1-q0 at 4,
        // only p0-q0 is linked and the other two are skipped; the stable sort keeps equal
        // distances in insertion order.
        Collections.sort(candidates, (a, b) -> Double.compare(a[0], b[0]));
        for (double[] cand : candidates) {
            FNTDtrackSpot p = planes[s1][(int) cand[1]], q = planes[s2][(int) cand[2]];
            // Needed because a shorter candidate earlier in the list may already have taken p or
            // q.
            if (p.nextTrackSpotNo >= 0 || q.prevTrackSpotNo >= 0) continue;
            p.nextTrackSpotSliceIdx = s2;
            p.nextTrackSpotNo = (int) cand[2];
            q.prevTrackSpotSliceIdx = s1;
            q.prevTrackSpotNo = (int) cand[1];
            // lx and ly hold the step to the successor and cost holds its squared length as a
            // float.
            p.lx = q.iX - p.iX;
            p.ly = q.iY - p.iY;
            p.cost = (float) cand[0];
        }
    }

    private static FNTDtrackSpots copy(FNTDtrackSpots ft) throws IOException, ClassNotFoundException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(ft);
        }
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray()))) {
            return (FNTDtrackSpots) in.readObject();
        }
    }

    /** @return the linked trackspots */
    public FNTDtrackSpots getResultingTracks() {
        return ft;
    }
}
