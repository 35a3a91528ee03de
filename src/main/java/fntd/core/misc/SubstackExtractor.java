package fntd.core.misc;

import fntd.core.output.FNTDoutput;
import fntd.core.tracking.TrackResults;

import ij.ImagePlus;
import ij.plugin.SubHyperstackMaker;

import java.util.ArrayList;
import java.util.List;

/**
 * Extracts the frames of a grid range from a tiled image.
 */
public class SubstackExtractor {
    private final ImagePlus imp;

    public SubstackExtractor(ImagePlus imp) {
        this.imp = imp;
    }

    /**
     * @param start first grid column and row (one-based)
     * @param end last grid column and row (one-based)
     * @return the frames whose grid column and row both lie in start..end, in their order, with all channels
     *         and slices; a range outside the frame grid ends the program
     */
    public ImagePlus getSubstack(int start, int end) {
        int nFrames = imp.getNFrames();
        TrackResults.FrameCoordinates fc = new TrackResults.FrameCoordinates(nFrames, imp.getWidth(), imp.getHeight());
        int nFramesX = fc.nFramesX, nFramesY = fc.nFramesY;
        // The square start..end must fit both grid axes, so the bound is the smaller of them: a
        // 3x2 grid allows end up to 2.
        if (start < 1 || start > end || end > Math.min(nFramesX, nFramesY)) {
            FNTDoutput.error("Frame range " + start + ".." + end + " lies outside the " + nFramesX + "x" + nFramesY
                    + " frame grid. Exiting...");
        }

        List<Integer> channels = new ArrayList<>(), slices = new ArrayList<>(), frames = new ArrayList<>();
        for (int c = 1; c <= imp.getNChannels(); c++) {
            channels.add(c);
        }
        for (int s = 1; s <= imp.getNSlices(); s++) {
            slices.add(s);
        }
        for (int f = 1; f <= nFrames; f++) {
            // Frames fill the grid row by row: with nFramesX = 3, frame 5 is column 2, row 2.
            int column = (f - 1) % nFramesX + 1, row = (f - 1) / nFramesX + 1;
            // The same range applies to columns and rows, so a square block of frames is kept.
            if (column >= start && column <= end && row >= start && row <= end) {
                frames.add(f);
            }
        }
        return SubHyperstackMaker.makeSubhyperstack(imp, channels, slices, frames);
    }
}
