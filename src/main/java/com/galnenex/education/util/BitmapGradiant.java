/*
 * Paints a gradient into a bitmap sized to an ImageView and sets it as that view's image, all from
 * the constructor. addGradient builds an ARGB_8888 bitmap of the view's current size and fills it
 * with the shader from generateBGGradient. That shader comes from the parsed colour strings and is
 * a linear, radial or sweep shape. Any case that cannot be drawn returns null, and the image is
 * then left unchanged.
 */
package com.galnenex.education.util;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.graphics.SweepGradient;
import android.widget.ImageView;

public class BitmapGradiant {



    private ImageView background_iv;


    /**
     * Runs at once, so the view must already be laid out; before layout its width or height is 0
     * and nothing is drawn.
     */
    public BitmapGradiant(ImageView background_iv, String[] cutoutColors, String gradiantstyle,String gradiantorientation) {
        this.background_iv = background_iv;

        setBGGradient(cutoutColors,gradiantstyle,gradiantorientation);
    }

    private void setBGGradient(String[] cutoutColors,String gradiantstyle,String gradiantorientation) {
        Bitmap bitmap = addGradient(cutoutColors,gradiantstyle,gradiantorientation);
        if (bitmap != null) {
            background_iv.setImageBitmap(bitmap);
        }
    }
    private Bitmap addGradient(String[] cutoutColors,String gradiantstyle,String gradiantorientation) {
        int width = background_iv.getWidth();
        int height = background_iv.getHeight();
        // A zero dimension cannot back a bitmap, so this exits before createBitmap.
        if (width == 0 || height == 0) {
            return null;
        } else {
            Bitmap bitmapGradient = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            Canvas c = new Canvas(bitmapGradient);
            Paint p = new Paint();
            Shader shader = generateBGGradient(cutoutColors,gradiantstyle,gradiantorientation);
            if (shader == null) {
                return null;
            } else {
                p.setShader(shader);
                c.drawRect(0.0f, 0.0f, width, height, p);
                return bitmapGradient;
            }
        }
    }

    private Shader generateBGGradient(String[] cutoutColors, String gradiantstyle,String gradiantorientation) {
        int width = background_iv.getWidth();
        int height = background_iv.getHeight();

        // Each string goes through Color.parseColor, which throws IllegalArgumentException on an
        // unknown format; with null positions the colours are spread evenly.
        int colors[] = new int[cutoutColors.length];

        for(int i=0;i<cutoutColors.length;i++){
            colors[i] = Color.parseColor(cutoutColors[i]);
        }

        // Style and orientation are matched case-sensitively; an unknown style, or Linear with an
        // orientation other than Horizontal or Vertical, yields null.
        switch (gradiantstyle){
            case "Linear":
                if(gradiantorientation.equals("Horizontal")){
                    return new LinearGradient(0.0F, 0.0F, width, 0.0F, colors, null, Shader.TileMode.CLAMP);
                }else if(gradiantorientation.equals("Vertical")){
                    return new LinearGradient(0.0F, 0.0F, 0.0F, height, colors, null, Shader.TileMode.CLAMP);
                }else{
                    return null;
                }
            case "Radial":
                // Centred on the view with a radius of the full width; on a 400x300 view the
                // colours run from (200,150) out to 400 px, and the farthest corner at 250 px
                // stays inside the ramp.
                return new RadialGradient(width/2, height/2, width, colors, null, Shader.TileMode.CLAMP);
            case "Sweep":
                return new SweepGradient(width/2, height/2, colors, null);
            default:
                return null;
        }
    }
}
