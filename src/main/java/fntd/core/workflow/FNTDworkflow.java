/*
 * Keeps the images, options and track data of one sample and runs its analysis as a chain of
 * background workers: pre-processing, background subtraction, tracking, linking, overlay creation
 * and evaluation. Each run method checks the status bits it depends on, creates a worker, attaches
 * a progress communicator and a listener, and starts the worker. When a worker finishes, the
 * listener's doneAction copies the worker's output into the shared fields, sets a status bit, and
 * updates the dialog if one exists. In "do all" mode the listener also starts the next step. A
 * second constructor restores the same fields from a results file through a reader worker, and
 * runSaveResults writes them out through a writer worker.
 */
package fntd.core.workflow;

import fntd.core.display.Overlays;
import fntd.core.io.FNTDresultsReader;
import fntd.core.io.FNTDresultsWriter;
import fntd.core.misc.ImageAdaptor;
import fntd.core.misc.ImageMaximumIntensityProjector;
import fntd.core.options.FNTDoptions;
import fntd.core.output.FNTDoutput;
import fntd.core.tracking.FNTDtrackSpots;
import fntd.core.tracking.TrackResults;
import fntd.core.tracking.TrackspotResults;
import fntd.core.workflow.workers.BackgroundSubtractor;
import fntd.core.workflow.workers.FNTDswingWorker;
import fntd.core.workflow.workers.ImagePreProcessor;
import fntd.core.workflow.workers.LinkProcessor;
import fntd.core.workflow.workers.OverlayCreator;
import fntd.core.workflow.workers.TrackEvaluator;
import fntd.core.workflow.workers.TrackProcessor;

import ij.ImagePlus;
import ij.io.SaveDialog;

import java.io.IOException;
import java.nio.file.Paths;
import java.util.logging.Level;
import java.util.logging.Logger;

public class FNTDworkflow {
  //status bit flags
  public final static int WORKFLOW_STATUS_EMPTY = 0;
  /**
   * Each flag is a distinct power of two, so several can be combined with OR and tested with AND;
   * e.g. the first constructor stores 1|2 = 3, and (3 & WORKFLOW_STATUS_TRACKED) is 0.
   */
  public final static int WORKFLOW_STATUS_OPTIONS_PRESENT = 1;
  public final static int WORKFLOW_STATUS_ORIGINAL_IMAGE_PRESENT = 2;
  public final static int WORKFLOW_STATUS_PROCESSED_IMAGE_PRESENT = 4;
  public final static int WORKFLOW_STATUS_BACKGROUND_IMAGE_PRESENT = 8;
  public final static int WORKFLOW_STATUS_NET_IMAGE_PRESENT = 16;
  public final static int WORKFLOW_STATUS_RESTORED_IMAGE_PRESENT = 32;
  public final static int WORKFLOW_STATUS_MAXINT_IMAGE_PRESENT = 64;
  public final static int WORKFLOW_STATUS_TRACKED = 128 ;
  public final static int WORKFLOW_STATUS_LINKED = 256;
  public final static int WORKFLOW_STATUS_EVALUATED = 512;

  /**
   * Bit mask of the stages whose results are held in the fields below; listeners only ever add
   * bits, and only the results-reader listener resets it to empty before rebuilding it.
   */
  int status = WORKFLOW_STATUS_EMPTY;
  String sampleID = "";
  //options and images
  FNTDoptions options = null;
  ImagePlus img = null;
  /**
   * pimg is the pre-processor output, nimg and bimg are the two outputs of background subtraction,
   * and rimg is the restored image produced by tracking.
   */
  ImagePlus pimg = null, bimg = null, nimg = null, rimg = null;
  ImagePlus maxIntImg = null;
  ImagePlus adpImg = null;
  Overlays overlays = null;
  Overlays averagedImageOverlays = null;
  //tracks
  FNTDtrackSpots ftAll, ft;
  /**
   * dfTrackspotsAll is built from ftAll after tracking, and dfTrackspotsRaw from ft after linking;
   * the evaluator then replaces dfTrackspotsRaw and dfTracks, while dfTrackspots is set only by
   * evaluation or by loading.
   */
  TrackspotResults dfTrackspotsAll, dfTrackspotsRaw, dfTrackspots;
  TrackResults dfTracks;

  /**
   * Stays null unless startWithGUI has run, so every listener tests it before touching the display
   * and headless runs skip all GUI updates.
   */
  WorkflowDialog mainDialog;
  ProgressCommunicator pc;
  TracksEditDialog ted;
  
