/*
 * Shows a full-screen WebView start page for a game, covered by a splash text until the page
 * reports it has loaded, and opens the game's main activity when the page asks or when loading has
 * not finished in time. Two JavaScript bridges link page and activity: one lets the page register
 * a function that receives key events, the other exposes load flags, package info, download
 * progress, quitting and a "more games" flow. That flow either launches another package or
 * downloads its APK on a background thread, checks the archive's package name and hands it to the
 * system installer. The volatile fields are shared between the UI thread, bridge calls and the
 * timer and download threads.
 */
package com.beldato;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint({ "JavascriptInterface", "NewApi", "SetJavaScriptEnabled" })
public class MainActivity extends Activity {

	// onCreate appends the package name to this query, so for package com.beldato the parameter
	// becomes namepackage=com.beldato; the R1 key reloads that completed value.
	private String Url="http://game.example/sdkStartPage.html?namepackage="; //默认的页面地址
	private WebView mWebView; // 浏览网页的控件————WebView
	private TextView mTextView; //没有网络时的文字显示

	private FrameLayout gugusdkwanp;
	private String KeyCallbackFunctionName; // 这是webview接受按键时触发的JS回调的方法名（存在KeyCallbackFunctionName里）
	// Set by bridge calls and read by the six-second timer thread and onStart; the game opens
	// automatically unless both flags are true.
	private volatile boolean webLoadOk = false; //网页加载状态
	private volatile boolean webAjaxLoadOk = false;  //网页加载状态
	// Written by the download thread and read by getProgress on a bridge thread; reset to 0 when a
	// 200 response arrives and set to the announced total once the archive passes the package
	// check.
	private volatile long completeSize = 0; // 当前已经下载的数据量(apk大小)
	private volatile int intGuguApkSize = 0; // apk总大小

