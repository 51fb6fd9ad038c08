/*
 * Drives the start-page activity under Robolectric and checks it through its view tree and its two
 * JavaScript bridge objects, which the helpers at the end reach by child position and by interface
 * name. The tests cover the page and loading label shown at start, when the game box activity is
 * opened, the details the bridge reports, the download, install or launch of an outside package
 * through moreGame, and how keys reach the page. Download tests use a local server from
 * TestSupport and wait on the main looper with idle.
 */
package com.beldato;

import static com.telmevia.emu.nes.TestSupport.idle;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.telmevia.emu.nes.TestSupport;

import apiserver.ApiServer;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.attribute.PosixFilePermission;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Compared exactly, so the activity is expected to load this address with no further
     * parameters, both at start and on an R1 reload.
     */
    private static final String START_PAGE = "http://game.example/sdkStartPage.html?namepackage=com.telmevia.emu.nes.mario.box";

    @Test
    public void startShowsStartPageUnderLoadingText() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        assertEquals(START_PAGE, shadowOf(webView(activity)).getLastLoadedUrl());
        assertEquals(View.VISIBLE, overlay(activity).getVisibility());
        assertTrue(overlay(activity).getText().toString().startsWith("游 戏 启 动 中"));
    }

    @Test
    public void gameBoxOpensOnRestartAndAfterSixSecondsUnlessThePageLoaded() throws Exception {
        // This instance never reports a load, so only its restart and its six-second timer can
        // open the game box.
        ActivityController<MainActivity> unloaded = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity loaded = Robolectric.setupActivity(MainActivity.class);
        // Reporting both the page load and the ajax load counts as loaded, so this instance's own
        // timer is expected to open nothing.
        bridge(loaded).loadOk();
        bridge(loaded).ajaxLoadOk();
        // Started activities are recorded for the whole app, so reading them through the loaded
        // instance also catches the one the restarted instance opens.
        unloaded.pause().stop().restart();
        assertEquals(com.telmevia.emu.nes.activity.main.MainActivity.class.getName(),
                shadowOf(loaded).getNextStartedActivity().getComponent().getClassName());
        // Exactly one start so far: the restart opened the box once and the loaded instance opened
        // nothing.
        assertNull(shadowOf(loaded).getNextStartedActivity());

        // Sleeps six and a half seconds of real time, past the six-second timer, after which one
        // more start is expected from the unloaded instance only.
        Thread.sleep(6500);
        assertEquals(com.telmevia.emu.nes.activity.main.MainActivity.class.getName(),
                shadowOf(loaded).getNextStartedActivity().getComponent().getClassName());
        assertNull(shadowOf(loaded).getNextStartedActivity());
    }

    @Test
    public void bridgeReportsLoadGameInfoAndGugu() throws Exception {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        MainActivity.MyJavaScriptInterface bridge = bridge(activity);
        bridge.loadOk();
        // The label is checked only after 20 ms of main looper time, so hiding it may happen on
        // the main thread rather than within loadOk itself.
        idle(20);
        assertEquals(View.GONE, overlay(activity).getVisibility());

        // getThisGameInfo returns a JSON string with this app's name, package name and version
        // details, parsed here so that each field can be checked.
        JSONObject info = new JSONObject(bridge.getThisGameInfo());
        assertEquals("NES 游戏盒", info.getString("name"));
        assertEquals("com.telmevia.emu.nes.mario.box", info.getString("packageName"));
        assertEquals("1.0", info.getString("versionName"));
        assertEquals(1, info.getInt("versionCode"));
        // The SDK version comes back as the string 2, not as a number.
        assertEquals("2", bridge.getSdkVersionCode());

        // Answered from the installed packages, so it turns true once TestSupport.installApp
        // registers the package with a launcher activity.
        assertFalse(bridge.isHasGugu());
        TestSupport.installApp("com.gugugame.gugu");
        assertTrue(bridge.isHasGugu());
    }

    @Test
    public void moreGameDownloadsAndInstallsGuguOrStartsItWhenInstalled() throws Exception {
        ApiServer server = TestSupport.startServer();
        // 100000 bytes with a nonzero last byte, so the byte comparison below fails unless the
        // whole file arrived.
        byte[] apk = new byte[100000];
        apk[99999] = 7;
        String url = server.putFile("gugu.apk", apk);
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        MainActivity.MyJavaScriptInterface bridge = bridge(activity);
        // Makes the package manager read the expected download path, in external storage and named
        // after the size argument, as an archive of the gugu package, so the download counts as
        // the right app.
        TestSupport.archive(Environment.getExternalStorageDirectory().getPath() + "/gugugame100000.apk", "com.gugugame.gugu");

        // The second argument becomes part of the file name: gugugame, then 100000, then .apk, as
        // checked below.
        bridge.moreGame(url, "100000");
        // The install intent comes from a download that runs off the main thread, so this polls up
        // to 5 s for it.
        Intent install = TestSupport.nextStartedActivity(activity);
        server.stop();
        // Progress reads 1.0 once all 100000 bytes have arrived.
        assertEquals(1.0f, bridge.getProgress(), 0f);
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        File file = new File(install.getData().getPath());
        assertEquals("gugugame100000.apk", file.getName());
        assertArrayEquals(apk, Files.readAllBytes(file.toPath()));
        // The server is stopped by now, so this second install can only come from the file already
        // saved.
        bridge.moreGame(url, "100000");
        assertEquals(install.getData(), shadowOf(activity).getNextStartedActivity().getData());

        // With the package installed, moreGame is expected to launch it instead of downloading;
        // the started intent names that package.
        TestSupport.installApp("com.gugugame.gugu");
        bridge.moreGame(url, "100000");
        assertEquals("com.gugugame.gugu", shadowOf(activity).getNextStartedActivity().getPackage());
    }

    @Test
    public void moreGameIntoFilesDirInstallsOnlyGuguKeepsTheFolderPrivateAndRetriesAfterAFailure() throws Exception {
        ApiServer server = TestSupport.startServer();
        String url = server.putFile("gugu.apk", new byte[100000]);
        // external storage that can't be written sends the download to the files dir
        ShadowEnvironment.setExternalStorageDirectory(Paths.get("/dev/null/sdcard"));
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        // Expected download location in the files dir, named after the size argument 200000.
        File apk = new File(activity.getFilesDir(), "gugugame200000.apk");

        // the page overstates the size; the download is not the gugu app, so it is dropped
        bridge(activity).moreGame(url, "200000");
        // Gives the download a second to finish; no archive info exists for this path yet, so the
        // file is expected to be gone with no install started.
        idle(1000);
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertFalse(apk.exists());

        // From here on the package manager reads that file as the gugu package, so the next
        // download is expected to be kept and installed.
        TestSupport.archive(apk.getPath(), "com.gugugame.gugu");
        bridge(activity).moreGame(url, "200000");
        assertEquals(apk.getPath(), TestSupport.nextStartedActivity(activity).getData().getPath());
        idle(500);
        server.stop();
        // Progress reaches 1.0 although the page stated 200000 bytes and only 100000 arrived, so
        // progress here is expected to be measured against the download itself.
        assertEquals(1.0f, bridge(activity).getProgress(), 0f);
        // Only the others-write bit of the files dir is checked; the read bits may be anything.
        assertFalse(Files.getPosixFilePermissions(activity.getFilesDir().toPath()).contains(PosixFilePermission.OTHERS_WRITE));
    }

    @Test
    public void keysGoToThePageR1ReloadsAndBackAsksAgain() throws Exception {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        // JavaCallJs is reached by reflection with setAccessible, since the test does not name its
        // class.
        Object javaCallJs = shadowOf(webView(activity)).getJavascriptInterface("JavaCallJs");
        Method setCallback = javaCallJs.getClass().getMethod("SetKeyCallbackFunction", String.class);
        setCallback.setAccessible(true);
        setCallback.invoke(javaCallJs, "onKey");

        // A key press becomes a javascript: address that calls the named callback with the key
        // code, 19 for DPAD_UP, and 0, the value of ACTION_DOWN.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_UP));
        assertEquals("javascript:onKey('19','0');", shadowOf(webView(activity)).getLastLoadedUrl());
        // R1 is acted on when it is released and reloads the start page instead of reaching the
        // callback.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BUTTON_R1));
        assertEquals(START_PAGE, shadowOf(webView(activity)).getLastLoadedUrl());

        // A single Back press only shows the exit prompt, and the activity keeps running.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals("再按一次退出程序", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
    }

    /**
     * The layout's root is the first child of the content view; its own first child holds the web
     * view and, second, the loading label.
     */
    private static ViewGroup page(MainActivity activity) {
        ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
        return (ViewGroup) ((ViewGroup) content.getChildAt(0)).getChildAt(0);
    }

    private static WebView webView(MainActivity activity) {
        return (WebView) page(activity).getChildAt(0);
    }

    private static TextView overlay(MainActivity activity) {
        return (TextView) page(activity).getChildAt(1);
    }

    /**
     * The bridge that the page calls into is registered under the name JsCallJava.
     */
    private static MainActivity.MyJavaScriptInterface bridge(MainActivity activity) {
        return (MainActivity.MyJavaScriptInterface) shadowOf(webView(activity)).getJavascriptInterface("JsCallJava");
    }
}
