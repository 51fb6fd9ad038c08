/*
 * Shows the recommended games in a ViewPager paged by GameViewPagerAdapter and loads them from the
 * server. The content view and game list are created once, starting with an empty list and an
 * empty adapter. The response listener fills the list and then rebuilds the adapter. On later
 * onCreateView calls the kept view is reattached, and refreshData either rebuilds the adapter from
 * the stored list or, if nothing has arrived yet, requests the data again. Resume and pause go to
 * the statistics service.
 */
package com.telmevia.emu.nes.activity.main.fragment.recommend;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.baidu.mobstat.StatService;
import com.telmevia.emu.nes.bean.RecommendGameInfoBean;
import com.telmevia.emu.nes.config.NesEmuAPIConfig;
import com.telmevia.emu.nes.http.RequestManager;
import com.telmevia.emu.nes.http.UrlCreator;
import com.telmevia.emu.nes.mario.box.R;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class RecommendFragment extends Fragment {

	public static final String TAG = RecommendFragment.class.getSimpleName();

	private View mContentView;
	private ViewPager mGameViewPager;
	private GameViewPagerAdapter mGameViewPagerAdapter;
	private JsonObjectRequest mRecommendGameInfoDataRequest;
	private ArrayList<RecommendGameInfoBean> mRecommendGameInfoList;
	private RequestGameInfoDataListener mRequestGameInfoDataListener;

	public static RecommendFragment newInstance() {
		Log.d(TAG, "New instance!");
		RecommendFragment instance = new RecommendFragment();
		return instance;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Log.d(TAG, "Catch onCreateView!");
		// initData must run after initUI, because it sets the adapter on the pager that initUI
		// finds.
		if(null == mContentView) {
			Log.d(TAG, "ContentView is null.");
			/*
			 * 初始化UI的View
			 */
			initUI(inflater);
			/*
			 * 初始化数据
			 */
			initData();
		} else {
			Log.d(TAG, "ContentView: " + mContentView);
			// The kept view is detached from its previous parent, because a view can have only one
			// parent.
			ViewGroup parent = (ViewGroup)mContentView.getParent();
			if(null != parent) {
				parent.removeView(mContentView);
			} else {
				Log.d(TAG, "Parent is null.");
			}
			/*
			 * 检查, 刷新数据
			 */
			refreshData();
		}
		return mContentView;
	}

	@Override
	public void onResume() {
		super.onResume();
		/*
		 * 百度统计
		 */
		StatService.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		/*
		 * 百度统计
		 */
		StatService.onPause(this);
	}

	private void initUI(LayoutInflater inflater) {
		mContentView = inflater.inflate(R.layout.fragment_recommend, null);
		mGameViewPager = (ViewPager) mContentView.findViewById(R.id.vp_games);
	}

	private void initData() {
		mRecommendGameInfoList = new ArrayList<>();
		mGameViewPagerAdapter = new GameViewPagerAdapter(getActivity(), mRecommendGameInfoList);
		mGameViewPager.setAdapter(mGameViewPagerAdapter);
	}

	private void refreshData() {
		// With data, a new adapter is built because GameViewPagerAdapter slices its pages only in
		// its constructor. Without data, requests started under TAG are cancelled before a new one
		// is sent.
		if(mRecommendGameInfoList.size() != 0) {
			mGameViewPagerAdapter = new GameViewPagerAdapter(getActivity(), mRecommendGameInfoList);
			mGameViewPager.setAdapter(mGameViewPagerAdapter);
		} else {
			RequestManager.cancelRequest(TAG);
			requestGameInfoData();
		}
	}

	public void requestGameInfoData() {
		// One listener is created lazily and shared by every request this fragment sends.
		if(null == mRequestGameInfoDataListener) {
			mRequestGameInfoDataListener = new RequestGameInfoDataListener();
		}
		/*
		 * 每次新建请求: 已完成或被取消的请求不会再回调
		 */
		mRecommendGameInfoDataRequest = new JsonObjectRequest(UrlCreator.createUrl(NesEmuAPIConfig.SUGGEST), null, mRequestGameInfoDataListener, mRequestGameInfoDataListener);
		RequestManager.startRequest(mRecommendGameInfoDataRequest, TAG);
	}

	private class RequestGameInfoDataListener implements Response.Listener<JSONObject>, Response.ErrorListener {

		@Override
		public void onResponse(JSONObject response) {
			Log.d(TAG, response.toString());
			try {
				if("success".equals(response.getString("result"))) {
					JSONArray dataArray = response.getJSONArray("data");
					// Each entry needs name, img, apk_url and packageName. A missing key throws
					// into the catch below, and entries already added before it stay in the list.
					for(int index = 0; index < dataArray.length(); index++) {
						JSONObject object = dataArray.getJSONObject(index);
						RecommendGameInfoBean gameInfo = new RecommendGameInfoBean();
						gameInfo.setName(object.getString("name"));
						gameInfo.setPicture(object.getString("img"));
						gameInfo.setUrl(object.getString("apk_url"));
						gameInfo.setPackageName(object.getString("packageName"));
						mRecommendGameInfoList.add(gameInfo);
					}
					/*
					 * 页面已经加入时, 用新数据重建适配器
					 */
					if(isAdded()) {
						mGameViewPagerAdapter = new GameViewPagerAdapter(getActivity(), mRecommendGameInfoList);
						mGameViewPager.setAdapter(mGameViewPagerAdapter);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		@Override
		public void onErrorResponse(VolleyError error) {
			
		}
	}
	
}
