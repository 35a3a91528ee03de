/*
 * Finds track spots in every 2D plane of an image hyperstack by running one TrackUnit per channel,
 * frame and slice plane, normally on a shared thread pool. The results are gathered into the full
 * spot set ftAll and a restored hyperstack. The constructor copies the image and computes one
 * min/max over all of its planes; every unit passes that range to its detector, so all planes
 * share the same intensity scale. doInBackground runs track, derives ft from ftAll and puts the
 * image position back where it was. The getters reflect results only after doInBackground has
 * returned, and restoredImage is null before then.
 */
package fntd.core.workflow.workers;

import fntd.core.options.FNTDoptions;
import fntd.core.output.FNTDoutput;
import fntd.core.output.FNTDworkerPublish;
import fntd.core.output.FNTDworkerReturn;
import fntd.core.tracking.FNTDfeaturePointDetector;
import fntd.core.tracking.FNTDtrackSpots;

import ij.ImagePlus;
import ij.ImageStack;
import ij.process.ImageProcessor;
import ij.process.StackStatistics;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;

import mosaic.core.detection.MyFrame;

public class TrackProcessor extends FNTDswingWorker{
    final ImagePlus img ;
    final FNTDoptions options;
    
    final float globalMin;
    final float globalMax;
    
    FNTDtrackSpots ft;
    FNTDtrackSpots ftAll;
    
    ImagePlus restoredImage;
    
    
    public TrackProcessor(final ImagePlus img, FNTDoptions options) {
        
        // A duplicate is used so that the many setPosition calls in track move only this copy, not
        // the caller's image.
        this.img = img.duplicate();

        // The statistics cover the whole stack, not the current plane, so globalMin and globalMax
        // are the extremes over every channel, slice and frame.
        StackStatistics stackStatistics = new StackStatistics(this.img);
        this.globalMin = (float)stackStatistics.min;
        this.globalMax = (float)stackStatistics.max;
        
        this.options = options;
        ft = new FNTDtrackSpots();
        ftAll = new FNTDtrackSpots();
    }
    
    public FNTDtrackSpots getAllTrackspots(){
        return ftAll;
    }
    
    public FNTDtrackSpots getTrackspots(){
        return ft;
    }
    
    
    public ImagePlus getRestoredImage(){
        return restoredImage;
    }
    

    @Override
    public Integer doInBackground() throws Exception {
        
        publish(new FNTDworkerPublish(FNTDworkerPublish.SHOW_MESSAGE,"Finding trackspots..."));
        FNTDoutput.startMessage("Finding trackspots...");
        
        // The current position is saved before track, because track calls setPosition on every
        // plane; it is put back after tracking.
        final int channelNo = img.getChannel();
        final int frameNo   = img.getFrame();
        final int sliceNo   = img.getSlice();
        track();
        
        FNTDoutput.finishMessage(true);
        FNTDoutput.message("Total number of trackspots found: "+ftAll.getNTrackSpots(), 0);
        
        // ft is built from ftAll with the two-argument constructor, and the log reports its count
        // as the number after filtering; ftAll keeps the unfiltered spots.
        ft = new FNTDtrackSpots(ftAll, true);
        FNTDoutput.message("Total number of trackspots after filtering: "+ft.getNTrackSpots(), 0);

         img.setPosition(channelNo, sliceNo, frameNo);
        setProgress(100);
        
        return FNTDworkerReturn.ALL_OK;
    }
    
    
    
