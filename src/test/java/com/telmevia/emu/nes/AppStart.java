/*
 * Walks the app with the sample catalogue served locally: the start page, the game box opened by
 * its timer, each menu page in turn, then the emulator started by the Start button. After each
 * step it prints the visible views of that window as indented lines of text.
 */
package com.telmevia.emu.nes;

import static com.telmevia.emu.nes.TestSupport.idle;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.androidemu.nes.EmulatorActivity;
import com.telmevia.emu.nes.activity.main.MainActivity;
import com.telmevia.emu.nes.mario.box.R;

import apiserver.ApiServer;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The README's start command: launches the manifest's launcher activity under Robolectric with
 * the replacement API server running, and prints what the screens show. It asserts nothing.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        // Serves the entries of the sample catalogue file, read relative to the working directory,
        // and sends the app's requests to that server.
        ApiServer server = TestSupport.serve(ApiServer.load(new File("stubs/apiserver/sample-catalogue.properties")));

        Activity start = Robolectric.setupActivity(com.beldato.MainActivity.class);
        print("Start page (com.beldato.MainActivity)", start);
        System.out.println("(the page reports nothing here, so the game box opens after 6 s)");
        Thread.sleep(6500);
        // The game box intent is taken from the application's record of started activities and
        // used to build the box activity.
        Intent openGame = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        MainActivity box = Robolectric.buildActivity(MainActivity.class, openGame).setup().get();
        // Two seconds of main looper time let the catalogue and update replies arrive before
        // anything is printed.
        idle(2000);
        print("Game box, start page", box);
        // An update dialog, shown only when the server offers a newer version, is printed and
        // closed so that it does not cover the pages that follow.
        AlertDialog update = ShadowAlertDialog.getLatestAlertDialog();
        if (update != null && update.isShowing()) {
            System.out.println("Update dialog: " + shadowOf(update).getMessage());
            update.dismiss();
        }
        // Each button switches the shown page when it gains focus, so focusing it and idling for a
        // second is enough before printing its page.
        int[] buttons = {R.id.ibtn_buy, R.id.ibtn_recommend, R.id.ibtn_settings};
        for (int id : buttons) {
            box.findViewById(id).requestFocus();
            idle(1000);
            print("Game box, " + box.getResources().getResourceEntryName(id) + " page", box);
        }
        // Focus returns to Start before the click, so that its page is shown again.
        box.findViewById(R.id.ibtn_start).requestFocus();
        idle(300);
        box.findViewById(R.id.ibtn_start).performClick();
        Intent game = shadowOf(box).getNextStartedActivity();
        // Builds the emulator activity from the intent that Start sent, to print its first screen.
        print("Emulator after Start", Robolectric.buildActivity(EmulatorActivity.class, game).setup().get());
        server.stop();
    }

    private static void print(String title, Activity activity) {
        System.out.println("== " + title);
        print(activity.getWindow().getDecorView(), "  ");
    }

    private static void print(View view, String indent) {
        // Views that are not visible are skipped together with all their children.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Only ids whose top byte is 0x7f, the app's own resource package, are looked up by name;
        // for example 0x7f0a0012 >>> 24 is 0x7f, while framework and generated ids print no name.
        String name = view.getId() > 0 && (view.getId() >>> 24) == 0x7f ? view.getResources().getResourceEntryName(view.getId()) : "";
        if (view instanceof WebView) {
            System.out.println(indent + "web page " + shadowOf((WebView) view).getLastLoadedUrl());
        } else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(indent + "text \"" + ((TextView) view).getText().toString().replace("\n", " / ") + "\"");
        } else if (view instanceof ImageView && !name.isEmpty()) {
            System.out.println(indent + "image " + name + (view.isFocused() ? " (focused)" : "")
                    + (((ImageView) view).getDrawable() != null ? " showing a picture" : ""));
        }
        // Children print with the same indent as their parent, so the output is a flat list of
        // views.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent);
            }
        }
    }
}
