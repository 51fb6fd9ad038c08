/*
 * Hosts the emulator launcher. On creation it copies the bundled ROM asset to app storage, builds
 * the intent that opens it in EmulatorActivity, stacks four fragments and starts their data
 * requests plus an app update check, then registers a Bluetooth discovery receiver and starts
 * discovery. Four image buttons act as tabs: focusing one swaps in the fragment at index tag - 1,
 * sliding in a direction chosen by comparing its tag with the one shown before, and clicking the
 * start button launches the game. When the server reports a higher version code, the update check
 * shows a prompt; accepting it downloads the APK on a worker thread, and the file goes to the
 * installer only if it carries this package's name and signatures.
 */
package com.telmevia.emu.nes.activity.main;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.androidemu.nes.EmulatorActivity;
import com.baidu.mobstat.StatService;
import com.telmevia.emu.nes.activity.main.fragment.buy.BuyFragment;
import com.telmevia.emu.nes.activity.main.fragment.recommend.RecommendFragment;
import com.telmevia.emu.nes.activity.main.fragment.setting.SettingFragment;
import com.telmevia.emu.nes.activity.main.fragment.start.StartFragment;
import com.telmevia.emu.nes.config.NesEmuAPIConfig;
import com.telmevia.emu.nes.http.RequestManager;
import com.telmevia.emu.nes.http.UrlCreator;
import com.telmevia.emu.nes.mario.box.R;
import com.telmevia.util.FileUtil;
import com.telmevia.util.helper.android.content.pm.PackageManagerHelper;
import com.telmevia.util.helper.android.widget.ToastHelper;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.UUID;

import org.json.JSONObject;

public class MainActivity extends FragmentActivity implements View.OnClickListener, View.OnFocusChangeListener {

    public static final String TAG = MainActivity.class.getSimpleName();
    /**
     * Asset name of the bundled ROM, which initData copies out and the emulator opens.
     */
    private static final String ROM_NAME = "rom.nes";

    private Uri mRomUri;
    private Intent mIntent_GoTo;

    /**
     * 1-based tag of the tab whose fragment is shown. It is 0 until the first focus change, so the
     * first tab always slides in from the right.
     */
    private int mCurrentFragmentPosition;
    /**
     * True from onSaveInstanceState until the next onResume. While it is set, onFocusChange
     * commits no transaction, because committing after state is saved throws
     * IllegalStateException.
     */
    private boolean mIsSaveInstanceState;

    /**
     * Indexed by tag - 1 in the order start, buy, recommend, setting, matching tags 1 to 4 set in
     * initData.
     */
    private Fragment[] mFragments;

    private FragmentManager mFragmentManager;
    /**
     * Holds only the latest transaction; a new one is begun for every commit because a committed
     * transaction cannot be reused.
     */
    private FragmentTransaction mFragmentTransaction;

    private StartFragment mStartFragment;
    private BuyFragment mBuyFragment;
    private RecommendFragment mRecommendFragment;
    private SettingFragment mSettingFragment;

    private ImageView mStartIBtn;
    private ImageView mBuyIBtn;
    private ImageView mRecommendIBtn;
    private ImageView mSettingsIBtn;