    private void track() throws InterruptedException{
        
        final int nFrames   = img.getNFrames();
        final int nChannels = img.getNChannels();
        final int nSlices   = img.getNSlices();
        // One TrackUnit per 2D plane: for example 2 channels, 3 frames and 4 slices give 24 units
        // and a latch count of 24.
        final int totalSlices = nFrames*nChannels*nSlices;
        

        //frames are indexed: [channel] [frame] [slice]
        final MyFrame myFrames[][][] = new MyFrame[nChannels][nFrames][nSlices];

        ImageStack restoredImageStack = new ImageStack(img.getWidth(), img.getHeight());
        
        // Chooses between one shared pool for all planes and a single-thread executor per plane,
        // with each plane awaited before the next.
        boolean parallel = true;
        
        if (parallel){

            // keep one processor free, but use at least one thread
            exec = Executors.newFixedThreadPool( Math.max(1, Runtime.getRuntime().availableProcessors()-1) );


            final CountDownLatch latch = new CountDownLatch(totalSlices);
            final TrackUnit runnables[] = new TrackUnit[totalSlices];

            int rIndex = 0;
            for (int channelIdx = 0; channelIdx < nChannels; channelIdx++) {
                for (int frameIdx = 0; frameIdx < nFrames; frameIdx++) {
                    for (int sliceIdx = 0; sliceIdx < nSlices; sliceIdx++) {                         
                         // ImageJ's setPosition takes one-based (channel, slice, frame), so the
                         // order differs from the loop nesting. TrackUnit duplicates the returned
                         // processor, so each unit keeps its own plane after the position moves
                         // on.
                         img.setPosition(channelIdx + 1, sliceIdx + 1, frameIdx + 1);

                         runnables[rIndex++] =  new TrackUnit(channelIdx, 
                                                              frameIdx, 
                                                              sliceIdx,
                                                              img.getProcessor(), 
                                                              options,
                                                              this.globalMin,
                                                              this.globalMax
                                                              );                         

                    }
                }
            }
            fp = new FNTDoutput();
            // The progress thread is started before any unit is submitted and is stopped in the
            // finally block.
            fp.startProgressThread(latch,totalSlices, this);

            for (TrackUnit r : runnables) {
                // The latch must be set before execute, because run counts it down as its last
                // step.
                r.setLatch(latch);
                exec.execute(r);
            }

            try {
                latch.await();
            } finally {
                // Shutdown and progress-thread stop run even if await is interrupted; the
                // InterruptedException then propagates out of track.
                exec.shutdown();
                fp.stopProgressThread();
            }
            

            // The collection loops repeat the submission nesting (channel, frame, slice), so
            // rIndex maps each unit back to its own plane, and the restored slices are added in
            // that same order.
            rIndex = 0;
            for (int i=0 ; i<nChannels ; i++){
                for (int j=0 ; j< nFrames; j++){
                    for (int k=0 ; k<nSlices ; k++){
                        myFrames[i][j][k] = runnables[rIndex].getResultingTracks();
                        restoredImageStack.addSlice(runnables[rIndex++].getRestoredImageProcessor());
                    }
                }
            }            
      
        }
        else{
            
            for (int channelIdx = 0; channelIdx < nChannels; channelIdx++) {
                for (int frameIdx = 0; frameIdx < nFrames; frameIdx++) {
                    for (int sliceIdx = 0; sliceIdx < nSlices; sliceIdx++) {

                        exec = Executors.newSingleThreadExecutor();                         
                        img.setPosition(channelIdx + 1, sliceIdx + 1, frameIdx + 1);

                        TrackUnit runnable =  new TrackUnit(channelIdx, 
                                                            frameIdx, 
                                                            sliceIdx,
                                                            img.getProcessor(), 
                                                            options,
                                                            this.globalMin,
                                                            this.globalMax
                                                            );                         
                        
                        final CountDownLatch latch = new CountDownLatch(1);
                        runnable.setLatch(latch);
                        exec.execute(runnable);
                        
                        latch.await();

                        myFrames[channelIdx][frameIdx][sliceIdx]  = runnable.getResultingTracks();
                        restoredImageStack.addSlice(runnable.getRestoredImageProcessor());
                    }
                }
            }            
        } 
        
        
        // The spot set is built from the per-plane frames indexed [channel][frame][slice] together
        // with the options.
        this.ftAll = new FNTDtrackSpots(myFrames, options);             

        this.restoredImage = new ImagePlus("Restored image");
        // Dimensions are given as channels, slices, frames, matching ImageJ's setStack signature.
        this.restoredImage.setStack(restoredImageStack, nChannels,nSlices,nFrames);
        this.restoredImage.setOpenAsHyperStack(true);
        this.restoredImage.setTitle(options.sampleOptions.shortDescription+" - restored image");
        
    }
    
    
    /**
     * Detects feature points in one copied 2D plane; it stores the particles in resultingFrame and
     * the detector's restored plane in restoredImage, and both can be read once the latch has been
     * counted down.
     */
    public class TrackUnit implements Runnable {

        
        private final int sliceNo;
        private final int channelNo;
        private final int frameNo;
        private CountDownLatch latch;

