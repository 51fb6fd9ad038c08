/*
 * Fills one grid page of recommended games and handles taps on them. Each item shows a name and a
 * network picture, and its mask view carries the position tag that onClick(View) reads back. A tap
 * launches the game if its package is installed; otherwise downloadAndInstallApk shows a shared
 * progress dialog and starts a DownloadThread. mIsDownloading and mDownloadThread are shared
 * between the UI thread and download threads. The dialog's cancel button clears the flag, starting
 * a new download replaces the thread reference, and either one stops an older copy loop.
 */
package com.telmevia.emu.nes.activity.main.fragment.recommend;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.telmevia.emu.nes.bean.RecommendGameInfoBean;
import com.telmevia.emu.nes.mario.box.R;
import com.telmevia.emu.nes.widget.imageview.SimpleNetworkImageView;
import com.telmevia.util.helper.android.widget.ToastHelper;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

public class GameGridViewAdapter extends BaseAdapter implements View.OnClickListener, DialogInterface.OnClickListener {

	private LayoutInflater mInflater;
	private ArrayList<RecommendGameInfoBean> mRecommendGameInfoList;
	private boolean mIsFirst;
	private boolean mIsLast;
	private boolean mIsSmall;
	private boolean mIsNormal;
	private boolean mIsDownloading;
	/**
	 * 对话框
	 */
	private ProgressDialog mDownloadDialog;
	/**
	 * 最近开始的下载线程, 之前的线程见到不是自己就停止
	 */
	private volatile DownloadThread mDownloadThread;

	public GameGridViewAdapter(Context context, ArrayList<RecommendGameInfoBean> dataList, boolean isFirst, boolean isLast) {
		mIsFirst = isFirst;
		mIsLast = isLast;
		mRecommendGameInfoList = dataList;
		mInflater = LayoutInflater.from(context);
		// Page size picks the focus rules in getView: up to 4 items is a small page, 5 to 8 a
		// normal one, and 9 or more sets neither flag.
		if(dataList.size() <= 4) {
			mIsSmall = true;
		} else if(dataList.size() > 4 && dataList.size() < 9) {
			mIsNormal = true;
		}
	}

	@Override
	public int getCount() {
		return mRecommendGameInfoList.size();
	}

