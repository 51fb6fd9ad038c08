/*
 * Creates the app-wide Volley request queue and image loader as soon as the app process starts.
 */
package com.telmevia.emu.nes;

import android.app.Application;

import com.telmevia.emu.nes.http.RequestManager;

public class NesEmuApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        RequestManager.init(this);
    }
}
