/*
 * Stand-in for MosaicSuite's mosaic.core.detection.Particle (not served by any registry):
 * only the members the FNTD library uses, written from its callers.
 */
package mosaic.core.detection;

import java.io.Serializable;

/**
 * A feature point found in one plane: position, link vector, intensity moments and score.
 */
public class Particle implements Serializable {
    private static final long serialVersionUID = 1L;

    public float iX, iY, iZ;
    public float lx, ly, lz;
    public float m0, m1, m2, m3, m4;
    public float nonParticleDiscriminationScore;

    private int frame;

    public Particle() {
    }

    public int getFrame() {
        return frame;
    }

    public void setFrame(int frame) {
        this.frame = frame;
    }
}
