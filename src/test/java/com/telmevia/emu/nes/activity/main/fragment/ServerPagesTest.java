/*
 * Runs the game box's recommend and buy pages in Robolectric against a local ApiServer. setUp
 * fills the server with eleven games, ids 1 to 11, each with a 10x10 PNG and the bytes "apk N",
 * and tearDown stops it. Each test opens MainActivity and idles so the page's HTTP replies come
 * back. It then checks the recommend pager's grids, the intents started when a game is clicked and
 * the files left in the cache, or the buy page's bitmap.
 */
package com.telmevia.emu.nes.activity.main.fragment;

import static com.telmevia.emu.nes.TestSupport.idle;
import static com.telmevia.emu.nes.TestSupport.nextStartedActivity;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.widget.GridView;

import com.telmevia.emu.nes.TestSupport;
import com.telmevia.emu.nes.activity.main.MainActivity;
import com.telmevia.emu.nes.bean.RecommendGameInfoBean;
import com.telmevia.emu.nes.mario.box.R;
import com.telmevia.emu.nes.widget.imageview.SimpleNetworkImageView;

import apiserver.ApiServer;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The game box's recommend and buy pages against the API server replacement.
 */
@RunWith(RobolectricTestRunner.class)
public class ServerPagesTest {

    private ApiServer mServer;

    @Before
    public void setUp() throws Exception {
        // Games added after the server is running are still served, because ApiServer's handler
        // reads its catalogue maps on every request.
        mServer = TestSupport.startServer();
        for (int id = 1; id <= 11; id++) {
            // The recommend test depends on there being 11 games, so that 8 + 2 items remain once
            // one is left out.
            mServer.addGame(id, "游戏" + id, "com.example.game" + id, TestSupport.png(10, 10), ("apk " + id).getBytes());
        }
    }

    @After
    public void tearDown() {
        // Stops the listener with no delay; each test gets a fresh server from setUp.
        mServer.stop();
    }

    @Test
    public void recommendPageListsTheOtherGamesEightAPage() throws Exception {
        ViewPager pager = (ViewPager) open(R.id.ibtn_recommend).findViewById(R.id.vp_games);
        // suggest.php leaves out the game whose id equals the refid query. The expected names show
        // game 1 is the one left out, so 10 games remain, and at eight a grid the adapter reports
        // 2 pages.
        assertEquals(2, pager.getAdapter().getCount());
        List<String> names = new ArrayList<String>();
        for (int page = 0; page < 2; page++) {
            GridView grid = (GridView) pager.getChildAt(page);
            assertEquals(page == 0 ? 8 : 2, grid.getAdapter().getCount());
            for (int i = 0; i < grid.getAdapter().getCount(); i++) {
                names.add(((RecommendGameInfoBean) grid.getAdapter().getItem(i)).getName());
            }
        }
        // The order follows the server's TreeMap of integer ids, so 游戏10 and 游戏11 come after 游戏9,
        // not after 游戏1 as a string sort would put them.
        assertEquals("[游戏2, 游戏3, 游戏4, 游戏5, 游戏6, 游戏7, 游戏8, 游戏9, 游戏10, 游戏11]", names.toString());
    }

    @Test
    public void recommendPageFillsWhenTheGamesArriveWhileItShows() throws Exception {
        // A second server with no games answers the activity's first requests, so the recommend
        // page starts out empty.
        ApiServer empty = TestSupport.startServer();
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        idle(2000);
        empty.stop();
        // Pointing http.proxyPort at mServer sends later requests there. ApiServer reads only the
        // path and query of a proxied URI, so the host the app names does not matter.
        System.setProperty("http.proxyPort", String.valueOf(mServer.getPort()));
        // the page asks again when it shows with no games, and the games arrive while it shows
        activity.findViewById(R.id.ibtn_recommend).requestFocus();
        idle(1000);
        ViewPager pager = (ViewPager) activity.findViewById(R.id.vp_games);
        // Page two holding 2 games shows that the full list of 10 was loaded after the page was
        // already showing.
        assertEquals(2, ((GridView) pager.getChildAt(1)).getAdapter().getCount());
    }

