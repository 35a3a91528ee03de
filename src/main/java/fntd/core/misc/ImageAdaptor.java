package fntd.core.misc;

import Commons.ArrayCalc;
import Commons.ArrayIndexing;
import Commons.Fitting.Polynomial2D.TwoDPolynomialFunction;

import fntd.core.output.FNTDoutput;
import fntd.core.tracking.TrackResults;
import fntd.core.tracking.TrackspotResults;
import fntd.core.workflow.FNTDworkflow;

import ij.ImagePlus;
import ij.process.FloatProcessor;

import java.util.Arrays;

/**
 * Applies the configured spherical-aberration, FOV and sensitivity corrections to a copy of the
 * workflow's net image. In the correction image arrays, slots 0-4 hold single iterations and slot
 * 5 holds the combined factors.
 */
public class ImageAdaptor {
	FNTDworkflow wf;
	ImagePlus adpImage;
	ImagePlus[] fovCorrImages = new ImagePlus[6];
	ImagePlus[] sensCorrImages = new ImagePlus[6];
	
	/**
	 * Only sets up when the workflow carries the evaluated status flag, because the corrections
	 * read parameters that the track evaluation produces.
	 */
	public ImageAdaptor(FNTDworkflow wf) {
		// don't go further if no track evaluation is present
		if ((wf.getStatus() & FNTDworkflow.WORKFLOW_STATUS_EVALUATED) == 0) {
			FNTDoutput.warning("No track evaluation present, aborting");
			return;
		}
		
		this.wf = wf;
		// All multiplications below change only this duplicate, never the workflow's own net
		// image.
		this.adpImage = wf.getNetImage().duplicate();
		this.adpImage.setTitle(this.adpImage.getTitle()+" - adapted");
	}
	
