/*
 * Lists the trim modes that a video trim can be configured with.
 */
package com.torlevel.vd_trimmer.utils;

public enum TrimType {
    DEFAULT,
    FIXED_DURATION,
    MIN_DURATION,
    MIN_MAX_DURATION
}
