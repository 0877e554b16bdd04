/*
 * Shows a splash screen and loading bar, optionally hot-updates game resources, and then starts an
 * Egret native game. A worker thread fetches a remote config for the game URL and zip base path,
 * reads the remote version.json, and compares its versionCode with the saved local file and the
 * APK-bundled copy. A higher remote code downloads an incremental zip through DownloadTask, and
 * the main-thread handler turns progress messages into loading-bar updates. When the download
 * completes, the handler starts an unzip thread that extracts into a preload directory and saves
 * the remote version as local. The game starts only after both the splash has been hidden and
 * loading has finished (checked by checkToMain); from then on, JSON commands from the game's
 * sendToNative interface are routed to the login, payment, report and utility methods, and replies
 * go back through sendToJS.
 */
package com.telvivo.launch;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Point;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.telvivo.moling.Define;
import com.telvivo.moling.FileHelper;
import com.telvivo.moling.FunctionUtil;
import com.telvivo.moling.LoadView;
import com.telvivo.moling.R;
import com.telvivo.moling.download.DownloadProgressListener;
import com.telvivo.moling.download.FileDownloader;
import com.soldetix.init.GdActivity;
import com.soldetix.init.GdInit;
import com.soldetix.init.bean.PurchaseBean;
import com.soldetix.init.bean.ReportingLogBean;
import com.soldetix.init.bean.UserInfoBean;
import com.soldetix.init.utils.LogUtil;
import com.soldetix.init.utils.LogoutCallbackListener;
import com.soldetix.init.utils.UserCallbackListener;
import com.smarx.notchlib.NotchScreenManager;
import com.smarx.notchlib.utils.ScreenUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

