/*
 * Stand-in for the NES emulator engine's activity, which can't be had here. It runs no game:
 * it opens the ROM file named by its intent's data and shows that it has it (path and size).
 */
package com.androidemu.nes;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import java.io.File;

public class EmulatorActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView text = new TextView(this);
        File rom = new File(getIntent().getData().getPath());
        if (rom.isFile()) {
            text.setText("ROM " + rom.getPath() + " (" + rom.length() + " bytes)");
        } else {
            text.setText("ROM not found: " + rom.getPath());
        }
        setContentView(text);
    }
}