  /**
   * The most recent worker of each kind; the listeners read their results from these fields rather
   * than from their own worker argument, so a field must not be reassigned while its worker is
   * still running.
   */
  ImagePreProcessor ipp;
  BackgroundSubtractor bs;
  TrackProcessor tp;
  LinkProcessor lp;
  OverlayCreator oc;
  TrackEvaluator te;
  
  FNTDresultsReader rr;
  FNTDresultsWriter rw;
  
  /**
   * Cleared when a headless run starts and set by the evaluation listener only when there is no
   * dialog, which lets callers poll curActionIsFinished for the end of the chain.
   */
  boolean currentActionfinished = false;
  double[][] parametersFOVcorr;
  double[][] parametersSensCorr;
  
  int runno = 1;
  
  /**
   * Starts a workflow from an image and options; the options are wrapped in a new FNTDoptions, and
   * the status records both inputs so pre-processing can run straight away.
   */
  public FNTDworkflow (final String sampleID, final FNTDoptions options, final ImagePlus img){
    this.sampleID = sampleID;
    this.img = img;
    this.options = new FNTDoptions(options);
    status = WORKFLOW_STATUS_OPTIONS_PRESENT |
             WORKFLOW_STATUS_ORIGINAL_IMAGE_PRESENT;
  }
  
  /**
   * Starts loading a results file asynchronously; mainDialog is still null here, so the progress
   * communicator has no dialog, and the reader's listener fills every field and opens the GUI only
   * if startGUI is set.
   */
  public FNTDworkflow (final String filename, final boolean startGUI, final boolean fromImageJ){
    FNTDoutput.message("Loading results: " + filename, 0);
    rr = new FNTDresultsReader(filename);
    pc = new ProgressCommunicatorFactory().progressCommunicator("Loading results...", mainDialog, rr);
    rr.addPropertyChangeListener(new RRPropertyChangeListener(startGUI, fromImageJ, mainDialog, this, pc, rr, false));
    rr.execute();
  }
  
  /**
   * Projects rimg to its maximum intensity image, so rimg must already be set; the tracking
   * listener calls this right after it stores the restored image.
   */
  void createMaximumIntensityImage(){
    maxIntImg = ImageMaximumIntensityProjector.getImage(rimg);
    maxIntImg.setTitle(options.sampleOptions.shortDescription + " - max int image");
  }
  
  /**
   * Copies into the dialog only the tables of stages whose status bit is set, so null tables from
   * stages that have not run are never read; mainDialog must be non-null.
   */
  public void fillResultsTables(){
    if((status & WORKFLOW_STATUS_TRACKED)!=0) mainDialog.trackspotsAllResults = dfTrackspotsAll.getResultsTable();
    if((status & WORKFLOW_STATUS_LINKED)!=0) mainDialog.tracksResults = dfTracks.getResultsTable();
    if((status & WORKFLOW_STATUS_EVALUATED)!=0){
      mainDialog.trackspotsRawResults = dfTrackspotsRaw.getResultsTable();
      mainDialog.trackspotsResults = dfTrackspots.getResultsTable();
    }
  }
  
  public String getSampleID(){
    return sampleID;
  }
  
  public int getStatus(){
    return status;
  }
  
  public FNTDoptions getOptions(){
    return options;
  }

  public void setOptions(final FNTDoptions newOptions){
    options = newOptions;
  }

  public ImagePlus getOriginalImage(){
    return img;
  }

  public ImagePlus getProcessedImage(){
    return pimg;
  }

  public ImagePlus getNetImage(){
    return nimg;
  }  

  public ImagePlus getRestoredImage(){
    return rimg;
  }  

  public ImagePlus getMaxIntImage(){
    return maxIntImg;
  }

  public ImagePlus getBackgroundImage(){
    return bimg;
  }
  
  public TrackspotResults getTrackspotResults(){
    return dfTrackspots;
  }
  
  public TrackspotResults getTrackspotResultsRaw(){
    return dfTrackspotsRaw;
  }

  public TrackspotResults getTrackspotResultsAll(){
    return dfTrackspotsAll;
  }

  
  public TrackResults getTrackResults(){
    return dfTracks;
  }
  
  /**
   * With no dialog, runProcessImage(true) chains every step through the listeners until evaluation
   * sets currentActionfinished; this method returns as soon as the first worker is started.
   */
  public void startWithoutGUI() throws IOException, InterruptedException, Exception{
    //assume that there is a set of options and an original image
    currentActionfinished = false;
    runProcessImage(true);
  }
  
