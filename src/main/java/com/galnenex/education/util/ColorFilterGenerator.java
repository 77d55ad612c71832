/*
 * Builds ColorFilters that rotate hue by an angle in degrees, using a 4x5 colour matrix made from
 * the angle's sine and cosine and fixed red, green and blue luminance weights.
 */
package com.galnenex.education.util;

import android.graphics.ColorFilter;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;

public class ColorFilterGenerator {



    public static ColorFilter adjustHue(float value) {
        ColorMatrix cm = new ColorMatrix();
        adjustHue(cm, value);
        return new ColorMatrixColorFilter(cm);
    }

    public static void adjustHue(ColorMatrix cm, float value) {
        // Normalize to [0, 360) degrees, then convert to radians
        value = (value % 360f + 360f) % 360f / 180f * (float) Math.PI;
        // A zero angle leaves cm untouched, so 0 and 360 both yield the identity.
        if (value != 0) {
            float cosVal = (float) Math.cos(value);
            float sinVal = (float) Math.sin(value);

            float lumR = 0.213f;
            float lumG = 0.715f;
            float lumB = 0.072f;

            // Rows give the red, green, blue and alpha outputs; the fifth column is a constant
            // offset, all zero here, and the alpha row passes alpha through unchanged.
            float[] mat = new float[]
                    {
                            lumR + cosVal * (1 - lumR) + sinVal * (-lumR), lumG + cosVal * (-lumG) + sinVal * (-lumG), lumB + cosVal * (-lumB) + sinVal * (1 - lumB), 0, 0,
                            lumR + cosVal * (-lumR) + sinVal * (0.143f), lumG + cosVal * (1 - lumG) + sinVal * (0.140f), lumB + cosVal * (-lumB) + sinVal * (-0.283f), 0, 0,
                            lumR + cosVal * (-lumR) + sinVal * (-(1 - lumR)), lumG + cosVal * (-lumG) + sinVal * (lumG), lumB + cosVal * (1 - lumB) + sinVal * (lumB), 0, 0,
                            0f, 0f, 0f, 1f, 0f
                    };

            // postConcat applies this rotation after whatever cm already does.
            cm.postConcat(new ColorMatrix(mat));
        }
    }

    public static ColorFilter adjustColor(int value, int hue, int sat, int con) {

        ColorMatrix cm = new ColorMatrix();

        // value is taken as a hue angle in degrees on a fresh identity matrix.
        adjustHue(cm, value);


        return new ColorMatrixColorFilter(cm);

    }

    /**
     * Clamps p_val to [-p_limit, p_limit]; e.g. cleanValue(150, 100) is 100 and cleanValue(-150,
     * 100) is -100.
     */
    protected static float cleanValue(float p_val, float p_limit) {
        return Math.min(p_limit, Math.max(-p_limit, p_val));
    }
}
