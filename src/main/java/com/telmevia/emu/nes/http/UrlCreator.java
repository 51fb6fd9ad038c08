/*
 * Builds a full request address by putting the configured host in front of an API path.
 */
package com.telmevia.emu.nes.http;

import com.telmevia.emu.nes.config.NesEmuAPIConfig;

public class UrlCreator {

    public static String createUrl(String api) {
        return NesEmuAPIConfig.HOST_URL + api;
    }
}
