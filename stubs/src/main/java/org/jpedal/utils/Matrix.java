/*
 * Stand-in for the PDF engine's matrix helper (org.jpedal.utils.Matrix): 3x3 float matrices as
 * float[row][column], multiplied as row vectors are (so a point [x y 1] times the matrix).
 */
package org.jpedal.utils;

public final class Matrix {

    private Matrix() {
    }

    /** the product a x b of two 3x3 matrices */
    public static float[][] multiply(final float[][] a, final float[][] b) {
        final float[][] result = new float[3][3];
        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 3; col++) {
                result[row][col] = a[row][0] * b[0][col] + a[row][1] * b[1][col] + a[row][2] * b[2][col];
            }
        }
        return result;
    }
}
