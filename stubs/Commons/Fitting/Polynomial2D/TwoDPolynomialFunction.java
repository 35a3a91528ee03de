/*
 * Stand-in for the maker's helper library Commons (not served by any registry):
 * only the members the FNTD library uses, written from its callers.
 */
package Commons.Fitting.Polynomial2D;

import org.apache.commons.math3.analysis.MultivariateMatrixFunction;
import org.apache.commons.math3.analysis.MultivariateVectorFunction;

/**
 * Tensor-product polynomial p(x,y) = sum_{i,j=0..degree} a[i*(degree+1)+j] x^i y^j at fixed points (x, y).
 */
public class TwoDPolynomialFunction {
    final double[] x;
    final double[] y;
    final int degree;

    public TwoDPolynomialFunction(double[] x, double[] y, int degree) {
        this.x = x;
        this.y = y;
        this.degree = degree;
    }

    /** @return the monomials x^i y^j of point k, in parameter order */
    double[] monomials(int k) {
        double[] m = new double[(degree + 1) * (degree + 1)];
        double xi = 1;
        for (int i = 0; i <= degree; i++) {
            double yj = 1;
            for (int j = 0; j <= degree; j++) {
                m[i * (degree + 1) + j] = xi * yj;
                yj *= y[k];
            }
            xi *= x[k];
        }
        return m;
    }

    /** @return parameters -> values at all points */
    public MultivariateVectorFunction retMVF() {
        return new MultivariateVectorFunction() {
            @Override
            public double[] value(double[] a) {
                double[] v = new double[x.length];
                for (int k = 0; k < x.length; k++) {
                    double[] m = monomials(k);
                    for (int p = 0; p < m.length; p++) {
                        v[k] += a[p] * m[p];
                    }
                }
                return v;
            }
        };
    }

    /** @return parameters -> Jacobian (one row of monomials per point) */
    public MultivariateMatrixFunction retMMF() {
        return new MultivariateMatrixFunction() {
            @Override
            public double[][] value(double[] a) {
                double[][] jacobian = new double[x.length][];
                for (int k = 0; k < x.length; k++) {
                    jacobian[k] = monomials(k);
                }
                return jacobian;
            }
        };
    }
}
