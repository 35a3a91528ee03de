/*
 * Stand-in for the maker's helper library Commons (not served by any registry):
 * only the members the FNTD library uses, written from its callers.
 */
package Commons;

import java.util.Arrays;

public class ArrayIndexing {

    /** @return the elements of a at the given indices, in their order */
    public static double[] getSubArray(double[] a, int[] indices) {
        double[] out = new double[indices.length];
        for (int i = 0; i < indices.length; i++) {
            out[i] = a[indices[i]];
        }
        return out;
    }

    /** @return the elements of a at the given indices, in their order */
    public static int[] getSubArray(int[] a, int[] indices) {
        int[] out = new int[indices.length];
        for (int i = 0; i < indices.length; i++) {
            out[i] = a[indices[i]];
        }
        return out;
    }

    /**
     * @param equal true: the indices where the element equals value; false: where it differs
     */
    public static int[] getIndices(int value, int[] a, boolean equal) {
        int[] out = new int[a.length];
        int n = 0;
        for (int i = 0; i < a.length; i++) {
            if ((a[i] == value) == equal) {
                out[n++] = i;
            }
        }
        return Arrays.copyOf(out, n);
    }
}
