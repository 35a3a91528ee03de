/*
 * Keeps the trackspots of an image in a four-level array indexed [channel][frame][slice][trackspot
 * no], with the image's channel, frame and slice counts and its options. The frame constructor
 * makes one trackspot per detected particle and gives each its own indices. The copy constructor
 * rebuilds the array from another set and, when filtering, drops trackspots that fail the m0 and
 * m2 limits and renumbers the rest. getNTrackSpots sums the plane lengths.
 */
package fntd.core.tracking;

import fntd.core.options.FNTDoptions;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import mosaic.core.detection.MyFrame;
import mosaic.core.detection.Particle;

/**
 * The trackspots of an image, per channel, frame and slice.
 */
public class FNTDtrackSpots implements Serializable {
    private static final long serialVersionUID = 1L;

    /** trackspots indexed [channel][frame][slice][trackspot no] */
    public FNTDtrackSpot[][][][] trackSpots = new FNTDtrackSpot[0][0][0][0];
    public int nChannels, nFrames, nSlices;
    public FNTDoptions options;

    public FNTDtrackSpots() {
    }

    /** One trackspot per particle of frames, indexed [channel][frame][slice]. */
    public FNTDtrackSpots(MyFrame[][][] frames, FNTDoptions options) {
        this.options = options;
        nChannels = frames.length;
        // The counts come from the first channel and the first frame, so every channel must have
        // as many frames, and every frame as many slices; no channels gives 0 frames and 0 slices.
        nFrames = nChannels > 0 ? frames[0].length : 0;
        nSlices = nFrames > 0 ? frames[0][0].length : 0;
        // Each plane's innermost array is sized below to the number of particles in that plane.
        trackSpots = new FNTDtrackSpot[nChannels][nFrames][nSlices][];
        for (int c = 0; c < nChannels; c++) {
            for (int f = 0; f < nFrames; f++) {
                for (int s = 0; s < nSlices; s++) {
                    List<Particle> particles = frames[c][f][s].getParticles();
                    trackSpots[c][f][s] = new FNTDtrackSpot[particles.size()];
                    for (int n = 0; n < particles.size(); n++) {
                        trackSpots[c][f][s][n] = new FNTDtrackSpot(particles.get(n));
                        // Each trackspot stores its channel, frame, slice and position in the
                        // plane.
                        trackSpots[c][f][s][n].setIndex(c, f, s, n);
                    }
                }
            }
        }
    }

    /**
     * Copies source. With filter, first marks every source trackspot's filteredTrackspot
     * (NO, or YES_M0 when m0 < minM0 and/or YES_M2 when m2 > maxM2) and keeps only the unfiltered ones.
     */
    public FNTDtrackSpots(FNTDtrackSpots source, boolean filter) {
        options = source.options;
        nChannels = source.nChannels;
        nFrames = source.nFrames;
        nSlices = source.nSlices;
        trackSpots = new FNTDtrackSpot[nChannels][nFrames][nSlices][];
        for (int c = 0; c < nChannels; c++) {
            for (int f = 0; f < nFrames; f++) {
                for (int s = 0; s < nSlices; s++) {
                    List<FNTDtrackSpot> kept = new ArrayList<FNTDtrackSpot>();
                    for (FNTDtrackSpot ts : source.trackSpots[c][f][s]) {
                        if (filter) {
                            // The flag is written on the source trackspot itself, so the source
                            // set keeps the filter result after the copy.
                            ts.filteredTrackspot = FNTDtrackSpot.FILTERED_TRACKSPOT_NO;
                            // Both bits can be set: a trackspot with m0 below minM0 and m2 above
                            // maxM2 gets YES_M0 | YES_M2 and is skipped.
                            if (ts.m0 < options.trackerOptions.minM0)
                                ts.filteredTrackspot |= FNTDtrackSpot.FILTERED_TRACKSPOT_YES_M0;
                            if (ts.m2 > options.trackerOptions.maxM2)
                                ts.filteredTrackspot |= FNTDtrackSpot.FILTERED_TRACKSPOT_YES_M2;
                            if (ts.filteredTrackspot != FNTDtrackSpot.FILTERED_TRACKSPOT_NO)
                                continue;
                        }
                        // The new index is kept.size(), so survivors are renumbered without gaps;
                        // in a plane of three where the second fails, the copies get indices 0 and
                        // 1.
                        FNTDtrackSpot copy = new FNTDtrackSpot(c, f, s, kept.size(), ts.trackNo,
                                ts.belowCriticalDistance, ts.filteredTrackspot, ts.filteredTrack,
                                ts.iX, ts.iY, ts.lx, ts.ly, ts.m0, ts.m1, ts.m2, ts.m3, ts.m4,
                                ts.nonParticleDiscriminationScore);
                        // iZ and the frame are not constructor arguments, so they are copied here.
                        copy.iZ = ts.iZ;
                        copy.setFrame(ts.getFrame());
                        kept.add(copy);
                    }
                    trackSpots[c][f][s] = kept.toArray(new FNTDtrackSpot[kept.size()]);
                }
            }
        }
    }

    public int getNTrackSpots() {
        int n = 0;
        for (FNTDtrackSpot[][][] channel : trackSpots)
            for (FNTDtrackSpot[][] frame : channel)
                for (FNTDtrackSpot[] slice : frame)
                    n += slice.length;
        return n;
    }
}
