package com.jalvivik.aframework.vendor.amap.clip;

/**
 * An area of the plane made of polygons.
 */
public interface Poly {

    /** The area covered by this one or by p. */
    Poly union(Poly p);
}
