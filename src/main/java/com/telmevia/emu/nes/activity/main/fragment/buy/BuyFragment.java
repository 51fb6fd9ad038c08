/*
 * Shows a purchase image in a fragment that inflates its content view once and reuses it across
 * onCreateView calls. requestBuyInfoData fetches purchase info from the server through
 * RequestManager under the fragment's TAG. The inner listener swaps in the returned image URL when
 * it is usable. The image view is assigned only in initUI, so responses are expected after the
 * view has been created. Resume and pause are forwarded to the statistics service.
 */
package com.telmevia.emu.nes.activity.main.fragment.buy;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.baidu.mobstat.StatService;
import com.telmevia.emu.nes.config.NesEmuAPIConfig;
import com.telmevia.emu.nes.http.RequestManager;
import com.telmevia.emu.nes.http.UrlCreator;
import com.telmevia.emu.nes.mario.box.R;
import com.telmevia.emu.nes.widget.imageview.SimpleNetworkImageView;

import org.json.JSONObject;

public class BuyFragment extends Fragment {

	public static final String TAG = BuyFragment.class.getSimpleName();

	private View mContentView;
	private SimpleNetworkImageView mBuyImg;
	private JsonObjectRequest mBuyInfoDataRequest;
	private RequestBuyInfoDataListener mRequestBuyInfoDataListener;

	public static BuyFragment newInstance() {
		Log.d(TAG, "New instance!");
		BuyFragment instance = new BuyFragment();
		return instance;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Log.d(TAG, "Catch onCreateView!");
		// The inflated view is kept in a field so it survives the fragment's view being torn down
		// and shown again. A reused view must first leave its old parent, because a view can have
		// only one parent and adding it again would throw.
		if(null == mContentView) {
			Log.d(TAG, "ContentView is null.");
			/*
			 * 初始化UI的View
			 */
			initUI(inflater);
		} else {
			Log.d(TAG, "ContentView: " + mContentView);
			ViewGroup parent = (ViewGroup)mContentView.getParent();
			if(null != parent) {
				parent.removeView(mContentView);
			} else {
				Log.d(TAG, "Parent is null.");
			}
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
		mContentView = inflater.inflate(R.layout.fragment_buy, null);
		mBuyImg = (SimpleNetworkImageView) mContentView.findViewById(R.id.img_buy);
		/*
		 * 设置图片显示属性
		 */
		mBuyImg.setDefaultImageResId(R.drawable.img_main_buy_bg);
		mBuyImg.setErrorImageResId(R.drawable.img_main_buy_bg);
	}

	public void requestBuyInfoData() {
		// The request and its listener are built on the first call only; each later call restarts
		// the same request object under TAG.
		if(null == mBuyInfoDataRequest) {
			mRequestBuyInfoDataListener = new RequestBuyInfoDataListener();
			mBuyInfoDataRequest = new JsonObjectRequest(UrlCreator.createUrl(NesEmuAPIConfig.BUY), null, mRequestBuyInfoDataListener, mRequestBuyInfoDataListener);
		}
		RequestManager.startRequest(mBuyInfoDataRequest, TAG);
	}

	private class RequestBuyInfoDataListener implements Response.Listener<JSONObject>, Response.ErrorListener {

		@Override
		public void onErrorResponse(VolleyError error) {
			
		}

		@Override
		public void onResponse(JSONObject response) {
			Log.d(TAG, response.toString());
			try {
				// A missing result, data or qr_img key makes getString or getJSONObject throw,
				// which the catch below absorbs, leaving the current image in place.
				if("success".equals(response.getString("result"))) {
					JSONObject object = response.getJSONObject("data");
					// The image is replaced only when qr_img differs from this fixed URL; an equal
					// value keeps the bundled drawable.
					if(!object.getString("qr_img").equals("http://storage.example/img/buy_pic.png")) {
						mBuyImg.setImageUrl(object.getString("qr_img"));
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
	}

}
