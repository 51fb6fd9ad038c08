/*
 * Robolectric tests for the game box activity: the Start button copying the bundled ROM and
 * launching the emulator, finishing when the copy fails, pages sliding in as menu buttons gain
 * focus, connecting a discovered gamepad over Bluetooth, and an update that is downloaded and
 * installed only when its signatures match. Each test gets a fresh local server from TestSupport,
 * which is stopped afterwards. The helpers wait on the main looper, read the shown fragment from
 * layout_frame and set up the package manager's answers for the update file.
 */
package com.telmevia.emu.nes.activity.main;

import static com.telmevia.emu.nes.TestSupport.idle;
import static com.telmevia.emu.nes.TestSupport.nextStartedActivity;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.animation.Animation;
import android.view.animation.Transformation;

import com.androidemu.nes.EmulatorActivity;
import com.telmevia.emu.nes.TestSupport;
import com.telmevia.emu.nes.activity.main.fragment.buy.BuyFragment;
import com.telmevia.emu.nes.activity.main.fragment.recommend.RecommendFragment;
import com.telmevia.emu.nes.activity.main.fragment.start.StartFragment;
import com.telmevia.emu.nes.mario.box.R;

import apiserver.ApiServer;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.UUID;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private ApiServer mServer;

    @Before
    public void setUp() throws Exception {
        // Started before each test so that the requests the activity makes during setup reach a
        // running server holding nothing from earlier tests.
        mServer = TestSupport.startServer();
    }

    @After
    public void tearDown() {
        mServer.stop();
    }

    @Test
    public void menuStaysOpenAndStartLaunchesEmulatorOnCopiedRom() throws Exception {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        assertFalse(activity.isFinishing());
        // The Start button holds focus at launch, which is why the start page is the one shown.
        assertTrue(activity.findViewById(R.id.ibtn_start).isFocused());
        assertTrue(page(activity) instanceof StartFragment);

        activity.findViewById(R.id.ibtn_start).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(EmulatorActivity.class.getName(), intent.getComponent().getClassName());
        // The ROM copy is expected in the app's data folder, the parent of the files dir, not in
        // the files dir itself.
        File rom = new File(intent.getData().getPath());
        assertEquals(activity.getFilesDir().getParent(), rom.getParent());
        InputStream asset = activity.getAssets().open("rom.nes");
        // The copy must match the asset byte for byte.
        assertArrayEquals(asset.readAllBytes(), Files.readAllBytes(rom.toPath()));
        // Launching the emulator also finishes this activity.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void romCopyFailureShowsStorageToastAndFinishes() {
        // a folder in the way of the copy makes it fail
        File dataDir = RuntimeEnvironment.getApplication().getFilesDir().getParentFile();
        // mkdirs makes rom.nes a directory in the data folder, the path the ROM copy writes to.
        assertTrue(new File(dataDir, "rom.nes").mkdirs());
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        // The storage error toast shows during setup, with no click, and only the start of its
        // text is compared.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("读写错误，存储空间可能不足"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void focusedButtonSlidesItsPageInFromItsSideAndBackFinishes() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        // The buy and recommend pages enter from the right, with a positive starting offset, and
        // the start page enters from the left.
        assertTrue(focus(activity, R.id.ibtn_buy) instanceof BuyFragment);
        assertTrue(enteringFromX(page(activity)) > 0);

        assertTrue(focus(activity, R.id.ibtn_recommend) instanceof RecommendFragment);
        assertTrue(enteringFromX(page(activity)) > 0);

        assertTrue(focus(activity, R.id.ibtn_start) instanceof StartFragment);
        assertTrue(enteringFromX(page(activity)) < 0);

        // Unlike the start-page activity, a single Back press here finishes at once.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void discoveredGamepadGetsConnectedRfcommSocket() throws Exception {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // Setup is expected to have turned Bluetooth on and started discovery.
        assertTrue(adapter.isEnabled());
        assertTrue(adapter.isDiscovering());

        BluetoothDevice other = found(activity, "00:11:22:33:44:55", "Other Pad");
        // the stand-in hands every RFCOMM socket out as one shared object
        assertFalse(other.createRfcommSocketToServiceRecord(UUID.randomUUID()).isConnected());
        // Only after a device with this name is found is the socket connected, so these two checks
        // must run in this order.
        BluetoothDevice pad = found(activity, "00:11:22:33:44:66", "8Bitdo FC30 GamePad");
        assertTrue(pad.createRfcommSocketToServiceRecord(UUID.randomUUID()).isConnected());
    }

    @Test
    public void newerVersionAsksAndInstallsAnUpdateWithTheSameSignatures() throws Exception {
        // The server offers an update with this message and file; a second argument of 2, above
        // the installed version code 1, is expected to bring the dialog, while 0 in the next test
        // is not.
        mServer.addVersion(1, 2, "发现新版本", "new build".getBytes());
        // The installed app gets this signature, which the downloaded archive has to match.
        setSignatures("aa11");
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        // Registers the expected download path as an archive of this app with the same signature.
        File apk = archiveOf(activity, "aa11");
        AlertDialog dialog = updateDialog();
        assertEquals("发现新版本", shadowOf(dialog).getMessage());

        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The download starts after the click, so this waits up to 5 s for the install intent.
        Intent install = nextStartedActivity(activity);
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals(Uri.fromFile(apk), install.getData());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The saved file holds exactly the bytes that the server served.
        assertArrayEquals("new build".getBytes(), Files.readAllBytes(apk.toPath()));
    }

    @Test
    public void noDialogForOlderVersionAndOtherSignaturesDeleteTheDownload() throws Exception {
        mServer.addVersion(1, 0, "旧版本", "old build".getBytes());
        Robolectric.setupActivity(MainActivity.class);
        assertNull(updateDialog());

        mServer.addVersion(1, 2, "发现新版本", "foreign build".getBytes());
        setSignatures("aa11");
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        // The archive carries a different signature, so after the download no install is expected
        // and the file is expected to be deleted.
        File apk = archiveOf(activity, "bb22");
        updateDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // nextStartedActivity waits its full 5 s before returning null, which gives the download
        // time to finish and be removed.
        assertNull(nextStartedActivity(activity));
        assertFalse(apk.exists());
    }

    /**
     * Focuses the button, then runs the main looper's tasks one by one until the page changes,
     * so that its slide-in animation is still set.
     */
    private static Fragment focus(MainActivity activity, int buttonId) {
        // Runs pending main looper work first, so the page recorded as shown is the settled one.
        shadowOf(Looper.getMainLooper()).idle();
        Fragment shown = page(activity);
        activity.findViewById(buttonId).requestFocus();
        // Stops as soon as the fragment changes; the cap of ten keeps the loop finite when focus
        // changes nothing, and the old page is then returned.
        for (int i = 0; i < 10 && page(activity) == shown; i++) {
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        return page(activity);
    }

    private static Fragment page(MainActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.layout_frame);
    }

    /**
     * Where the page's slide-in animation starts, left of its place (negative) or right of it.
     */
    private static float enteringFromX(Fragment page) {
        Animation animation = page.getView().getAnimation();
        // Gives the animation a 100 by 100 view and parent, so that an offset given relative to
        // either size resolves to pixels.
        animation.initialize(100, 100, 100, 100);
        Transformation transformation = new Transformation();
        // Samples at the start time, so the matrix holds the starting offset; a slide starting one
        // full width to the right would give 100.
        animation.getTransformation(animation.getStartTime(), transformation);
        float[] values = new float[9];
        transformation.getMatrix().getValues(values);
        // MTRANS_X is the horizontal translation entry of the 3x3 matrix.
        return values[Matrix.MTRANS_X];
    }

    private static BluetoothDevice found(MainActivity activity, String address, String name) {
        BluetoothDevice device = ShadowBluetoothDevice.newInstance(address);
        shadowOf(device).setName(name);
        // Sends the found-device broadcast that the activity listens for during discovery, then
        // idles so that its receiver runs.
        activity.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
        shadowOf(Looper.getMainLooper()).idle();
        return device;
    }

    private static AlertDialog updateDialog() throws InterruptedException {
        // Polls up to 100 times, 20 ms each, about 2 s in all, and returns null if no dialog has
        // appeared.
        for (int i = 0; i < 100 && ShadowAlertDialog.getLatestAlertDialog() == null; i++) {
            idle(20);
        }
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static void setSignatures(String signature) {
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        // Changes the signatures of the installed package record in place, so the app sees them
        // when it compares them with the download.
        PackageInfo installed = shadowOf(pm).getInternalMutablePackageInfo(RuntimeEnvironment.getApplication().getPackageName());
        installed.signatures = new Signature[]{new Signature(signature)};
    }

    /**
     * The file that the update downloads to, read by the package manager as this app signed so.
     */
    private File archiveOf(MainActivity activity, String signature) {
        String url = mServer.getUrl() + "files/update1.apk";
        // Named after the address's hash code in the cache dir, where the update download is
        // expected to be written.
        File apk = new File(activity.getCacheDir(), url.hashCode() + ".apk");
        TestSupport.archive(apk.getPath(), activity.getPackageName()).signatures = new Signature[]{new Signature(signature)};
        return apk;
    }
}