  /**
   * Builds the dialog, shows whichever images the status says exist and fills the tables. If
   * tracking data exist, it rebuilds the overlays from dfTrackspotsRaw; the overlay listener then
   * hands wdStartOptions to processStartOptions because doAll is false there.
   */
  public boolean startWithGUI(final int wdStartOptions) throws InterruptedException{
    boolean fromImageJ = (wdStartOptions & WorkflowDialog.START_FROM_IMAGEJ) !=0;
    mainDialog = new WorkflowDialogFactory().workflowDialog(this, fromImageJ);
    if((status & WORKFLOW_STATUS_ORIGINAL_IMAGE_PRESENT)!=0) mainDialog.displayOriginalImage(true, true, true);
    if((status & WORKFLOW_STATUS_BACKGROUND_IMAGE_PRESENT)!=0) mainDialog.displayBackgroundImage(true, false, false);
    if((status & WORKFLOW_STATUS_NET_IMAGE_PRESENT)!=0) mainDialog.displayNetImage(true, false, false);
    fillResultsTables();
    mainDialog.setVisible(true);
    if((status & WORKFLOW_STATUS_TRACKED)!=0){
      oc = new OverlayCreator(dfTrackspotsRaw);
      pc = new ProgressCommunicatorFactory().progressCommunicator("Creating Overlays...", mainDialog, oc);
      oc.addPropertyChangeListener(new OCPropertyChangeListener(true, wdStartOptions, mainDialog, this, pc, oc, false));
      oc.execute();          
    }
    return false;
  }

  /**
   * Runs the same full chain as startWithoutGUI, but because a dialog normally exists by now, the
   * listeners also refresh the display after each step.
   */
  public void doAllWithGUI(final int wdStartOptions) throws InterruptedException, Exception{
    currentActionfinished = false;
    runProcessImage(true);
  }

  /**
   * Pre-processes the original image; its listener always continues with background subtraction
   * when a dialog exists or doAll is set.
   */
  public void runProcessImage(final boolean doAll){
    if((status & WORKFLOW_STATUS_PROCESSED_IMAGE_PRESENT)!=0)
      FNTDoutput.warning("Previously processed image will be overriden.");
    if((status & WORKFLOW_STATUS_ORIGINAL_IMAGE_PRESENT)==0) FNTDoutput.error("Cannot pre-process image: no (original) image present.");
    if((status & WORKFLOW_STATUS_OPTIONS_PRESENT)==0) FNTDoutput.error("Cannot pre-process image: no options present.");
    ipp = new ImagePreProcessor(img, options);
    pc = new ProgressCommunicatorFactory().progressCommunicator("Processing image...", mainDialog, ipp);    
    ipp.addPropertyChangeListener(new IPPPropertyChangeListener(mainDialog, this, pc, ipp, doAll));
    ipp.execute();
  }  
  
  /**
   * Subtracts the background from the given image, which the pre-processing listener passes as
   * pimg; the listener stores both the net image and the background image.
   */
  public void runSubtractBackground(final ImagePlus image, final boolean doAll) throws InterruptedException{
    bs = new BackgroundSubtractor(image, options);
    pc = new ProgressCommunicatorFactory().progressCommunicator("Processing image...", mainDialog, bs);    
    bs.addPropertyChangeListener(new BSPropertyChangeListener(mainDialog, this, pc, bs, doAll));
    bs.execute();
  } 

