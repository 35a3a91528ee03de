/*
 * Tests linking of trackspots across slices into tracks and the result tables built from them. One
 * test runs the workflow from tracking through linking on a 2x2 grid of frames and checks
 * per-trackspot and per-track columns, including absolute coordinates across the grid. Another
 * builds trackspot sets by hand with the spots helper, links them at two link ranges through the
 * link helper, and checks displacement limits, gap bridging, critical-distance flags, track
 * validity and which rows survive filtering. The last checks frame-grid coordinates and CSV
 * output.
 */
package fntd.core;

import static fntd.core.tracking.TrackspotResults.*;
import static org.junit.Assert.*;

import fntd.TestImages;
import fntd.core.options.FNTDoptions;
import fntd.core.tracking.FNTDtrackSpot;
import fntd.core.tracking.FNTDtrackSpots;
import fntd.core.tracking.TrackResults;
import fntd.core.tracking.TrackspotResults;
import fntd.core.workflow.FNTDworkflow;
import fntd.core.workflow.workers.LinkProcessor;

import ij.ImagePlus;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.Test;

public class LinkingTest {


    /** Two spot columns through 4 slices in each frame of a 2x2 grid come out as 8 tracks. */
    @Test
    public void workflowLinksSpotColumnsIntoTracks() throws Exception {
        // 64 by 48 pixels, 4 slices, 4 frames, background 10; each spot drifts 0.3 px in x per
        // slice, and 2 spots in 16 planes give 32 trackspots.
        ImagePlus img = TestImages.blank(64, 48, 1, 4, 4, 10);
        double[][] spots = {{20.5, 15.5}, {44.2, 30.7}};
        for (int f = 1; f <= 4; f++)
            for (int s = 1; s <= 4; s++)
                for (double[] p : spots) TestImages.addSpot(img, 1, s, f, p[0] + 0.3 * s, p[1], 200);
        FNTDworkflow wf = new FNTDworkflow("test", new FNTDoptions(), img);
        TestImages.trackWithoutWindow(wf);
        wf.runLinking(false, false, false);
        TestImages.await(wf, FNTDworkflow.WORKFLOW_STATUS_LINKED);

        TrackspotResults df = new TrackspotResults(wf.getTrackspots(), wf.getOptions(),
                wf.getProcessedImage(), wf.getBackgroundImage(), wf.getNetImage());
        assertEquals(32, df.getNRows());
        assertEquals(64, df.getNPixelsX());
        for (int r = 0; r < 32; r++) {
            int f = (int) df.getColumn(FRAME_NO)[r], s = (int) df.getColumn(SLICE_NO)[r];
            double[] p = spots[df.getColumn(X)[r] < 32 ? 0 : 1];
            assertEquals(p[0] + 0.3 * s, df.getColumn(X)[r], 0.15);
            assertEquals(p[1], df.getColumn(Y)[r], 0.15);
            // Frames fill a 2-wide grid row by row: frame 3 adds (0, 48), frame 4 adds (64, 48).
            assertEquals(df.getColumn(X)[r] + (f - 1) % 2 * 64, df.getColumn(ABS_X)[r], 1e-9);
            assertEquals(df.getColumn(Y)[r] + (f - 1) / 2 * 48, df.getColumn(ABS_Y)[r], 1e-9);
            // One trackspot per slice in every track.
            assertEquals(4, df.getColumn(N_TRACKSPOTS_IN_TRACK)[r], 0);
            // With default options the spherical aberration factor stays 1.
            assertEquals(1, df.getColumn(SPHER_ABB_CORRECTION_FACTOR)[r], 0);
            assertTrue(df.getColumn(INTENSITY)[r] > 10);
            // all trackspots of a track: same frame and spot column, slices 1-4
            for (int q = 0; q < 32; q++) {
                // Tracks never cross frames, and the two spot columns lie about 24 px apart in x,
                // so 5 px tells them apart.
                boolean sameSpot = df.getColumn(FRAME_NO)[q] == f && Math.abs(df.getColumn(X)[q] - df.getColumn(X)[r]) < 5;
                assertEquals(sameSpot, df.getColumn(TRACK_NO)[q] == df.getColumn(TRACK_NO)[r]);
            }
        }
        // Two values for channel 0, frame 3, slice 2: one per spot.
        assertArrayEquals(new double[]{1, 1}, df.getColumnForChannelFrameSlice(SPHER_ABB_CORRECTION_FACTOR, 0, 3, 2), 0);

        // Only valid trackspots feed the track table: 2 tracks in each of 4 frames.
        TrackResults tracks = new TrackResults(new TrackspotResults(df, true), wf.getOptions());
        assertEquals(8, tracks.getNTracks());
        for (int t = 0; t < 8; t++) {
            int f = (int) tracks.getColumn(FRAME_NO)[t];
            double[] p = spots[tracks.getColumn(X)[t] < 32 ? 0 : 1];
            // Tracks come out frame by frame, two per frame.
            assertEquals(t / 2 + 1, f);
            assertEquals(4, tracks.getColumn(N_FRAMES)[t], 0);
            // Track x is the mean over slices 1 to 4 of p[0] + 0.3·s, that is p[0] + 0.75, plus
            // the frame's grid offset.
            assertEquals(p[0] + 0.75 + (f - 1) % 2 * 64, tracks.getColumn(ABS_X)[t], 0.15);
            assertEquals(p[1] + (f - 1) / 2 * 48, tracks.getColumn(ABS_Y)[t], 0.15);
            assertEquals(tracks.getColumn(NET_MEAN)[t], tracks.getColumn(INTENSITY)[t], 1e-9);
            assertEquals(1, tracks.getColumn(SENS_CORRECTION_FACTOR)[t], 0);
            assertTrue(Double.isNaN(tracks.getColumn(LOWER_INTENSITY_LIMIT)[t]));
        }
    }

