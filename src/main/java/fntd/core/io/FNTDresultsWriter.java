/*
 * Saves a finished workflow to one serialized file that FNTDresultsReader reads back field for
 * field. It writes a header, the image dimensions and titles, then for each channel-frame pair one
 * max-intensity array followed by interleaved net and restored arrays for every slice, then the
 * options. All tracking results go last, serialized into a gzip-compressed in-memory buffer and
 * written as one byte array.
 */
package fntd.core.io;

import fntd.core.output.FNTDoutput;
import fntd.core.output.FNTDworkerReturn;
import fntd.core.workflow.FNTDworkflow;
import fntd.core.workflow.workers.FNTDswingWorker;

import ij.ImagePlus;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import java.util.zip.GZIPOutputStream;

/**
 * Class to create a results file of FNTDworkflow for further analysis.
 */
public class FNTDresultsWriter extends FNTDswingWorker {
    /**
     * The reader checks both constants: the type must match, and the version must equal this
     * string and parse as three dot-separated integers.
     */
    public final static String FILE_TYPE = "FNTD Results File";
    public final static String FILE_VERSION = "2.4.0";

    public final static String FILE_ENDING_SUBSET_IMAGE = "_subsetImage.tif";
    public final static String FILE_ENDING_TRACKSPOT_RESULTS_RAW = "_TrackspotsRaw.csv";
    public final static String FILE_ENDING_TRACKSPOT_RESULTS = "_Trackspots.csv";
    public final static String FILE_ENDING_NET_IMAGE = "_netImage.tif";
    public final static String FILE_ENDING_RESTORED_IMAGE = "_restoredImage.tif";
    public final static String FILE_ENDING_MAXINT_IMAGE = "_maxIntImage.tif";
    public final static String FILE_ENDING_TRACK_RESULTS = "_Tracks.csv";

    final String filename;
    FNTDworkflow wf;

    public FNTDresultsWriter(FNTDworkflow wf, String filename) {
        this.filename = filename;
        this.wf = wf;
    }

    @Override
    public Integer doInBackground() throws Exception {
        FNTDoutput.startMessage("Writing FNTD file...");

        // streams for writing
        FileOutputStream f = new FileOutputStream(filename);
        ObjectOutputStream objectOut = new ObjectOutputStream(f);

        // file type and version
        objectOut.writeObject(FILE_TYPE);
        objectOut.writeObject(FILE_VERSION);

        objectOut.writeObject(wf.getSampleID());

        // get images
        ImagePlus nimg = wf.getNetImage();
        ImagePlus rimg = wf.getRestoredImage();
        ImagePlus maxIntImg = wf.getMaxIntImage();

        // write images
        FNTDoutput.message("   ...image data", 0);

        // All dimensions come from the net image, and the reader builds all three stacks with this
        // width and height, so the restored and max-intensity images must match it.
        int nChannels = nimg.getNChannels();
        int nFrames = nimg.getNFrames();
        int nSlices = nimg.getNSlices();
        int nPixelsX = nimg.getWidth();
        int nPixelsY = nimg.getHeight();

        objectOut.writeObject(nChannels);
        objectOut.writeObject(nFrames);
        objectOut.writeObject(nSlices);
        objectOut.writeObject(nPixelsX);
        objectOut.writeObject(nPixelsY);

        objectOut.writeObject(nimg.getTitle());
        objectOut.writeObject(rimg.getTitle());
        objectOut.writeObject(maxIntImg.getTitle());

        // curPos is a 1-based linear stack index shared by the net and restored images. It runs
        // from 1 to nChannels*nFrames*nSlices, so both images must have the same stack size.
        int nProcessorsFrames = nChannels * nFrames;
        int curPos = 1;
        for (int i = 0; i < nProcessorsFrames; i++) {
            maxIntImg.setPosition(i + 1);
            // The cast needs a 32-bit float image; any other pixel type throws ClassCastException.
            objectOut.writeObject((float[]) maxIntImg.getProcessor().getPixels());

            for (int j = 0; j < nSlices; j++) {
                nimg.setPosition(curPos);
                rimg.setPosition(curPos++);

                objectOut.writeObject((float[]) nimg.getProcessor().getPixels());
                objectOut.writeObject((float[]) rimg.getProcessor().getPixels());
            }

            FNTDoutput.updateProgress(i / (double) nProcessorsFrames, i % 4 + 1);
        }

        FNTDoutput.finishProgress();

        // options
        FNTDoutput.message("\n   ...options", 0);
        objectOut.writeObject(wf.getOptions());

        // write zipped results object
        FNTDoutput.message("\n   ...results", 0);
        ByteArrayOutputStream baos = new ByteArrayOutputStream();

        GZIPOutputStream gzipOut = new GZIPOutputStream(baos);
        ObjectOutputStream zippedObjectOut = new ObjectOutputStream(gzipOut);

        zippedObjectOut.writeObject(wf.getTrackspots());
        zippedObjectOut.writeObject(wf.getTrackspotsAll());
        zippedObjectOut.writeObject(wf.getTrackspotResultsAll());
        zippedObjectOut.writeObject(wf.getTrackspotResultsRaw());
        zippedObjectOut.writeObject(wf.getTrackspotResults());
        zippedObjectOut.writeObject(wf.getTrackResults());
        zippedObjectOut.writeObject(wf.getParametersFOVcorr());
        zippedObjectOut.writeObject(wf.getParametersSensCorr());

        // Closing flushes the object stream and writes the GZIP trailer into baos; without it
        // toByteArray would return an incomplete archive.
        zippedObjectOut.close();

        // The compressed block is stored as a single byte[] so the reader can fetch it with one
        // readObject call.
        objectOut.writeObject(baos.toByteArray());

        // close streams
        objectOut.close();
        f.close();

        FNTDoutput.finishMessage(true);

        return FNTDworkerReturn.ALL_OK;
    }

}
