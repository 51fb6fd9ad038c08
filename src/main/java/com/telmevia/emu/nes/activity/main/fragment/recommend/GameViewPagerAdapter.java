/*
 * Splits the recommended games into pages of at most 8 and gives each ViewPager page a grid backed
 * by a new GameGridViewAdapter for that slice. Slicing happens once in the constructor. The first
 * and last page indexes decide which edge focus rules each grid applies.
 */
package com.telmevia.emu.nes.activity.main.fragment.recommend;

import android.content.Context;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.telmevia.emu.nes.bean.RecommendGameInfoBean;
import com.telmevia.emu.nes.mario.box.R;
import com.telmevia.emu.nes.support.salvage.RecyclingPagerAdapter;
import com.telmevia.emu.nes.widget.gridview.FullGridView;

import java.util.ArrayList;

public class GameViewPagerAdapter extends RecyclingPagerAdapter {

	private LayoutInflater mInflater;
	private ArrayList<RecommendGameInfoBean> mRecommendGameInfoList;
	private SparseArray<ArrayList<RecommendGameInfoBean>> mRecommendGameInfoSparseArray;
	private int mLastPosition;

	public GameViewPagerAdapter(Context context, ArrayList<RecommendGameInfoBean> recommendGameInfoList) {
		mInflater = LayoutInflater.from(context);
		mRecommendGameInfoList = recommendGameInfoList;
		mRecommendGameInfoSparseArray = new SparseArray<>();
		// With 19 items the loop stores slices of 8, 8 and 3 under keys 0, 1 and 2, so
		// mLastPosition is 2. With 8 items or fewer, the whole list becomes page 0 and
		// mLastPosition stays 0, so that page takes only the first-page branch.
		if(recommendGameInfoList.size() > 8) {
			ArrayList<RecommendGameInfoBean> dataList = new ArrayList<>();
			for(RecommendGameInfoBean info : recommendGameInfoList) {
				if(dataList.size() < 8) {
					dataList.add(info);
				} else {
					mRecommendGameInfoSparseArray.put(mRecommendGameInfoSparseArray.size(), dataList);
					dataList = new ArrayList<>();
					dataList.add(info);
				}
			}
			mRecommendGameInfoSparseArray.put(mRecommendGameInfoSparseArray.size(), dataList);
			mLastPosition = mRecommendGameInfoSparseArray.size() - 1;
		} else {
			mRecommendGameInfoSparseArray.put(0, recommendGameInfoList);
		}
	}

	@Override
	public View getView(int position, View convertView, ViewGroup container) {

		View view;
		if(null == convertView) {
			view = mInflater.inflate(R.layout.item_vp_recomment_page, container, false);
			// The page itself is kept out of focus so that D-pad focus lands on the grid items.
			view.setFocusable(false);
			view.setFocusableInTouchMode(false);
		} else {
			view = convertView;
		}
		GameGridViewAdapter adapter = null;
		if(position == 0) {
			adapter = new GameGridViewAdapter(mInflater.getContext(), mRecommendGameInfoSparseArray.get(position), true, false);
		} else if(position == mLastPosition) {
			adapter = new GameGridViewAdapter(mInflater.getContext(), mRecommendGameInfoSparseArray.get(position), false, true);
		} else {
			adapter = new GameGridViewAdapter(mInflater.getContext(), mRecommendGameInfoSparseArray.get(position), false, false);
		}
		((FullGridView)(view)).setAdapter(adapter);				
		return view;
	}

	@Override
	public int getCount() {
		// Rounding up gives 2 pages for 9 items and 0 for an empty list. The count reads the live
		// list size, but the slices are fixed at construction, so the adapter is rebuilt whenever
		// the list grows.
		return (int) Math.ceil(mRecommendGameInfoList.size() / 8.0);
	}
}