  /**
   * Tracking works on the net image nimg and produces a new restored image. The restored and
   * max-intensity displays are closed first, and any of their checkboxes that is still selected is
   * clicked to deselect it, so the dialog does not refer to closed images.
   */
  public void runTracking(final boolean createOverlays, final boolean addOverlays, final boolean doAll) throws InterruptedException, Exception{
    if((status & WORKFLOW_STATUS_TRACKED)!=0)
      FNTDoutput.warning("Overriding previous tracking data.");
    if((status & WORKFLOW_STATUS_PROCESSED_IMAGE_PRESENT)==0) FNTDoutput.error("Cannot track: no processed image present");
    if((status & WORKFLOW_STATUS_OPTIONS_PRESENT)==0) FNTDoutput.error("Cannot track: no options present");
    if(mainDialog!=null){
      if(mainDialog.rimgDisplay!=null){
        mainDialog.rimgDisplay.img.close();  
        mainDialog.rimgDisplay = null;
        if(mainDialog.displayPane.restoredImageCheckBox.isSelected())
          mainDialog.displayPane.restoredImageCheckBox.doClick();
      }
      if(mainDialog.maxIntImgDisplay!=null){
        mainDialog.maxIntImgDisplay.img.close();
        mainDialog.maxIntImgDisplay = null;
        if(mainDialog.displayPane.maxIntImgCheckBox.isSelected())
          mainDialog.displayPane.maxIntImgCheckBox.doClick();
      }
    }
      // Drops the old derived images so that nothing stale stays around while tracking runs; the
      // tracking listener sets both again.
      if(rimg!=null) rimg = null;
      if(maxIntImg!=null) maxIntImg = null;
    tp = new TrackProcessor(nimg, options);
    pc = new ProgressCommunicatorFactory().progressCommunicator("Identifying tracks...", mainDialog, tp);    
    tp.addPropertyChangeListener(new TPPropertyChangeListener(createOverlays, addOverlays, mainDialog, this, pc, tp, doAll));
    tp.execute();
  }
  
  /**
   * Builds overlays from the linked trackspot table dfTrackspotsRaw; startUpOptions is passed on
   * to the dialog when the listener runs without doAll.
   */
  public void runOverlayCreation(final boolean addOverlays, final int startUpOptions, final boolean doAll){
    if((status & WORKFLOW_STATUS_TRACKED)==0) FNTDoutput.error("No track information.");
    oc = new OverlayCreator(dfTrackspotsRaw);
    pc = new ProgressCommunicatorFactory().progressCommunicator("Creating overlays...", mainDialog, oc);    
    oc.addPropertyChangeListener(new OCPropertyChangeListener(addOverlays, startUpOptions, mainDialog, this, pc, oc, doAll));
    oc.execute();
  }
  
  /**
   * Links the trackspots currently in ft; the listener replaces ft with the linked result.
   */
  public void runLinking(final boolean createOverlays, final boolean addOverlays, final boolean doAll) throws InterruptedException, Exception{
    if((status & WORKFLOW_STATUS_LINKED)!=0)
      FNTDoutput.warning("Overriding previous linking data.");
    if((status & WORKFLOW_STATUS_TRACKED)==0) FNTDoutput.error("Cannot track: no trackspot present");
    if((status & WORKFLOW_STATUS_OPTIONS_PRESENT)==0) FNTDoutput.error("Cannot track: no options present");
    lp = new LinkProcessor(ft, options);
    pc = new ProgressCommunicatorFactory().progressCommunicator("Linking tracks...", mainDialog, lp);    
    lp.addPropertyChangeListener(new LPPropertyChangeListener(createOverlays, addOverlays, mainDialog, this, pc, lp, doAll));
    lp.execute();
  }

  /**
   * Evaluation needs the linked tracks in ft and the processed, background and net images, so it
   * depends on every earlier step having filled those fields.
   */
  public void runEvaluation(final boolean doAll) throws InterruptedException, IOException{
    if((status & WORKFLOW_STATUS_LINKED) == 0) 
      FNTDoutput.error("No track data present, cannot evaluate.");
    if((status & WORKFLOW_STATUS_EVALUATED)!=0)
      FNTDoutput.warning("Overriding previous tracking data.");
    te = new TrackEvaluator(ft, options, pimg, bimg, nimg);
    pc = new ProgressCommunicatorFactory().progressCommunicator("Evaluating tracks...", mainDialog, te);    
    te.addPropertyChangeListener(new TEPropertyChangeListener(mainDialog, this, pc, te, doAll));
    te.execute();
  }
  
  /**
   * SaveDialog gives a null file name when the user cancels, so nothing is written; otherwise the
   * directory and name are joined into an absolute path for the writer.
   */
  public void runSaveResults(final boolean exitAfter){
    SaveDialog sd = new SaveDialog( "Save results file", getSampleID(), ".fntd");
    if(sd.getFileName()==null) return;
    String fullPath = Paths.get(sd.getDirectory(), sd.getFileName()).toAbsolutePath().toString();
    FNTDoutput.message("Saving options to: " + fullPath, 0);
    rw = new FNTDresultsWriter(this, fullPath);
    pc = new ProgressCommunicatorFactory().progressCommunicator("Saving results...", mainDialog, rw);    
    rw.addPropertyChangeListener(new RWPropertyChangeListener(exitAfter, mainDialog, this, pc, rw, false));
    rw.execute();
  }
  
