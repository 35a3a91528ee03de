/*
 * Command-line front end built on picocli: a top-level command with seven subcommands, each a
 * Callable whose annotated fields picocli fills from the arguments before call runs. main parses
 * the arguments and runs the last command named. Several subcommands build a workflow from an fntd
 * file and poll curActionIsFinished every 500 ms before reading the workflow's options, tables or
 * images and writing them as XML, CSV or TIFF. Processing and option editing run from an image or
 * an XML file.
 */
package fntd.interfaces;

import fntd.About;
import fntd.core.io.FNTDresultsWriter;
import fntd.core.io.OpenImage;
import fntd.core.io.SaveImage;
import fntd.core.misc.ImageAdaptor;
import fntd.core.misc.SubstackExtractor;
import fntd.core.options.FNTDoptions;
import fntd.core.output.FNTDoutput;
import fntd.core.workflow.FNTDworkflow;
import fntd.core.workflow.WorkflowDialog;

import ij.ImagePlus;

import java.util.concurrent.Callable;

import org.apache.commons.io.FilenameUtils;
import org.apache.log4j.BasicConfigurator;

import picocli.CommandLine;

@CommandLine.Command(name = "java -jar FNTD.jar", 
                     description = "Invokes FNTD standalone application",                      
                     subcommands = {Standalone.Process.class, 
                                    Standalone.View.class, 
                                    Standalone.Unpack.class, 
                                    Standalone.Subset.class, 
                                    Standalone.EditOptions.class, 
                                    Standalone.DefaultOptions.class, 
                                    Standalone.AdaptImage.class})
public class Standalone implements Callable<Void>{

    // usageHelp makes picocli print usage instead of running call when -h is given.
    @CommandLine.Option(names = {"-h", "--help"}, usageHelp = true, description = "display this help message")
    boolean usageHelpRequested;
    
    
    public static void main(String... args) {

        CommandLine commandLine = new CommandLine(new Standalone());        
        // RunLast invokes call on the most specific command parsed, such as a subcommand, and
        // parse errors go to System.err.
        commandLine.parseWithHandler(new CommandLine.RunLast(), System.err, args);  
    }
    
    @Override
    public Void call() { 
        System.out.println("No command given... please use --help to display options.");
        return null;
    }    
    
    
    @CommandLine.Command(name = "process", 
                         sortOptions = false,
                         headerHeading = "Usage:%n%n",
                         synopsisHeading      = "%n",
                         descriptionHeading   = "%nDescription:%n%n",
                         parameterListHeading = "%nParameters:%n",
                         optionListHeading    = "%nOptions:%n",
                         header = "Process FNTD image",
                         description = {"This command triggers the identification and evaluation of ion tracks in the given"
                                      + "image (2D-4D hyperstack) according to the options specified in an XML file."})    
    static class Process implements Callable<Void>{

        @CommandLine.Option(names = { "-s", "--sampleID" }, required = true, description = "Sample ID")
        private String sampleID;
    
        @CommandLine.Option(names = { "-i", "--image" }, required = true, description = "Input image file path (Tiff)")
        private String imageFilePath;    

        @CommandLine.Option(names = { "-o", "--options" }, required = true, description = "Options file path")
        private String optionsFilePath;    
        
        // With arity 0..1, the flag may stand alone, meaning true, or take an explicit true or
        // false.
        @CommandLine.Option(names = { "-u", "--unpacked" }, arity = "0..1", description = "Write unpacked results (i.e. human-readable csv files instead of binary fntd file).")
        private boolean unpacked;    
        
        @CommandLine.Option(names = { "-U", "--unpackedAll" }, arity = "0..1", description = "Write unpacked results PLUS processed image (as TIFF).")
        private boolean unpackedAll;    
        
        @CommandLine.Option(names = { "-x", "--interactive" }, arity = "0..1", description = "Run with GUI.")
        private boolean interactive;    
        
