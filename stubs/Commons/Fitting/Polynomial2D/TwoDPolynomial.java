/*
 * Stand-in for the maker's helper library Commons (not served by any registry):
 * only the members the FNTD library uses, written from its callers.
 */
package Commons.Fitting.Polynomial2D;

import org.apache.commons.math3.fitting.leastsquares.LeastSquaresBuilder;
import org.apache.commons.math3.fitting.leastsquares.LeastSquaresOptimizer;
import org.apache.commons.math3.fitting.leastsquares.LevenbergMarquardtOptimizer;

/**
 * Least-squares fit of a TwoDPolynomialFunction to values z at (x, y) by Levenberg-Marquardt.
 */
public class TwoDPolynomial {
    final TwoDPolynomialFunction function;
    final double[] z;
    final double[] start;
    final int maxIterations;
    final int maxEvaluations;

    /**
     * @param limits {maximum iterations, maximum evaluations}
     */
    public TwoDPolynomial(double[] x, double[] y, double[] z, int degree, double[] start, int[] limits) {
        this.function = new TwoDPolynomialFunction(x, y, degree);
        this.z = z;
        this.start = start;
        this.maxIterations = limits[0];
        this.maxEvaluations = limits[1];
    }

    public LeastSquaresOptimizer.Optimum doFit() {
        return new LevenbergMarquardtOptimizer().optimize(new LeastSquaresBuilder()
                .model(function.retMVF(), function.retMMF())
                .target(z)
                .start(start)
                .maxIterations(maxIterations)
                .maxEvaluations(maxEvaluations)
                .build());
    }
}
