/*
 * Restores a saved analysis from a results file on a background worker, reading values in exactly
 * the order the writer emits them: a header (file type, version, sample ID), image dimensions and
 * titles, float pixel arrays for three image stacks, the options object, and finally one byte
 * array holding a gzip-compressed stream of tracking results. Both the outer stream and the
 * unzipped inner stream go through the nested filtering stream, so any class outside its allowed
 * set aborts the read. Callers use the getters after the worker has finished; until then, or after
 * a failed read, the fields stay null.
 */
package fntd.core.io;

import fntd.core.options.FNTDoptions;
import fntd.core.output.FNTDoutput;
import fntd.core.output.FNTDworkerPublish;
import fntd.core.output.FNTDworkerReturn;
import fntd.core.tracking.FNTDtrackSpots;
import fntd.core.tracking.TrackResults;
import fntd.core.tracking.TrackspotResults;
import fntd.core.workflow.workers.FNTDswingWorker;

import ij.ImagePlus;
import ij.ImageStack;
import ij.process.FloatProcessor;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.util.zip.GZIPInputStream;

/**
 * Class to read FNTD results file into workflow.
 */
public class FNTDresultsReader extends FNTDswingWorker {
    /**
     * Path of the file to read, fixed at construction; read only in doInBackground.
     */
    final String filename;
    String sampleID;
    ImagePlus nimg;
    ImagePlus rimg;
    ImagePlus maxIntImg;
    int imageStatus;
    FNTDtrackSpots ft;
    FNTDtrackSpots ftAll;
    TrackspotResults dfTrackspotsAll;
    TrackspotResults dfTrackspotsRaw;
    TrackspotResults dfTrackspots;
    TrackResults dfTracks;
    FNTDoptions options;
    double[][] parametersFOVcorr;
    double[][] parametersSensCorr;

    /** Reads only the types an FNTD file holds: this library's classes, MosaicSuite's, String, Integer and primitive arrays. */
    static class FNTDobjectInputStream extends ObjectInputStream {
        FNTDobjectInputStream(InputStream in) throws IOException {
            super(in);
        }

