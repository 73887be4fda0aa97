package com.dradatec.karamna;

/**
 * The largest bitmap that the device's hardware canvas draws, as MaxTextureSizeLinearLayout read
 * it; 0 until it has.
 */
final class TextureLimits {
    static volatile int maxWidth;
    static volatile int maxHeight;

    private TextureLimits() {
    }
}