    @Test
    public void clickedGameLaunchesWhenInstalledElseDownloadsAndInstallsOrCancels() throws Exception {
        // Game 2 counts as installed, so clicking it launches the game rather than downloading it.
        TestSupport.installApp("com.example.game2");
        MainActivity activity = open(R.id.ibtn_recommend);
        // The first grid holds games 2 to 9, so child i is game i + 2: child 2 is game 4, child 1
        // is game 3, child 3 is game 5 and child 0 is game 2.
        GridView grid = (GridView) ((ViewPager) activity.findViewById(R.id.vp_games)).getChildAt(0);

        grid.getChildAt(2).findViewById(R.id.img_mask).performClick();
        // Game 4 is not installed, so the click downloads it. apkFile registers the download path
        // under the listed package, com.example.game4, so the archive is accepted and an install
        // intent follows.
        File apk = apkFile(4, "com.example.game4");
        Intent install = nextStartedActivity(activity);
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals(apk.getPath(), install.getData().getPath());
        assertArrayEquals("apk 4".getBytes(), Files.readAllBytes(apk.toPath()));

        // holding the progress bar's lock stops the next download at its first update, so that
        // the cancel lands during it
        AlertDialog progress = ShadowAlertDialog.getLatestAlertDialog();
        synchronized (progress.findViewById(android.R.id.progress)) {
            grid.getChildAt(1).findViewById(R.id.img_mask).performClick();
            progress.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
            // The main looper runs while the lock is still held, so the cancel takes effect before
            // the download thread can get past its first progress update.
            shadowOf(Looper.getMainLooper()).idle();
        }
        idle(1000);
        // No install and no launch was started, and the partly downloaded game 3 file was removed.
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertFalse(apkFile(3, "com.example.game3").exists());

        // an archive that is not the listed game is dropped
        File other = apkFile(5, "com.example.other");
        grid.getChildAt(3).findViewById(R.id.img_mask).performClick();
        idle(1000);
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertFalse(other.exists());

        grid.getChildAt(0).findViewById(R.id.img_mask).performClick();
        // An installed game starts an intent aimed at its package, and the game box then finishes
        // itself.
        assertEquals("com.example.game2", nextStartedActivity(activity).getPackage());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void buyPageShowsTheServedPicture() throws Exception {
        mServer.setBuyPicture(TestSupport.png(30, 20));
        SimpleNetworkImageView picture = (SimpleNetworkImageView) open(R.id.ibtn_buy).findViewById(R.id.img_buy);
        // the page asks for the picture once it is laid out; wait up to 5 s for the reply
        Bitmap shown = ((BitmapDrawable) picture.getDrawable()).getBitmap();
        // The loop ends early once the served 30 px width shows; until then the drawable holds
        // another bitmap. If the width never reaches 30, the asserts below fail.
        for (int i = 0; i < 250 && shown.getWidth() != 30; i++) {
            idle(20);
            shown = ((BitmapDrawable) picture.getDrawable()).getBitmap();
        }
        assertEquals(30, shown.getWidth());
        assertEquals(20, shown.getHeight());
    }

    /**
     * The file that a game downloads to, read by the package manager as packageName.
     */
    private File apkFile(int id, String packageName) {
        File apk = new File(RuntimeEnvironment.getApplication().getCacheDir(), (mServer.getUrl() + "files/game" + id + ".apk").hashCode() + ".apk");
        TestSupport.archive(apk.getPath(), packageName);
        return apk;
    }

    /**
     * Opens the game box, lets its requests come back, then focuses a page's button.
     */
    private static MainActivity open(int buttonId) throws InterruptedException {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        // The 2000 ms lets the start-up requests return before the page button is focused; the 500
        // ms after lets the focused page update.
        idle(2000);
        activity.findViewById(buttonId).requestFocus();
        idle(500);
        return activity;
    }
}
