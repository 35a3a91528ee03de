/*
 * Builds a column-major table with one row per trackspot from a trackspot set and up to three
 * images (processed, background, net). The first constructor makes two passes: it counts the rows
 * and each track's size and slice range, then fills every row in a NaN-initialised buffer and
 * copies it into the columns. At the end it derives each trackspot's intensity relative to its
 * track. Image statistics are taken over the pixels within rad of the trackspot. A second
 * constructor copies a table, optionally keeping only rows of valid tracks. The static CSV,
 * ResultsTable and copy helpers are shared with TrackResults.
 */
package fntd.core.tracking;

import fntd.core.options.FNTDoptions;

import ij.ImagePlus;
import ij.measure.Calibration;
import ij.measure.ResultsTable;
import ij.process.ImageProcessor;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.Serializable;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.IntStream;

/**
 * Table of trackspot results, one row per trackspot, stored column by column.
 * Columns 0-62 have the same indices in {@link TrackResults}.
 */
public class TrackspotResults implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * PROCESSED_MEAN, BACKGROUND_MEAN and NET_MEAN each start a block of six statistics (39-44,
     * 45-50, 51-56), and FOV_CORRECTION_FACTOR_CYCLE_1 starts a block of five (72-76), which is
     * why some indices are skipped.
     */
    public static final int TRACK_NO = 0, FRAME_NO = 1, CHANNEL_NO = 2, SLICE_NO = 3, N_TRACKSPOTS_IN_TRACK = 4,
            N_CHANNELS = 5, N_SLICES = 6, N_FRAMES = 7, N_PIXELS_X = 8, N_PIXELS_Y = 9, X = 10, Y = 11,
            M0 = 12, M1 = 13, M2 = 14, M3 = 15, M4 = 16, NON_PARTICLE_DISCRIMINATION_SCORE = 17,
            INTENSITY = 18, INTENSITY_UNCORRECTED = 19, INTENSITY_SPHER_ABB_CORRECTED = 20, INTENSITY_FOV_CORRECTED = 21,
            FIRST_SLICE_NO = 22, LAST_SLICE_NO = 23, FILTERED_TRACK = 24, BELOW_CRITICAL_DISTANCE = 25,
            NEAREST_NEIGHBOUR_DISTANCE = 26, FRAME_POSITION_X = 27, FRAME_POSITION_Y = 28, PIXEL_WIDTH = 29,
            ABS_X = 30, ABS_Y = 31, PIXEL_HEIGHT = 32, PIXEL_DEPTH = 33, X_CALIBRATED = 34, Y_CALIBRATED = 35,
            Z_CALIBRATED = 36, ABS_X_CALIBRATED = 37, ABS_Y_CALIBRATED = 38,
            PROCESSED_MEAN = 39, BACKGROUND_MEAN = 45, NET_MEAN = 51, SIGNAL_TO_BACKGROUND = 57,
            FOV_CORRECTION_FACTOR = 58, LINK_LENGTH = 59, SENS_CORRECTION_FACTOR = 60,
            LOWER_INTENSITY_LIMIT = 61, UPPER_INTENSITY_LIMIT = 62, TRACKSPOT_NO = 63, FILTERED_TRACKSPOT = 64,
            PREV_TRACKSPOT_SLICE_NO = 65, PREV_TRACKSPOT_NO = 66, NEXT_TRACKSPOT_SLICE_NO = 67, NEXT_TRACKSPOT_NO = 68,
            LINK_X = 69, LINK_Y = 70, LINK_COST = 71, FOV_CORRECTION_FACTOR_CYCLE_1 = 72,
            NEAREST_NEIGHBOUR_TRACKSPOT_NO = 77, INTENSITY_RELATIVE_TO_TRACK = 78, SPHER_ABB_CORRECTION_FACTOR = 79;
    /** offsets of the statistics after PROCESSED_MEAN, BACKGROUND_MEAN and NET_MEAN */
    public static final int STAT_MEAN = 0, STAT_SD = 1, STAT_MIN = 2, STAT_MAX = 3, STAT_SUM = 4, STAT_MEDIAN = 5;
    /**
     * One more than the highest index, SPHER_ABB_CORRECTION_FACTOR = 79.
     */
    public static final int N_COLUMNS = 80;

    private static final String[] STATS = {"mean", "sd", "min", "max", "sum", "median"};
    private static final String[] COLUMN_NAMES = new String[N_COLUMNS];
    static {
        // Names 0 to 38 in index order.
        String[] names = {"Track no", "Frame no", "Channel no", "Slice no", "No of trackspots in track",
            "No of channels", "No of slices", "No of frames", "No of pixels X", "No of pixels Y", "X", "Y",
            "m0", "m1", "m2", "m3", "m4", "Non-particle discrimination score",
            "Intensity (net mean, corrected)", "Intensity uncorrected", "Intensity after spherical aberration correction",
            "Intensity after FOV correction", "First slice no of track", "Last slice no of track",
            "Filtered track", "Below critical distance", "Nearest neighbour distance", "Frame position X",
            "Frame position Y", "Pixel width", "Abs X", "Abs Y", "Pixel height", "Pixel depth",
            "X (calibrated)", "Y (calibrated)", "Z (calibrated)", "Abs X (calibrated)", "Abs Y (calibrated)"};
        System.arraycopy(names, 0, COLUMN_NAMES, 0, names.length);
        String[] images = {"Processed", "Background", "Net"};
        for (int i = 0; i < 3; i++) {
            for (int j = 0; j < 6; j++) {
                // Statistic j of image i goes to PROCESSED_MEAN + 6i + j; i = 1, j = 2 gives 47,
                // "Background min".
                COLUMN_NAMES[PROCESSED_MEAN + 6 * i + j] = images[i] + " " + STATS[j];
            }
        }
        names = new String[]{"Signal to background", "FOV correction factor", "Link length",
            "Sensitivity correction factor", "Lower intensity limit", "Upper intensity limit", "Trackspot no",
            "Filtered trackspot", "Previous trackspot slice no", "Previous trackspot no", "Next trackspot slice no",
            "Next trackspot no", "Link X", "Link Y", "Link cost"};
        // Fifteen names fill indices 57 to 71.
        System.arraycopy(names, 0, COLUMN_NAMES, SIGNAL_TO_BACKGROUND, names.length);
        for (int i = 0; i < 5; i++) {
            // Indices 72 to 76, "cycle 1" to "cycle 5".
            COLUMN_NAMES[FOV_CORRECTION_FACTOR_CYCLE_1 + i] = "FOV correction factor cycle " + (i + 1);
        }
        COLUMN_NAMES[NEAREST_NEIGHBOUR_TRACKSPOT_NO] = "Nearest neighbour trackspot no";
        COLUMN_NAMES[INTENSITY_RELATIVE_TO_TRACK] = "Intensity relative to track";
        COLUMN_NAMES[SPHER_ABB_CORRECTION_FACTOR] = "Spherical aberration correction factor";
    }

    /** [column][row] */
    final double[][] columns;
    final int nChannels, nFrames, nSlices, nPixelsX, nPixelsY;

    /**
     * Fills the table from the trackspots; image statistics from the processed, background and net image
     * (each may be null: NaN), sizes from the first image given, calibration from the net image.
     */
    public TrackspotResults(FNTDtrackSpots ft, FNTDoptions options, ImagePlus pimg, ImagePlus bimg, ImagePlus nimg)
            throws InterruptedException {
        nChannels = ft.nChannels;
        nFrames = ft.nFrames;
        nSlices = ft.nSlices;
        ImagePlus[] images = {pimg, bimg, nimg};
        // The width and height come from the first image that is not null; with no image they stay
        // 0 and the pixel-count and Abs columns stay NaN.
        ImagePlus sized = pimg != null ? pimg : bimg != null ? bimg : nimg;
        nPixelsX = sized == null ? 0 : sized.getWidth();
        nPixelsY = sized == null ? 0 : sized.getHeight();
        // Without a net image all calibration values are NaN, and so are every calibrated column
        // derived from them.
        Calibration cal = nimg == null ? null : nimg.getCalibration();
        double pw = cal == null ? Double.NaN : cal.pixelWidth, ph = cal == null ? Double.NaN : cal.pixelHeight,
                pd = cal == null ? Double.NaN : cal.pixelDepth;
        // Frames are laid out on a grid; 4 frames give 2 by 2, 5 frames give one row of 5.
        TrackResults.FrameCoordinates fc = new TrackResults.FrameCoordinates(nFrames, nPixelsX, nPixelsY);
        int rad = options.trackerOptions.rad;

        // trackspots per track, first and last slice of each track
        int nRows = 0;
        // Maps a track no to {trackspot count, first slice index, last slice index}. Unassigned
        // trackspots are also collected under their shared no, but their rows ignore this entry.
        Map<Integer, int[]> tracks = new HashMap<>();
        for (FNTDtrackSpot[][][] channel : ft.trackSpots)
            for (FNTDtrackSpot[][] frame : channel)
                for (FNTDtrackSpot[] plane : frame)
                    for (FNTDtrackSpot p : plane) {
                        nRows++;
                        int[] t = tracks.get(p.trackNo);
                        if (t == null) tracks.put(p.trackNo, new int[]{1, p.sliceIdx, p.sliceIdx});
                        else {
                            t[0]++;
                            t[1] = Math.min(t[1], p.sliceIdx);
                            t[2] = Math.max(t[2], p.sliceIdx);
                        }
                    }

        columns = new double[N_COLUMNS][nRows];
        int row = 0;
        for (int c = 0; c < nChannels; c++) {
            for (int f = 0; f < nFrames; f++) {
                for (int s = 0; s < nSlices; s++) {
                    // Interruption is checked once per plane and aborts the whole table with
                    // InterruptedException.
                    if (Thread.interrupted()) throw new InterruptedException();
                    FNTDtrackSpot[] plane = ft.trackSpots[c][f][s];
                    ImageProcessor[] ips = new ImageProcessor[3];
                    for (int i = 0; i < 3; i++) {
                        if (images[i] != null)
                            ips[i] = images[i].getStack().getProcessor(images[i].getStackIndex(c + 1, s + 1, f + 1));
                    }
                    for (FNTDtrackSpot p : plane) {
                        double[] v = new double[N_COLUMNS];
                        // Any column this row does not set stays NaN, for example statistics of a
                        // missing image or the previous trackspot of an unlinked one.
                        Arrays.fill(v, Double.NaN);
                        int[] t = tracks.get(p.trackNo);
                        boolean inTrack = p.trackNo != FNTDtrackSpot.NO_TRACK_ASSIGNED;
                        v[TRACK_NO] = p.trackNo;
                        v[FRAME_NO] = f + 1;
                        v[CHANNEL_NO] = c + 1;
                        v[SLICE_NO] = s + 1;
                        v[N_TRACKSPOTS_IN_TRACK] = inTrack ? t[0] : 0;
                        v[N_CHANNELS] = nChannels;
                        v[N_SLICES] = nSlices;
                        v[N_FRAMES] = nFrames;
                        if (sized != null) {
                            v[N_PIXELS_X] = nPixelsX;
                            v[N_PIXELS_Y] = nPixelsY;
                        }
                        v[X] = p.iX;
                        v[Y] = p.iY;
                        double[] m = {p.m0, p.m1, p.m2, p.m3, p.m4, p.nonParticleDiscriminationScore};
                        System.arraycopy(m, 0, v, M0, m.length);
                        // Without a track, first and last slice are the trackspot's own slice;
                        // stored values are 1-based.
                        v[FIRST_SLICE_NO] = (inTrack ? t[1] : s) + 1;
                        v[LAST_SLICE_NO] = (inTrack ? t[2] : s) + 1;
                        v[FILTERED_TRACK] = p.filteredTrack;
                        v[BELOW_CRITICAL_DISTANCE] = p.belowCriticalDistance;
                        // Only trackspots in the same plane are neighbours. The comparison is
                        // negated so that the NaN start accepts the first neighbour; afterwards
                        // only a strictly smaller distance replaces it. A trackspot alone in its
                        // plane keeps NaN.
                        for (FNTDtrackSpot q : plane) {
                            // NaN until the first neighbour
                            if (q != p && !(p.distance(q) >= v[NEAREST_NEIGHBOUR_DISTANCE])) {
                                v[NEAREST_NEIGHBOUR_DISTANCE] = p.distance(q);
                                v[NEAREST_NEIGHBOUR_TRACKSPOT_NO] = q.trackSpotId;
                            }
                        }
                        // With 9 frames the grid is 3 by 3, so frame index 4 sits at column 1, row
                        // 1.
                        v[FRAME_POSITION_X] = f % fc.nFramesX;
                        v[FRAME_POSITION_Y] = f / fc.nFramesX;
                        if (sized != null) {
                            v[ABS_X] = p.iX + v[FRAME_POSITION_X] * nPixelsX;
                            v[ABS_Y] = p.iY + v[FRAME_POSITION_Y] * nPixelsY;
                        }
                        v[PIXEL_WIDTH] = pw;
                        v[PIXEL_HEIGHT] = ph;
                        v[PIXEL_DEPTH] = pd;
                        v[X_CALIBRATED] = p.iX * pw;
                        v[Y_CALIBRATED] = p.iY * ph;
                        // Z is the slice centre: slice index 0 gives 0.5 pixel depths.
                        v[Z_CALIBRATED] = (s + 0.5) * pd;
                        v[ABS_X_CALIBRATED] = v[ABS_X] * pw;
                        v[ABS_Y_CALIBRATED] = v[ABS_Y] * ph;
                        for (int i = 0; i < 3; i++) {
                            if (ips[i] != null) {
                                // Image i's six statistics go to its block; i = 2 fills NET_MEAN
                                // onward, 51-56.
                                System.arraycopy(statistics(ips[i], p.iX, p.iY, rad), 0, v, PROCESSED_MEAN + 6 * i, 6);
                            }
                        }
                        // All four intensity columns start as the net mean, and NaN without a net
                        // image.
                        v[INTENSITY] = v[INTENSITY_UNCORRECTED] = v[NET_MEAN];
                        v[INTENSITY_SPHER_ABB_CORRECTED] = v[INTENSITY_FOV_CORRECTED] = v[NET_MEAN];
                        // NaN when the background image is missing.
                        v[SIGNAL_TO_BACKGROUND] = v[NET_MEAN] / v[BACKGROUND_MEAN];
                        // All correction factors start at 1, matching the uncorrected intensities
                        // above.
                        v[FOV_CORRECTION_FACTOR] = v[SENS_CORRECTION_FACTOR] = v[SPHER_ABB_CORRECTION_FACTOR] = 1;
                        Arrays.fill(v, FOV_CORRECTION_FACTOR_CYCLE_1, FOV_CORRECTION_FACTOR_CYCLE_1 + 5, 1);
                        // A trackspot counts as linked when it has a next trackspot; otherwise its
                        // link vector and cost are 0. lx = 3, ly = 4 gives a link length of 5.
                        boolean linked = p.nextTrackSpotNo >= 0;
                        v[LINK_X] = linked ? p.lx : 0;
                        v[LINK_Y] = linked ? p.ly : 0;
                        v[LINK_COST] = linked ? p.cost : 0;
                        v[LINK_LENGTH] = Math.sqrt(v[LINK_X] * v[LINK_X] + v[LINK_Y] * v[LINK_Y]);
                        v[TRACKSPOT_NO] = p.trackSpotId;
                        v[FILTERED_TRACKSPOT] = p.filteredTrackspot;
                        if (p.prevTrackSpotNo >= 0) {
                            v[PREV_TRACKSPOT_SLICE_NO] = p.prevTrackSpotSliceIdx + 1;
                            // The previous trackspot is looked up in the same channel and frame by
                            // its slice and index, and its id is stored rather than its index.
                            v[PREV_TRACKSPOT_NO] = ft.trackSpots[c][f][p.prevTrackSpotSliceIdx][p.prevTrackSpotNo].trackSpotId;
                        }
                        if (linked) {
                            v[NEXT_TRACKSPOT_SLICE_NO] = p.nextTrackSpotSliceIdx + 1;
                            v[NEXT_TRACKSPOT_NO] = ft.trackSpots[c][f][p.nextTrackSpotSliceIdx][p.nextTrackSpotNo].trackSpotId;
                        }
                        for (int i = 0; i < N_COLUMNS; i++) columns[i][row] = v[i];
                        row++;
                    }
                }
            }
        }
        // Needs the INTENSITY and TRACK_NO columns filled above.
        computeIntensityRelativeToTrack();
    }

    /** Copies the table; with validOnly only the rows of valid tracks (track no > 0 and filtered track NO). */
    public TrackspotResults(TrackspotResults source, boolean validOnly) {
        nChannels = source.nChannels;
        nFrames = source.nFrames;
        nSlices = source.nSlices;
        nPixelsX = source.nPixelsX;
        nPixelsY = source.nPixelsY;
        int[] rows = new int[source.getNRows()];
        int n = 0;
        for (int i = 0; i < rows.length; i++) {
            // Valid means a positive track no and a filtered-track value of FILTERED_TRACK_NO;
            // without validOnly every row is kept, in order.
            if (!validOnly || (source.columns[TRACK_NO][i] > 0
                    && source.columns[FILTERED_TRACK][i] == FNTDtrackSpot.FILTERED_TRACK_NO)) rows[n++] = i;
        }
        columns = new double[N_COLUMNS][n];
        for (int c = 0; c < N_COLUMNS; c++)
            for (int i = 0; i < n; i++) columns[c][i] = source.columns[c][rows[i]];
    }

    /** Column 78 from column 18: each trackspot's intensity over the mean intensity of its track (NaN without track). */
    public void computeIntensityRelativeToTrack() {
        // Per track no: {sum of intensities, count}. Non-positive track nos are summed too, but
        // they get NaN below.
        Map<Double, double[]> sums = new HashMap<>();
        for (int i = 0; i < getNRows(); i++) {
            double[] sum = sums.computeIfAbsent(columns[TRACK_NO][i], k -> new double[2]);
            sum[0] += columns[INTENSITY][i];
            sum[1]++;
        }
        for (int i = 0; i < getNRows(); i++) {
            double[] sum = sums.get(columns[TRACK_NO][i]);
            // A track with intensities 2 and 4 has mean 3, so its rows get 0.667 and 1.333; one
            // NaN intensity makes the whole track NaN.
            columns[INTENSITY_RELATIVE_TO_TRACK][i] = columns[TRACK_NO][i] > 0
                    ? columns[INTENSITY][i] / (sum[0] / sum[1]) : Double.NaN;
        }
    }

    /** mean, sd, min, max, sum and median of the pixels whose centres lie within rad of (x, y) */
    static double[] statistics(ImageProcessor ip, double x, double y, int rad) {
        // The loops visit at most 2 * rad + 1 pixels per axis, so the buffer is large enough.
        double[] values = new double[(2 * rad + 2) * (2 * rad + 2)];
        int n = 0;
        for (int j = (int) Math.floor(y - rad); j <= y + rad; j++) {
            for (int i = (int) Math.floor(x - rad); i <= x + rad; i++) {
                // A pixel counts when its centre lies within rad, with pixel i spanning [i, i+1):
                // for x = 10.5, pixel 10 is at distance 0. Pixels outside the image are skipped.
                if (i >= 0 && j >= 0 && i < ip.getWidth() && j < ip.getHeight()
                        && Math.pow(i + 0.5 - x, 2) + Math.pow(j + 0.5 - y, 2) <= rad * rad) {
                    values[n++] = ip.getPixelValue(i, j);
                }
            }
        }
        double[] stats = new double[6];
        Arrays.fill(stats, Double.NaN);
        // If no pixel is inside the image, every statistic is NaN.
        if (n == 0) return stats;
        values = Arrays.copyOf(values, n);
        Arrays.sort(values);
        double sum = 0, sq = 0;
        for (double v : values) sum += v;
        for (double v : values) sq += (v - sum / n) * (v - sum / n);
        stats[STAT_MEAN] = sum / n;
        // Sample standard deviation (n - 1); a single pixel gives 0.
        stats[STAT_SD] = n > 1 ? Math.sqrt(sq / (n - 1)) : 0;
        stats[STAT_MIN] = values[0];
        stats[STAT_MAX] = values[n - 1];
        stats[STAT_SUM] = sum;
        // Mean of the two middle values: n = 4 uses values[1] and values[2], n = 5 uses values[2]
        // twice.
        stats[STAT_MEDIAN] = (values[(n - 1) / 2] + values[n / 2]) / 2;
        return stats;
    }

    public static String[] getColumnNames() {
        return COLUMN_NAMES.clone();
    }

    public int getNRows() {
        return columns[0].length;
    }

    public int getNChannels() {
        return nChannels;
    }

    public int getNSlices() {
        return nSlices;
    }

    public int getNFrames() {
        return nFrames;
    }

    /** @return the image width (0 when the table was made without images) */
    public int getNPixelsX() {
        return nPixelsX;
    }

    /** @return the image height (0 when the table was made without images) */
    public int getNPixelsY() {
        return nPixelsY;
    }

    /** @return the stored column itself */
    public double[] getColumn(int i) {
        // Writes to the returned array change the table.
        return columns[i];
    }

    public void setColumn(double[] values, int i) {
        // Copies as many values as the table has rows; a shorter array throws.
        System.arraycopy(values, 0, columns[i], 0, columns[i].length);
    }

    /** @return the values of column col in the rows of the given channel, frame and slice (0-based indices) */
    public double[] getColumnForChannelFrameSlice(int col, int channelIdx, int frameIdx, int sliceIdx) {
        // Stored channel, frame and slice numbers are 1-based, so the indices are shifted to
        // match.
        return IntStream.range(0, getNRows()).filter(i -> columns[CHANNEL_NO][i] == channelIdx + 1
                && columns[FRAME_NO][i] == frameIdx + 1 && columns[SLICE_NO][i] == sliceIdx + 1)
                .mapToDouble(i -> columns[col][i]).toArray();
    }

    /** @return a copy of the table as double[column][row] */
    public double[][] getProperties() {
        // Each column is cloned, so changes to the copy do not reach the table.
        return copy(columns);
    }

    public void saveToCSV(String path) throws IOException {
        saveToCSV(path, COLUMN_NAMES, columns);
    }

    public ResultsTable getResultsTable() {
        return resultsTable(COLUMN_NAMES, columns);
    }

    static double[][] copy(double[][] columns) {
        double[][] copy = new double[columns.length][];
        for (int i = 0; i < columns.length; i++) copy[i] = columns[i].clone();
        return copy;
    }

    /** Writes a header of the (quoted where needed) names and one comma-separated line per row. */
    static void saveToCSV(String path, String[] names, double[][] columns) throws IOException {
        try (PrintWriter out = new PrintWriter(path, "UTF-8")) {
            StringBuilder line = new StringBuilder();
            for (int c = 0; c < names.length; c++) {
                // A name containing a comma is wrapped in quotes so it stays one CSV field.
                line.append(c > 0 ? "," : "").append(names[c].contains(",") ? "\"" + names[c] + "\"" : names[c]);
            }
            out.println(line);
            for (int r = 0; r < columns[0].length; r++) {
                line.setLength(0);
                for (int c = 0; c < names.length; c++) {
                    double v = columns[c][r];
                    // Whole numbers below 1e15 are written without a decimal part. NaN fails the
                    // rint test and infinity fails the size test, so both go through
                    // Double.toString.
                    line.append(c > 0 ? "," : "").append(v == Math.rint(v) && Math.abs(v) < 1e15
                            ? Long.toString((long) v) : Double.toString(v));
                }
                out.println(line);
            }
        }
    }

    static ResultsTable resultsTable(String[] names, double[][] columns) {
        ResultsTable rt = new ResultsTable();
        // Each column becomes one named ResultsTable column.
        for (int c = 0; c < names.length; c++) rt.setValues(names[c], columns[c]);
        return rt;
    }
}