        private final ImageStack curSlice;
        private final FNTDoptions fo;
        
        private final float globalMin;
        private final float globalMax;
        
        private MyFrame resultingFrame;
        private ImageStack restoredImage; 
        
        public TrackUnit( int orgChannelNo, int orgFrameNo, int orgSliceNo , ImageProcessor orgIp, FNTDoptions orgFo, final float orgGlobalMin, final float orgGlobalMax) {
            
            channelNo = orgChannelNo;
            frameNo = orgFrameNo;
            sliceNo = orgSliceNo;
            
            fo = orgFo;
            
            // The detector takes an ImageStack, so the duplicated processor is wrapped as a
            // one-slice stack that this unit owns alone.
            curSlice = new ImageStack(orgIp.getWidth(), orgIp.getHeight());
            curSlice.addSlice(orgIp.duplicate());
            
            this.globalMin = orgGlobalMin;
            this.globalMax = orgGlobalMax;
        }
        
        
        /**
         * 
         * @return tracks of 2D image
         */
        public MyFrame getResultingTracks(){
            return resultingFrame;
        }
        
        
        /**
         * 
         * @return restored image as imageProcessor
         */
        public ImageProcessor getRestoredImageProcessor(){
            // restoredImage is null until run has completed; getProcessor is one-based, so index 1
            // is the only slice.
            return restoredImage.getProcessor(1);
        }
        
        
        /**
         * Note: The latch is decreased if the single TrackUnit was run successfully
         * @param latch 
         */
        public void setLatch(CountDownLatch latch){
            this.latch = latch;
        }

        
        @Override
        public void run() {

            // In absolute mode the option value is passed as orgThreshold and threshold is 0;
            // otherwise it is read as a percentage, so an option of 5 gives threshold 0.05 and
            // orgThreshold 0.
            boolean absoluteThreshold = fo.trackerOptions.absoluteThreshold;
            float orgThreshold = absoluteThreshold ? (float)fo.trackerOptions.threshold : 0.f ;            
            float threshold = absoluteThreshold ? 0.f : ((float)fo.trackerOptions.threshold)/100.f;
            
            FNTDfeaturePointDetector fpd = new FNTDfeaturePointDetector( globalMax, 
                                                                         globalMin ,
                                                                         (float)fo.trackerOptions.cut,                                                                         
                                                                         threshold,                                                                                      
                                                                         fo.trackerOptions.rad,
                                                                         orgThreshold,                                                                         
                                                                         fo.trackerOptions.absoluteThreshold);
            
            
            resultingFrame = new MyFrame(1);
            
            resultingFrame.setParticles(fpd.featurePointDetection( this.curSlice ));
            restoredImage = fpd.getRestored_fps();

            // Indices are shown one-based, matching ImageJ's position numbering.
            FNTDoutput.message("No of particles in (C "+(channelNo+1)+" | F "+(frameNo+1)+" | S "+
                               (sliceNo+1)+"): "+resultingFrame.getParticles().size(),1);
            
            // countDown comes after both results are stored, and CountDownLatch gives a
            // happens-before edge, so a thread returning from await sees resultingFrame and
            // restoredImage set.
            latch.countDown();
        }
        
    }
    
}
