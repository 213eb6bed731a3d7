/*
 * Activity that shows one help page in a WebView with close, back, forward and reload buttons. The
 * static start method stores the page URL and display flags in static fields and launches the
 * activity, and onCreate reads them. So start must run before each launch, and a second start
 * replaces the values for the next instance. setWebview installs the JSLinker bridge, keeps links
 * to the home host inside the view and sends others to the browser. It also routes page file
 * inputs to openCameraOrAlbum, whose picked or captured image comes back in onActivityResult.
 */
package com.alvelia.sdk;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.view.Window;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;

import com.alvelia.sdk.utils.MakeLog;
import com.alvelia.sdk.utils.ResUtil;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class Webview extends Activity implements View.OnClickListener{
	private static String TAG = Webview.class.getName();
	
	/**
	 * These are written only by start and read in onCreate and the link handler; they are static
	 * because the launching Intent carries none of them.
	 */
	private static Context mContext;
	private static String homePage;
	private static boolean fromQuesPage;
	private static boolean multiplePages;
	
	private WebView webView;
	private Button closeBtn;
	private Button backBtn;
	private Button forwardBtn;
	private Button reloadBtn;
	private LinearLayout webError;
	private Dialog dialog;
	
    private final static int FILECHOOSER_RESULTCODE = 1;
	/**
	 * The request codes tell the two file chooser paths apart when onActivityResult fires: 1
	 * answers mUploadMessage, 2 answers mUploadMessage4.
	 */
	private static final int INPUT_FILE_REQUEST_CODE = 1;
	private static final int INPUT_FILE_REQUEST_CODE_Android4 = 2;
	/**
	 * Each holds the page's pending file request until onActivityResult delivers an answer and
	 * sets it back to null.
	 */
	private ValueCallback<Uri[]> mUploadMessage;
	private ValueCallback<Uri> mUploadMessage4;
	/**
	 * Target the camera writes to; it is read back when the result carries no picked items.
	 */
	private Uri fileUri;

	/**
	 * Recreated on each late progress update, since a cancelled Timer cannot schedule again.
	 */
	private Timer mTimer;

    static void start(Info info, String url, boolean isQuesPage, boolean isMultiPage){
		MakeLog.i(TAG, "call Webview start info:"+info.toString()+" url:"+url+" isQuesPage:"+isQuesPage+" isMultiPage:"+isMultiPage);
		mContext = info.m_context;
		homePage = url;
		fromQuesPage = isQuesPage;
		multiplePages = isMultiPage;
		Intent intent = new Intent();
		// NEW_TASK is needed because the Info context may not be an Activity.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setClass( info.m_context, Webview.class );
		info.m_context.startActivity(intent);
    }

    //创建界面
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(ResUtil.getLayoutId(this, "alvelia_webview"));
        // Animations are looked up through the caller's context from start, which is set before
        // this activity can exist.
        overridePendingTransition( ResUtil.getAnimId( mContext, "alvelia_in_from_right" ), ResUtil.getAnimId( mContext, "alvelia_out_to_right" ) );
        
        mTimer = new Timer();
        
        //初始化按钮事件
        closeBtn = findViewById(ResUtil.getId(this, "alvelia_btn_close"));   
        closeBtn.setOnClickListener(this);
        backBtn = findViewById(ResUtil.getId(this, "alvelia_btn_back"));
        backBtn.setOnClickListener(this);
        forwardBtn = findViewById(ResUtil.getId(this, "alvelia_btn_forward"));
        forwardBtn.setOnClickListener(this);
        reloadBtn = findViewById(ResUtil.getId(this, "alvelia_btn_reload"));
        reloadBtn.setOnClickListener(this);
        // Single page mode swaps in gray images and stops the back and forward buttons from taking
        // clicks.
        if(!multiplePages) {
        	backBtn.setBackground(getResources().getDrawable(ResUtil.getDrawableId(this, "alvelia_backward_gray")));
        	backBtn.setClickable(false);
        	forwardBtn.setBackground(getResources().getDrawable(ResUtil.getDrawableId(this, "alvelia_forward_gray")));
        	forwardBtn.setClickable(false);
        }
        
        // 错误提示
        webError = findViewById(ResUtil.getId(this, "alvelia_webview_error"));
        webError.setVisibility(View.GONE);
        
        webView = findViewById(ResUtil.getId(this, "alvelia_webview_page"));
        // Settings, bridge and clients must be in place before loadUrl, or the first page would
        // load without them.
        setWebview(); //设置webview属性
        webView.loadUrl(homePage);
    }

    /**
     * 设置webview属性
     */
	private void setWebview() {
		// 支持焦点
		webView.setFocusable(true);
		webView.setFocusableInTouchMode(true);
		
		// 不支持页面缩放
	    webView.getSettings().setSupportZoom(false);
		//允许访问文件
		webView.getSettings().setAllowFileAccess(true);
		
		// 关闭数据库与缓存功能
		webView.getSettings().setDatabaseEnabled(false);

		// 关闭DOM存储功能
	    webView.getSettings().setDomStorageEnabled(false);

		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setLoadWithOverviewMode(true);

		webView.getSettings().setDefaultTextEncodingName("UTF-8");
		webView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
		
		//不使用缓存
		webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
		
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		//为html页面添加javascript接口
		final JSLinker jsLinker = new JSLinker(this);
		// Page scripts reach the bridge as the global QdazzleClientService, for example
		// QdazzleClientService.QdazzleJSLinker('toastMessage', 'hi').
		webView.addJavascriptInterface(jsLinker, "QdazzleClientService");
		
		webView.setWebViewClient(new WebViewClient() {

	        @Override
	    	public void onPageStarted(WebView view, String url, Bitmap favicon) {
	    		MakeLog.i(TAG, "call onPageStarted view:"+view.toString()+" url:"+url+" favicon:"+favicon);
	    		super.onPageStarted(view, url, favicon);
	    		
	    		// Each new load hides the error panel that onReceivedError may have shown for an
	    		// earlier page.
	    		webError.setVisibility(View.GONE);
	    	}
	        @Override
	        public boolean shouldOverrideUrlLoading(WebView view, String url) {
	        	MakeLog.i(TAG, "call shouldOverrideUrlLoading view:"+view.toString()+" url:"+url);
	        	// 帮助页以外的链接交给浏览器，不让它们调用JS接口
	        	if(!Uri.parse(homePage).getHost().equals(Uri.parse(url).getHost())){
	        		jsLinker.openBrowser(url);
	        		return true;
	        	}
	            // Same-host links are loaded here by hand and true is returned, so they stay in
	            // this view with the bridge attached.
	            view.loadUrl(url);
	            return true;
	        }

	        @Override
	        public void onPageFinished(WebView view,String url){
	            super.onPageFinished(view, url);
	        }

	        @Override
	        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
	        	MakeLog.e(TAG, "call onReceivedError view:"+view.toString()+" errorCode:"+errorCode+" description:"+description+" failingUrl:"+failingUrl);
	        	webError.setVisibility(View.VISIBLE);
	        }
	    });

		webView.setWebChromeClient(new WebChromeClient(){
			@Override
            public void onProgressChanged(WebView view, int progress) {
				MakeLog.i(TAG, "call onProgressChanged view:"+view.toString()+" progress:"+progress);
                super.onProgressChanged(view, progress);
                // Above 80 percent a timer is armed for 500 ms plus 100 ms per point below 90, so
                // progress 85 gives 1000 ms and anything from 90 up gives 500 ms.
                if (progress > 80) {
	                    long shortTime = 500;
	                    if (progress < 90) {
	                        shortTime += (90 - progress) * 100;
	                    }
                    // Cancelling first means only the task from the newest progress update can
                    // run.
                    mTimer.cancel();
                    mTimer = new Timer();
                    TimerTask task = new TimerTask(){
						public void run() {
							Webview.this.runOnUiThread(new Runnable () {
							@Override
								public void run() {
									MakeLog.d(TAG, "stop loading dialog on timer");
								}
							});
						}
					};
					mTimer.schedule(task, shortTime);
                }
            }

		    // android 4.1的处理方式
		    public void openFileChooser( ValueCallback<Uri> uploadMsg, String acceptType,String capture){
		    	MakeLog.i(TAG, "android 4.1 openFileChooser uploadMsg:"+uploadMsg.toString()+" acceptType:"+acceptType+" capture:"+capture);
		        // A request still waiting is answered with null first, so the page is not left
		        // hanging when a new one replaces it.
		        if(mUploadMessage4 != null){
		        	mUploadMessage4.onReceiveValue(null);
		        }
		        mUploadMessage4 = uploadMsg;
		        openCameraOrAlbum(INPUT_FILE_REQUEST_CODE_Android4);
		    }
		 
		    // android 5.0的处理方式
	        @Override
	        public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, WebChromeClient.FileChooserParams fileChooserParams) {
	        	MakeLog.i(TAG, "onShowFileChooser view:"+webView.toString()+" filePath:"+filePathCallback.toString()+" fileChooserParams"+fileChooserParams.toString());
	        	if (mUploadMessage != null) {
	        		mUploadMessage.onReceiveValue(null);
	            }
	            mUploadMessage = filePathCallback;
		        openCameraOrAlbum(INPUT_FILE_REQUEST_CODE);
	        	// Returning true tells the WebView this activity will answer filePathCallback.
	        	return true;
	        }
		});
	}
	
	@Override
	public void onBackPressed() {
		MakeLog.i(TAG, "call onBackPressed");
		finish();
        // finish only schedules the close, so the timer is still cancelled here before the
        // activity is gone.
        mTimer.cancel();
	}
    
	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		// The timer is cancelled again here for exits that bypass onBackPressed.
		mTimer.cancel();
		super.onDestroy();
	}
	
	// 调用系统相机和图库程序
	private void openCameraOrAlbum(int requestCode){
		MakeLog.i(TAG, "call openCameraOrAlbum" );
		// 相机Intent
		Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		
		File imageFile = createImageFile();
		// With no storage directory fileUri is null, so the camera gets no output target and
		// onActivityResult falls to its later branches.
		fileUri = imageFile == null ? null : Uri.fromFile(imageFile);
		MakeLog.i(TAG, "openCameraOrAlbum path:"+imageFile);
		takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, fileUri);
		
		// 相册Intent
	    Intent contentSelectionIntent = new Intent(Intent.ACTION_GET_CONTENT);
	    contentSelectionIntent.addCategory(Intent.CATEGORY_OPENABLE);
	    // This lets the gallery return several images, which arrive as ClipData.
	    contentSelectionIntent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
	    contentSelectionIntent.setType("image/*");
		
	    Intent[] intentArray =  {takePictureIntent};

		Intent chooserIntent = new Intent(Intent.ACTION_CHOOSER);
		chooserIntent.putExtra(Intent.EXTRA_INTENT, contentSelectionIntent);
		chooserIntent.putExtra(Intent.EXTRA_TITLE, "Image Chooser");
		// The gallery intent is the main choice, and the camera intent is offered as an extra
		// entry in the same chooser.
		chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, intentArray);
	    
	    startActivityForResult(Intent.createChooser(chooserIntent, "Select images"), requestCode);
	}

    // 创建一个已定义名称和格式的文件
    private File createImageFile() {
    	MakeLog.i(TAG, "call createImageFile" );
    	// Images go in a folder named after this app's package at the top of external storage,
    	// created on first use.
    	File filesDir = new File(Environment.getExternalStorageDirectory().getAbsolutePath(), getPackageName());
    	if (!filesDir.exists()){
                if (!filesDir.mkdirs()){
        		MakeLog.e(TAG, "Failed to create storage directory in createImageFile");
                	return null;
                }
            }
        
        // The timestamp has second precision only, so two captures within the same second get the
        // same file name.
        String timeStamp = new SimpleDateFormat("yyyMMdd_HHmmss", Locale.US).format(new Date());
        File file = new File(filesDir.getPath() + File.separator + "IMG_"+ timeStamp + ".jpg");
        return file;
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent i) {
    	MakeLog.i(TAG, "call onActivityResult" );
        super.onActivityResult(requestCode, resultCode, i);
        // Result precedence: cancelled gives null, then several picked items, then a single data
        // string, then the camera file, and finally an array holding just Uri.EMPTY.
        if(requestCode == INPUT_FILE_REQUEST_CODE){
        	Uri[] results = null;
            if(resultCode != RESULT_OK){
            	results = null;
            } else if(i != null && i.getClipData() != null){
            	ClipData clipData = i.getClipData();
            	// There is one Uri per clip item, so for three picked images the array has length
            	// 3.
            	results = new Uri[clipData.getItemCount()];
            	for(int n = 0; n < results.length; n++){
            		results[n] = clipData.getItemAt(n).getUri();
            	}
            } else if(i != null && i.getDataString() != null){
            	results = new Uri[]{Uri.parse(i.getDataString())};
            } else if (fileUri != null){
                results=new Uri[]{fileUri};
            } else {
            	results=new Uri[]{Uri.EMPTY};
            }
            mUploadMessage.onReceiveValue(results);
            // Cleared so the next onShowFileChooser does not answer an already finished request.
            mUploadMessage = null;
        }
        // The older callback takes one Uri, so of several picked items only the first is passed
        // on.
        if(requestCode == INPUT_FILE_REQUEST_CODE_Android4){
        	Uri result = Uri.EMPTY;
            if(resultCode != RESULT_OK){
            	result = null;
            } else if(i != null) {
                    ClipData clipData = i.getClipData();
                    if(clipData != null){
                    	result = clipData.getItemAt(0).getUri();
                    } else{
                            result = i.getData();
                    }
            } else if(fileUri != null){
                result = fileUri;
            } else {
            	result = Uri.EMPTY;
            }
            mUploadMessage4.onReceiveValue(result);
            mUploadMessage4 = null;
        }
    }

	@Override
	public void onClick(View v) {
		
		// IDs are resolved by name through ResUtil on every click rather than cached.
		if (v.getId()==ResUtil.getId(this, "alvelia_btn_close")) {
			MakeLog.i(TAG, "call alvelia_btn_close");
			// History is cleared before onBackPressed, which finishes the activity and stops the
			// timer.
			webView.clearHistory();
			onBackPressed();
		} else if (v.getId()==ResUtil.getId(this, "alvelia_btn_back")) {
			MakeLog.i(TAG, "call alvelia_btn_back");
			if (webView.canGoBack()) {
				webView.goBack();
			}
		} else if (v.getId()==ResUtil.getId(this, "alvelia_btn_forward")) {
			MakeLog.i(TAG, "call alvelia_btn_forward");
			if (webView.canGoForward()) {
				webView.goForward();
			}
		} else if(v.getId()==ResUtil.getId(this, "alvelia_btn_reload")) {
			MakeLog.i(TAG, "call alvelia_btn_reload");
			webView.reload();
		}
	}
}