	/**
	 * In case createCorrImages is set, the ImagePlus obtained with getFovCorrImages() and getSensCorrImages() after
	 * this method will contain up to six images each, depending on the correction mode:
	 * 	0-4: correction factors of the single iterations
	 *  5: Combined
	 * @param createCorrImages set true in case the correction images are to be stored (will be created with names describing the content)
	 * 
	 */
	public void run(boolean createCorrImages) {
		// correct for spherical abberations
		FNTDoutput.message("Applying spherical abberation correction", 0);
		switch (wf.getOptions().correctionOptions.correctionSpherAbb) {
		case "Bartz2014":
			// One factor per slice, read from the first row for channel 0 and frame 0. The same
			// slice factor is then used for every channel and frame.
			int nSlices = wf.getTrackspotResults().getNSlices();
			double[] sphAbbCorrFactor = new double[nSlices];
			for (int i = 0; i < nSlices; i++)
				sphAbbCorrFactor[i] = wf.getTrackspotResults().getColumnForChannelFrameSlice(
						TrackspotResults.SPHER_ABB_CORRECTION_FACTOR, 0, 0, i)[0];
			
			// correct image
			for (int channelIdx = 0; channelIdx < this.adpImage.getNChannels(); channelIdx++)
				for (int frameIdx = 0; frameIdx < this.adpImage.getNFrames(); frameIdx++)
					for (int sliceIdx = 0; sliceIdx < this.adpImage.getNSlices(); sliceIdx++) {
						// ImagePlus positions are 1-based, hence the +1 on each index.
						this.adpImage.setPosition(channelIdx+1, sliceIdx+1, frameIdx+1);
						this.adpImage.getProcessor().multiply(sphAbbCorrFactor[sliceIdx]);
					}
			break;
		case "None":
			break;
		}
				
		// correct for FOV-related intensity variations
		FNTDoutput.message("Applying FOV correction", 0);
		switch (wf.getOptions().correctionOptions.correctionFOVuniform) {
		case "Bartz2014":
			// define pixel locations as 1D arrays (camera framework coordinates)
			int nX = wf.getTrackspotResults().getNPixelsX();
			int nY = wf.getTrackspotResults().getNPixelsY();
			// Pixel centres in row-major order with x fastest. For nX = 3 the first row is x =
			// 0.5, 1.5, 2.5 at y = 0.5. This order matches the processor's pixel array, so factors
			// multiply element-wise.
			double[] xPixel = new double[nX*nY], yPixel = new double[nX*nY];
			int k = 0;
			for (int j = 0; j < nY; j++)
				for (int i = 0; i < nX; i++, k++) {
					xPixel[k] = i+0.5;
					yPixel[k] = j+0.5;
				}
		
			// apply correction
			double[] corrFactorFOV = new double[xPixel.length];
			Arrays.fill(corrFactorFOV, 1);
			// Successive iterations multiply, so the combined factor is their product. Only five
			// iteration slots exist when images are stored.
			for (int nIter = 0; nIter < wf.getOptions().correctionOptions.nCyclesFOVuniform; nIter++) {
				// calculate correction factors
				double[] curCorrFactorFOV = getPolynomialCorrFactor(2, wf.getParametersFOVcorr()[nIter],
						xPixel,yPixel);
				
				// add correction factors to be applied to the total FOV
				ArrayCalc.multArrays(corrFactorFOV, curCorrFactorFOV, corrFactorFOV);
				
				// create images of correction factors, if asked to do so
				if (createCorrImages)
					fovCorrImages[nIter] = new ImagePlus(
							"FOV correction factors, Iteration "+(nIter+1), new FloatProcessor(nX, nY, curCorrFactorFOV));
			}
			
			if (createCorrImages)
				fovCorrImages[5] = new ImagePlus(
						"FOV correction factors", new FloatProcessor(nX, nY, corrFactorFOV));
			
			// apply suitable correction factors
			for (int channelIdx = 0; channelIdx < this.adpImage.getNChannels(); channelIdx++)
				for (int frameIdx = 0; frameIdx < this.adpImage.getNFrames(); frameIdx++)
					for (int sliceIdx = 0; sliceIdx < this.adpImage.getNSlices(); sliceIdx++) {
						this.adpImage.setPosition(channelIdx+1, sliceIdx+1, frameIdx+1);
						// The cast requires a 32-bit float image. The array is scaled in place and
						// then set back.
						float[] pixels = (float[]) this.adpImage.getProcessor().getPixels();
						ArrayCalc.multArrays(pixels, corrFactorFOV, pixels);
						this.adpImage.getProcessor().setPixels(pixels);
					}
		// The "Bartz2014" branch above reaches this break by falling through.
		case "None":
			break;
		}
				
		// correct for long-term intensity variations
		FNTDoutput.message("Applying sensitivity correction", 0);
		switch (wf.getOptions().correctionOptions.correctionFluctuation) {
		case "Bartz2014":
			// define space for indices of all pixels
			int nFrames = wf.getTrackspotResults().getNFrames();
			int nX = wf.getTrackspotResults().getNPixelsX();
			int nY = wf.getTrackspotResults().getNPixelsY();
			// All frames are stacked frame by frame, so k = (l*nY + j)*nX + i. Frame numbers are
			// 1-based to match the lookup with frameIdx+1 below.
			int[] frameNo = new int[nFrames*nX*nY];
			double[] x = new double[nX*nY*nFrames], y = new double[nX*nY*nFrames];

			// define pixel locations as 1D arrays (camera framework coordinates)
			int k = 0;
			for (int l = 0; l < nFrames; l++)
				for (int j = 0; j < nY; j++)
					for (int i = 0; i < nX; i++, k++) {
						frameNo[k] = l+1;
						x[k] = i+0.5;
						y[k] = j+0.5;
					}
						
			// determine entire FOV dimensions
			TrackResults.FrameCoordinates fc = new TrackResults.FrameCoordinates(
					nFrames, nX, nY);
			// Turns per-frame camera coordinates into absolute positions across the whole FOV. The
			// sensitivity polynomial is evaluated in these coordinates.
			fc.getAbsCoordinates(x, y, frameNo);
			double[] xAbs = fc.absX, yAbs = fc.absY;

			// define space for an image of the entire FOV
			if (createCorrImages) {
				double[] xAbsImage = new double[nX*nY*nFrames];
				double[] yAbsImage = new double[nX*nY*nFrames];

				k = 0;
				// A grid of nFramesX by nFramesY tiles of nX by nY pixels, used only for the
				// stored images.
				for (int j = 0; j < nY * fc.nFramesY; j++)
					for (int i = 0; i < nX * fc.nFramesX; i++, k++) {
						xAbsImage[k] = i+0.5;
						yAbsImage[k] = j+0.5;
					}

				// apply correction
				double[] corrFactorSens = new double[xAbsImage.length];
				Arrays.fill(corrFactorSens, 1);
				for (int nIter = 0; nIter < wf.getOptions().correctionOptions.nCyclesFluctuation; nIter++) {
					// calculate correction factors
					double[] curCorrFactorSens = getPolynomialCorrFactor(3,
							wf.getParametersSensCorr()[nIter], xAbsImage, yAbsImage);

					// add correction factors to be applied to the total FOV
					ArrayCalc.multArrays(corrFactorSens, curCorrFactorSens, corrFactorSens);

					// create images of correction factors
					sensCorrImages[nIter] = new ImagePlus("Sensitivity correction factors, Iteration " + (nIter + 1),
							new FloatProcessor(nX*fc.nFramesX, nY*fc.nFramesY, curCorrFactorSens));
				}
				sensCorrImages[5] = new ImagePlus("Sensitivity correction factors",
						new FloatProcessor(nX*fc.nFramesX, nY*fc.nFramesY, corrFactorSens));

			}
			
			// calculate correction factors and apply them frame-wise
			double[] corrFactorSens = new double[nX*nY];
			for (int channelIdx = 0; channelIdx < this.adpImage.getNChannels(); channelIdx++)
				for (int frameIdx = 0; frameIdx < this.adpImage.getNFrames(); frameIdx++) {
					Arrays.fill(corrFactorSens, 1);

					// gather coordinates for this frame from all frames
					int[] indicesForFrame = ArrayIndexing.getIndices(frameIdx+1, frameNo, true);
					
					// apply correction
					for (int nIter = 0; nIter < wf.getOptions().correctionOptions.nCyclesFluctuation; nIter++) {
						// calculate correction factors
						double[] curCorrFactorSens = ArrayIndexing.getSubArray(getPolynomialCorrFactor(3, 
								wf.getParametersSensCorr()[nIter], xAbs, yAbs), indicesForFrame);

						// add correction factors to be applied to this frame
						ArrayCalc.multArrays(corrFactorSens, curCorrFactorSens, corrFactorSens);
					}
											
					// apply suitable correction factors
					for (int sliceIdx = 0; sliceIdx < this.adpImage.getNSlices(); sliceIdx++) {
						this.adpImage.setPosition(channelIdx + 1, sliceIdx + 1, frameIdx + 1);
						float[] pixels = (float[]) this.adpImage.getProcessor().getPixels();
						ArrayCalc.multArrays(pixels, corrFactorSens, pixels);
						this.adpImage.getProcessor().setPixels(pixels);
					}
				}
			break;
		case "Frame-wise tracks":
			// correct each frame by a constant factor
			double[] corrFactorsFrames = wf.getParametersSensCorr()[0];

			// correct image
			for (int channelIdx = 0; channelIdx < this.adpImage.getNChannels(); channelIdx++)
				for (int frameIdx = 0; frameIdx < this.adpImage.getNFrames(); frameIdx++)
					for (int sliceIdx = 0; sliceIdx < this.adpImage.getNSlices(); sliceIdx++) {
						this.adpImage.setPosition(channelIdx+1, sliceIdx+1, frameIdx+1);
						float[] pixels = (float[]) this.adpImage.getProcessor().getPixels();
						// The result of multArray is copied back into the existing pixel array
						// before setPixels.
						System.arraycopy(ArrayCalc.multArray(pixels, corrFactorsFrames[frameIdx]), 0, pixels, 0, pixels.length);
						this.adpImage.getProcessor().setPixels(pixels);
					}

		case "None":
			break;
		}
	}

	public ImagePlus getAdpImage() {
		return adpImage;
	}

	/**
	 * For each point, returns the inverse of the polynomial prediction normalised to its mean.
	 * Predictions 2 and 4 (mean 3) give factors 1.5 and 0.75, so the factors average around 1. A
	 * zero prediction gives an infinite factor.
	 */
	public static double[] getPolynomialCorrFactor(int degree, double[] parameters, double[] x, double[] y) {
		double[] corrFactors = new double[x.length];

		TwoDPolynomialFunction tdpf = new TwoDPolynomialFunction(x, y, degree);
		double[] predict = tdpf.retMVF().value(parameters);
		double meanPredict = ArrayCalc.getMeanValue(predict);
		
		for (int i = 0; i < predict.length; i++)
			corrFactors[i] = 1 / (predict[i] / meanPredict);
		
		return corrFactors;
	}
	
	public ImagePlus[] getFovCorrImages() {
		return fovCorrImages;
	}
	
	public ImagePlus[] getSensCorrImages() {
		return sensCorrImages;
	}
}
