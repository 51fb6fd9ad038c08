package com.telmevia.emu.nes.mario.box;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