import org.egret.egretnativeandroid.EgretNativeAndroid;
import org.egret.runtime.launcherInterface.INativePlayer;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LaunchActivity extends Activity {

	Context mContext;
	private LaunchActivity me;
	String remoteVersionContent;
	FileHelper fileHelper;

	private EgretNativeAndroid nativeAndroid;
	private static final int FAILURE = -1;
	private static final int INIT_PROCESS = 0;
	private static final int PROCESSING = 1;
	private static final int WRITE_STORAGE_REQUEST_CODE = 111;
	private static String[] permissions = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE};

	private ImageView imgSplash;
	private ImageView imgBg;
	/**
	 * isSpashTimeEnd and isSpashHide are set once the splash delay has passed, and isLoadFinish is
	 * set by enterGame. checkToMain needs both isSpashHide and isLoadFinish, so whichever of the
	 * two finishes last starts the game.
	 */
	private boolean isSpashTimeEnd;
	private boolean isSpashHide;
	private boolean isLoadFinish;
	private LoadView loadView;

	/**
	 * zipPath and gameUrl are filled from the remote config before any version check. preloadPath
	 * is set in onCreate and always ends with a slash, because later code appends directory names
	 * to it directly.
	 */
	private String zipPath = "";
	private String gameUrl = "";
	private String preloadPath = "";
	private final String localVersionFile = "version_local_release.json";
	private final String packVersionFile = "version.json";
	private final String TAG = "LaunchActivity";
	private boolean isInit = false;

	/**
	 * fileSize is the denominator for the progress bar. During download it is the remote file
	 * length; unzip resets it to the total uncompressed size. downloadedFileSize counts bytes
	 * written by unzip, and isDownLoadFinish tells the handler which of the two phases it is
	 * reporting.
	 */
	int fileSize = 0;
	int downloadedFileSize = 0;
	boolean isDownLoadFinish = false;
	/**
	 * When this is true, onResume runs the version check again; hotUpdateCode is the version
	 * number appended to the game URL in onEnterGame.
	 */
	boolean isWaitUpdate = false;
	int hotUpdateCode = 1;

	/**
	 * The handler is built during field initialisation on the main thread, so it runs download and
	 * unzip messages there and can touch loadView safely from worker threads' messages.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			if (!Thread.currentThread().isInterrupted()) {
				switch (msg.what) {
					case INIT_PROCESS:
						loadView.setProgress("",0);
						break;
					case PROCESSING: // 正在下载或解压
						// Unzip messages carry no data bundle, so after the download finishes the
						// unzipped byte count kept in the field is used instead of the message's
						// size.
						int size = isDownLoadFinish ? downloadedFileSize : msg.getData().getInt("size");// 从消息中获取已经处理的数据长度
						// The 100L makes the product a long, so large files don't overflow int:
						// 30,000,000 bytes of 60,000,000 gives 3,000,000,000 / 60,000,000 = 50
						// percent.
						int result = (int)(100L * size / fileSize);
						String tip = isDownLoadFinish? "正在解压资源":"正在下载更新包";
						if(!isDownLoadFinish){
							tip += String.format(":%s/%s", FunctionUtil.formatFileSize(size),FunctionUtil.formatFileSize(fileSize));
						}
						loadView.setProgress(tip, result);

						// The first message whose size equals the full length switches to the
						// unzip phase and starts extraction. Later PROCESSING messages come from
						// unzip with isDownLoadFinish already true, so they only update the bar.
						if (size == fileSize && !isDownLoadFinish) {
							isDownLoadFinish = true;
							Log.e("qzq", "dowloadSize:" + size);
							startUnzip();
						}
						break;
					case FAILURE: // 下载失败
						Toast.makeText(getApplicationContext(), "下载出错", Toast.LENGTH_LONG).show();
						break;
				}
			}
			super.handleMessage(msg);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 带有 BROUGHT_TO_FRONT 标志启动时直接结束
		if ((getIntent().getFlags() & Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT) > 0) {
			finish();
			return;
		}
		// nativeAndroid must be created here because onResume and onPause call it on every start,
		// including before the game is entered.
		nativeAndroid = new EgretNativeAndroid(this);
		GdActivity.onCreate(this);
		NotchScreenManager.getInstance().setDisplayInNotch(this);
		setContentView(R.layout.activity_launch);
		mContext = getApplicationContext();
		me = this;
		Point winSize = getWinSize();
		addLoadView(winSize);
		addSplashImg(winSize);
		// preloadPath has to be set before the config thread starts, since check, preloadGame and
		// startUnzip all build paths from it.
		preloadPath = getExternalFilesDir("update") + "/";
		startGetConfigThread();
	}

	/**
	 * 添加图片覆盖层
	 */
	private void addSplashImg(Point winSize) {
		ImageView imgView = new ImageView(this);
		imgView.setScaleType(ImageView.ScaleType.FIT_CENTER);
		imgView.setImageResource(R.drawable.dtl_dddt);
		RelativeLayout.LayoutParams relParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT
		);
		relParams.addRule(RelativeLayout.CENTER_IN_PARENT);
		addContentView(imgView,relParams);
		float scale;
		// Screens taller than 16:9 scale the splash by 4/3, and others by 39/32 (1.21875). For
		// example, 1080x2340 has a ratio of about 2.17, which is above 1.78, so the scale is 4/3.
		if(1.0f*winSize.y/winSize.x > 16.0f/9){
			scale = 1.3333334f;
		}else{
			scale = 39.0f / 32f;
		}
		imgView.setScaleX(scale);
		imgView.setScaleY(scale);
		imgSplash = imgView;	
		// The delay is posted on the main thread, so checkEndSplash hides the view there. If
		// loading finished earlier, this is what triggers entry into the game.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				isSpashTimeEnd = true;
				checkEndSplash();
			}
		}, Define.SPLASH_DELAY);
	}

	/**
	 * isSpashHide is only set when imgSplash exists, and it is never set before the splash timer
	 * has fired.
	 */
	private void checkEndSplash() {
		if(isSpashTimeEnd){
			if (imgSplash != null) {
				imgSplash.setVisibility(View.GONE);
				isSpashHide = true;
				checkToMain();
			}
		}
		
	}

	/**
	 * Runs on the config worker thread. If the remote version.json can't be fetched, the
	 * retry/settings dialog opens, and check is not reached.
	 */
	private synchronized void checkPackage() {
		try {

			remoteVersionContent = getFileContentByUrl(zipPath + packVersionFile);
			check();
		} catch (Exception e) {
			openDg();
			e.printStackTrace();
		}
	}

	/**
	 * Worked case: local 5, pack 7, remote 9. Because pack is at least local, updateCode becomes 7
	 * and the old preload directory is deleted; remote 9 is greater than 7, so res7_9.zip is
	 * downloaded and hotUpdateCode becomes 9. With remote 7 instead, the pack content is saved as
	 * local and the game starts with code 7. With local 8, pack 7, remote 8, nothing is deleted or
	 * downloaded.
	 */
	private synchronized void check() {
		fileHelper = new FileHelper(mContext);
		try {
			String localContent = fileHelper.read(localVersionFile);
			int localCode = getVersionInfoFromJson(localContent).versionCode;

			String packContent = fileHelper.readAssetsFile(packVersionFile);

			int packCode = getVersionInfoFromJson(packContent).versionCode;
			Log.e("qzq", "localCode:" + localCode);
			Log.e("qzq", "packCode:" + packCode);
			boolean isPackUpdate = false;
			int updateCode = localCode;
			// Equal codes count as a pack update too: the bundled assets are at least as new as
			// the previously unzipped overrides, so that directory is removed before the engine
			// can load it through preloadPath.
			if(localCode <= packCode){
				updateCode = packCode;
				isPackUpdate = true;
				// 如果packCode不低于localCode，则删除之前的预覆盖
				String tempPath = preloadPath + getFileDirByUrl(gameUrl);
				fileHelper.deleteDir(tempPath);
			}
			int modCode = getVersionInfoFromJson(remoteVersionContent).versionCode;
			Log.e("qzq","remoteCode:" + modCode);
			if (modCode > updateCode) {
				Log.i("qzq", "开始热更新...");				
				preloadGame(updateCode, modCode);
				hotUpdateCode = modCode;
			} else {
				if(isPackUpdate){
					// The local file is rewritten here only when no download follows. On the
					// download path, the remote content is saved after unzip succeeds.
					fileHelper.save(localVersionFile, packContent);
				}
				hotUpdateCode = updateCode;
				enterGame();
			}			
		} catch (JSONException e1) {
			e1.printStackTrace();
		} catch (IOException e2) {
			e2.printStackTrace();
		} catch (Exception e3) {
			e3.printStackTrace();
		}
	}

	private void checkCreateNomedia(String fileFullPath){
		// The path is concatenated without a separator, so fileFullPath must end with a slash
		// (getFileDirByUrl output does). A .nomedia file keeps the media scanner from indexing the
		// unzipped resources.
		String nomediaPath = fileFullPath+".nomedia";
		File nomedia = new File(nomediaPath);
		if(!nomedia.exists()){
			try {
				nomedia.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * 下载从updateCode到modCode的增量资源包
	 */
	private void preloadGame(int updateCode, int modCode) {
		// The zip name encodes the version range; for example, updateCode 7 and modCode 9 fetch
		// zipPath + "res7_9.zip".
		String preName = String.format("res%d_%d.zip", updateCode, modCode);
		String zipUrl = zipPath + preName;
		String filePath = preloadPath + getFileDirByUrl(gameUrl);
		File fileDir = new File(filePath);
		if (!fileDir.exists()) {
			fileDir.mkdirs();
		}
		checkCreateNomedia(filePath);
		Log.e("qzq","downloadGameRes zipUrl:"+zipUrl);
		downloadGameRes(zipUrl, filePath);
	}

	@Override
	public void onBackPressed() {
		// The override does not call super, so the back key does not finish the launcher through
		// this path.
		log("onBackPressed called");
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		GdActivity.onRestart(this);
	}

	@Override
	protected void onStart() {
		super.onStart();
		GdActivity.onStart(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The dialog's Settings button sets isNeedCheckNetwork, so returning from system settings
		// restarts the config fetch automatically.
		if(isNeedCheckNetwork){
			isNeedCheckNetwork = false;
			startGetConfigThread();
		} else if(isWaitUpdate){
			isWaitUpdate = false;
			check();
		}
		GdActivity.onResume(this);
		nativeAndroid.resume();
	}

	@Override
	protected void onPause() {
		super.onPause();
		GdActivity.onPause(this);
		nativeAndroid.pause();
	}

	@Override
	protected void onStop() {
		super.onStop();
		GdActivity.onStop(this);
	}

	@Override
	protected void onDestroy() {
		// Stops an active download so the worker does not keep posting to this activity's handler
		// after it is destroyed.
		if(task!=null)task.exit();
		super.onDestroy();
		GdActivity.onDestroy(this);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		GdActivity.onActivityResult(this, requestCode, resultCode, data);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		GdActivity.onNewIntent(this, intent);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		GdActivity.onRequestPermissionsResult(this, requestCode, permissions, grantResults);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		GdActivity.onConfigurationChanged(this, newConfig);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		GdActivity.onSaveInstanceState(this, outState);
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		GdActivity.onWindowFocusChanged(this, hasFocus);
	}

	/**
	 * Only versionCode is read in this class; packageCode is parsed but used nowhere here.
	 */
	private final class VersionInfo {
		public int versionCode;
		public int packageCode;
	}

	/**
	 * 把URL所在目录转换成本地缓存目录名
	 */
	private static String getFileDirByUrl(String urlString) {
		return urlString.substring(0, urlString.lastIndexOf('/') + 1).replaceFirst("://", "/").replace(":", "#0A");
	}

	private VersionInfo getVersionInfoFromJson(String versionContent) throws JSONException {
		VersionInfo verInfo = new VersionInfo();
		int versionCode = 1;
		int packageCode = 1;
		if (versionContent != null) {
			JSONObject json = new JSONObject(versionContent);
			// A null content yields codes of 1. Values below 1 are raised to 1, so
			// {"versionCode":0} reads as 1. A missing versionCode key throws JSONException to the
			// caller.
			versionCode = Math.max(1, json.getInt("versionCode"));
			if (json.has("packageCode")) {
				packageCode = Math.max(1, json.getInt("packageCode"));
			}
		}
		verInfo.versionCode = versionCode;
		verInfo.packageCode = packageCode;

		return verInfo;
	}

	/**
	 * 获取访问服务器地址和远程游戏版本号
	 */

	private synchronized void getRemoteConfig() {
		try {
			final String gameUrlDir = "https://cdn.example/config/";
			String path = gameUrlDir + "apk_game_url_config.json?"+1;
			// Both GAME_URL and ZIP_PATH are required keys. ZIP_PATH is used as a plain prefix for
			// version.json and zip names, so it must end with a slash. Any failure, including a
			// network error, opens the retry dialog.
			String jsonContent = getFileContentByUrl(path);
			if(jsonContent!=null){
				JSONObject json = new JSONObject(jsonContent);
				gameUrl = json.getString("GAME_URL");
				zipPath = json.getString("ZIP_PATH");
				checkPackage();
			}else{
				Toast.makeText(getApplicationContext(), "获取服务器配置失败",Toast.LENGTH_LONG).show();
			}

		} catch (Exception e) {
			openDg();
			e.printStackTrace();
		}
	}

	/**
	 * 添加加载进度条
	 * @param winSize
	 */
	public void addLoadView(Point winSize){
		loadView = new LoadView(this);
		ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT
		);
		loadView.setLayoutParams(layoutParams);
		addContentView(loadView, layoutParams);
		loadView.initView(winSize);
		// initView runs once with the screen size, then again after layout with the view's
		// measured size, in case the two differ.
		loadView.post(new Runnable() {
			@Override
			public void run() {
				loadView.initView(new Point(loadView.getWidth(), loadView.getHeight()));
			}
		});
	}

	/**
	 * 添加背景
	 */
	public void addBgBordernew(){
		// A full-screen gray layer with a centred border image. It is added before the engine view
		// so it sits underneath it, and imgBg keeps the image for setBgByContentView.
		ImageView imgView = new ImageView(this);
		imgView.setScaleType(ImageView.ScaleType.FIT_CENTER);
		imgView.setImageResource(R.drawable.kuan);
		RelativeLayout rel = new RelativeLayout(this);
		rel.setBackgroundColor(Color.GRAY);
		ViewGroup.LayoutParams vlp = new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT ,
				ViewGroup.LayoutParams.MATCH_PARENT
		);
		rel.setLayoutParams(vlp);
		rel.addView(imgView);
		addContentView(rel,vlp);
		RelativeLayout.LayoutParams rellp = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT
		);
		rellp.addRule(RelativeLayout.CENTER_IN_PARENT);
		imgView.setLayoutParams(rellp);
		imgBg = imgView;
	}

	protected void setBgByContentView(){
		Point winSize = FunctionUtil.getWinSize(this);
		float scale;
		// The same taller-than-16:9 test as the splash, but the other case scales to 1.25. This
		// requires addBgBordernew to have run first, since imgBg is set only there.
		if(1.0f*winSize.y/winSize.x > 16.0f/9){
			scale = 1.3333334f;
		}else{
			scale = 1.25f;
		}
		imgBg.setScaleX(scale);
		imgBg.setScaleY(scale);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent e) {
		return GdActivity.onKeyDown(this, keyCode, e);
	}

	/**
	 * 进入游戏
	 */
	private void enterGame() {
		isLoadFinish = true;
		checkToMain();
	}

	/**
	 * 游戏初始化设置
	 */
	public void onEnterGame(){
		// Order matters: the background goes first, then the engine's root layout, then a fresh
		// loading view. Each addContentView stacks above the previous one, so the loading bar
		// covers the game until removeLoad arrives.
		addBgBordernew();
		if (!nativeAndroid.checkGlEsVersion()) {
            Toast.makeText(this, "This device does not support OpenGL ES 2.0.", Toast.LENGTH_LONG).show();
            return;
        }
		nativeAndroid.config.showFPS = false;
		nativeAndroid.config.fpsLogTime = 30;
		nativeAndroid.config.disableNativeRender = false;
		nativeAndroid.config.clearCache = false;
		nativeAndroid.config.loadingTimeout = 0;
		nativeAndroid.config.immersiveMode = true;
		nativeAndroid.config.useCutout = true;

		// Pointing the engine at preloadPath lets it load the resources that unzip wrote under the
		// getFileDirByUrl subdirectory.
		nativeAndroid.config.preloadPath = preloadPath; //使用预解压路径

		setExternalInterfaces();

		// The parameters are appended with ? or & depending on whether gameUrl already has a
		// query. For example, a URL ending in index.html becomes
		// index.html?packVersion=<versionName>&sdkType=...&hotUpdateCode=9&packageName=...&supportReload=1&payType=...
		String packageVersion= getPackageVersion();
		String packageParam = "packVersion="+packageVersion;
		if( this.gameUrl.contains("?")){
			gameUrl += "&"+packageParam;
		}else{
			gameUrl += "?"+packageParam;
		}
		gameUrl += "&sdkType=" + Define.CHANNEL_CODE;
		gameUrl += "&hotUpdateCode="+hotUpdateCode;
		gameUrl += "&packageName="+getPackageName();
		gameUrl += "&supportReload=1";
		gameUrl += "&payType=" + Define.PAY_CHANNEL_CODE;
		// If initialisation fails, the method returns before the view is attached and before the
		// SDK login starts.
		if (!nativeAndroid.initialize(this.gameUrl)) {
			Toast.makeText(this, "Initialize native failed.", Toast.LENGTH_LONG).show();
			return;
		}
		ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		addContentView(nativeAndroid.getRootFrameLayout(), layoutParams);
		setBgByContentView();		
		addLoadView(getWinSize());
		
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		// The SDK starts after the external interfaces are registered, so login results can be
		// pushed to the game through sendToJS.
		initSdk();
	}

	/**
	 * 检测完成，进入主页面
	 */
	private void checkToMain() {
		// Callers include the splash timer on the main thread and worker threads (check and
		// unzip), so the gate is evaluated on the UI thread, where onEnterGame touches views.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if(!isLoadFinish || !isSpashHide) return;
				LaunchActivity.this.onEnterGame();
			}
		});
	}

	/***
	 * 获得当前设备上的apk版本号
	 * @return
	 */
	private String getPackageVersion() {
        // Returns an empty string if the package lookup throws, so packVersion is then sent with
        // no value.
        String version = "";
		try {
			String mPkName = getPackageName();
			version = getApplicationContext().getPackageManager().getPackageInfo(mPkName, 0).versionName;
		} catch (Exception e) {
            Log.e("msg", e.getMessage());
		}
		return version;
	}

	/**
	 * 下载游戏ZIP包
	 * @param zipUrl
	 * @param savePath
	 */
	private void downloadGameRes(final String zipUrl, String savePath) {
		File saveDir = new File(savePath);
		download(zipUrl, saveDir);
	}
	
	private DownloadTask task;

	/**
	 * 开启下载
	 * @param path
	 * @param saveDir
	 */
	private void download(String path, File saveDir) {
		// The task is kept in a field so onDestroy can call exit on its loader.
		task = new DownloadTask(path, saveDir);
		new Thread(task).start();
	}

	/**
	 * UI控件画面的重绘(更新)
	 */
	private void sendMsg(int flag) {
		Message msg = new Message();
		msg.what = flag;
		handler.sendMessage(msg);
	}

	// 异步
	private final class DownloadTask implements Runnable {
		private String path;
		private File saveDir;
		private FileDownloader loader;

		public DownloadTask(String path, File saveDir) {
			this.path = path;
			this.saveDir = saveDir;
		}

		/**
		 * 退出下载
		 */
		public void exit() {
			if(loader!=null)loader.exit();
		}


		/**
		 * Each callback posts a PROCESSING message. The handler treats size as bytes received so
		 * far and compares it with fileSize to detect completion.
		 */
		DownloadProgressListener downloadProgressListener=new DownloadProgressListener(){

			public void onDownloadSize(int size) {
				Message msg = new Message();
				msg.what = PROCESSING;// 消息类型
				msg.getData().putInt("size", size);// 下载长度
				handler.sendMessage(msg);
			}

		};
		@Override
		public void run() {
			try {
				// 实例化一个文件下载器
				loader = new FileDownloader(getApplicationContext(),path, saveDir, 3);
				fileSize = loader.getFileSize();// 获取文件的长度
				loader.download(downloadProgressListener);
			} catch (Exception e) {
				e.printStackTrace();
				// A failure while creating the loader or downloading only shows the handler's
				// error toast; nothing else reacts to it.
				handler.sendMessage(handler.obtainMessage(FAILURE));// 通知失败
			}
		}
	}

	private void startUnzip(){
		Runnable endRun = new Runnable() {
			@Override
			public void run() {
				try{
					Looper.prepare();
					// The downloaded archive is expected under Define.ZIP_FILE_NAME in the same
					// directory that preloadGame gave the downloader, and extraction happens in
					// that directory.
					String filePath = preloadPath + getFileDirByUrl(gameUrl);
					String tempFilePath = filePath + Define.ZIP_FILE_NAME;
					File tempFile = new File(tempFilePath);
					unzip(tempFile);
				}catch (Exception e){
					e.printStackTrace();
				}
				Looper.loop();
			}
		};
		new Thread(endRun).start();
	}

	private void log(String message){
		Log.e("qzq", message);
	}

	private void makeText(String msg) {
		if (msg != null && !"".equals(msg)) {
			Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
		}
	}

	/*
	   计算zip包解压后总大小
	 */
	public long getZipTrueSize(String zipPath){
		long size = 0;
		try {
			ZipFile f = new ZipFile(zipPath);
			Enumeration<? extends ZipEntry> en = f.entries();
			// Sums the uncompressed size of every entry; ZipEntry reports -1 for an unknown size.
			// Returns 0 if the archive cannot be opened.
			while (en.hasMoreElements()) {
			// 因为每个entry都会有文件大小
				size += en.nextElement().getSize();
			}
			f.close();
			return size;
		} catch (IOException e) {
			e.printStackTrace();
		}
		return 0;
	}

	/**
	 * 游戏解压
	 * @param file
	 */
	private void unzip(File file) {
		String filePath = file.getParent()+"/";
		InputStream dataStream = null;
		try {
			dataStream = new FileInputStream(file.getAbsolutePath());
			ZipInputStream zis = new ZipInputStream(new BufferedInputStream(dataStream));
			ZipEntry zipEntry = null;
			// Resetting both counters switches the handler's percentage from download bytes to
			// unzipped bytes, and INIT_PROCESS clears the bar before extraction starts.
			fileSize = (int)getZipTrueSize(file.getAbsolutePath());
			downloadedFileSize = 0;
			int curReportSize = 0;
			// Progress is sent roughly every 1 percent: a 50,000,000-byte total gives a step of
			// 500,000. The check runs only after each whole file, so one large file produces at
			// most one message.
			int reportStep = fileSize/100;
			Log.e("qzq", "total zip size:"+fileSize);
			sendMsg(INIT_PROCESS);
			String basePath = new File(filePath).getCanonicalPath() + File.separator;
			while ((zipEntry = zis.getNextEntry()) != null) {
				try {
					byte[] tmp = new byte[Define.BUFFER_SIZE];
					FileOutputStream fos = null;
					String strEntry = zipEntry.getName();
					Log.e("qzq", "strEntry:"+strEntry);			
					File entryFile = new File(filePath + strEntry);
					// Entries whose canonical path falls outside the extraction directory, such as
					// names containing ../, are logged and skipped instead of written.
					if (!entryFile.getCanonicalPath().startsWith(basePath)) {
						Log.e("qzq", "skip entry outside target dir:"+strEntry);
						continue;
					}
					// 如果是个文件夹
					if (strEntry.endsWith("/")) {
						entryFile.mkdirs();
					} else {
						File entryDir = new File(entryFile.getParent());
						if (!entryDir.exists()) {
							entryDir.mkdirs();
						}
						fos = new FileOutputStream(entryFile);
						BufferedOutputStream bos = new BufferedOutputStream(fos, Define.BUFFER_SIZE);
						int count;
						while ((count = zis.read(tmp, 0, Define.BUFFER_SIZE)) != -1) {
							bos.write(tmp, 0, count);
							downloadedFileSize+= count;
							curReportSize+= count;
						}
						// The step counter resets after each report, so small files accumulate
						// until together they pass reportStep.
						if(curReportSize>= reportStep){
							curReportSize = 0;
							sendMsg(PROCESSING);
						}
						// 关闭输出流
						bos.flush();
						bos.close();
					}
				} catch (Exception ex) {
					ex.printStackTrace();
					// One failing entry ends the whole extraction. The zip is kept, the local
					// version file is not updated, and the game is not entered.
					sendMsg(FAILURE);
					return;
				}
			}
			// The final message shows the full unzipped percentage. Because isDownLoadFinish is
			// already true, it cannot start another unzip.
			sendMsg(PROCESSING);
			zis.close();
		} catch (Exception ex) {
			ex.printStackTrace();
			sendMsg(FAILURE);
			return;
		}
		Log.e("qzq", "unzip end, unzipSize:"+downloadedFileSize);
		// The archive is deleted only after every entry was extracted.
		file.delete();

		// Both this save and enterGame's gate are posted to the main thread from this worker. They
		// run in posting order, so the new local version is written before the game starts.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try {
					if(fileHelper!=null && remoteVersionContent!=null){
						Log.e("qzq","unzip finish, write localVersionFile:"+remoteVersionContent);
						fileHelper.save(localVersionFile, remoteVersionContent);
					}
				}catch (Exception e){
					e.printStackTrace();
				}
			}
		});
		enterGame();
	}

	public Point getWinSize(){
		int[] screenSize = ScreenUtil.getScreenSize(this);
		return new Point(screenSize[0], screenSize[1]);
	}

	private void setExternalInterfaces() {
		// Game messages are JSON objects with a cmd string and, for most commands, a params array.
		// Commands that aren't recognised are echoed back through sendToJS, and malformed JSON is
		// only logged.
		this.nativeAndroid.setExternalInterface("sendToNative", new INativePlayer.INativeInterface() {
			@Override
			public void callback(String message) {
				Log.d(TAG, "Get message: " + message);
				try {
					JSONObject jsonObject = new JSONObject(message);
					String cmd = jsonObject.getString("cmd");
					switch (cmd){
						case "removeLoad":
							gameStartEnd();
							break;
						case "updateProgress":{
							JSONArray array = jsonObject.getJSONArray("params");
							String text = array.getString(0);
							int value = array.getInt(1);
							loadView.setProgress(text, value);
							break;
						}

						case "login":{
							// The game may ask for login before or after the SDK login completes.
							// The flag records the request, and tryCallbackLogin sends the result
							// once both are present.
							isNeedLoginBack = true;
							tryCallbackLogin();
							break;
						}
						case "pay":{
							// For pay, params[0] is itself a JSON string and is parsed a second
							// time. For sdkReport, params[0] is already an object.
							JSONArray array = jsonObject.getJSONArray("params");
							String params = array.getString(0);
							JSONObject payParams = new JSONObject(params);
							pay(payParams);
							break;

						}

						case "sdkReport":{
							JSONArray array = jsonObject.getJSONArray("params");
							JSONObject params = array.getJSONObject(0);
							doReport(params);
			                break;

						}
						case "openQQ":{
							JSONArray array = jsonObject.getJSONArray("params");
							String url = array.getString(0);
							openQQChat(url);
							break;

						}
						case "copyText":{
							JSONArray array = jsonObject.getJSONArray("params");
							String url = array.getString(0);
							copyText(url);
							break;

						}
						case "reload":{
							reload();
							break;
						}
						case "showAgreement":{
							showAgreement();
							break;
						}
						case "showYinsi":{
							showYinsi();
							break;
						}
						case "reportPurchase":{
							JSONArray array = jsonObject.getJSONArray("params");
							int amount = array.getInt(0);
							reportPurchase(amount);
							break;
						}


						default:
							nativeAndroid.callExternalInterface(
									"sendToJS",
									"Get message: " + message);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});

		this.nativeAndroid.setExternalInterface("@onState", new INativePlayer.INativeInterface() {
			@Override
			public void callback(String message) {
				Log.e(TAG, "Get @onState: " + message);
			}
		});

		this.nativeAndroid.setExternalInterface("@onError", new INativePlayer.INativeInterface() {
			@Override
			public void callback(String message) {
				Log.e(TAG, "Get @onError: " + message);
			}
		});
		this.nativeAndroid.setExternalInterface("@onJSError", new INativePlayer.INativeInterface() {
			@Override
			public void callback(String message) {
				Log.e(TAG, "Get @onJSError: " + message);
			}
		});
	}

	public void gameStartEnd() {
		this.loadView.setVisibility(View.GONE);
	}

	//web相关
	public String getFileContentByUrl(String fileUrl) throws Exception {
		// Reads the whole response body into memory and decodes it with the platform default
		// charset. HttpURLConnection throws from getInputStream on error status codes, which the
		// callers treat as a network failure.
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		byte[] tmp = new byte[1024];

		URL url = new URL(fileUrl);
		HttpURLConnection conn = (HttpURLConnection) url.openConnection();

		InputStream is = conn.getInputStream();

		int len;
		while ((len = is.read(tmp)) != -1) {
			baos.write(tmp, 0, len);
		}

		is.close();

		String content = new String(baos.toByteArray());

		baos.close();
		conn.disconnect();

		return content;
	}

	//网络监测
	public boolean isConn() {
		boolean bisConnFlag;
		// Returns true only when there is an active network that reports itself available.
		ConnectivityManager conManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
		NetworkInfo network = conManager.getActiveNetworkInfo();
		if (network != null) {
			bisConnFlag = network.isAvailable();
		} else {
			bisConnFlag = false;
		}
		return bisConnFlag;
	}

	boolean isNeedCheckNetwork;
	/**
	 * The dialog cannot be dismissed. Retry restarts the config thread at once, while Settings
	 * opens system settings and lets onResume restart it on return.
	 */
	public void openDg() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage("无法连接到网络，请检查网络设置");
		builder.setPositiveButton("设置",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						Intent intent = new Intent(android.provider.Settings.ACTION_SETTINGS);
						startActivity(intent);
						isNeedCheckNetwork = true;
					}
				});
		builder.setNegativeButton("重试",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						startGetConfigThread();
					}
				});
		builder.setCancelable(false);
		builder.show();
	}

	private void startGetConfigThread(){
		Runnable mRun = new Runnable() {
			@Override
			public void run() {
				try{
					// Preparing a Looper gives the Toasts and dialogs created on this worker
					// thread a message queue. Looper.loop then keeps the thread alive to serve
					// them.
					Looper.prepare();
					getRemoteConfig();

				}catch (Exception e){
					e.printStackTrace();
				}
				Looper.loop();
			}
		};
		new Thread(mRun).start();
	}

	private void reload(){
		// Restarts the app's launch activity with CLEAR_TOP, the path the game uses through its
		// reload command.
		Intent i = getBaseContext().getPackageManager().getLaunchIntentForPackage(getBaseContext().getPackageName());
		i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(i);
	}

	//初始化sdk
	private void initSdk(){
		log("initSdk");
		// Logs in immediately. After an SDK-initiated logout, the game is first told logoutBack
		// and then a new login starts.
		login(null);
		GdInit.setAppLogoutListener(this, new LogoutCallbackListener() {
			@Override
			public void callback() {
				log("initSdk success");
				nativeAndroid.callExternalInterface("sendToJS","{\"funcType\":\"logoutBack\"}");
				login(null);
			}
		});
	}

	private UserInfoBean loginParam;
	private boolean isNeedLoginBack;
	//SDK用户登录
	public void login(View view) {
		log("gameLogin");
		GdInit.gameLogin(this, new UserCallbackListener() {
			@Override
			public void callback(UserInfoBean bean) {
				log("gameLogin callback");
				// A status of 0 is treated as success. The bean is kept until the game has asked
				// for it, and failures are only logged.
				if (0 == bean.getStatus()) {
					LogUtil.i("登录成功：" + bean.getUid());
					loginParam = bean;
					tryCallbackLogin();

					log("gameLogin 登录成功");
				} else {
					LogUtil.i("登录失败");
					log("gameLogin 登录失败");
				}
			}
		});
	}
	//把登录结果回传给游戏
	private void tryCallbackLogin() {
		// loginParam is cleared after sending, so each login result is delivered once.
		// isNeedLoginBack stays true, so a later login (for example after a logout) is pushed
		// without the game asking again.
		if(loginParam==null || !isNeedLoginBack)return;
		// Token and user name are escaped with JSONObject.quote, while the user id and game ids
		// are inserted raw between quotes. The result is wrapped as
		// {"funcType":"loginBack","params":{...}}.
		String userInfoJson = "{" +
				"\"userId\":" + "\"" + loginParam.getUid() + "\""+","+
				"\"token\":" + JSONObject.quote(loginParam.getToken()) + ","+
				"\"userName\":" + JSONObject.quote(loginParam.getUname()) + ","+
				"\"gameId\":" +"\"" +loginParam.getGid() +"\""+","+
				"\"gdChannel\":" + "\"" + GdInit.gameId  +"\" "+
				"}";
		String funcType="loginBack";
		String loginBackParam = "{\"funcType\":\""+funcType+"\""+","+"\"params\":"+userInfoJson+"}";
		nativeAndroid.callExternalInterface("sendToJS",loginBackParam);
		loginParam = null;
	}

	//用户注销
	public void logout() {
		GdInit.gameLogout(this, new LogoutCallbackListener() {
			@Override
			public void callback() {
				login(null);
			}
		});
	}

	//显示用户使用协议
	public void showAgreement() {
		GdInit.showPrivacyUseragreement();
	}

	// 显示隐私政策
	public void showYinsi() {
		GdInit.showPrivacyPrivacypolicy();
	}


	//支付
	private void pay(JSONObject payParamJson){
		try {
			PurchaseBean purchaseBean = new PurchaseBean();
			String productName = payParamJson.getString("productName");
			String productId = payParamJson.getString("productId");
			String callback = payParamJson.getString("gameCustomInfo");
			String roleId = payParamJson.getString("roleId");
			String roleName = payParamJson.getString("roleName");
			String amountNew = payParamJson.getString("payMoney");
			// payMoney arrives as a string and is divided with integer division, so "650" becomes
			// 6 and "99" becomes 0.
			int amount = Integer.parseInt(amountNew)/100;	//金额
			String serverId = payParamJson.getString("serverId");
			String serverName = payParamJson.getString("serverName");
			String level = payParamJson.getString("roleLevel");
			String vipLevel = payParamJson.getString("vip");

			purchaseBean.setGoodsName(productName);		//商品名称
			purchaseBean.setGoodsId(productId);		//商品ID
			purchaseBean.setCallback(callback);			//透传字段
			purchaseBean.setPlayerId(roleId);					//角色ID
			purchaseBean.setPlayerName(roleName);				//角色名
			purchaseBean.setAmount(amount);							//支付金额
			purchaseBean.setServerId(serverId);					//区服ID
			purchaseBean.setServerName(serverName);			//区服名称
			purchaseBean.setLevel(level);						//角色等级
			purchaseBean.setVipLevel(vipLevel);
			GdInit.gamePurchase(this, purchaseBean);
		}catch (Exception ex){
			// A missing key or a non-numeric payMoney lands here, and no purchase request is made.
			Log.i("LaunchActivity","支付出现异常：",ex);
			Toast.makeText(me,"支付出现异常，请重启客户端",Toast.LENGTH_SHORT).show();
		}		
	}

	/**
     * 玩家数据上报
     */
	ReportingLogBean lastGameRoleInfo;
    private void doReport(JSONObject gameRole){
			try {
				// Every key is required; one missing key skips the whole report and shows a toast.
				// roleID is read as a long and then turned into a string.
				int type = gameRole.getInt("dataType");	//上报类型
				int totalAmount = gameRole.getInt("totalAmount");				//充值总额
				int firstAmount = gameRole.getInt("firstAmount");				//首冲金额
				String playerId = gameRole.getLong("roleID") + "";				//角色id
				int power = gameRole.getInt("power");							//角色战斗力
				int playerTime = gameRole.getInt("roleCTime");			//角色创建时间
				String playerName = gameRole.getString("roleName");	//角色名
				String serverId = gameRole.getString("serverID");				//区服ID
				String serverName = gameRole.getString("serverName");		//区服名称
				String level = gameRole.getString("roleLevel");					//角色等级
				String vipLevel = gameRole.getString("vipLevel");			//vip等级
				int onlineSecond = gameRole.getInt("onlineSecond");		//角色在线时间
                ReportingLogBean log = new ReportingLogBean();
				log.setType(type);								//上报类型
				log.setPlayerId(playerId);					//角色id
				log.setPlayerName(playerName);					//角色名
				log.setPlayerTime(playerTime);					//角色创建时间
				log.setServerId(serverId);						//区服ID
				log.setServerName(serverName);					//区服名称
				log.setLevel(level);							//角色等级
				log.setVipLevel(vipLevel);
				log.setPower(power);

				log.setFirstAmount(firstAmount);			//首充金额
				log.setTotalAmount(totalAmount);			//充值总额
				log.setOnlineSecond(onlineSecond);
				log.setRoleOnlieTime(onlineSecond);
				GdInit.gameLog(this, log);
				// 上报类型为5时注销
				if (type == 5) {
					// A report with dataType 5 is sent first and then followed by an SDK logout.
					// The logout callback starts a new login.
					logout();
				}
				log(log.toString());
				lastGameRoleInfo = log;
			} catch (JSONException e) {
				Log.e("LaunchActivity", "数据上报出现异常：", e);
				Toast.makeText(me, "数据上报出现异常", Toast.LENGTH_SHORT).show();
			}

	}

    //打开QQ
	public void openQQChat(String groupUrl){
		Log.e("LaunchActivity", "打开QQ："+groupUrl);
		Uri uri = Uri.parse(groupUrl);
		Intent intent = new Intent(Intent.ACTION_VIEW,uri);
		try {
			// If no installed app handles the URL, startActivity throws and a toast is shown
			// instead.
			startActivity(intent);
		}catch (Exception ex){
			Toast.makeText(me,"未安装手Q或安装的版本不支持",Toast.LENGTH_SHORT).show();
		}

	}

	public void reportPurchase(int amount){
		// Forwards the amount given by the reportPurchase command unchanged to the SDK.
		GdInit.onPurchase(this,amount);
	}

	private void copyText(String content){
		ClipboardManager cm = (ClipboardManager) getSystemService(Activity.CLIPBOARD_SERVICE);
		// The text is placed on the system clipboard as a plain-text clip labelled "Label",
		// replacing what was there.
		ClipData cd = ClipData.newPlainText("Label", content);
		cm.setPrimaryClip(cd);
	}

}
