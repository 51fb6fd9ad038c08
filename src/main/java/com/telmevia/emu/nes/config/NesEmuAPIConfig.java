package com.telmevia.emu.nes.config;

/**
 * Holds relative API paths that are meant to follow HOST_URL; the suggest and update paths carry
 * GAME_ID as a query value.
 */
public class NesEmuAPIConfig {
    // Host
    public static final String HOST_URL = "http://game.example/";

    // APIs
    public static final String SUGGEST = "suggest.php?refid=" + ApplicationConfig.GAME_ID;
    public static final String BUY = "buy.php";
    public static final String UPDATE = "update.php?id=" + ApplicationConfig.GAME_ID;
}
