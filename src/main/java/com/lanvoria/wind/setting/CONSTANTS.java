package com.lanvoria.wind.setting;

/**
 * The settings screen implements this interface; it declares nothing that the screen reads.
 */
public interface CONSTANTS {
}