  public FNTDtrackSpots getTrackspots(){
    return ft;
  }

  public FNTDtrackSpots getTrackspotsAll(){
    return ftAll;
  }

  /**
   * ImageAdaptor reads its input from this workflow, so the fields it uses must be filled before
   * this is called.
   */
  void createAdaptedImage(){
    ImageAdaptor ia = new ImageAdaptor(this);
    ia.run(false);
    adpImg = ia.getAdpImage();
    adpImg.setTitle(options.sampleOptions.shortDescription + " - adapted image");
  }
    
  /**
   * Stores the processed image and continues with background subtraction, so in GUI mode the two
   * steps always run together.
   */
  class IPPPropertyChangeListener extends WorkflowProperyChangeListener{
    public IPPPropertyChangeListener(WorkflowDialog wd, FNTDworkflow wf, ProgressCommunicator pc, FNTDswingWorker sw, boolean doAll){super(wd, wf, pc, sw, doAll);}    
    @Override
    public void doneAction() {
      pimg = ipp.getProcessedImage();
      status |= WORKFLOW_STATUS_PROCESSED_IMAGE_PRESENT;
      if(mainDialog!=null || doAll){
        try {
          runSubtractBackground(pimg, doAll);
        } catch (InterruptedException ex) {
          Logger.getLogger(FNTDworkflow.class.getName()).log(Level.SEVERE, null, ex);
        }
      }
    }
  }
  
  /**
   * Stores the net and background images and shows the images in the dialog, hiding the original
   * and making sure the net image checkbox ends up selected. In doAll mode tracking follows, with
   * overlays created and added only when a dialog exists.
   */
  class BSPropertyChangeListener extends WorkflowProperyChangeListener{
    public BSPropertyChangeListener(WorkflowDialog wd, FNTDworkflow wf, ProgressCommunicator pc, FNTDswingWorker sw, boolean doAll){super(wd, wf, pc, sw, doAll);}    
    @Override
    public void doneAction() {
      nimg = bs.getProcessedImage();
      bimg = bs.getBackgroundImage();
      status |= WORKFLOW_STATUS_NET_IMAGE_PRESENT;
      status |= WORKFLOW_STATUS_BACKGROUND_IMAGE_PRESENT;
      if(mainDialog!=null){
        mainDialog.updateStatus();
        mainDialog.displayOriginalImage(true, false, false);
        mainDialog.displayBackgroundImage(true, false, false);
        mainDialog.displayNetImage(true, false, false);        
        mainDialog.displayMaxIntImage(true, false, false);
        if(mainDialog.imgDisplay!=null) mainDialog.imgDisplay.hide();        
        if(!mainDialog.displayPane.netImageCheckBox.isSelected())
          mainDialog.displayPane.netImageCheckBox.doClick();
      }
      if(doAll)
        try {
          wf.runTracking(wd!=null, wd!=null, doAll);
        } catch (Exception ex) {
          Logger.getLogger(FNTDworkflow.class.getName()).log(Level.SEVERE, null, ex);
        }
    }
  }
  
