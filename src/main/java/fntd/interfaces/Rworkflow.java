/*
 * Static entry points that run or load a workflow without a GUI and expose its options, result
 * tables and correction factors as strings and double arrays. process and loadResultsFile block,
 * polling every 500 ms, until the workflow signals that it is done; the getters then read from the
 * returned FNTDworkflow.
 */
package fntd.interfaces;

import Commons.ArrayCalc;

import fntd.About;
import fntd.core.io.FNTDresultsWriter;
import fntd.core.io.OpenImage;
import fntd.core.misc.ImageAdaptor;
import fntd.core.options.FNTDoptions;
import fntd.core.output.FNTDoutput;
import fntd.core.tracking.TrackResults;
import fntd.core.tracking.TrackspotResults;
import fntd.core.workflow.FNTDworkflow;

import ij.ImagePlus;

import java.util.Arrays;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;

import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.Logger;

public class Rworkflow{

    /**
     * Adds, prints and returns the sum: test(2, 3) prints "Result: 2 + 3 = 5." and returns 5.
     */
    public static int test(int a, int b) {
        int c = a + b;
        System.out.println("Result: "+a+" + "+b+" = "+c+".");
        return c;
    }
    
    
    public static FNTDworkflow process(String sampleID, String imageFilePath, String optionsFilePath, boolean saveResults) throws Exception {
        About.printVersionStatement();
        //Configure the logger such that it prints at appender (console), once
        if (!Logger.getRootLogger().getAllAppenders().hasMoreElements())
            BasicConfigurator.configure();
       
        FNTDoutput.startMessage("Loading image...");
        final ImagePlus imp = OpenImage.open( imageFilePath);
        FNTDoutput.finishMessage(false);

        FNTDoptions options = new FNTDoptions(optionsFilePath);
        
        FNTDworkflow wf = new FNTDworkflow(sampleID, options, imp);
        wf.startWithoutGUI();
        
        // Completion is detected by the sensitivity-correction parameters becoming non-null; the
        // wait has no timeout.
        while (wf.getParametersSensCorr() == null){
            Thread.sleep(500);
        }

        if (saveResults){
            FNTDresultsWriter rw = new FNTDresultsWriter(wf, sampleID+".fntd");
            // doInBackground is called directly, so the fntd file is written on the calling thread
            // before process returns.
            rw.doInBackground();        
        }
        
        return wf;
    }
   
    
    
    public static FNTDworkflow loadResultsFile(String fntdFilePath) throws InterruptedException{        
        FNTDworkflow wf = new FNTDworkflow(fntdFilePath, false, false);        
        
        // Blocks until the workflow reports that its current action (loading the file) has
        // finished.
        while( !wf.curActionIsFinished()) {Thread.sleep(500);}        
        return wf;
    }
    
    
    public static String getOptions(FNTDworkflow wf) throws TransformerConfigurationException, ParserConfigurationException, TransformerException{
        return wf.getOptions().asXML();
    }
    
    
    public static double[][] getTrackResultsData(FNTDworkflow wf){
        return wf.getTrackResults().getProperties();
    }
    
    public static String[] getTrackResultsColNames(FNTDworkflow wf){
        // Column names come from TrackResults itself, not from the given workflow.
        return TrackResults.getColumnNames();
    }
    
    
    public static double[][] getTrackspotResultsData(FNTDworkflow wf){
        return wf.getTrackspotResults().getProperties();
    }
   
    
    public static double[][] getTrackspotResultsRawData(FNTDworkflow wf){
        return wf.getTrackspotResultsRaw().getProperties();
    }
    
    
    public static String[] getTrackspotResultsColNames(FNTDworkflow wf){
        return TrackspotResults.getColumnNames();
    }

    
    /**
     * Returns six rows, one per pixel coordinate pair and all starting at 1.0. Each FOV cycle
     * replaces its own row with a degree-2 polynomial factor and multiplies it into row 5, which
     * thus accumulates the product. For example, with 2 cycles rows 0 and 1 are computed, rows 2
     * to 4 stay 1.0, and row 5 holds row0 times row1 element by element.
     */
    public static double[][] getFOVcorrection(FNTDworkflow wf, double[] xPixel, double[] yPixel){
        final double[][] corrFactorFOV = new double[6][];        
        for (int i=0;i<6;i++){
            corrFactorFOV[i] = new double[xPixel.length];
            Arrays.fill(corrFactorFOV[i], 1.0);
        }
        
        for (int nIter = 0 ; nIter < wf.getOptions().correctionOptions.nCyclesFOVuniform ; nIter++){           
            corrFactorFOV[nIter] =  ImageAdaptor.getPolynomialCorrFactor(2, wf.getParametersFOVcorr()[nIter], xPixel, yPixel);
            ArrayCalc.multArrays(corrFactorFOV[nIter], corrFactorFOV[6-1], corrFactorFOV[6-1]) ;      
        }
        return corrFactorFOV;
    }
    
    
    public static double[][] getSensCorrection(FNTDworkflow wf, double[] xPixel, double[] yPixel){
        final double[][] corrFactorSens = new double[6][];
        for (int i=0;i<6;i++){
            corrFactorSens[i] = new double[xPixel.length];
            Arrays.fill(corrFactorSens[i], 1.0);
        }

        // Only "Bartz2014" computes factors, with degree-3 polynomials; any other setting returns
        // all six rows as ones.
        switch (wf.getOptions().correctionOptions.correctionFluctuation){
                case "Bartz2014":
                        for (int nIter = 0 ; nIter < wf.getOptions().correctionOptions.nCyclesFluctuation ; nIter++){
                                corrFactorSens[nIter] = ImageAdaptor.getPolynomialCorrFactor(3, wf.getParametersSensCorr()[nIter], xPixel, yPixel);
                                ArrayCalc.multArrays(corrFactorSens[nIter], corrFactorSens[6-1], corrFactorSens[6-1]) ;
                        } 
                        break;
        }
        return corrFactorSens;
    }
    
    
}