    /**
     * Builds one channel and one frame with an array per slice; each spot records its slice, its
     * index in the slice and the given x and y, with all other values fixed.
     */
    private static FNTDtrackSpots spots(double[][][] slices) {
        FNTDtrackSpots ft = new FNTDtrackSpots();
        ft.nChannels = ft.nFrames = 1;
        ft.nSlices = slices.length;
        ft.trackSpots = new FNTDtrackSpot[1][1][slices.length][];
        for (int s = 0; s < slices.length; s++) {
            ft.trackSpots[0][0][s] = new FNTDtrackSpot[slices[s].length];
            for (int i = 0; i < slices[s].length; i++)
                ft.trackSpots[0][0][s][i] = new FNTDtrackSpot(0, 0, s, i, 0, FNTDtrackSpot.BELOW_CRITICAL_DISTANCE_NOT_SET,
                        FNTDtrackSpot.FILTERED_TRACKSPOT_NO, FNTDtrackSpot.FILTERED_TRACK_NOT_SET,
                        slices[s][i][0], slices[s][i][1], 0, 0, 1, 1, 1, 1, 1, 0);
        }
        return ft;
    }

    /**
     * Links synchronously with the given linkRange and returns the per-slice spot arrays of
     * channel 0, frame 0.
     */
    private static FNTDtrackSpot[][] link(FNTDtrackSpots ft, int linkRange) throws Exception {
        FNTDoptions options = new FNTDoptions();
        options.linkerOptions.linkRange = linkRange;
        LinkProcessor lp = new LinkProcessor(ft, options);
        lp.doInBackground();
        return lp.getResultingTracks().trackSpots[0][0];
    }