  /**
   * The two flags are passed on to the overlay listener, or to linking in doAll mode.
   */
  class TPPropertyChangeListener extends WorkflowProperyChangeListener{
    final boolean createOverlays;
    final boolean addOverlays;
    public TPPropertyChangeListener(boolean createOverlays, boolean addOverlays, WorkflowDialog wd, FNTDworkflow wf, ProgressCommunicator pc, FNTDswingWorker sw, boolean doAll){super(wd, wf, pc, sw, doAll);
      this.createOverlays = createOverlays;
      this.addOverlays = addOverlays;
    }    
    @Override
    public void doneAction() {
      // Stores the tracker's outputs. The max-intensity image is derived from rimg, so rimg must
      // be assigned first. The table of all trackspots is built here, before the TRACKED bit is
      // set, which fillResultsTables needs.
      ft = tp.getTrackspots();
      ftAll = tp.getAllTrackspots();
      rimg = tp.getRestoredImage();
      createMaximumIntensityImage();
      try {
        dfTrackspotsAll = new TrackspotResults(ftAll, options, null, null, null);
      } catch (InterruptedException ex) {
        Logger.getLogger(FNTDworkflow.class.getName()).log(Level.SEVERE, null, ex);
      }
      status |= WORKFLOW_STATUS_TRACKED;
      if(mainDialog!=null){
        fillResultsTables();
        mainDialog.updateStatus();
      }
      // Outside doAll mode the view switches from the net image to the restored and max-intensity
      // images with trackspots shown; doClick is used only when a box is in the wrong state, so
      // each box ends in the wanted state and its action still runs.
      if(mainDialog!=null && !doAll){
        if(mainDialog.nimgDisplay!=null) {
          mainDialog.nimgDisplay.hide();
          if(mainDialog.displayPane.netImageCheckBox.isSelected())
            mainDialog.displayPane.netImageCheckBox.doClick();
        }
        if(!mainDialog.displayPane.showTrackspotsCheckBox.isSelected())
          mainDialog.displayPane.showTrackspotsCheckBox.doClick();
        if(!mainDialog.displayPane.restoredImageCheckBox.isSelected())
          mainDialog.displayPane.restoredImageCheckBox.doClick();
        if(!mainDialog.displayPane.maxIntImgCheckBox.isSelected())
          mainDialog.displayPane.maxIntImgCheckBox.doClick();
      }
      // Overlays after tracking come from all trackspots and are built only outside doAll mode; in
      // doAll mode the overlays are built after linking instead, so they are not made twice.
      if(createOverlays && !doAll){
        oc = new OverlayCreator(dfTrackspotsAll);
        pc = new ProgressCommunicatorFactory().progressCommunicator("Creating Overlays...", mainDialog, oc);    
        oc.addPropertyChangeListener(new OCPropertyChangeListener(addOverlays, WorkflowDialog.START_NO_OPTIONS, mainDialog, wf, pc, oc, doAll));
        oc.execute();
      }
      if(doAll)
        try {
          runLinking(createOverlays, addOverlays, doAll);
        } catch (InterruptedException | IOException ex) {
          Logger.getLogger(FNTDworkflow.class.getName()).log(Level.SEVERE, null, ex);
        } catch (Exception ex) {
          Logger.getLogger(FNTDworkflow.class.getName()).log(Level.SEVERE, null, ex);
        }
    }
  }
  
  /**
   * Installs the new overlays on every image display that exists, with the current trackspot and
   * invalid-track checkbox states. Adding overlays dereferences mainDialog, so addOverlays must
   * only be true with a dialog.
   */
  class OCPropertyChangeListener extends WorkflowProperyChangeListener{
    final boolean addOverlays;
    final int startUpOptions;
    public OCPropertyChangeListener(boolean addOverlays, int startUpOptions, WorkflowDialog wd, FNTDworkflow wf, ProgressCommunicator pc, FNTDswingWorker sw, boolean doAll){super(wd, wf, pc, sw, doAll);
      this.addOverlays = addOverlays;
      this.startUpOptions = startUpOptions;
    }    
    @Override
    public void doneAction() {
      overlays = oc.getOverlays();
      if(addOverlays){
        if(mainDialog.imgDisplay !=null) mainDialog.imgDisplay.setOverlays(overlays, 
          mainDialog.displayPane.showTrackspotsCheckBox.isSelected(), mainDialog.displayPane.showInvalidTracksCheckBox.isSelected());
        if(mainDialog.pimgDisplay !=null) mainDialog.pimgDisplay.setOverlays(overlays, 
            mainDialog.displayPane.showTrackspotsCheckBox.isSelected(), mainDialog.displayPane.showInvalidTracksCheckBox.isSelected());
        if(mainDialog.bimgDisplay !=null) mainDialog.bimgDisplay.setOverlays(overlays, 
            mainDialog.displayPane.showTrackspotsCheckBox.isSelected(), mainDialog.displayPane.showInvalidTracksCheckBox.isSelected());
        if(mainDialog.nimgDisplay !=null) mainDialog.nimgDisplay.setOverlays(overlays, 
            mainDialog.displayPane.showTrackspotsCheckBox.isSelected(), mainDialog.displayPane.showInvalidTracksCheckBox.isSelected());
        if(mainDialog.rimgDisplay !=null) mainDialog.rimgDisplay.setOverlays(overlays, 
            mainDialog.displayPane.showTrackspotsCheckBox.isSelected(), mainDialog.displayPane.showInvalidTracksCheckBox.isSelected());
        if(mainDialog.maxIntImgDisplay !=null) mainDialog.maxIntImgDisplay.setOverlays(overlays, 
            mainDialog.displayPane.showTrackspotsCheckBox.isSelected(), mainDialog.displayPane.showInvalidTracksCheckBox.isSelected());
        if(!mainDialog.displayPane.showOverlayCheckBox.isSelected())
          mainDialog.displayPane.showOverlayCheckBox.doClick();
        // Before linking, the only overlay content is trackspots, so both trackspot-related
        // checkboxes are switched on.
        if((status & WORKFLOW_STATUS_LINKED)==0 && !mainDialog.displayPane.showTrackspotsCheckBox.isSelected())
          mainDialog.displayPane.showTrackspotsCheckBox.doClick();
        if((status & WORKFLOW_STATUS_LINKED)==0 && !mainDialog.displayPane.showInvalidTracksCheckBox.isSelected())
          mainDialog.displayPane.showInvalidTracksCheckBox.doClick();
      }
      // In doAll mode this listener is the one that starts evaluation whenever linking created
      // overlays; otherwise the dialog applies the start options it was given.
      if(doAll){
        try {
          runEvaluation(doAll);
        } catch (InterruptedException | IOException ex) {
          Logger.getLogger(FNTDworkflow.class.getName()).log(Level.SEVERE, null, ex);
        }      
      } else {
        mainDialog.processStartOptions(startUpOptions);
      }
    }
  }

