package com.galnenex.education.stickers;

import android.graphics.PointF;

public class Vector2D extends PointF {
    public Vector2D(float x, float y) {
        super(x, y);
    }

    public Vector2D() {
    }

    /**
     * Returns the angle in degrees from v1 to v2. Both vectors are normalized in place.
     */
    public static float getAngle(Vector2D v1, Vector2D v2) {
        v1.normalize();
        v2.normalize();
        // Not wrapped: each atan2 lies in (-180, 180] degrees, so the difference can fall anywhere
        // in (-360, 360).
        return (float) ((Math.atan2(v2.y, v2.x) - Math.atan2(v1.y, v1.x)) * (180 / Math.PI));
    }

    public void normalize() {
        float d = (float) Math.sqrt(x * x + y * y);
        x /= d;
        y /= d;
    }
}