        @Override
        public Void call() throws Exception {
            About.printVersionStatement();
            // The logger is configured unconditionally here, unlike the Rworkflow entry point,
            // which first checks for existing appenders.
            BasicConfigurator.configure();

            FNTDoutput.startMessage("Loading image...");
            final ImagePlus imp = OpenImage.open( imageFilePath);
            FNTDoutput.finishMessage(false);

            final FNTDoptions options =  new FNTDoptions(optionsFilePath);
            final FNTDworkflow wf = new FNTDworkflow(sampleID, options, imp);
            
            if (interactive){
                // In interactive mode control passes to the GUI and call returns without
                // System.exit, so the JVM stays alive for the window.
                wf.startWithGUI(WorkflowDialog.START_SHOW_ORIGINAL_IMAGE);
            }
            else{
                wf.startWithoutGUI();
                
                // Batch mode treats non-null sensitivity-correction parameters as the sign that
                // processing has finished.
                while (wf.getParametersSensCorr() == null){
                    Thread.sleep(500);
                }

                
                // The outputs depend on the flags: -u gives three CSVs, -U gives the three CSVs
                // plus the net image, and the binary .fntd file is written only when neither flag
                // is set.
                if (unpacked || unpackedAll){
                    wf.getTrackspotResultsRaw().saveToCSV(sampleID+"_TrackspotsRaw.csv");
                    wf.getTrackspotResults().saveToCSV(sampleID+"_Trackspots.csv");
                    wf.getTrackResults().saveToCSV(sampleID+"_Tracks.csv");
                }
                
                if (unpackedAll){
                    SaveImage.saveTIFF(wf.getNetImage(), sampleID+"_netImage.tif");
                }
                if (!(unpacked || unpackedAll)){
                    final FNTDresultsWriter rw = new FNTDresultsWriter(wf, sampleID+".fntd");
                    rw.doInBackground();        
                }
            }
            
            
            if(!interactive){
                // An explicit exit ends the JVM after batch processing even if worker or progress
                // threads are still alive.
                System.exit(0);
            }
    
            return null;
        }
    }

    
    @CommandLine.Command(name = "view", 
                         description = "View results of FNTD processing."
                                     + " Either a single fntd file or the unpacked, human-readable files"
                                     + " can be given (must be all of them in the latter case)",
                         headerHeading = "Demonstration Usage:%n%n")
    static class View implements Callable<Void>{
        
        @CommandLine.Option(names = { "-f", "--fntd" }, required = true, description = "Path to FNTD result file.")
        private String fntdFilePath;
        
        @Override
        public Void call() throws Exception {
            About.printVersionStatement();
            // The workflow loads the fntd file asynchronously; call returns once loading has
            // finished.
            final FNTDworkflow wf = new FNTDworkflow(fntdFilePath, true, false);
            while (!wf.curActionIsFinished()) {Thread.sleep(500);} // until the window is up
            
            return null;
        }
    }
    
    
    @CommandLine.Command(name = "unpack", 
                         description = "Unpacks content of fntd file", 
                         headerHeading = "Demonstration Usage:%n%n")
    static class Unpack implements Callable<Void>{

        @CommandLine.Option(names = { "-f", "--fntd" }, required = true, description = "FNTD file path")
        private String fntdFilePath;
        
        @CommandLine.Option(names = { "-i", "--image" }, arity = "0..1", description = "Unpack image (default: not set)")
        private boolean unpackImage = false;
        
        @Override
        public Void call() throws Exception {
            
            About.printVersionStatement();
            final FNTDworkflow wf = new FNTDworkflow(fntdFilePath, false, false);
            
            while( !wf.curActionIsFinished()) {Thread.sleep(500);}
                
                String sampleID = wf.getSampleID();
                
                // Status is a bit set: each output is written only if its bit is present, so a
                // file with options but no evaluation yields just the XML.
                if ((wf.getStatus() & FNTDworkflow.WORKFLOW_STATUS_OPTIONS_PRESENT)>0){
                    wf.getOptions().saveAsXML(sampleID + ".xml");
                }
                if ((wf.getStatus() & FNTDworkflow.WORKFLOW_STATUS_EVALUATED)>0){
                    wf.getTrackspotResultsRaw().saveToCSV(sampleID+"_TrackspotsRaw.csv");
                    wf.getTrackspotResults().saveToCSV(sampleID+"_Trackspots.csv");
                    wf.getTrackResults().saveToCSV(sampleID+"_Tracks.csv");
                }
                // With -i the three images are written regardless of the status bits.
                if (unpackImage){
                    SaveImage.saveTIFF(wf.getNetImage(), sampleID + FNTDresultsWriter.FILE_ENDING_NET_IMAGE);
                    SaveImage.saveTIFF(wf.getRestoredImage(), sampleID + FNTDresultsWriter.FILE_ENDING_RESTORED_IMAGE);
                    SaveImage.saveTIFF(wf.getMaxIntImage(), sampleID + FNTDresultsWriter.FILE_ENDING_MAXINT_IMAGE);
                }
                
            return null;
        }
    }    
    
    

    
    @CommandLine.Command(name = "subset", 
                         description = "Extracts a subset of frames from a (large) image to enable easier and interactive search"
                                     + " for best processing options, esp. for tracking and linking.",
                         headerHeading = "Demonstration Usage:%n%n")
    static class Subset implements Callable<Void>{
        
        @CommandLine.Option(names = { "-i", "--image" }, required = true, description = "Image file path.")
        private String imageFilePath;     
        
        @CommandLine.Option(names = { "-o", "--output" }, description = "(optional) Output file path.")
        private String outputFilePath; 
        
        /**
         * Start and end are one-based frame numbers taken by position, start first and end second.
         */
        @CommandLine.Parameters(index = "0", paramLabel = "startFrame", description = "First frame in X and Y (one-based index, i.e. 1..N)")
        private int start = 0;
 