  /**
   * Replaces ft with the linked tracks. The trackspot and track tables are built only when a
   * dialog exists; in headless runs the evaluator produces them later.
   */
  class LPPropertyChangeListener extends WorkflowProperyChangeListener{
    final boolean createOverlays;
    final boolean addOverlays;
    public LPPropertyChangeListener(boolean createOverlays, boolean addOverlays, WorkflowDialog wd, FNTDworkflow wf, ProgressCommunicator pc, FNTDswingWorker sw, boolean doAll){super(wd, wf, pc, sw, doAll);
      this.createOverlays = createOverlays;
      this.addOverlays = addOverlays;
    }    
    @Override
    public void doneAction() {
      ft = lp.getResultingTracks();
      status |= WORKFLOW_STATUS_LINKED;
      if(mainDialog!=null)
        try {
          dfTrackspotsRaw = new TrackspotResults(ft, options, null, null, null);
          // The track table is built from a second TrackspotResults derived from dfTrackspotsRaw
          // with the flag true, rather than from dfTrackspotsRaw itself.
          dfTracks = new TrackResults(new TrackspotResults(dfTrackspotsRaw, true), options);
          fillResultsTables();
          mainDialog.updateStatus();        
        } catch (InterruptedException ex) {
          Logger.getLogger(FNTDworkflow.class.getName()).log(Level.SEVERE, null, ex);
        }
      // After linking, the restored and max-intensity images are shown and the raw trackspot
      // overlay is switched off.
      if(mainDialog!=null && !doAll){
        if(!mainDialog.displayPane.restoredImageCheckBox.isSelected())
          mainDialog.displayPane.restoredImageCheckBox.doClick();
        if(!mainDialog.displayPane.maxIntImgCheckBox.isSelected())
          mainDialog.displayPane.maxIntImgCheckBox.doClick();
        if(mainDialog.displayPane.showTrackspotsCheckBox.isSelected())
          mainDialog.displayPane.showTrackspotsCheckBox.doClick();
      }

      if(createOverlays){
        oc = new OverlayCreator(dfTrackspotsRaw);
        pc = new ProgressCommunicatorFactory().progressCommunicator("Creating Overlays...", mainDialog, oc);    
        oc.addPropertyChangeListener(new OCPropertyChangeListener(addOverlays, WorkflowDialog.START_NO_OPTIONS, mainDialog, wf, pc, oc, doAll));
        oc.execute();
      }
      if(doAll && !createOverlays) // else the overlay listener evaluates
        try {
          runEvaluation(doAll);
        } catch (InterruptedException | IOException ex) {
          Logger.getLogger(FNTDworkflow.class.getName()).log(Level.SEVERE, null, ex);
        }
    }
  }
  
  /**
   * Stores the final tables and the two correction parameter sets. With a dialog, the track
   * results checkbox is first cleared and then clicked, so it always ends selected and its action
   * runs even if it was already on.
   */
  class TEPropertyChangeListener extends WorkflowProperyChangeListener{
    public TEPropertyChangeListener(WorkflowDialog wd, FNTDworkflow wf, ProgressCommunicator pc, FNTDswingWorker sw, boolean doAll){super(wd, wf, pc, sw, doAll);}    
    @Override
    public void doneAction() {
      status |= WORKFLOW_STATUS_EVALUATED;
      dfTrackspotsRaw = te.getdfTrackspotsRaw();
      dfTrackspots = te.getdfTrackspots();
      dfTracks = te.getdfTracks();
      parametersFOVcorr = te.getParametersFOVcorr();
      parametersSensCorr = te.getParametersSensCorr();
      if(mainDialog!=null){
        fillResultsTables();
        mainDialog.updateStatus();
        mainDialog.displayPane.trackResultsCheckBox.setSelected(false);
        mainDialog.displayPane.trackResultsCheckBox.doClick();
      }
      else currentActionfinished = true;
    }
  }
  
