package fntd.core.tracking;

import ij.ImageStack;
import ij.plugin.filter.GaussianBlur;
import ij.process.FloatProcessor;

import java.util.Arrays;
import java.util.Iterator;
import java.util.Vector;

import mosaic.core.detection.Particle;

/**
 * Feature point detection in one plane (Sbalzarini and Koumoutsakos 2005).
 */
public class FNTDfeaturePointDetector {
    final float globalMax, globalMin, cut, threshold, orgThreshold;
    final int rad;
    final boolean absoluteThreshold;

    /** offsets (dx, dy) of the pixels within rad of a centre */
    final int[][] mask;

    ImageStack restored;

    /**
     * @param threshold fraction of the restored pixels above the candidate threshold (percent mode)
     * @param orgThreshold grey value of the candidate threshold (absolute mode)
     */
    public FNTDfeaturePointDetector(float globalMax, float globalMin, float cut, float threshold, int rad,
            float orgThreshold, boolean absoluteThreshold) {
        this.globalMax = globalMax;
        this.globalMin = globalMin;
        this.cut = cut;
        this.threshold = threshold;
        this.rad = rad;
        this.orgThreshold = orgThreshold;
        this.absoluteThreshold = absoluteThreshold;

        Vector<int[]> offsets = new Vector<int[]>();
        for (int dy = -rad; dy <= rad; dy++)
            for (int dx = -rad; dx <= rad; dx++)
                if (dx * dx + dy * dy <= rad * rad)
                    offsets.add(new int[] {dx, dy});
        mask = offsets.toArray(new int[0][]);
    }

    /** @return the particles of the planes of stack (iZ: plane index), positions with pixel i spanning [i, i+1) */
    public Vector<Particle> featurePointDetection(ImageStack stack) {
        final int w = stack.getWidth(), h = stack.getHeight();
        final float range = globalMax > globalMin ? globalMax - globalMin : 1;
        restored = new ImageStack(w, h);
        Vector<Particle> particles = new Vector<Particle>();
        for (int z = 0; z < stack.getSize(); z++) {
            // normalise, then restore: Gaussian (1 px) minus the box mean, negatives to 0
            FloatProcessor norm = (FloatProcessor) stack.getProcessor(z + 1).convertToFloat().duplicate();
            norm.subtract(globalMin);
            norm.multiply(1 / range);
            FloatProcessor rp = (FloatProcessor) norm.duplicate();
            new GaussianBlur().blurGaussian(rp, 1, 1, 0.002);
            float[] box = new float[(2 * rad + 1) * (2 * rad + 1)];
            Arrays.fill(box, 1);
            norm.convolve(box, 2 * rad + 1, 2 * rad + 1);
            float[] r = (float[]) rp.getPixels(), mean = (float[]) norm.getPixels();
            for (int i = 0; i < r.length; i++)
                r[i] = Math.max(0, r[i] - mean[i]);
            restored.addSlice(rp);

            float thr;
            if (absoluteThreshold) {
                thr = (orgThreshold - globalMin) / range;
            } else {
                float[] sorted = r.clone();
                Arrays.sort(sorted);
                thr = sorted[r.length - Math.max(1, Math.min(r.length, Math.round(threshold * r.length)))];
            }

            // local maxima within rad (ties go to the first pixel), refined by the centroid
            boolean[] taken = new boolean[w * h];
            for (int y = 0; y < h; y++) {
                for (int x = 0; x < w; x++) {
                    float v = r[y * w + x];
                    if (v <= 0 || v < thr || !isMaximum(r, w, h, x, y))
                        continue;
                    Particle p = refine(r, w, h, x, y);
                    int idx = (int) p.iY * w + (int) p.iX;
                    if (!taken[idx]) {
                        taken[idx] = true;
                        p.iZ = z;
                        particles.add(p);
                    }
                }
            }
        }
        nonParticleDiscrimination(particles);
        return particles;
    }

    /** @return the restored planes */
    public ImageStack getRestored_fps() {
        return restored;
    }

    boolean isMaximum(float[] r, int w, int h, int x, int y) {
        float v = r[y * w + x];
        for (int[] o : mask) {
            int xx = x + o[0], yy = y + o[1];
            if (xx < 0 || yy < 0 || xx >= w || yy >= h)
                continue;
            float q = r[yy * w + xx];
            if (q > v || (q == v && yy * w + xx < y * w + x))
                return false;
        }
        return true;
    }

    /** Moves the centre to the intensity centroid within rad; moments m0..m4 about it. */
    Particle refine(float[] r, int w, int h, int x, int y) {
        double[] m = moments(r, w, h, x, y, x, y);
        for (int it = 0; it < 10 && (Math.abs(m[1]) > 0.5 || Math.abs(m[2]) > 0.5); it++) {
            int nx = Math.max(0, Math.min(w - 1, x + (int) Math.round(m[1])));
            int ny = Math.max(0, Math.min(h - 1, y + (int) Math.round(m[2])));
            if (nx == x && ny == y)
                break;
            x = nx;
            y = ny;
            m = moments(r, w, h, x, y, x, y);
        }
        double cx = x + m[1], cy = y + m[2];
        m = moments(r, w, h, x, y, cx, cy);
        Particle p = new Particle();
        p.iX = (float) (cx + 0.5);
        p.iY = (float) (cy + 0.5);
        p.m0 = (float) m[0];
        p.m1 = (float) m[3];
        p.m2 = (float) m[4];
        p.m3 = (float) m[5];
        p.m4 = (float) m[6];
        return p;
    }

    /**
     * @return over the pixels within rad of (x, y): m0, the centroid's offset from (cx, cy) and the
     *         intensity-weighted means of r^1..r^4, r the distance from (cx, cy)
     */
    double[] moments(float[] r, int w, int h, int x, int y, double cx, double cy) {
        double[] m = new double[7];
        for (int[] o : mask) {
            int xx = x + o[0], yy = y + o[1];
            if (xx < 0 || yy < 0 || xx >= w || yy >= h)
                continue;
            double v = r[yy * w + xx], d = Math.hypot(xx - cx, yy - cy);
            m[0] += v;
            m[1] += v * (xx - cx);
            m[2] += v * (yy - cy);
            for (int k = 1; k <= 4; k++)
                m[2 + k] += v * Math.pow(d, k);
        }
        for (int k = 1; k < 7 && m[0] > 0; k++)
            m[k] /= m[0];
        return m;
    }

    /** Scores each particle by its closeness to the others in (m0, m2); drops those below cut when cut > 0. */
    void nonParticleDiscrimination(Vector<Particle> particles) {
        if (particles.size() == 1)
            particles.get(0).nonParticleDiscriminationScore = Float.MAX_VALUE;
        for (int j = 0; j < particles.size(); j++) {
            Particle pj = particles.get(j);
            for (int k = j + 1; k < particles.size(); k++) {
                Particle pk = particles.get(k);
                float score = (float) (1.0 / (2.0 * Math.PI * 0.1 * 0.1) * Math.exp(
                        -(pj.m0 - pk.m0) * (pj.m0 - pk.m0) / (2.0 * 0.1)
                        - (pj.m2 - pk.m2) * (pj.m2 - pk.m2) / (2.0 * 0.1)));
                pj.nonParticleDiscriminationScore += score;
                pk.nonParticleDiscriminationScore += score;
            }
        }
        if (cut > 0)
            for (Iterator<Particle> it = particles.iterator(); it.hasNext();)
                if (it.next().nonParticleDiscriminationScore < cut)
                    it.remove();
    }
}
