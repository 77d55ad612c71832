/*
 * A mutable, serializable layer with public fields. rotation is a String, while position and size
 * are floats.
 */
package com.galnenex.education.models;

import java.io.Serializable;

public class Layer implements Serializable {
    public String type, name, src, text, font, color, rotation;
    public float x, y, width, height, size;
    public boolean isSelected = false;
}