  /**
   * After the writer finishes, the dialog it was given is disposed only when exitAfter is set.
   */
  public class RWPropertyChangeListener extends WorkflowProperyChangeListener{
    boolean exitAfter;
    public RWPropertyChangeListener(boolean exitAfter, WorkflowDialog wd, FNTDworkflow wf, ProgressCommunicator pc, FNTDswingWorker sw, boolean doAll){super(wd, wf, pc, sw, doAll);
      this.exitAfter = exitAfter;
    }    
    @Override
    public void doneAction() {
      if(exitAfter) wd.dispose();
    }
  }
  
  /**
   * startUpOptions starts as START_FROM_IMAGEJ or START_NO_OPTIONS and collects display flags
   * while the file contents are restored, then is passed to startWithGUI.
   */
  public class RRPropertyChangeListener extends WorkflowProperyChangeListener{
    boolean startGUI;
    int startUpOptions;
    public RRPropertyChangeListener(boolean startGUI, boolean fromImageJ, WorkflowDialog wd, FNTDworkflow wf, ProgressCommunicator pc, FNTDswingWorker sw, boolean doAll){super(wd, wf, pc, sw, doAll);
      this.startGUI = startGUI;
      startUpOptions = fromImageJ ? WorkflowDialog.START_FROM_IMAGEJ : WorkflowDialog.START_NO_OPTIONS;
    }    
    @Override
    public void doneAction() {
      // Clearing the status first stops bits from before the load from surviving; the net,
      // restored and max-intensity bits are then set without checking what the reader returned.
      status = WORKFLOW_STATUS_EMPTY;
      sampleID = rr.getSampleID();
      nimg = rr.getNetImage();
      status |= WORKFLOW_STATUS_NET_IMAGE_PRESENT;
      startUpOptions |=WorkflowDialog.START_SHOW_PROCESSED_IMAGE;
      rimg = rr.getRestoredImage();
      status |= WORKFLOW_STATUS_RESTORED_IMAGE_PRESENT;
      maxIntImg = rr.getMaxIntImage();
      status |= WORKFLOW_STATUS_MAXINT_IMAGE_PRESENT;
      options = rr.getOptions();
      if(options!=null) status |= WORKFLOW_STATUS_OPTIONS_PRESENT;
      ft = rr.getTrackspots();
      // A non-null trackspot set marks both tracking and linking as done and asks the dialog to
      // show tracks; ftAll is read only in this case.
      if(ft != null){
        status |= WORKFLOW_STATUS_TRACKED;
        status |= WORKFLOW_STATUS_LINKED;
        startUpOptions |=WorkflowDialog.START_SHOW_TRACKS;
        ftAll = rr.getTrackspotsAll();
      }
      dfTrackspotsAll = rr.getTrackspotsResultsAll();
      dfTrackspotsRaw = rr.getTrackspotsResultsRaw();
      dfTrackspots = rr.getTrackspotsResults();
      dfTracks = rr.getTracksResults();
      parametersFOVcorr = rr.getParametersFOVcorr();
      parametersSensCorr = rr.getParametersSensCorr();
      // The EVALUATED bit and the track results display are set for every loaded file, whatever
      // the reader returned for the tables.
      status |= WORKFLOW_STATUS_EVALUATED;
      startUpOptions |=WorkflowDialog.START_SHOW_TRACK_RESULTS;
      if(startGUI)
        try {
          startWithGUI(startUpOptions);
        } catch (InterruptedException ex) {
          Logger.getLogger(FNTDworkflow.class.getName()).log(Level.SEVERE, null, ex);
        }
    }
  }
          
  /**
   * Returns true only after a headless evaluation has finished.
   */
  public boolean curActionIsFinished(){return currentActionfinished;}
  public double[][] getParametersFOVcorr(){return parametersFOVcorr;}
  public double[][] getParametersSensCorr(){return parametersSensCorr;}
}