        /**
         * A rejected class throws InvalidClassException, an IOException, so it ends up in the
         * catch block of doInBackground like any other read error.
         */
        @Override
        protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
            if (!desc.getName().matches("\\[+[BDFIJZ]|(\\[+L)?((fntd|mosaic)\\..+|java\\.lang\\.(String|Integer|Number);?)"))
                throw new InvalidClassException(desc.getName(), "not a type of an FNTD file");
            return super.resolveClass(desc);
        }
    }

    public FNTDresultsReader(String filename) {
        this.filename = filename;
    }

    @Override
    public Integer doInBackground() {
        FNTDoutput.startMessage("Reading fntd file...");

        publish(new FNTDworkerPublish(FNTDworkerPublish.SHOW_MESSAGE, "Reading FNTD results file..."));
        publish(new FNTDworkerPublish(FNTDworkerPublish.SHOW_PERCENT));
        setProgress(0);

        // reading in streams
        try (FileInputStream f = new FileInputStream(filename);
                ObjectInputStream objectIn = new FNTDobjectInputStream(f)) {

            // get file type
            String fileType = (String) objectIn.readObject();
            // The first object is compared against the writer's constant, so a serialized file
            // from another source is reported here before any dimensions are read.
            if (!fileType.equals(FNTDresultsWriter.FILE_TYPE))
                FNTDoutput.error("Is not an FNTD file: " + filename);

            // version
            String version = (String) objectIn.readObject();
            // The version must have at least three dot-separated integer parts; "2.4" throws
            // ArrayIndexOutOfBoundsException and "2.x.0" throws NumberFormatException, and neither
            // is caught by the IOException/ClassNotFoundException handler below.
            Integer.parseInt(version.split("\\.")[0]);
            Integer.parseInt(version.split("\\.")[1]);
            Integer.parseInt(version.split("\\.")[2]);
            // Only an exact match with the writer's current version is accepted, so any file saved
            // with another version is reported as too old.
            if (!version.equals(FNTDresultsWriter.FILE_VERSION))
                FNTDoutput.error(
                        "Old result file version, cannot read, please redo analysis and save.");

            sampleID = (String) objectIn.readObject();

            setProgress(5);

            // read image data
            int nChannels;
            int nFrames;
            int nSlices;
            int nPixelsX;
            int nPixelsY;

            FNTDoutput.message("...image", 0);
            // Each dimension was written as a boxed Integer, so the cast unboxes it; these five
            // reads must stay in the writer's order: channels, frames, slices, width, height.
            nChannels = (int) objectIn.readObject();
            nFrames = (int) objectIn.readObject();
            nSlices = (int) objectIn.readObject();
            nPixelsX = (int) objectIn.readObject();
            nPixelsY = (int) objectIn.readObject();
            ImageStack nis = new ImageStack(nPixelsX, nPixelsY);
            ImageStack ris = new ImageStack(nPixelsX, nPixelsY);
            ImageStack mis = new ImageStack(nPixelsX, nPixelsY);

            String ntitle = (String) objectIn.readObject();
            String rtitle = (String) objectIn.readObject();
            String mtitle = (String) objectIn.readObject();

            // For each channel-frame pair there is one max-intensity array, followed by nSlices
            // pairs of net and restored arrays. For example, 2 channels, 3 frames and 4 slices
            // give 6 max-intensity slices and 24 each of net and restored, 54 arrays in all.
            int nProcessors = nChannels * nFrames;
            for (int i = 0; i < nProcessors; i++) {
                // The array length must be nPixelsX*nPixelsY, or FloatProcessor cannot wrap it.
                mis.addSlice(new FloatProcessor(nPixelsX, nPixelsY, (float[]) objectIn.readObject()));

                for (int j = 0; j < nSlices; j++) {
                    nis.addSlice(new FloatProcessor(nPixelsX, nPixelsY, (float[]) objectIn.readObject()));
                    ris.addSlice(new FloatProcessor(nPixelsX, nPixelsY, (float[]) objectIn.readObject()));
                }

                FNTDoutput.updateProgress(i / (double) nProcessors, i % 4 + 1);
            }
            nimg = new ImagePlus(ntitle, nis);
            // The flat stacks are reshaped with ImageJ's (channels, slices, frames) argument
            // order, which must match the linear order the writer used with setPosition.
            nimg.setDimensions(nChannels, nSlices, nFrames);
            nimg.setOpenAsHyperStack(true);

            rimg = new ImagePlus(rtitle, ris);
            rimg.setDimensions(nChannels, nSlices, nFrames);
            rimg.setOpenAsHyperStack(true);

            maxIntImg = new ImagePlus(mtitle, mis);
            // The max-intensity stack has one slice per channel-frame pair, so its z-depth is
            // fixed at 1.
            maxIntImg.setDimensions(nChannels, 1, nFrames);
            maxIntImg.setOpenAsHyperStack(true);

            FNTDoutput.finishProgress();

            setProgress(75);

            // read options
            FNTDoutput.message("\n   ...options", 0);
            options = (FNTDoptions) objectIn.readObject();

            // read zipped results object
            FNTDoutput.message("\n   ...results", 0);
            // The results block is a single byte array, so it is read whole into memory and then
            // unzipped.
            ByteArrayInputStream bais = new ByteArrayInputStream((byte[]) objectIn.readObject());
            GZIPInputStream gzipIn = new GZIPInputStream(bais);
            ObjectInputStream zippedObjectIn = new FNTDobjectInputStream(gzipIn);

            // These eight reads mirror the writer's eight writes in the same order; reordering
            // either side breaks the casts.
            ft = (FNTDtrackSpots) zippedObjectIn.readObject();
            ftAll = (FNTDtrackSpots) zippedObjectIn.readObject();
            dfTrackspotsAll = (TrackspotResults) zippedObjectIn.readObject();
            dfTrackspotsRaw = (TrackspotResults) zippedObjectIn.readObject();
            dfTrackspots = (TrackspotResults) zippedObjectIn.readObject();
            dfTracks = (TrackResults) zippedObjectIn.readObject();
            parametersFOVcorr = (double[][]) zippedObjectIn.readObject();
            parametersSensCorr = (double[][]) zippedObjectIn.readObject();

            // Closing here releases the inner GZIP stream; the outer streams are closed by
            // try-with-resources.
            zippedObjectIn.close();

        } catch (IOException | ClassNotFoundException e) {
            FNTDoutput.error("Error while reading results file.");
        }

        FNTDoutput.finishMessage(false);

        return FNTDworkerReturn.ALL_OK;
    }

    public ImagePlus getNetImage() {
        return nimg;
    }

    public ImagePlus getRestoredImage() {
        return rimg;
    }

    public ImagePlus getMaxIntImage() {
        return maxIntImg;
    }

    public int getImageStatus() {
        return imageStatus;
    }

    public FNTDtrackSpots getTrackspots() {
        return ft;
    }

    public FNTDtrackSpots getTrackspotsAll() {
        return ftAll;
    }

    public TrackspotResults getTrackspotsResultsAll() {
        return dfTrackspotsAll;
    }

    public TrackspotResults getTrackspotsResultsRaw() {
        return dfTrackspotsRaw;
    }

    public TrackspotResults getTrackspotsResults() {
        return dfTrackspots;
    }

    public TrackResults getTracksResults() {
        return dfTracks;
    }

    public FNTDoptions getOptions() {
        return options;
    }

    public String getSampleID() {
        return sampleID;
    }

    public double[][] getParametersFOVcorr() {
        return parametersFOVcorr;
    }

    public double[][] getParametersSensCorr() {
        return parametersSensCorr;
    }
}
