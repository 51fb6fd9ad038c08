/*
 * Shows a static start page with no interactive views. It caches the inflated view across
 * onCreateView calls and reports resume and pause to StatService.
 */
package com.telmevia.emu.nes.activity.main.fragment.start;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.baidu.mobstat.StatService;
import com.telmevia.emu.nes.mario.box.R;

public class StartFragment extends Fragment {
    public static final String TAG = StartFragment.class.getSimpleName();

    private View mContentView;

    public static StartFragment newInstance() {
        Log.d(TAG, "New instance!");

        StartFragment instance = new StartFragment();

        return instance;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(TAG, "Catch onCreateView!");
        // The layout is inflated only on the first call; later calls return the same view.
        if (mContentView == null) {
            Log.d(TAG, "ContentView is null.");
            initUI(inflater);
        } else {
            Log.d(TAG, "ContentView: " + mContentView);
            // A reused view is detached from its previous container, because a view that already
            // has a parent cannot be added to another one.
            ViewGroup parent = (ViewGroup) mContentView.getParent();

            if (parent != null) {
                parent.removeView(mContentView);
            }else{
                Log.d(TAG, "Parent is null.");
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
        mContentView = inflater.inflate(R.layout.fragment_start, null);
    }
}