    private JsonObjectRequest mUpdateInfoDataRequest;
    private RequestUpdateInfoDataListener mRequestUpdateInfoDataListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        StatService.setDebugOn(false);
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        initUI();
        // initData uses the views and fragments that initUI creates, so it must come after it.
        initData();
        initReceiver();
        openBluetooth();
    }

    @Override
    protected void onResume() {
        super.onResume();
        StatService.onResume(this);
        // Clears the saved-state flag so that focus changes can swap fragments again.
        mIsSaveInstanceState = false;
    }

    @Override
    protected void onPause() {
        super.onPause();
        StatService.onPause(this);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        mIsSaveInstanceState = true;
    }

    private void initUI() {
        setContentView(R.layout.activity_main);
        mFragmentManager = getSupportFragmentManager();

        mStartIBtn = (ImageView) findViewById(R.id.ibtn_start);
        mBuyIBtn = (ImageView) findViewById(R.id.ibtn_buy);
        mRecommendIBtn = (ImageView) findViewById(R.id.ibtn_recommend);
        mSettingsIBtn = (ImageView) findViewById(R.id.ibtn_settings);

        mStartFragment = StartFragment.newInstance();
        mBuyFragment = BuyFragment.newInstance();
        mRecommendFragment = RecommendFragment.newInstance();
        mSettingFragment = SettingFragment.newInstance();
        mFragments = new Fragment[]{mStartFragment, mBuyFragment, mRecommendFragment, mSettingFragment};
    }

    private void initData() {
        try {
            // Copies the ROM asset into the app data directory, the parent of getFilesDir(). The
            // returned path is then parsed into the Uri that the emulator intent carries.
            mRomUri = Uri.parse(FileUtil.copyAssetsFileToFile(this, ROM_NAME, getFilesDir().getParent()));
        } catch (IOException e) {
            e.printStackTrace();
            ToastHelper.showNewToast(this, "读写错误，存储空间可能不足，请保留足够的存储空间后重新启动应用", true);
            // Without a ROM copy there is nothing to launch, so the screen closes and the rest of
            // initData is skipped.
            finish();
            return;
        }

        mIntent_GoTo = new Intent(Intent.ACTION_VIEW, mRomUri, this, EmulatorActivity.class);
        // Replaces from the last fragment down to index 0, so the start fragment is the one left
        // in the frame. Each commit is scheduled rather than run at once.
        for (int i = mFragments.length - 1; i >= 0; i--) {
            mFragmentTransaction = mFragmentManager.beginTransaction();
            mFragmentTransaction.replace(R.id.layout_frame, mFragments[i]);
            mFragmentTransaction.commit();
        }

        mRecommendFragment.requestGameInfoData();
        mBuyFragment.requestBuyInfoData();
        requestUpdateInfoData();

        // Focus goes to the start button before any focus listener is attached, so this neither
        // calls onFocusChange nor starts a second transaction.
        mStartIBtn.requestFocus();
        mStartIBtn.requestFocusFromTouch();

        mStartIBtn.setOnFocusChangeListener(this);
        mBuyIBtn.setOnFocusChangeListener(this);
        mRecommendIBtn.setOnFocusChangeListener(this);
        mSettingsIBtn.setOnFocusChangeListener(this);

        mStartIBtn.setOnClickListener(this);
        mBuyIBtn.setOnClickListener(this);
        mRecommendIBtn.setOnClickListener(this);
        mSettingsIBtn.setOnClickListener(this);

        // Tags are 1-based tab positions. onFocusChange uses them both as the fragment index plus
        // one and to pick the slide direction.
        mStartIBtn.setTag(1);
        mBuyIBtn.setTag(2);
        mRecommendIBtn.setTag(3);
        mSettingsIBtn.setTag(4);
    }

    private void initReceiver() {
        IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
        // BluetoothReceiver gets only ACTION_FOUND broadcasts, which come from the discovery
        // started in openBluetooth.
        registerReceiver(new BluetoothReceiver(), filter);
    }

    private void openBluetooth() {
        BluetoothAdapter mAdapter = BluetoothAdapter.getDefaultAdapter();
        // Turns the adapter on and begins discovery; each device found arrives at
        // BluetoothReceiver.
        mAdapter.enable();
        mAdapter.startDiscovery();
    }

    /**
     * Opens the copied ROM in EmulatorActivity and finishes this screen, so going back from the
     * emulator does not return here.
     */
    private void startGame() {
        startActivity(mIntent_GoTo);
        this.finish();
    }

    /**
     * Shows mFragments[tag - 1], with the new fragment entering from the right and the old one
     * leaving to the left; used when moving to a higher tag. Example: going from tab 1 to tab 3
     * replaces the frame with mFragments[2].
     */
    private void startFragmentTransactionFromRightToLeft(int tag) {
        mFragmentTransaction = mFragmentManager.beginTransaction();
        mFragmentTransaction.setCustomAnimations(R.anim.main_fragment_entry_right, R.anim.main_fragment_exit_left);
        mFragmentTransaction.replace(R.id.layout_frame, mFragments[tag - 1]);
        mFragmentTransaction.commit();
    }

    /**
     * Mirror of the method above, used when moving to a lower tag: the new fragment enters from
     * the left and the old one leaves to the right.
     */
    private void startFragmentTransactionFromLeftToRight(int tag) {
        mFragmentTransaction = mFragmentManager.beginTransaction();
        mFragmentTransaction.setCustomAnimations(R.anim.main_fragment_entry_left, R.anim.main_fragment_exit_right);
        mFragmentTransaction.replace(R.id.layout_frame, mFragments[tag - 1]);
        mFragmentTransaction.commit();
    }

    /**
     * Builds the update request and its listener once, then resubmits the same request object on
     * later calls, tagged with TAG.
     */
    private void requestUpdateInfoData() {
        if (mUpdateInfoDataRequest == null) {
            mRequestUpdateInfoDataListener = new RequestUpdateInfoDataListener();
            mUpdateInfoDataRequest = new JsonObjectRequest(UrlCreator.createUrl(NesEmuAPIConfig.UPDATE), null, mRequestUpdateInfoDataListener, mRequestUpdateInfoDataListener);
        }
        RequestManager.startRequest(mUpdateInfoDataRequest, TAG);
    }

    /**
     * Reads the package name and signatures from the downloaded archive. It returns true only if
     * the archive names this package and its signature array equals the installed one element by
     * element, in the same order. An unparsable or unsigned archive, another package name, or a
     * failed lookup of the installed package gives false.
     */
    private boolean isUpdateOfThisApp(File apkFile) {
        PackageManager pm = getPackageManager();
        PackageInfo archive = pm.getPackageArchiveInfo(apkFile.getPath(), PackageManager.GET_SIGNATURES);
        if (archive == null || archive.signatures == null || !getPackageName().equals(archive.packageName)) {
            return false;
        }
        try {
            PackageInfo installed = pm.getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
            return Arrays.equals(archive.signatures, installed.signatures);
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean result;
        switch (keyCode) {
            // Focus listeners are detached before finishing, so focus moves during teardown cannot
            // start fragment transactions.
            case KeyEvent.KEYCODE_BACK:
                mStartIBtn.setOnFocusChangeListener(null);
                mBuyIBtn.setOnFocusChangeListener(null);
                mRecommendIBtn.setOnFocusChangeListener(null);
                mSettingsIBtn.setOnFocusChangeListener(null);
                this.finish();
                result = true;
                break;
            default:
                result = super.onKeyDown(keyCode, event);
        }
        return result;
    }

    @Override
    public void onClick(View v) {
        // Only the start button acts on a click; the other tabs do their work on focus.
        switch (v.getId()) {
            case R.id.ibtn_start:
                startGame();
                break;
        }
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        Log.d(TAG, "catch onFocusChange!");
        Log.d(TAG, "view : " + v);
        Log.d(TAG, "hasFocus : " + hasFocus);
        Log.d(TAG, "tag : " + v.getTag());
        // Ignores loss of focus, and ignores focus gained while state is saved.
        if (hasFocus && !mIsSaveInstanceState) {
            int tag = (Integer) v.getTag();
            // Example: with tab 3 showing, focusing tab 2 gives 3 > 2, so tab 2's fragment slides
            // in from the left. Focusing the current tab again takes the else branch and replaces
            // the fragment with itself.
            if (mCurrentFragmentPosition > tag) {
                startFragmentTransactionFromLeftToRight(tag);
            } else {
                startFragmentTransactionFromRightToLeft(tag);
            }
            mCurrentFragmentPosition = tag;
        }
    }

    /**
     * Handles discovery results. For a device that is not yet bonded and whose name equals the
     * expected gamepad name, it opens an RFCOMM server socket registered under a fresh random
     * UUID. In the same call it opens a client RFCOMM socket from that device to the same UUID.
     */
    private class BluetoothReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, Intent intent) {
            Log.v(TAG, "ZAQ");
            String action = intent.getAction();
            if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                BluetoothDevice device = intent
                        .getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                if (device.getBondState() != BluetoothDevice.BOND_BONDED) {
                    Log.v(TAG, "find device:" + device.getName() + device.getAddress());
                    if ("8Bitdo FC30 GamePad".equals(device.getName())) {
                        UUID uid = UUID.randomUUID();
                        BluetoothAdapter defaultAdapter = BluetoothAdapter.getDefaultAdapter();
                        try {
                            final BluetoothServerSocket serverSocket = defaultAdapter.listenUsingRfcommWithServiceRecord("8Bitdo FC30 GamePad", uid);
                            // accept() blocks, so it waits on its own thread while connect() below
                            // runs. The accepted socket is not kept.
                            new Thread() {
                                @Override
                                public void run() {
                                    try {
                                        serverSocket.accept();
                                    } catch (IOException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }.start();
                            BluetoothSocket clientSocket = device.createRfcommSocketToServiceRecord(uid);
                            clientSocket.connect();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }
    }

    /**
     * Acts as the Volley success and error listener for the update request. It is also the click
     * listener for both the update prompt and the download progress dialog, so mUrl and
     * mIsDownloading are shared between those callbacks and DownloadThread.
     */
    private class RequestUpdateInfoDataListener implements Response.Listener<JSONObject>, Response.ErrorListener, DialogInterface.OnClickListener {

        private ProgressDialog mDownloadDialog;
        private String mUrl;
        /**
         * Set when a download starts, and cleared by the cancel button or when DownloadThread
         * ends; the read loop checks it after each read.
         */
        private boolean mIsDownloading;

        @Override
        public void onResponse(JSONObject response) {
            Log.d(TAG, response.toString());

            try {
                // Expects result equal to "success" and a data object holding version_int, apk_url
                // and message. A missing key throws, the exception is caught below, and no prompt
                // appears.
                String result = response.getString("result");
                if ("success".equals(result)) {
                    JSONObject data = response.getJSONObject("data");
                    int versionInt = data.getInt("version_int");
                    // Prompts only when the installed version code is lower: installed 5 with
                    // version_int 6 shows the dialog, while 6 with 6 does not.
                    if (PackageManagerHelper.getVersionCode(MainActivity.this) < versionInt) {
                        mUrl = data.getString("apk_url");
                        AlertDialog downloadDialog = new AlertDialog.Builder(MainActivity.this).create();
                        downloadDialog.setMessage(data.getString("message"));
                        downloadDialog.setButton(AlertDialog.BUTTON_POSITIVE, "是", this);
                        downloadDialog.setButton(AlertDialog.BUTTON_NEGATIVE, "否", this);
                        downloadDialog.show();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * Request failures are ignored and no prompt appears.
         */
        @Override
        public void onErrorResponse(VolleyError error) {

        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            // The prompt's positive button starts the download. The neutral button belongs to the
            // progress dialog and cancels by clearing the flag the download loop checks. Any
            // button dismisses its own dialog.
            if (which == AlertDialog.BUTTON_POSITIVE) {
                downloadAndInstallApk(mUrl);
            } else if (which == AlertDialog.BUTTON_NEUTRAL) {
                mIsDownloading = false;
                ToastHelper.showToast(MainActivity.this, "下载已取消");
            }
            dialog.dismiss();
        }

        private void downloadAndInstallApk(String apkUrl) {
            mIsDownloading = true;
            // The progress dialog is created once and reused. It is not cancelable, so its cancel
            // button is the only way to stop a download from the UI.
            if (mDownloadDialog == null) {
                mDownloadDialog = new ProgressDialog(MainActivity.this);
                mDownloadDialog.setCancelable(false);
                mDownloadDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                mDownloadDialog.setMessage("正在下载……");
                mDownloadDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "取消", this);
            }
            mDownloadDialog.show();
            new DownloadThread(apkUrl).start();
        }

        private class DownloadThread extends Thread {
            private String mUrl;

            public DownloadThread(String url) {
                mUrl = url;
            }

            @Override
            public void run() {
                try {
                    // Waits up to 5000 ms to connect. The progress maximum is the Content-Length,
                    // which is -1 when the server does not send it.
                    HttpURLConnection conn = (HttpURLConnection) new URL(mUrl).openConnection();
                    conn.setConnectTimeout(5000);
                    mDownloadDialog.setMax(conn.getContentLength());

                    InputStream is = conn.getInputStream();
                    // Named after the URL's hash code inside the cache directory, so the same URL
                    // always maps to the same file and a later download overwrites it. The hash
                    // may be negative, giving a name such as -42.apk.
                    File apkFile = new File(getCacheDir(), String.valueOf(mUrl.hashCode()) + ".apk");
                    FileOutputStream fos = new FileOutputStream(apkFile);
                    BufferedInputStream bis = new BufferedInputStream(is);
                    byte[] buff = new byte[1024];
                    int total = 0;
                    int len;
                    // Reading stops at end of stream or when mIsDownloading is cleared by the
                    // cancel button.
                    try {
                        // The read happens before the flag is tested, so a chunk read after a
                        // cancel is dropped without being written.
                        while (((len = bis.read(buff)) != -1) && mIsDownloading) {
                            fos.write(buff, 0, len);
                            total += len;
                            mDownloadDialog.setProgress(total);
                        }
                    } finally {
                        // The streams close even when a read or write throws, and before the file
                        // is checked.
                        fos.close();
                        bis.close();
                        is.close();
                    }

                    // The file goes to the installer only if the download ran to the end and
                    // isUpdateOfThisApp accepts it.
                    if (mIsDownloading && isUpdateOfThisApp(apkFile)) {
                        // Made readable by everyone because the installer runs in another process
                        // and the file sits in this app's private cache directory.
                        apkFile.setReadable(true, false);
                        Intent i = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(apkFile), "application/vnd.android.package-archive");
                        startActivity(i);
                    } else {
                        // download was cancelled or is not an update of this app, drop the file
                        if (apkFile.exists()) {
                            apkFile.delete();
                        }
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    // Whatever happened, the dialog closes and the flag resets, so a later
                    // download starts from a clean state.
                    mDownloadDialog.dismiss();
                    mIsDownloading = false;
                }
            }
        }
    }
}
