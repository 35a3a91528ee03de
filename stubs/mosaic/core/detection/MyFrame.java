/*
 * Stand-in for MosaicSuite's mosaic.core.detection.MyFrame (not served by any registry):
 * only the members the FNTD library uses, written from its callers.
 */
package mosaic.core.detection;

import java.util.Vector;

/**
 * The particles found in one frame.
 */
public class MyFrame {
    private final int frameNumber;
    private Vector<Particle> particles = new Vector<Particle>();

    public MyFrame(int frame) {
        this.frameNumber = frame;
    }

    public void setParticles(Vector<Particle> particles) {
        this.particles = particles;
        for (Particle p : particles) {
            p.setFrame(frameNumber);
        }
    }

    public Vector<Particle> getParticles() {
        return particles;
    }
}
