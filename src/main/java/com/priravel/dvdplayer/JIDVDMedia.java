/*
 * Get and Set dispatch on Property. Implementations add their own negative error codes beside
 * these two.
 */
package com.priravel.dvdplayer;

/**
 * A source of DVD media. Get and Set answer the property's value, or null; error[0] is 0 on
 * success and a negative code otherwise.
 */
public interface JIDVDMedia {

    /**
     * Reported when the drive holds no disc; ERR_NOT_DVD when the disc is of another kind.
     */
    int ERR_NO_DISC = -29;
    int ERR_NOT_DVD = -31;

    enum Property {
        GET_MEDIA_PROTOCAL,
        GET_MEDIA_URL,
        GET_MEDIA_INFO,
        GET_SPECIAL_COMMAND,
        SET_MEDIA_SEARCH,
        SET_CLEAN_RESOURCE
    }

    byte[] Get(Property property, int[] error, Object... args);

    byte[] Set(Property property, int[] error, Object... args);
}