	@Override
	public Object getItem(int position) {
		return mRecommendGameInfoList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		ViewHolder holder;
		if(convertView == null) {
			convertView = mInflater.inflate(R.layout.item_grid_recomment_game, null);
			holder = new ViewHolder();
			holder.picture = (SimpleNetworkImageView) convertView.findViewById(R.id.img_picture);
			holder.mask = (ImageView) convertView.findViewById(R.id.img_mask);
			holder.name = (TextView) convertView.findViewById(R.id.txt_name);
			/*
			 * 设置默认图片与错误图片
			 */
			holder.picture.setDefaultImageResId(R.drawable.img_main_recommend_item_loading);
			holder.picture.setErrorImageResId(R.drawable.img_main_recommend_item_loading);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		RecommendGameInfoBean info = mRecommendGameInfoList.get(position);
		holder.name.setText(info.getName());
		holder.picture.setImageUrl(info.getPicture());
		holder.mask.setTag(position);
		holder.mask.setOnClickListener(this);
		/*
		 * 第一屏的处理
		 */
		if(mIsFirst) {
			// On the first page, items 0 and 4 point their left focus at the mask's own id, so
			// pressing left there does not leave the page.
			if(position == 0 || position == 4) {
				holder.mask.setNextFocusLeftId(holder.mask.getId());
			}
		}
		/*
		 * 最后一屏的处理
		 */
		if(mIsLast) {
			if(position == 3 || position == 7) {
				holder.mask.setNextFocusRightId(holder.mask.getId());
			}
		}

		// On a small page every item moves focus down to ibtn_recommend; on larger pages only
		// positions 4 and above do.
		if(mIsSmall) {
			holder.mask.setNextFocusDownId(R.id.ibtn_recommend);
		} else {
			if(position > 3) {
				holder.mask.setNextFocusDownId(R.id.ibtn_recommend);
			}
		}
		if(mIsNormal) {
			// A first page of 5 to 8 items is also the only page, because GameViewPagerAdapter
			// makes a single page for 8 items or fewer and gives it isFirst true and isLast false.
			// The mIsLast block never runs for it, so this block pins right focus at positions 3
			// and 7 instead.
			if(mIsFirst) {
				if(position == 3 || position == 7) {
					holder.mask.setNextFocusRightId(holder.mask.getId());
				}
			}
		}
		return convertView;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
		/*
		 * 如果点击了“取消”按钮
		 */
		if(which == DialogInterface.BUTTON_NEGATIVE) {
			// The negative button also dismisses the dialog. Clearing the flag makes the running
			// DownloadThread leave its copy loop, skip the install and delete its partial file.
			mIsDownloading = false;
			ToastHelper.showToast(mInflater.getContext(), "下载已取消");
		}
	}

	@Override
	public void onClick(View v) {
		// getView set this tag to the item position, so the Integer cast holds for every mask that
		// reaches here.
		int position = (Integer) v.getTag();
		RecommendGameInfoBean info = mRecommendGameInfoList.get(position);

		if(isInstalled(info.getPackageName())) {
			/*
			 * 检测到游戏已经安装， 启动游戏
			 */
			Intent launchIntent = mInflater.getContext().getPackageManager().getLaunchIntentForPackage(info.getPackageName());
			mInflater.getContext().startActivity(launchIntent);
			((Activity)mInflater.getContext()).finish();
		} else {
			downloadAndInstallApk(info.getUrl(), info.getPackageName());
		}
	}

	private boolean isInstalled(String packageName) {
		PackageInfo info = null;
		try {
			// getPackageInfo throws NameNotFoundException for a package that is not installed;
			// info then stays null and the method returns false.
			info = mInflater.getContext().getPackageManager().getPackageInfo(packageName, 0);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return info != null;
	}

	private void downloadAndInstallApk(String url, String packageName) {
		// The flag is set before the thread starts so that its loop condition sees true. The
		// dialog is created once and reused, and setCancelable(false) leaves the cancel button as
		// the only way to stop waiting.
		mIsDownloading = true;
		/*
		 * 对话框的创建
		 */
		if(null == mDownloadDialog) {
			mDownloadDialog = new ProgressDialog(mInflater.getContext());
			mDownloadDialog.setCancelable(false);
			mDownloadDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			mDownloadDialog.setMessage("正在下载……");
			mDownloadDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "取消", this);
		}
		mDownloadDialog.show();
		/*
		 * 开启线程进行下载
		 */
		mDownloadThread = new DownloadThread(url, packageName);
		mDownloadThread.start();
	}

	private class DownloadThread extends Thread {

		private String mUrl;
		private String mPackageName;

		public DownloadThread(String url, String packageName) {
			mUrl = url;
			mPackageName = packageName;
		}

		@Override
		public void run() {
			try {
				URL url = new URL(mUrl);
				HttpURLConnection conn = (HttpURLConnection) url.openConnection();
				conn.setConnectTimeout(5000);
				// The content length becomes the bar's maximum, and setProgress below reports the
				// running byte count against it.
				mDownloadDialog.setMax(conn.getContentLength());//设置进度条的最大值
				InputStream is = conn.getInputStream();

				// The file name depends only on the URL's hash, so two downloads of the same URL
				// write the same cache file.
				File file = new File(mInflater.getContext().getCacheDir(), String.valueOf(mUrl.hashCode()) + ".apk");
				FileOutputStream fos = new FileOutputStream(file);
				BufferedInputStream bis = new BufferedInputStream(is);
				byte[] buffer = new byte[1024];
				int len;
				int total = 0;
				try {
					// The loop ends at end of stream, on cancel, or when a newer thread has
					// replaced this one. A chunk read in the final pass is then dropped unwritten.
					while((len = bis.read(buffer)) != -1 && mIsDownloading && mDownloadThread == this) {
						fos.write(buffer, 0, len);
						total += len;
						mDownloadDialog.setProgress(total);
					}
				} finally {
					fos.close();
					bis.close();
					is.close();
				}
				// getPackageArchiveInfo returns null when the file cannot be parsed as a package,
				// for example after an interrupted copy, and that leads to the delete branch
				// below.
				PackageInfo archive = mInflater.getContext().getPackageManager().getPackageArchiveInfo(file.getPath(), 0);
				/*
				 * 下载完成, 或者下载中途被关闭, 或者又开始了别的下载
				 */
				if(mIsDownloading && mDownloadThread == this && null != archive && mPackageName.equals(archive.packageName)) {
					/*
					 * 下载完成且是这个游戏的apk, 让安装程序能读取后进行安装
					 */
					file.setReadable(true, false);
					// The file lives in the app's private cache directory, so it is made
					// world-readable before the installer is asked to open it.
					Intent intent = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
					mInflater.getContext().startActivity(intent);
				} else if(mDownloadThread == this || !mUrl.equals(mDownloadThread.mUrl)) {
					/*
					 * 下载被关闭或不是这个游戏的apk, 进行文件删除; 新的下载正在写同一个文件时不删
					 */
					if(file.exists()) {
						file.delete();
					}
				}
			} catch(Exception e) {
				e.printStackTrace();
			} finally {
				// Only the current thread dismisses the dialog and resets the flag. A replaced
				// thread that finishes late therefore cannot hide a newer download's dialog.
				if(mDownloadThread == this) {
					mDownloadDialog.dismiss();
					mIsDownloading = false;
				}
			}
		}
	}

	private class ViewHolder {
		public ImageView mask;
		public SimpleNetworkImageView picture;
		public TextView name;
	}
}
