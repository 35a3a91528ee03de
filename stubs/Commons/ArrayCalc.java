/*
 * Stand-in for the maker's helper library Commons (not served by any registry):
 * only the members the FNTD library uses, written from its callers.
 */
package Commons;

/**
 * Element-wise array arithmetic.
 */
public class ArrayCalc {

    /** out[i] = a[i] * b[i]; out may be a or b. */
    public static double[] multArrays(double[] a, double[] b, double[] out) {
        for (int i = 0; i < out.length; i++) {
            out[i] = a[i] * b[i];
        }
        return out;
    }

    /** out[i] = a[i] * b[i]; out may be a. */
    public static float[] multArrays(float[] a, double[] b, float[] out) {
        for (int i = 0; i < out.length; i++) {
            out[i] = (float) (a[i] * b[i]);
        }
        return out;
    }

    /** @return a new array of a[i] * factor */
    public static float[] multArray(float[] a, double factor) {
        float[] out = new float[a.length];
        for (int i = 0; i < a.length; i++) {
            out[i] = (float) (a[i] * factor);
        }
        return out;
    }

    public static double getMeanValue(double[] a) {
        return new WelfordAlgorithm(a).getMean();
    }
}