	// isDown stops a second moreGame call from starting a parallel download and is cleared on
	// failure so a later call retries; isComplete makes later calls install without downloading
	// again.
	private volatile boolean isDown = false; // 是否正在下载
	private volatile boolean isComplete = false; // 是否下载完成
	// Created in a field initializer on the main thread, so it runs on the main looper; bridge
	// methods run off the UI thread and post here to change the view.
	private Handler mHideTextHandler = new Handler(){   //删除没网的时候显示的文字
		public void handleMessage(Message msg){
			 mTextView.setVisibility(View.GONE);
		}
	};
	// Starting at 0 makes the first exit key press always show the warning.
	private long exitTime = 0; //实现按返回键关闭应用
	  // Lets onStart skip its check on the start right after onCreate, where the timer thread
	  // covers that case.
	  private boolean firstStart = true; // 是否首次启动游戏
	@Override
	@SuppressLint("JavascriptInterface") protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);	
		Url = Url + getPackageName();
		//APP页面
        FrameLayout ContentView = new FrameLayout(this);
        ContentView.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.MATCH_PARENT));
        gugusdkwanp = new FrameLayout(this);
        gugusdkwanp.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.MATCH_PARENT));
        gugusdkwanp.setBackgroundColor(0xff32363a);
        ContentView.addView(gugusdkwanp);
        setContentView(ContentView);
        
		//加载有网络时候显示的web
		mWebView = new WebView(this);
		mWebView.loadUrl(Url);
		mWebView.getSettings().setJavaScriptEnabled(true);
	    // Registered below as JavaCallJs; the page passes the name of its key handler, which
	    // dispatchKeyEvent then calls.
	    class JsObject { //Android注册一个供JS使用接口方法
	        @JavascriptInterface
	        public void SetKeyCallbackFunction(String FunctionName) {
	            KeyCallbackFunctionName = FunctionName;  // 这是webview接受按键时触发的JS回调的方法名（存在KeyCallbackFunctionName里）
	        }
	    }
	    mWebView.addJavascriptInterface(new JsObject(), "JavaCallJs"); // 让javascript拥有调用本地Java函数的权利，
	    
		
        //供JS调用的接口，当html加载页面完成时可以调用上面的设置是否有网的接口
		mWebView.addJavascriptInterface(new MyJavaScriptInterface(), "JsCallJava");
		//当没网络的时候显示的文字
        mTextView = new TextView(this);
        mTextView.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.MATCH_PARENT));
        mTextView.setGravity(Gravity.CENTER);
        mTextView.setBackgroundColor(0xff32363a);
        // Text sizes follow screen height: for 1080 pixels the first line gets 1080/20 = 54 px and
        // the second 1080/23 = 46.96, truncated to 46 px.
        int Height = getResources().getDisplayMetrics().heightPixels;
        int BigTextSize= (int)(Height/20f);
        int SmallTextSize= (int)(Height/23f);
        // The span offsets below depend on this exact text: 0 to 15 covers the first line, whose
        // 15 characters include spaces, and 17 to 47 runs from the last newline to the end of the
        // 47-character string, so editing the text means recounting them.
        SpannableStringBuilder style = new SpannableStringBuilder("游 戏 启 动 中 · · ·\n\n\n更 多 电 视 游 戏 尽 在  game.example");
        style.setSpan(new ForegroundColorSpan(Color.WHITE), 0, 15, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        style.setSpan(new AbsoluteSizeSpan(BigTextSize), 0, 15,Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        style.setSpan(new ForegroundColorSpan(0xff999999), 17, 47, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        style.setSpan(new AbsoluteSizeSpan(SmallTextSize), 17, 47,Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        mTextView.setText(style);
        
		gugusdkwanp.addView(mWebView);
		// Added after the WebView so it draws on top and hides the page until loadOk removes it.
		gugusdkwanp.addView(mTextView);
		
		// Fallback: after six seconds, if the page has not reported both loadOk and ajaxLoadOk,
		// the game activity starts without waiting further; an interrupt skips this.
		new Thread(){
			public void run(){
				try {
					sleep(6000);
					if (!webLoadOk || !webAjaxLoadOk) {
						OpenGame();
					}
				} catch (InterruptedException e) {
				}
			}
		}.start();
		
	}
	
	/**
	 * 打开游戏主界面
	 */
	private void OpenGame(){
		// The timer thread, onStart and the page's startGame can each call this.
		Intent mainIntent = new Intent(MainActivity.this,
				com.telmevia.emu.nes.activity.main.MainActivity.class);
		startActivity(mainIntent);
	}

	/*将按键的键值和按键事件（按下/松开）传给网页中注册的JS回调函数
	 */
	@Override public   boolean   dispatchKeyEvent(KeyEvent   event)   { 
		// Every key event, down and up, reaches the page as two string arguments, key code and
		// action; pressing Enter sends ('66','0') and releasing it ('66','1').
		System.out.println("event.getKeyCode()" + event.getKeyCode());
            int keyCode = event.getKeyCode();
            String urls = "javascript:" + KeyCallbackFunctionName + "('" + keyCode + "','" + event.getAction() + "');";
            mWebView.loadUrl(urls);
            
             // R1 reloads the start page after the key was already forwarded to the current page.
             if (keyCode == KeyEvent.KEYCODE_BUTTON_R1) {
                 mWebView.loadUrl(Url);
             }
             
            // Only the down action of these four keys counts toward exiting, so the matching up
            // event is not counted twice.
            if ((keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_BUTTON_SELECT  
            		  || keyCode == KeyEvent.KEYCODE_BUTTON_B || keyCode == KeyEvent.KEYCODE_ESCAPE )  
                    && event.getAction() == KeyEvent.ACTION_DOWN) {  
                // A press at 10000 ms shows the toast and stores 10000; another at 11500 ms is
                // 1500 ms later, not over 2000, so the activity finishes and the process exits.
                if ((System.currentTimeMillis() - exitTime) > 2000) {  //两次按键间隔超过2秒时只提示
                    
                    Toast.makeText(this, "再按一次退出程序", Toast.LENGTH_LONG).show();  
                    exitTime = System.currentTimeMillis();  
                } else {  
                	 finish();
                	 System.exit(0);
                }  
                return true;  
            }  		
			// Both paths return true, so no key event reaches the default Activity handling; keys
			// act only through this method and the page.
			return true;
        } 
	
	/**
	* @Description: 安装apk
	*/
	private static void InstallApp(Context context,String apkPath){	
		// The chmod runs only for paths containing the package name, such as the app's own files
		// directory used when external storage fails; mode 644 lets the installer, another
		// process, read the file. The command is started, not waited for.
		if (apkPath.contains(context.getPackageName())) { //判断 apkPath 是否包含当前应用包名，
			Runtime runtime = Runtime.getRuntime();
			String[] command1 = { "chmod", "644", apkPath }; // 只让安装程序能读取这个apk
			try {
				runtime.exec(command1);
			} catch (IOException e) {				
				e.printStackTrace();
			}
		}	
	// The file URI with the APK MIME type opens the system installer; NEW_TASK lets a non-Activity
	// context start it.
	Intent intent = new Intent(Intent.ACTION_VIEW);
	intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);	
	intent.setDataAndType(Uri.parse("file://"+apkPath), "application/vnd.android.package-archive"); //参数一是Uri路径，通过Uri.parse()方法将url写入  
	context.startActivity(intent); //打开安装界面
}
	
	/**
	 * @Description: 判断游戏存储路径是否可用
	 */
	private boolean DirectoryAvailable(String PathDataDirectory){
		// Deletes any old probe file, creates it again and removes it; the result is true whenever
		// createNewFile does not throw.
		String txt = "guguTest.txt";
		boolean Available = false;
		File f= null;
        String sPath = PathDataDirectory + File.separator + txt;
         f= new File(sPath);
         if (f.exists()) {
             f.delete();
         }
         try {
              f.createNewFile();
              Available = true;
         } catch (IOException e1) {            
              e1.printStackTrace();
         }
         if (f.exists()) {
              f.delete();
         }
         return Available;
	}
	
	/*
	 * @Description: 跳转activity
	 */
	private static boolean StartApp(Context context,String packageName) {
		boolean isStart = false;
		// Returns false when the package is missing or has no launcher activity; otherwise starts
		// it.
		Intent intent = context.getPackageManager().getLaunchIntentForPackage(
				packageName);
		if (intent != null) {
			context.startActivity(intent);
			isStart = true;
		}
		return isStart;
	}
	
	/**
	 * @Description: 判断包名是否存在
	 */
	@SuppressLint("NewApi")
	private boolean isHasGuguApp(Context context,String packagename){
		  boolean isHas = false;
			// Same lookup as StartApp without starting anything, so a package without a launcher
			// entry counts as absent.
			Intent intent = context.getPackageManager().getLaunchIntentForPackage(
					packagename);
			if (intent != null) {
				isHas = true;
			}
			return isHas;
	  }
	
	@Override
	protected void onStart() {
		// Runs on each return to this activity, for example back from the game or the installer:
		// if the page still has not reported both loads, the game opens again.
		if (!firstStart) {
			if (!webLoadOk || !webAjaxLoadOk) {
				OpenGame(); // 打开游戏
			}
		} else {
			firstStart = false;
		}
		super.onStart();
	}
	
	@Override
	public void onResume() {
		super.onResume(); 
	}

	@Override
	public void onPause() {
		super.onPause();
	}
	
	// Exposed to the page as JsCallJava; the WebView calls these methods on a background thread,
	// not the UI thread.
	final class MyJavaScriptInterface {
		@JavascriptInterface
		public void loadOk() {
			webLoadOk = true;
           //删除文字
            Message msg = Message.obtain();
            mHideTextHandler.sendMessage(msg);
		}
		
		@JavascriptInterface
		public void ajaxLoadOk() {
			webAjaxLoadOk = true;
		}

		@JavascriptInterface
		public void startGame() {
			OpenGame();
		} 
		@JavascriptInterface
		public boolean isHasGugu() {
			return isHasGuguApp(MainActivity.this,"com.gugugame.gugu");
		}

		@JavascriptInterface
		public String getThisGameInfo() {
			// 包名管理
			final PackageManager pm = getPackageManager();
			// 拿到当前应用的包信息
			PackageInfo appInfo = null;
			// Returns "" if the lookup fails; otherwise a JSON string with name, packageName,
			// versionName and versionCode.
			try {
				appInfo = pm.getPackageInfo(getPackageName(),
						PackageManager.GET_META_DATA);
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
				return "";
			}
			JSONObject packageInfoJson = new JSONObject();
			if (appInfo != null) {
				try {
					packageInfoJson.put("name", appInfo.applicationInfo
							.loadLabel(pm).toString());
					packageInfoJson.put("packageName", appInfo.packageName);
					packageInfoJson.put("versionName", appInfo.versionName);
					packageInfoJson.put("versionCode", appInfo.versionCode);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			return packageInfoJson.toString();
		}

		@JavascriptInterface
		public String getSdkVersionCode() {
			return "2";
		}

		// 返回值有效范围在[0.0~1.0]
		@JavascriptInterface
		public float getProgress() {
			// Before moreGame sets the size this returns 0 instead of dividing by zero; 16384 of
			// 65536 bytes gives 0.25.
			return intGuguApkSize == 0 ? 0f : (completeSize * 1.0f) / (intGuguApkSize * 1.0f);
		}

		@JavascriptInterface
		public void QuitGame() {	
			
			finish();
			System.exit(0);
		}
		
		@JavascriptInterface
		public void moreGame(final String guguApkUrl,final String guguApkSize) {
			// If the package can be launched it is started and nothing is downloaded.
			if(StartApp(MainActivity.this, "com.gugugame.gugu")){						
            }else {
			    // guguApkSize must be a decimal integer string; it sets the progress denominator
			    // and is part of the file name.
			    intGuguApkSize = Integer.parseInt(guguApkSize);		    
			    String PathExternalStorageDirectory =  Environment.getExternalStorageDirectory().getPath();  // 默认使用外部存储根目录
			    if (!DirectoryAvailable(PathExternalStorageDirectory)) {  // 判断默认的外部存储目录是否可用，如果不可用就设置路径为内部存储路径下
			    	PathExternalStorageDirectory = getApplicationContext().getFilesDir().getAbsolutePath();  //使用内部存储	
			    } 
			    // Size "5242880" with usable external storage gives the external root plus
			    // /gugugame5242880.apk.
			    final String apkPath = PathExternalStorageDirectory+ "/" +"gugugame"+ guguApkSize + ".apk";  //apk下载位置
				if (isComplete) {// isComplete：是否已经下载完成
					InstallApp(MainActivity.this, apkPath); // 执行apk的安装方法
				} else {
					// Checked and set on the bridge thread before the download thread starts, so
					// repeated calls during a download do nothing.
					if (!isDown) {// isDown: 是否已经开始下载						
						isDown=true;
						new Thread(new Runnable() {
							public void run() {
								try {									
									HttpParams httpParams = new BasicHttpParams();
									// Twenty-second limits on connecting and on each socket read;
									// a timeout surfaces as an IOException, which resets isDown.
									HttpConnectionParams.setConnectionTimeout(httpParams,20 * 1000);
									HttpConnectionParams.setSoTimeout(httpParams, 20 * 1000);
									HttpConnectionParams.setSocketBufferSize(httpParams,8192);
		                            HttpConnectionParams.setTcpNoDelay(httpParams,true);
		                            HttpConnectionParams.setStaleCheckingEnabled(httpParams,false);
		                            HttpProtocolParams.setVersion(httpParams,org.apache.http.HttpVersion.HTTP_1_1);
		                            HttpProtocolParams.setContentCharset(httpParams, "utf-8");
		                            HttpProtocolParams.setUseExpectContinue(httpParams, true);
		                            HttpProtocolParams.setUserAgent(httpParams,"Mozilla/5.0 (Windows NT 6.1; WOW64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/40.0.2214.115 Safari/537.36");
									DefaultHttpClient httpClient = new DefaultHttpClient(httpParams);
									HttpGet httpGet = new HttpGet(guguApkUrl);
									HttpResponse response = httpClient.execute(httpGet);						
									System.out.println("response.getStatusLine().getStatusCode():"+ response.getStatusLine().getStatusCode());
									// Any other status shuts the client down and throws
									// ClientProtocolException, caught below to allow a retry.
									if (response.getStatusLine().getStatusCode() == 200) {
										completeSize = 0;
										int BUFFER_SIZE = 32 * 1024;

										HttpEntity entity = response.getEntity();
										InputStream inStream = entity.getContent();
										byte[] buffer = new byte[BUFFER_SIZE];
										RandomAccessFile threadfile = new RandomAccessFile(apkPath, "rw");										
                                        // Starting at 1 only enters the loop; reading stops at end
                                        // of stream, so the file gets every byte the server sends
                                        // even if that differs from the announced size.
                                        int len = 1;                                      
										try {
											while (len > 0) {
												len = inStream.read(buffer);
												if (len < 0) { // 数据读完就是下载结束，页面给的大小可能不准
													break;
												}
												threadfile.write(buffer, 0, len);
												// Grows by up to 32 KB per read, so getProgress
												// rises while this loop runs.
												completeSize += len;
											}
										} finally { // 下载成功或出错都关闭文件、数据流和连接
											// Closes file, stream and connection before the
											// package check; a read error still propagates to the
											// IOException catch.
											threadfile.close();
											inStream.close();
											httpClient.getConnectionManager().shutdown();
										}
										// If the archive cannot be parsed or names another
										// package, the file is deleted and the IOException resets
										// isDown so a later call downloads again.
										PackageInfo archiveInfo = getPackageManager().getPackageArchiveInfo(apkPath, 0);
										if (archiveInfo == null || !"com.gugugame.gugu".equals(archiveInfo.packageName)) { // 只安装咕咕游戏的apk
											new File(apkPath).delete();
											throw new IOException("not the gugu apk: " + apkPath);
										}
										// Forces progress to exactly 1.0 and marks completion
										// before the installer opens.
										completeSize = intGuguApkSize;  
										isComplete=true;
										InstallApp(MainActivity.this, apkPath); 										
										} else { 
                                         httpClient.getConnectionManager().shutdown();
                                         throw new ClientProtocolException();
                                         }
								} catch (ClientProtocolException e) {
                                     e.printStackTrace();
                                     isDown = false; // 下载失败，下次调用时重新下载
								} catch (IOException e) {									
									e.printStackTrace();
									isDown = false;
								}
							}
						}).start();
					}				
				}
			 }
			
		}
		

	}
	

}
