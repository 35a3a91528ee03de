/*
 * Stand-in for the maker's helper library Commons (not served by any registry):
 * only the members the FNTD library uses, written from its callers.
 */
package Commons;

/**
 * Running mean by Welford's algorithm (NaN for no values).
 */
public class WelfordAlgorithm {
    private double mean = Double.NaN;

    public WelfordAlgorithm(double[] values) {
        if (values.length == 0) {
            return;
        }
        mean = 0;
        for (int i = 0; i < values.length; i++) {
            mean += (values[i] - mean) / (i + 1);
        }
    }

    public double getMean() {
        return mean;
    }
}
