/*
 * Shows a settings menu of three image buttons and opens SettingActivity with a "Type" extra
 * chosen by the tapped button. onCreateView inflates the layout once and reuses that cached view
 * on later calls. initData must run after initUI because it wires listeners onto the views initUI
 * looks up. One Intent is built once and reused for every click, with its "Type" extra overwritten
 * each time. onResume and onPause forward to StatService for page tracking.
 */
package com.telmevia.emu.nes.activity.main.fragment.setting;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.baidu.mobstat.StatService;
import com.telmevia.emu.nes.activity.setting.SettingActivity;
import com.telmevia.emu.nes.mario.box.R;

public class SettingFragment extends Fragment implements View.OnClickListener {

    public static final String TAG = SettingFragment.class.getSimpleName();

    private Intent mIntent_Goto;
    private View mContentView;

    private ImageView mVideoIBtn, mKeyIBtn, mAboutIBtn;

    public static SettingFragment newInstance() {
        Log.d(TAG, "New instance!");

        SettingFragment instance = new SettingFragment();

        return instance;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(TAG, "Catch onCreateView!");
        // The view is inflated and wired only on the first call; later calls reuse the same view
        // and the same listeners.
        if (mContentView == null) {
            Log.d(TAG, "ContentView is null.");
            initUI(inflater);
            initData();
        } else {
            Log.d(TAG, "ContentView: " + mContentView);
            // A reused view may still be attached to its old container; returning it while
            // attached would throw IllegalStateException, because a child can only have one
            // parent.
            ViewGroup parent = (ViewGroup) mContentView.getParent();

            if (parent != null) {
                parent.removeView(mContentView);
            }
        }
        return mContentView;
    }

    @Override
    public void onResume() {
        super.onResume();
        StatService.onResume(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        StatService.onPause(this);
    }

    private void initUI(LayoutInflater inflater) {
        // With a null root, the inflated view is not attached to anything here; the fragment
        // manager adds it to the container after onCreateView returns.
        mContentView = inflater.inflate(R.layout.fragment_setting, null);
        mVideoIBtn = (ImageView) mContentView.findViewById(R.id.ibtn_video);
        mKeyIBtn = (ImageView) mContentView.findViewById(R.id.ibtn_key);
        mAboutIBtn = (ImageView) mContentView.findViewById(R.id.ibtn_about);
    }

    private void initData() {
        // The Intent is created once, so every button launches SettingActivity from the same
        // object.
        mIntent_Goto = new Intent(getActivity(), SettingActivity.class);

        // For key or remote navigation, pressing down from the about button moves focus to the
        // view with id ibtn_settings.
        mAboutIBtn.setNextFocusDownId(R.id.ibtn_settings);

        mVideoIBtn.setOnClickListener(this);
        mKeyIBtn.setOnClickListener(this);
        mAboutIBtn.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // "Type" selects the page shown by SettingActivity: 1 video, 2 key, 3 about
        switch (v.getId()) {
            case R.id.ibtn_video:
                mIntent_Goto.putExtra("Type", 1);
                break;
            case R.id.ibtn_key:
                mIntent_Goto.putExtra("Type", 2);
                break;
            case R.id.ibtn_about:
                mIntent_Goto.putExtra("Type", 3);
                break;
            // Clicks from any other view return before startActivity, so no page is opened.
            default:
                return;
        }
        startActivity(mIntent_Goto);
        // This runs right after startActivity so the new page slides in from the right instead of
        // using the default transition.
        getActivity().overridePendingTransition(R.anim.main_fragment_entry_right, R.anim.main_fragment_exit_left);
    }
}
