package fntd.core.tracking;

import ij.ImageStack;

import java.util.Vector;

import mosaic.core.detection.Particle;

/**
 * Feature point detection in one plane (Sbalzarini and Koumoutsakos 2005).
 */
public class FNTDfeaturePointDetector {

    public FNTDfeaturePointDetector(float globalMax, float globalMin, float cut, float threshold, int rad,
            float orgThreshold, boolean absoluteThreshold) {
    }

    public Vector<Particle> featurePointDetection(ImageStack stack) {
        throw new UnsupportedOperationException("see issue 3");
    }

    public ImageStack getRestored_fps() {
        throw new UnsupportedOperationException("see issue 3");
    }
}
