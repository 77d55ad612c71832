/*
 * Static helpers with no shared state: they read bitmaps, text and file names from app assets,
 * build a gradient drawable from colour strings, approximate a ratio as an integer fraction, load
 * two slide animations and map a value between numeric ranges. None of them depends on another
 * being called first. StorageUtils.getBitmap relies on getBitmapFromAssets for paths that are not
 * absolute.
 */
package com.galnenex.education.util;

import android.app.Activity;
import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.graphics.SweepGradient;
import android.graphics.drawable.PaintDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.galnenex.education.R;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class Util {

    /**
     * The angle goes straight to Math.cos and Math.sin, which read it as radians. With length 10
     * and angle 0, the x distance is 10 and the y distance is 0.
     */
    public static float getXDistance(int length, int angle) {
        return (float) (length * Math.cos(angle));
    }

    public static float getYDistance(int length, int angle) {
        return (float) (length * Math.sin(angle));
    }

    /**
     * An IOException from opening the asset reaches the caller. Data that opens but cannot be
     * decoded gives null from decodeStream.
     */
    public static Bitmap getBitmapFromAssets(Context context, String fileName) throws IOException {
        AssetManager assetManager = context.getAssets();

        InputStream istr = assetManager.open(fileName);
        Bitmap bitmap = BitmapFactory.decodeStream(istr);
        istr.close();

        return bitmap;
    }

    /**
     * Reads as many bytes as available() reports, in a single read, and decodes them as UTF-8.
     * Returns null when the asset cannot be opened or read.
     */
    public static String getJsonFromAssets(Context context, String fileName) {
        String jsonString;
        try {
            InputStream is = context.getAssets().open(fileName);

            int size = is.available();

            byte[] buffer = new byte[size];

            is.read(buffer);

            is.close();

            jsonString = new String(buffer, StandardCharsets.UTF_8);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
        return jsonString;
    }

    /**
     * Each string in colorsAvailable goes through Color.parseColor, so every entry must be a
     * colour it accepts, such as "#FF0000". The shader itself is built later, in resize, from the
     * size the drawable has at that moment.
     */
    public static PaintDrawable generateViewGradient(String[] colorsAvailable, String gradientType, String gradientDirection, int width, int height) {

        final int colors[] = new int[colorsAvailable.length];

        for (int i = 0; i < colorsAvailable.length; i++) {
            colors[i] = Color.parseColor(colorsAvailable[i]);
        }
        final Shader.TileMode tileMode = Shader.TileMode.MIRROR;
        // The shader depends on gradientType and gradientDirection: Linear with Horizontal or
        // Vertical, Radial, or Sweep. Any other combination returns null, which leaves the
        // drawable without a shader.
        final ShapeDrawable.ShaderFactory shaderFactory = new ShapeDrawable.ShaderFactory() {
            @Override
            public Shader resize(int width, int height) {
                if (gradientType.equals("Linear")) {
                    if (gradientDirection.equals("Horizontal")) {
                        return new LinearGradient(0, 0, width, 0, colors, null, tileMode);
                    } else if (gradientDirection.equals("Vertical")) {
                        return new LinearGradient(0, 0, 0, height, colors, null, tileMode);
                    }
                } else if (gradientType.equals("Radial")) {
                    // Radial and sweep gradients centre on the bounds. The radial radius equals
                    // the full width, and MIRROR tiling repeats the colours beyond it.
                    return new RadialGradient(width / 2, height / 2, width, colors, null, tileMode);
                } else if (gradientType.equals("Sweep")) {
                    return new SweepGradient(width / 2, height / 2, colors, null);
                }

                return null;
            }
        };
        PaintDrawable p = new PaintDrawable();
        p.setShape(new RectShape());
        p.setShaderFactory(shaderFactory);
        return p;
    }

    /**
     * A name is kept only if it opens as a file. The first entry that fails to open ends the scan,
     * and the names gathered so far are returned.
     */
    public static List<String> listAssetFiles(Context context, String path) {
        List<String> files = new ArrayList<>();
        try {
            String[] list = context.getAssets().list(path);

            for (String fileName : list) {

                InputStream inputStream = context.getAssets().open(path + "/" + fileName);

                if (inputStream != null) {
                    files.add(fileName);
                    inputStream.close();
                }
            }
            return files;
        } catch (IOException e) {
            return files;
        }
    }

    /**
     * Approximates data/width as a fraction by continued fractions, stopping once the relative
     * error is at most 1e-6. For 3 and 4, the ratio 0.75 yields the convergents 0/1, 1/1 and then
     * 3/4, returned as [3, 4]. A negative ratio returns null, and a ratio of 0 returns [0, 1] on
     * the first pass.
     */
    public static ArrayList<Integer> convertDecimalToFraction(float data, float width) {
        float decimal = data / width;
        double TOLERANCE = 1.0E-6;
        if (decimal < 0) {
            return null;
        }

        // Continued fraction expansion until the approximation is close enough
        double lastDecimal = decimal;
        // The previous and current convergents are seeded as 0/1 and 1/0, so the first pass
        // produces floor(decimal)/1.
        double oldNum = 0.0;
        double denom = 0.0;
        double num = 1.0;
        double oldDenom = 1.0;
        while (true) {
            double n = Math.floor(lastDecimal);
            double newNum = n * num + oldNum;
            double newDenom = n * denom + oldDenom;
            lastDecimal = 1.0 / (lastDecimal - n);
            if (Math.abs(decimal - newNum / newDenom) <= TOLERANCE * decimal) {
                ArrayList<Integer> arrayList = new ArrayList<>();
                arrayList.add((int) newNum);
                arrayList.add((int) newDenom);
                return arrayList;
            }
            oldNum = num;
            num = newNum;
            oldDenom = denom;
            denom = newDenom;
        }
    }

    public static Animation getAnimUp(Activity activity) {
        return AnimationUtils.loadAnimation(activity, R.anim.anim_slide_up);
    }

    public static Animation getAnimDown(Activity activity) {
        return AnimationUtils.loadAnimation(activity, R.anim.anim_slide_down);
    }

    /**
     * A linear remap: 5 in the range 0..10 becomes 50 in the range 0..100. Equal oldRangeMin and
     * oldRangeMax divide by zero, giving an infinite or NaN float.
     */
    public static float normalize(float valueToConvert, float oldRangeMin, float oldRangeMax, float newRangeMin, float newRangeMax) {
        return (valueToConvert - oldRangeMin) * (newRangeMax - newRangeMin) / (oldRangeMax - oldRangeMin) + newRangeMin;
    }
}
