/*
 * Enumerates the eight animation kinds a value can name, including NONE.
 */
package com.galnenex.education.model;

public enum AnimationType {
    NONE,
    PULSE,
    SHAKE,
    BOUNCE,
    FADE,
    SPIN,
    SLIDE_IN,
    ZOOM_IN
}