    /** maxDisplacement 3, linkRange, nearest slice first, critical distance 6 and validity. */
    @Test
    public void linkingRulesAndValidity() throws Exception {
        // {x, y} per slice; 70 and 73 in slice 0 and 100 and 104 in slice 1 are closer than 6 px,
        // while 160 in slice 0 has candidates 2.5 px away in slice 1 and 0.5 px away in slice 2.
        FNTDtrackSpots ft = spots(new double[][][]{
            {{10, 10}, {40, 10}, {70, 10}, {73, 10}, {100, 10}, {160, 10}},
            {{11, 10}, {100, 11}, {104, 11}, {162.5, 10}},
            {{12, 10}, {41, 10}, {160.5, 10}},
            {{16, 10}, {41, 11}}});
        FNTDtrackSpot[][] p = link(ft, 1);
        // step of 4 px splits track A, B misses slice 2
        assertEquals(p[0][0].trackNo, p[2][0].trackNo);
        assertNotEquals(p[2][0].trackNo, p[3][0].trackNo);
        assertNotEquals(p[0][1].trackNo, p[2][1].trackNo);
        // With range 1 there are nine tracks, B being split; the track starting at 16 in the last
        // slice gets the highest number.
        assertEquals(9, p[3][0].trackNo);
        // lx is the x step to the next spot, 10 to 11.
        assertEquals(1, p[0][0].lx, 0);
        assertEquals(1, p[0][0].nextTrackSpotSliceIdx);
        // Nothing follows the last slice.
        assertEquals(-1, p[3][1].nextTrackSpotNo);

        p = link(ft, 2);
        // B bridges the missing slice; D links to the nearer slice first although slice 3 is closer
        assertEquals(p[0][1].trackNo, p[2][1].trackNo);
        assertEquals(p[0][1].trackNo, p[3][1].trackNo);
        assertEquals(1, p[0][5].nextTrackSpotSliceIdx);
        // cost is the squared step, 2.5² = 6.25.
        assertEquals(6.25, p[0][5].cost, 1e-6);
        assertEquals(p[0][5].trackNo, p[2][2].trackNo);
        // Bridging B leaves eight tracks.
        assertEquals(8, p[3][0].trackNo);
        // The hand-built input keeps its unset track flag after linking.
        assertEquals(FNTDtrackSpot.FILTERED_TRACK_NOT_SET, ft.trackSpots[0][0][0][0].filteredTrack);

        int yes = FNTDtrackSpot.BELOW_CRITICAL_DISTANCE_YES, no = FNTDtrackSpot.BELOW_CRITICAL_DISTANCE_NO;
        // 70 and 73 are 3 px apart and 100 and 104 are 4 px apart, both below 6; 100 in slice 0
        // has no neighbour that close.
        assertEquals(yes, p[0][2].belowCriticalDistance);
        assertEquals(yes, p[1][2].belowCriticalDistance);
        assertEquals(no, p[0][4].belowCriticalDistance);
        // The single-spot tracks of 73 and 104 have every spot below critical distance and are
        // flagged; the track through 100 also holds the slice 0 spot, which is not below, so it
        // stays valid.
        assertEquals(FNTDtrackSpot.FILTERED_TRACK_YES_ALL_BELOW_CRIT, p[0][3].filteredTrack);
        assertEquals(FNTDtrackSpot.FILTERED_TRACK_YES_ALL_BELOW_CRIT, p[1][2].filteredTrack);
        assertEquals(FNTDtrackSpot.FILTERED_TRACK_NO, p[1][1].filteredTrack);

        FNTDtrackSpots linked = new FNTDtrackSpots();
        linked.trackSpots = new FNTDtrackSpot[][][][]{{p}};
        linked.nChannels = linked.nFrames = 1;
        linked.nSlices = 4;
        TrackspotResults all = new TrackspotResults(linked, new FNTDoptions(), null, null, null);
        // 6 + 4 + 3 + 2 spots in the four slices.
        assertEquals(15, all.getNRows());
        // 3 is the gap between 70 and 73.
        assertEquals(3, all.getColumn(NEAREST_NEIGHBOUR_DISTANCE)[2], 1e-6);
        // With no images given, net mean and absolute x are NaN.
        assertTrue(Double.isNaN(all.getColumn(NET_MEAN)[0]));
        assertTrue(Double.isNaN(all.getColumn(ABS_X)[0]));
        TrackspotResults valid = new TrackspotResults(all, true);
        // Passing true drops the spots 70, 73 and 104 of the three flagged tracks.
        assertEquals(12, valid.getNRows());
        assertEquals(15, new TrackspotResults(all, false).getNRows());
        for (double v : valid.getColumn(FILTERED_TRACK)) assertEquals(FNTDtrackSpot.FILTERED_TRACK_NO, v, 0);
        TrackResults tracks = new TrackResults(valid, new FNTDoptions());
        // Valid tracks: 10-11-12, 16, 40-41-41, the two spots at 100, and 160-162.5-160.5.
        assertEquals(5, tracks.getNTracks());
        // The first track's x is the mean of 10, 11 and 12, with slice number 2 and three spots.
        assertEquals(11, tracks.getColumn(X)[0], 1e-6);
        assertEquals(2, tracks.getColumn(SLICE_NO)[0], 1e-9);
        assertEquals(3, tracks.getColumn(N_TRACKSPOTS_IN_TRACK)[0], 0);
    }

    @Test
    public void frameCoordinatesAndCSV() throws Exception {
        // Four frames of 10 by 20 pixels form a 2 by 2 grid: frame 2 shifts x by 10, frame 3
        // shifts y by 20, frame 4 both.
        TrackResults.FrameCoordinates fc = new TrackResults.FrameCoordinates(4, 10, 20);
        fc.getAbsCoordinates(new double[]{1, 1, 1, 1}, new double[]{2, 2, 2, 2}, new int[]{1, 2, 3, 4});
        assertEquals(2, fc.nFramesY);
        assertArrayEquals(new double[]{1, 11, 1, 11}, fc.absX, 0);
        assertArrayEquals(new double[]{2, 2, 22, 22}, fc.absY, 0);
        // Three frames give three columns.
        assertEquals(3, new TrackResults.FrameCoordinates(3, 10, 20).nFramesX);

        // One slice holding spots at (1.5, 2) and (20, 2).
        TrackspotResults df = new TrackspotResults(spots(new double[][][]{{{1.5, 2}, {20, 2}}}), new FNTDoptions(), null, null, null);
        File csv = File.createTempFile("trackspots", ".csv");
        csv.deleteOnExit();
        df.saveToCSV(csv.getPath());
        List<String> lines = Files.readAllLines(csv.toPath());
        // Header plus one line per trackspot.
        assertEquals(3, lines.size());
        assertTrue(lines.get(0).startsWith("Track no,Frame no,"));
        assertTrue(lines.get(0).contains(",\"Intensity (net mean, corrected)\","));
        // Without images some columns are NaN; x 1.5 and y 2 follow them.
        assertTrue(lines.get(1).startsWith("0,1,1,1,0,1,1,1,NaN,NaN,1.5,2,"));
        // The CSV column names are also the results table headings.
        assertEquals(TrackspotResults.getColumnNames().length, df.getResultsTable().getHeadings().length);
    }
}