        @CommandLine.Parameters(index = "1", paramLabel = "endFrame", description = "Last frame in X and Y (one-based index, i.e. 1..N)")
        private int end = 0;
       
        @Override
        public Void call() throws Exception {
            
            About.printVersionStatement();
            final ImagePlus imp = OpenImage.open( imageFilePath);
            final SubstackExtractor se = new SubstackExtractor(imp);
            final ImagePlus resImp = se.getSubstack(start, end);
            
            // The default output path sits next to the input, for example data/run.tif gives
            // data/run_subsetImage.tif.
            if (outputFilePath == null){
                outputFilePath = FilenameUtils.removeExtension(imageFilePath)+"_subsetImage.tif";
            }
            SaveImage.saveTIFF(resImp,outputFilePath);                
            
            return null;
        }
    }
    
    
    @CommandLine.Command(name = "defaultOptions", 
                         description = "Creates an xml-option file with default settings.",
                         headerHeading = "Demonstration Usage:%n%n")
    static class DefaultOptions implements Callable<Void>{
        
        @CommandLine.Option(names = { "-o", "--output" }, description = "(optional) Output file path.")
        private String outputFilePath; 
        
        @Override
        public Void call() throws Exception {
            About.printVersionStatement();
            final FNTDoptions options = new FNTDoptions();
            
            if (outputFilePath == null){
                // Without -o the file is written to the working directory under a fixed name.
                outputFilePath = "DefaultOptions.xml";
            }
            options.saveAsXML(outputFilePath);            
            FNTDoutput.message("Option file stored as: "+outputFilePath, 0);
            
            return null;
        }
    }
    
    @CommandLine.Command(name = "editOptions", 
                         description = "Start GUI to edit xml-option file.",
                         headerHeading = "Demonstration Usage:%n%n")
    static class EditOptions implements Callable<Void>{
        
        @CommandLine.Option(names = { "-o", "--options" }, required = true, description = "Option file path.")
        private String optionFilePath; 

       
        @Override
        public Void call() throws Exception {
            About.printVersionStatement();
            final FNTDoptions options = new FNTDoptions(optionFilePath);
            
            // The file is overwritten in place only when the dialog is confirmed; on cancel it is
            // left untouched.
            if( options.getValuesViaDialog()){
                options.saveAsXML(optionFilePath);            
                FNTDoutput.message("Option file stored as: "+optionFilePath, 0);
            }
            else{
                FNTDoutput.message("Option file not stored since dialog was cancelled.", 0);
            }
            
            return null;
        }
    } 
    
    
    @CommandLine.Command(name = "adaptImage", 
                         description = "Applies correction used in analysis to image.",
                         headerHeading = "Demonstration Usage:%n%n")
    static class AdaptImage implements Callable<Void>{
        
        @CommandLine.Option(names = { "-f", "--fntd" }, required = true, description = "FNTD file path.")
        private String fntdFilePath; 
       
        @Override
        public Void call() throws Exception {

            About.printVersionStatement();
            final FNTDworkflow wf = new FNTDworkflow(fntdFilePath, false, false);
            while( !wf.curActionIsFinished()) {Thread.sleep(500);}
                
            final ImageAdaptor ia = new ImageAdaptor(wf);
            ia.run(true);
                      
            // Output names are appended to the full fntd path, extension included, for example
            // res.fntd gives res.fntd-adapted.tif.
            SaveImage.saveTIFF(ia.getAdpImage(), fntdFilePath+"-adapted.tif");
            
            // For Bartz2014, entries 0 to 4 are written as per-cycle images numbered 1 to 5, and
            // entry 5 is written as the combined correction image.
            if ( wf.getOptions().correctionOptions.correctionFluctuation.equals("Bartz2014")){
                ImagePlus[] sensCorrImages = ia.getSensCorrImages();
                for (int i=0; i<5; i++ ){
                   SaveImage.saveTIFF(sensCorrImages[i], fntdFilePath+"-sensCorr_cycle_"+(i+1)+".tif"); 
                }
                SaveImage.saveTIFF(sensCorrImages[5], fntdFilePath+"-sensCorr.tif");  
                
            }    
            
            
            // The FOV correction images follow the same six-entry layout as the sensitivity
            // images, written under FOVcorr names.
            if ( wf.getOptions().correctionOptions.correctionFOVuniform.equals("Bartz2014")){
                ImagePlus[] fovCorrImages = ia.getFovCorrImages();
                for (int i=0; i<5; i++ ){
                   SaveImage.saveTIFF(fovCorrImages[i], fntdFilePath+"-FOVcorr_cycle_"+(i+1)+".tif"); 
                }
                SaveImage.saveTIFF(fovCorrImages[5], fntdFilePath+"-FOVcorr.tif");  
            }    
            
            return null;
        }
    }    
    
}
