package com.telmevia.emu.nes.config;

/**
 * Holds app-wide constants; NesEmuAPIConfig appends GAME_ID to its request paths.
 */
public class ApplicationConfig {
    // Log Tag
    public static final String TAG = ApplicationConfig.class.getSimpleName();

    // GameId Related
    public static final String GAME_ID = "1";
}
