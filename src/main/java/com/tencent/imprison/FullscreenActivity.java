package com.tencent.imprison;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.PixelFormat;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;
import android.widget.VideoView;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.fitness.Fitness;
import com.google.android.gms.tasks.Task;
import com.google.android.vending.expansion.downloader.Helpers;
import com.google.gson.Gson;
import com.tencent.android.tpush.XGIOperateCallback;
import com.tencent.android.tpush.XGPushConfig;
import com.tencent.android.tpush.XGPushManager;
import com.tencent.imprison.constant.ObbConstant;
import com.tencent.imprison.util.IabBroadcastReceiver;
import com.tencent.imprison.util.IabHelper;
import com.tencent.imprison.util.IabResult;
import com.tencent.imprison.util.Inventory;
import com.tencent.imprison.util.Purchase;
import com.tencent.imprison.util.SkuDetails;
import com.tencent.imprison.utils.X5WebView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * Implements IabBroadcastListener so that receivedBroadcast re-queries inventory when Play sends
 * PURCHASES_UPDATED; the receiver is registered only after billing setup succeeds.
 */
public class FullscreenActivity extends Activity implements IabBroadcastReceiver.IabBroadcastListener {
    public static final String TAG = "FullscreenActivityD";
    /**
     * Static, so the dialog outlives any one instance; startWaiting replaces it and stopWaiting
     * dismisses whichever one is showing.
     */
    public static ProgressDialog mAutoLoginWaitingDlg = null;
    private static final boolean AUTO_HIDE = true;
    private static final int AUTO_HIDE_DELAY_MILLIS = 3000;
    /**
     * Request codes that let onActivityResult tell a Google sign-in result (RC_SIGN_IN) from a
     * billing purchase-flow result (RC_REQUEST).
     */
    private static final int RC_SIGN_IN = 1000;
    private static final int RC_REQUEST = 1001;
    private static final int UI_ANIMATION_DELAY = 300;
    /**
     * Returned by getLanguage only when mSharedPreferences is null.
     */
    private String LANG = "java";
    private Gson gson = new Gson();
    private IntentFilter intentFilter;
    /**
     * Set true in onResume and false in onPause.
     */
    private boolean isonResume = false;
    /**
     * The one pending order. While it is non-null, transferPayment drops new payment requests;
     * payCallBack clears it after reporting.
     */
    private OrderInfo mOrderInfo = null;

    /**
     * Gson shape shared with the page. goodid and orderid come from the page's JSON, and result is
     * set by payCallBack; orderid doubles as the billing developer payload, which the purchase
     * listener compares against.
     */
    private class OrderInfo {
        String goodid;
        String orderid;
        boolean result;
    }

    /**
     * Wraps a price so requestPrice serializes each SKU as {"price": ...}.
     */
    private class GoodPrice {
        String price;
    }

    private class RecTimestamp {
        long timestamp;
    }

    private ImageView ivLoginBg;
    private ImageView ivLoginQQ;
    private ImageView ivLoginWechat;
    private LinearLayout llLogin;

    private VideoView video;
    private X5WebView webView;
    private SharedPreferences mSharedPreferences;
    /**
     * Wrapped as a Runnable so letUserLogout can hand showLogin to runOnUiThread when called from
     * the bridge.
     */
    private Runnable showLoginR = new Runnable() {
        @Override
        public void run() {
            showLogin(true);
        }
    };
    /**
     * Posted by hideLogin with a delay; it hides the overlay and shows the web view, skipping the
     * web view if it was already destroyed.
     */
    private Runnable hideLoginR = new Runnable() {
        @Override
        public void run() {
            llLogin.setVisibility(View.GONE);
            ivLoginBg.setVisibility(View.GONE);
            if (webView != null) {
                webView.setVisibility(View.VISIBLE);
            }
        }
    };
    private boolean updateRun = false;
    /**
     * Created while the activity is constructed on the main thread, so postDelayed runs hideLoginR
     * on the UI thread.
     */
    private Handler handler = new Handler();
    private String[] mAppVersions;


    /**
     * Builds the main expansion file name for ObbConstant.OBB_VERSION_CODE and checks that the
     * file exists with size OBB_FILE_SIZE_MAIN. The final false leaves a file of the wrong size in
     * place rather than deleting it.
     */
    boolean expansionFilesDelivered() {
        String fileName = Helpers.getExpansionAPKFileName(this, true, ObbConstant.OBB_VERSION_CODE);
        Log.d(TAG, "fileName : " + fileName);
        return Helpers.doesFileExist(this, fileName, ObbConstant.OBB_FILE_SIZE_MAIN, false);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.e("FullscreenActivity", "onCreate1");
        // Without the expansion file, none of the setup below runs. webView, mHelper and
        // serviceIntent stay null, which the null checks in onDestroy and loadJsUri tolerate.
        if (!expansionFilesDelivered()) {
            Log.d(TAG, "expansionFilesDelivered false.");
            Intent myIntent = new Intent(this, ObbDownloadActivity.class);
            startActivity(myIntent);
            finish();
        } else {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
                    WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
            getWindow().setFormat(PixelFormat.TRANSLUCENT);
            // Kept in a field so onDestroy can stop the same service; it is started before any
            // page load is attempted.
            serviceIntent = new Intent(this, HttpService.class);
            startService(serviceIntent);
            setContentView(R.layout.activity_fullscreen);
            intentFilter = new IntentFilter();
            intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);

            // Order matters: the splash completion calls webViewLoadUrl and hideLoginR touches
            // webView, so the web view must exist before either fires. Both are asynchronous, so
            // they fire after initWebView returns.
            initSplashVideoView();
            initWebView();
            initLoginView();

            initGooglePlay();

            initXg();
        }
    }

    /**
     * Billing setup is asynchronous. On success it registers the purchases-updated receiver and
     * queries inventory for three SKUs; on failure it only logs, so mInventory stays null.
     */
    private void initGooglePlay() {
        Log.d(TAG, "Creating IAB helper.");
        mHelper = new IabHelper(this, "YOUR_BASE64_ENCODED_PUBLIC_KEY");
        mHelper.enableDebugLogging(true);
        Log.d(TAG, "Starting setup.");
        mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            public void onIabSetupFinished(IabResult result) {
                Log.d(TAG, "Setup finished.");

                if (!result.isSuccess()) {
                    Log.d(TAG, "Problem setting up in-app billing: " + result);
                    return;
                }

                // onDestroy nulls mHelper, so a setup callback that arrives after the activity is
                // destroyed stops here.
                if (mHelper == null) return;

                mBroadcastReceiver = new IabBroadcastReceiver(FullscreenActivity.this);
                IntentFilter broadcastFilter = new IntentFilter("com.android.vending.billing.PURCHASES_UPDATED");
                registerReceiver(mBroadcastReceiver, broadcastFilter);

                Log.d(TAG, "Setup successful. Querying inventory.");
                try {

                    ArrayList<String> skuList = new ArrayList<String>();
                    skuList.add("com.itsbion.imprison.key1");
                    skuList.add("com.itsbion.imprison.key5");
                    skuList.add("com.itsbion.imprison.key15");
                    // The true flag asks for SKU details of the listed items; requestPrice relies
                    // on these when it calls getSkuDetails.
                    mHelper.queryInventoryAsync(true, skuList, null, mGotInventoryListener);
                } catch (IabHelper.IabAsyncInProgressException e) {
                    Log.d(TAG, "Error querying inventory. Another async operation in progress.");
                }
            }
        });
    }

    /**
     * Sizes the video to cover the real screen at a 9:16 portrait ratio and crops the overflow
     * with a negative margin. On 1080x2340 the ratio 2.17 is at least 1.78, so the width becomes
     * 2340*9/16=1316 and leftMargin becomes (1080-1316)/2=-118. On 1200x1920 (ratio 1.6) the
     * height becomes 1200*16/9=2133 and topMargin becomes -106.
     */
    private void initSplashVideoView() {
        video = findViewById(R.id.videoView);
        DisplayMetrics dm = getResources().getDisplayMetrics();
        // getRealMetrics includes the system bars. Below API 17 the metrics from getDisplayMetrics
        // are used as they are.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            this.getWindowManager().getDefaultDisplay().getRealMetrics(dm);
        }
        int height = dm.heightPixels;
        int width = dm.widthPixels;
        // The cast requires the video view's parent to be a FrameLayout.
        FrameLayout.LayoutParams videoViewLayoutParams = (FrameLayout.LayoutParams) video.getLayoutParams();
        videoViewLayoutParams.width = width;
        videoViewLayoutParams.height = height;
        if ((1.0 * height) / width >= (16.0 / 9.0))
        {
            videoViewLayoutParams.width = height * 9 / 16;
            videoViewLayoutParams.leftMargin = (width - videoViewLayoutParams.width) / 2;
        } else
        {
            videoViewLayoutParams.height = width * 16 / 9;
            videoViewLayoutParams.topMargin = (height - videoViewLayoutParams.height) / 2;
        }
        video.setLayoutParams(videoViewLayoutParams);
        video.setVideoURI(Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.splash));
        video.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                video.start();
            }
        });


        // The game page is loaded only when the splash finishes, and the video is then removed
        // from layout.
        video.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mediaPlayer) {
                webViewLoadUrl();
                video.setVisibility(View.GONE);
            }
        });


    }

    /**
     * Creates a Google sign-in client that requests the email. The image with id iv_login_wecaht
     * starts Google sign-in, and the QQ image's handler is empty. The method ends by scheduling
     * the overlay to hide after 2 s.
     */
    private void initLoginView() {
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestEmail()
                .build();

        mGoogleSignInClient = GoogleSignIn.getClient(this, gso);
        ivLoginBg = findViewById(R.id.iv_login_bg);
        ivLoginQQ = findViewById(R.id.iv_login_qq);
        ivLoginWechat = findViewById(R.id.iv_login_wecaht);
        llLogin = findViewById(R.id.ll_login);

        ivLoginQQ.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            }
        });


        ivLoginWechat.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                signIn();
            }
        });

        hideLogin();

    }

    /**
     * The result returns through onActivityResult with RC_SIGN_IN.
     */
    private void signIn() {
        Intent signInIntent = mGoogleSignInClient.getSignInIntent();
        startActivityForResult(signInIntent, RC_SIGN_IN);
    }

    /**
     * extraData (the page's orderid) becomes the developer payload, and the outcome reaches
     * mPurchaseFinishedListener via onActivityResult with RC_REQUEST. If another billing operation
     * is running, only a log line is written and mOrderInfo is left as set by transferPayment.
     */
    private void googleBill(String goodid, String extraData) {
        Log.d(TAG, "Upgrade button clicked; launching purchase flow for upgrade.");

        try {
            mHelper.launchPurchaseFlow(this, goodid, RC_REQUEST, mPurchaseFinishedListener, extraData);
        } catch (IabHelper.IabAsyncInProgressException e) {
            Log.d(TAG, "Error launching purchase flow. Another async operation in progress.");
        }
    }

    private void initDownloadView() {


    }

    /**
     * When the X5 core extension is present, it enables standard full-screen video without the
     * lite window; any exception is swallowed so the page still loads. The bridge is exposed to
     * page script as window.ImprisonJavascript.
     */
    private void initWebView() {
        webView = findViewById(R.id.fullscreen_content);


        try {
            if (null != webView.getX5WebViewExtension()) {
                Bundle data = new Bundle();

                data.putBoolean("standardFullScreen", true);

                data.putBoolean("supportLiteWnd", false);


                webView.getX5WebViewExtension().invokeMiscMethod(
                        "setVideoParams", data);

            }
        } catch (Exception e) {
            e.printStackTrace();

        }

        webView.addJavascriptInterface(new ImprisonJavascriptInterface(), ImprisonJavascriptInterface.JAVASCRIPT_INTERFACE_NAME);

    }


    /**
     * Reads "language" from preferences with "cpp" as the default, and falls back to LANG when no
     * preferences are attached.
     */
    public String getLanguage() {
        if (mSharedPreferences != null) {
            return mSharedPreferences.getString("language", "cpp");
        }
        return LANG;
    }


    /**
     * Dismisses any showing dialog first, so at most one waiting dialog is visible.
     */
    public void startWaiting() {
        if (mAutoLoginWaitingDlg != null && mAutoLoginWaitingDlg.isShowing()) {
            mAutoLoginWaitingDlg.dismiss();
        }
        mAutoLoginWaitingDlg = new ProgressDialog(this);
        mAutoLoginWaitingDlg.setTitle("自动登录中...");
        mAutoLoginWaitingDlg.show();
    }

    public void stopWaiting() {
        if (mAutoLoginWaitingDlg != null && mAutoLoginWaitingDlg.isShowing()) {
            mAutoLoginWaitingDlg.dismiss();
        }
    }

    /**
     * Maps the default locale to the page's lan code. Country is lowercased because Locale reports
     * it as, for example, "CN". zh_CN gives "en", zh_TW gives "tc", any other Chinese country such
     * as zh_HK keeps "zh", ja gives "jp", ko gives "kr", vi gives "vn", and everything else gives
     * "en".
     */
    private String getLanguageEnv() {
        Locale l = Locale.getDefault();
        String language = l.getLanguage();
        String country = l.getCountry().toLowerCase();

        if ("zh".equals(language)) {
            if ("cn".equals(country)) {
                language = "en";
            } else if ("tw".equals(country)) {
                language = "tc";
            }
        } else if ("ja".equals(language)) {
            language = "jp";
        } else if ("ko".equals(language)) {
            language = "kr";
        } else if ("vi".equals(language)) {
            language = "vn";
        } else {
            language = "en";
        }
        return language;
    }

    private void webViewLoadUrl() {
        String language = getLanguageEnv();
        Toast.makeText(this, "语言" + language, Toast.LENGTH_SHORT).show();
        webView.loadUrl("http://127.0.0.1:18080/index.html?lan=" + language);
    }

    public void letUserLogin() {
        Toast.makeText(this, "登录成功", Toast.LENGTH_SHORT).show();
        webViewLoadUrl();
        hideLogin();
    }

    /**
     * The bridge path (isAuto true) is not on the UI thread, so it goes through runOnUiThread; the
     * other path calls showLogin directly and must already be on the UI thread.
     */
    public void letUserLogout(boolean isAuto) {
        Log.e("FullscreenActivity", "letUserLogout isAuto:" + isAuto);
        if (isAuto) {
            runOnUiThread(showLoginR);
        } else {
            showLogin(false);
        }
    }

    @Override
    protected void onDestroy() {
        Log.e("FullscreenActivity", "onDestroy");
        super.onDestroy();

        if (null != webView) {
            webView.destroy();
            webView = null;
        }
        if (mHelper != null) try {
            mHelper.dispose();
        } catch (IabHelper.IabAsyncInProgressException e) {
            e.printStackTrace();
        }
        mHelper = null;

        if (serviceIntent != null) {
            stopService(serviceIntent);
        }

    }

    @Override
    protected void onStart() {
        super.onStart();
        Log.e("FullscreenActivity", "onStart");
    }

    @Override
    protected void onStop() {
        Log.e("FullscreenActivity", "onStop");
        super.onStop();

    }

    @Override
    protected void onPause() {
        Log.e("FullscreenActivity", "onPause");
        super.onPause();

        if (null != webView) {
            webView.onPause();
        }

        isonResume = false;

    }


    /**
     * The web view is resumed before super.onResume. Each return to the foreground, including
     * closing WebviewX5Activity opened by startJiGuang, sends CloseJiGuangCallBack to the page.
     */
    @Override
    protected void onResume() {
        if (null != webView) {
            webView.onResume();
        }
        super.onResume();
        isonResume = true;
        closeJiGuangCallBack();
    }

    @Override
    protected void onRestart() {
        Log.e("FullscreenActivity", "onRestart");
        super.onRestart();
    }


    /**
     * The two checks are independent. Sign-in results go to handleSignInResult, and purchase
     * results go to IabHelper, which calls mPurchaseFinishedListener.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == RC_SIGN_IN) {
            Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
            handleSignInResult(task);
        }
        if (requestCode == RC_REQUEST && mHelper != null) {
            if (!mHelper.handleActivityResult(requestCode, resultCode, data)) {
                Log.d(TAG, "onActivityResult handled by IABUtil. fail");
            } else {
                Log.d(TAG, "onActivityResult handled by IABUtil.");
            }
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
    }


    /**
     * A pending hideLoginR is not removed by showLogin, so showing the overlay within 2 s of this
     * call is undone when the delayed hide fires.
     */
    private void hideLogin() {
        handler.postDelayed(hideLoginR, 2000);
    }

    /**
     * Uses INVISIBLE rather than GONE, so the web view keeps its layout while the overlay covers
     * it.
     */
    private void showLogin(boolean isAuto) {
        llLogin.setVisibility(View.VISIBLE);
        ivLoginBg.setVisibility(View.VISIBLE);
        ivLoginQQ.setVisibility(View.VISIBLE);
        ivLoginWechat.setVisibility(View.VISIBLE);
        if (webView != null) {
            webView.setVisibility(View.INVISIBLE);
        }
    }

    private Intent serviceIntent;



    /**
     * Returns the current grant state. When the permission is missing, it asks for it (request
     * code 100) and shows a toast. It returns false so the caller skips the current operation, and
     * the page must retry after the user grants.
     */
    public boolean requestSdcarPermission() {

        String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        boolean isok = checkPermission(permission);
        if (!isok) {
            ActivityCompat.requestPermissions(this, new String[]{permission}, 100);
            Toast.makeText(this, "申请SDCARD读写权限，请授权后重试", Toast.LENGTH_LONG).show();
        }
        return isok;

    }

    /**
     * Below API 23, permissions are granted at install time, so the result is true.
     */
    public boolean checkPermission(String permission) {
        boolean isok = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            int permissionState = ContextCompat.checkSelfPermission(this, permission);
            if (permissionState != PackageManager.PERMISSION_GRANTED) {
                isok = false;
            }
        }
        return isok;
    }

    /**
     * Gson shape of the share and save-image JSON from the page; the shown code reads only
     * imgData, a Base64 image.
     */
    public class ShareInfo {
        String imgData;
        String messageExt;
        String mediaTagName;
        String mediaAction;
        int scene;
    }

    /**
     * Posts to the web view's queue so callers on the bridge thread can run script. It does
     * nothing when webView is null, whether destroyed or never created.
     */
    private void loadJsUri(final String uri) {
        if (webView != null) {
            webView.post(new Runnable() {
                @Override
                public void run() {
                    webView.loadUrl(uri);
                }
            });
        }
    }

    public void MobileVideoDownLoadSuccessCallBack(String ret) {
        Log.e("下载视频成功回调 ", ret);
        // ret is spliced verbatim between single quotes in the script URL, so its text becomes
        // part of the JavaScript string literal.
        String uri = "javascript:MobileVideoDownLoadSuccessCallBack('" + ret + "')";
        loadJsUri(uri);
    }

    public void mobileLoginCallBack(String urlArgs) {
        Log.e("ret哈哈哈哈哈000 ", urlArgs);
        Log.e("FullscreenActivity", "mobileLoginCallBack :");
        String uri = "javascript:MobileLoginCallBack('" + urlArgs + "')";
        loadJsUri(uri);
    }

    /**
     * ret is not passed on; the page always receives an empty string.
     */
    public void mobileShareCallBack(String ret) {
        Log.e("ret哈哈哈哈哈 ", "");
        String uri = "javascript:MobileShareCallBack('')";
        loadJsUri(uri);
    }

    public void mobileSaveFileCallBack(String ret) {
        String uri = "javascript:MobileSaveFileCallBack('" + ret + "')";
        loadJsUri(uri);
    }

    public void mobileLoadFileCallBack(String ret) {
        Log.e("ret哈哈哈哈哈啊 ", ret);
        String uri = "javascript:MobileLoadFileCallBack('" + ret + "')";
        loadJsUri(uri);
    }

    public void closeJiGuangCallBack() {
        String uri = "javascript:CloseJiGuangCallBack()";
        loadJsUri(uri);
    }

    public void resignActiveCallBack() {
        String uri = "javascript:ResignActiveCallBack()";
        loadJsUri(uri);
    }


    /**
     * Requires mOrderInfo to be non-null; every caller either checks it or creates it first. The
     * result is set and serialized, for example
     * {"goodid":"com.itsbion.imprison.key5","orderid":"o1","result":true}. Gson escapes
     * apostrophes by default, so the JSON stays inside the quotes. Clearing mOrderInfo afterwards
     * lets the next transferPayment proceed.
     */
    public void payCallBack(boolean ret) {
        mOrderInfo.result = ret;
        String urlArgs = gson.toJson(mOrderInfo);
        String uri = "javascript:payCallBack('" + urlArgs + "')";
        loadJsUri(uri);
        mOrderInfo = null;
    }

    public void productsInfoCallback(String ret) {
        Log.e("FullscreenActivityD", ret);
        String uri = "javascript:productsInfoCallback('" + ret + "')";
        loadJsUri(uri);
    }

    /**
     * relationRet is not used, and an empty string is sent. It calls webView.loadUrl directly
     * instead of loadJsUri, so it must run on the UI thread with a live webView.
     */
    public void mobileFriendInfoCallBack(String relationRet) {
        String urlArgs = "";

        Log.e("FullscreenActivity", "OnRelationNotify :" + urlArgs);
        webView.loadUrl("javascript:MobileFriendInfoCallBack('" + urlArgs + "')");
    }

    /**
     * Decodes the Base64 data (flag 0, the default alphabet) into <external
     * storage>/imprison/<currentTimeMillis>.jpg, then broadcasts a media scan so the gallery lists
     * it. Any exception, including bad Base64, shows the permission toast.
     */
    public static void saveImage(String imgData, Context context) {
        FileOutputStream fos = null;
        String storePath = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "imprison";
        File appDir = new File(storePath);
        if (!appDir.exists()) {
            // mkdir creates only the last directory level and its result is ignored; a missing
            // directory surfaces as an exception when the file is opened.
            appDir.mkdir();
        }
        String fileName = System.currentTimeMillis() + ".jpg";
        try {
            File file = new File(appDir, fileName);
            fileName = file.toString();
            fos = new FileOutputStream(fileName);
            byte[] buffer = Base64.decode(imgData, 0);
            if (null != fos) {
                fos.write(buffer);
                fos.flush();
                fos.close();

                Uri uri = Uri.fromFile(file);
                context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri));
                Toast.makeText(context, "保存成功" + storePath, Toast.LENGTH_SHORT).show();

            }
        } catch (Exception e) {
            Toast.makeText(context, "申请SDCARD读写权限，请授权后重试", Toast.LENGTH_LONG).show();
            e.getStackTrace();
        } finally {
            try {
                if (fos != null) {
                    fos.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * Overwrites the single save slot imprison/aaa1.save with recData encoded in the platform
     * default charset, the same file and charset that loadFilefromExternalStorage reads.
     */
    public static void saveFiletoExternalStorage(String recData, Context context) {
        FileOutputStream fos = null;
        String storePath = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "imprison";
        File appDir = new File(storePath);
        if (!appDir.exists()) {
            appDir.mkdir();
        }
        String fileName = "aaa1.save";
        try {
            File file = new File(appDir, fileName);
            fileName = file.toString();

            fos = new FileOutputStream(fileName);
            byte[] buffer = recData.getBytes();
            if (null != fos) {
                fos.write(buffer);
                fos.flush();
                fos.close();
            }
        } catch (Exception e) {
            Toast.makeText(context, "存档需要申请SDCARD读写权限，请授权后重试", Toast.LENGTH_LONG).show();
            e.getStackTrace();
        } finally {
            try {
                if (fos != null) {
                    fos.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Reads aaa1.save in chunks of 10240 chars until read returns -1. A missing or unreadable file
     * is caught, and the method returns whatever was read, which is an empty string when the file
     * is absent.
     */
    public static String loadFilefromExternalStorage(Context context) {
        StringBuilder sb = new StringBuilder("");
        FileInputStream fis = null;
        String storePath = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "imprison";
        File appDir = new File(storePath);
        if (!appDir.exists()) {
            appDir.mkdir();
        }
        String fileName = "aaa1.save";
        try {
            File file = new File(appDir, fileName);
            fileName = file.toString();

            fis = new FileInputStream(fileName);
            InputStreamReader reader = new InputStreamReader(fis);
            char[] buffer = new char[10240];
            int n = reader.read(buffer);
            while (n > 0) {
                String str = new String(buffer, 0, n);
                sb.append(str);
                n = reader.read(buffer);
            }
            fis.close();
        } catch (Exception e) {
            e.getStackTrace();
        } finally {
            try {
                if (fis != null) {
                    fis.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return sb.toString();
    }

    /**
     * Bridge methods can be called off the UI thread, which is why UI work here goes through
     * runOnUiThread or loadJsUri. Methods that return "" deliver their real answer later through a
     * javascript callback.
     */
    public class ImprisonJavascriptInterface {
        public static final String JAVASCRIPT_INTERFACE_NAME = "ImprisonJavascript";

        @JavascriptInterface
        public void WGSendToWeixinWithPhoto(String shareInfo) {
            ShareInfo info = gson.fromJson(shareInfo, ShareInfo.class);

        }

        /**
         * Runs only when storage permission is already granted. It overwrites imprison/share.jpg
         * with the decoded image each time.
         */
        @JavascriptInterface
        public void WGSendToQQWithPhoto(String shareInfo) {
            if (requestSdcarPermission()) {
                ShareInfo info = gson.fromJson(shareInfo, ShareInfo.class);

                String storePath = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "imprison";
                File appDir = new File(storePath);
                if (!appDir.exists()) {
                    appDir.mkdir();
                }

                try {
                    OutputStream os = new FileOutputStream(storePath + "/share.jpg");
                    os.write(Base64.decode(info.imgData, 0));
                    os.flush();
                    os.close();
                } catch (FileNotFoundException e) {
                    Toast.makeText(FullscreenActivity.this, "申请SDCARD读写权限，请授权后重试", Toast.LENGTH_LONG).show();

                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        @JavascriptInterface
        public void WGQueryGameFriendsInfo() {
            Log.e("FullscreenActivity", "WGQueryGameFriendsInfo :");
        }

        /**
         * The answer reaches the page asynchronously through MobileLoginCallBack as a query
         * string; the direct return value is empty.
         */
        @JavascriptInterface
        public String getLoginUserID() {

            Log.e("FullscreenActivity", "getLoginUserID :");
            mobileLoginCallBack("uid=aaa1&platform=0&flag=0");
            return "";
        }

        /**
         * platformInfo is ignored; the call shows the login overlay on the UI thread.
         */
        @JavascriptInterface
        public void reLogin(String platformInfo) {
            letUserLogout(true);
        }

        /**
         * Finishing the activity leads to onDestroy, which tears down the web view, billing and
         * HttpService.
         */
        @JavascriptInterface
        public void closeWindow() {
            finish();
        }

        /**
         * Writes the value to the local aaa1.save file without a permission check here; a failed
         * write shows a toast.
         */
        @JavascriptInterface
        public void saveFileToServer(final String value) {
            Log.e("FullscreenActivity", "saveFileToServer :" + value);
            saveFiletoExternalStorage(value, FullscreenActivity.this);
        }

        /**
         * The file contents go to the page through MobileLoadFileCallBack; the return value is
         * empty.
         */
        @JavascriptInterface
        public String loadFileFromServer() {

            mobileLoadFileCallBack(loadFilefromExternalStorage(FullscreenActivity.this));
            return "";
        }

        @JavascriptInterface
        public void saveImage2Card(String shareInfo) {
            if (requestSdcarPermission()) {
                ShareInfo si = gson.fromJson(shareInfo, ShareInfo.class);
                saveImage(si.imgData, FullscreenActivity.this);
            }
        }

        @JavascriptInterface
        public void androidActivityLog(String log) {
            Log.e("FullscreenActivity", log);
        }

        /**
         * msg is ignored, and part is reported back at once through
         * MobileVideoDownLoadSuccessCallBack.
         */
        @JavascriptInterface
        public void downloadVideo(String msg, String part) {
            MobileVideoDownLoadSuccessCallBack(part);
        }

        /**
         * Opens WebviewX5Activity on the UI thread. Returning from it triggers onResume, which
         * notifies the page via CloseJiGuangCallBack.
         */
        @JavascriptInterface
        public void startJiGuang() {
            Log.e("startJiGuang", "123");
            runOnUiThread(showJiGuang);
        }

        /**
         * For msg {"goodid":"com.itsbion.imprison.key5","orderid":"o1"}, it stores the order and
         * launches the purchase of key5 with payload o1. A request that arrives while another
         * order is pending is dropped without a reply. When Play services are unavailable, the
         * page gets payCallBack() with no argument.
         */
        @JavascriptInterface
        public void transferPayment(String msg) {
            Log.e("FullscreenActivityD", msg);
            if (isGooglePlayServiceAvailable(FullscreenActivity.this, "javascript:payCallBack()")) {
                OrderInfo orderInfo = gson.fromJson(msg, OrderInfo.class);
                if (mOrderInfo == null) {
                    mOrderInfo = orderInfo;
                    googleBill(orderInfo.goodid, orderInfo.orderid);
                }
            } else {
                loadJsUri("javascript:payCallBack()");
            }
        }

        @JavascriptInterface
        public void requestPrice() {
            Log.e("FullscreenActivityD", "requestPrice");
            // Requires mInventory from a successful inventory query. It sends a map such as
            // {"com.itsbion.imprison.key1":{"price":"$0.99"}}, with the price string formatted by
            // Play.
            if (isGooglePlayServiceAvailable(FullscreenActivity.this, "javascript:productsInfoCallback()")) {
                Log.e("FullscreenActivityD", "isGooglePlayServiceAvailable:true");
                HashMap<String, GoodPrice> goodPriceHashMap = new HashMap<>();
                for (String skuid : mInventory.getAllSkus()) {
                    SkuDetails details = mInventory.getSkuDetails(skuid);
                    GoodPrice goodPrice = new GoodPrice();
                    goodPrice.price = details.getPrice();
                    goodPriceHashMap.put(skuid, goodPrice);
                }
                String urlArgs = gson.toJson(goodPriceHashMap);
                productsInfoCallback(urlArgs);
            } else {
                Log.e("FullscreenActivityD", "isGooglePlayServiceAvailable:false");
                loadJsUri("javascript:productsInfoCallback()");
            }
        }
    }


    /**
     * Moves the task to the background instead of finishing, so the game page and its state
     * survive the back key.
     */
    @Override
    public void onBackPressed() {
        moveTaskToBack(true);
    }

    /**
     * True only when there is an active network and it is cellular; with no active network the
     * result is false.
     */
    private static boolean isMobile(Context context) {
        boolean isMobile = true;
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        if (networkInfo != null && networkInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
            isMobile = true;
        } else {
            isMobile = false;
        }
        return isMobile;
    }

    public void startJiGuang() {
        Intent intent = new Intent(this, WebviewX5Activity.class);
        startActivity(intent);
    }


    /**
     * Wraps startJiGuang so the bridge method can hand it to runOnUiThread.
     */
    private Runnable showJiGuang = new Runnable() {
        @Override
        public void run() {
            startJiGuang();
        }
    };
    private boolean isLeaping = false;
    private boolean isLeapIniting = false;
    private int taskCount = 0;
    private long saveTime = 0;
    private String saveVale = null;

    /**
     * Enables debug logging for the push SDK and registers the device; the callbacks only log the
     * token on success or the error code on failure.
     */
    private void initXg() {
        XGPushConfig.enableDebug(this, true);

        XGPushManager.registerPush(this, new XGIOperateCallback() {
            @Override
            public void onSuccess(Object data, int flag) {
                Log.d("TPush", "注册成功，设备token为：" + data);
            }

            @Override
            public void onFail(Object data, int errCode, String msg) {
                Log.d("TPush", "注册失败，错误码：" + errCode + ",错误信息：" + msg);
            }
        });
    }


    private GoogleSignInClient mGoogleSignInClient;

    /**
     * getResult throws ApiException when sign-in did not succeed. Both the success path and the
     * exception path end in letUserLogin, which reloads the page and schedules the overlay to
     * hide.
     */
    private void handleSignInResult(Task<GoogleSignInAccount> completedTask) {
        try {
            GoogleSignInAccount account = completedTask.getResult(ApiException.class);

            Log.w(TAG, "account=" + account.toString());
            Log.w(TAG, "account=" + account.getDisplayName());
            Log.w(TAG, "account=" + account.getEmail());
            Log.w(TAG, "account=" + account.getId());
            Log.w(TAG, "account=" + account.getAccount());
            letUserLogin();
        } catch (ApiException e) {
            String errmsg = e.getMessage();
            if (errmsg != null) {
                if (errmsg.isEmpty()) {
                }
            }
            Log.w(TAG, "signInResult:failed code=" + e.getStatusCode() + " message:" + errmsg);
            letUserLogin();
        }
    }

    /**
     * Null until the first successful inventory query; each later query replaces it.
     */
    private Inventory mInventory;
    private IabHelper mHelper;
    private IabBroadcastReceiver mBroadcastReceiver;

    /**
     * Re-queries through the one-argument form, without the SKU list. The same listener then
     * replaces mInventory and consumes any owned purchases.
     */
    @Override
    public void receivedBroadcast() {
        Log.d(TAG, "Received broadcast notification. Querying inventory.");
        try {
            mHelper.queryInventoryAsync(mGotInventoryListener);
        } catch (IabHelper.IabAsyncInProgressException e) {
            Log.d(TAG, "Error querying inventory. Another async operation in progress.");
        }
    }


    /**
     * Besides storing the inventory, it consumes every owned purchase. Purchases left from an
     * earlier session or bought outside the app are therefore consumed and reported to the page
     * through payCallBack(true).
     */
    IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
            Log.d(TAG, "Query inventory finished.");

            if (mHelper == null) return;

            if (result.isFailure()) {
                Log.d(TAG, "Failed to query inventory: " + result);
                return;
            }
            Log.e(TAG, "Query inventory was successful." + gson.toJson(inventory));

            mInventory = inventory;

            List<Purchase> purchases = inventory.getAllPurchases();
            for (final Purchase p : purchases) {
                consumeProduct(p, true, "支付成功", "支付失败");
            }

        }
    };


    /**
     * With needNext false, a successful consume only shows successMsg. With needNext true, it
     * reports to the page; when no order is pending, it builds one from the purchase's SKU and
     * developer payload. A failed consume shows failMsg and leaves mOrderInfo unchanged.
     */
    private void consumeProduct(Purchase p, final boolean needNext, final String successMsg, final String failMsg) {
        try {
            mHelper.consumeAsync(p, new IabHelper.OnConsumeFinishedListener() {
                @Override
                public void onConsumeFinished(Purchase purchase, IabResult result) {
                    if (mHelper == null) return;

                    if (result.isSuccess()) {
                        Log.e(TAG, "Problem setting up In-app Billing: " + result);
                        if (!needNext) {
                            Toast.makeText(FullscreenActivity.this, successMsg, Toast.LENGTH_SHORT).show();
                            return;
                        }
                        try {
                            if (mOrderInfo == null) {
                                mOrderInfo = new OrderInfo();
                                mOrderInfo.goodid = purchase.getSku();
                                mOrderInfo.orderid = purchase.getDeveloperPayload();
                            }
                            payCallBack(true);
                        } catch (Exception e) {
                            throw new RuntimeException(e);
                        }
                    } else {
                        Toast.makeText(FullscreenActivity.this, failMsg, Toast.LENGTH_SHORT).show();
                    }

                }
            });
        } catch (IabHelper.IabAsyncInProgressException e1) {
            e1.printStackTrace();
            Toast.makeText(this, failMsg, Toast.LENGTH_SHORT).show();
        }

    }

    /**
     * A failure reports payCallBack(false) when an order is pending. A success is consumed only
     * when its SKU and developer payload both match the pending order.
     */
    private IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
        public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
            Log.d(TAG, "Purchase finished: " + result + ", purchase: " + purchase);

            if (result.isFailure()) {
                Log.d(TAG, "Error purchasing: " + result);
                if (mOrderInfo != null) {
                    payCallBack(false);
                }
                return;
            }

            Log.d(TAG, "Purchase successful.");
            if (mOrderInfo != null) {
                if (purchase.getSku().equals(mOrderInfo.goodid)
                        && purchase.getDeveloperPayload().equals(mOrderInfo.orderid)) {
                    Log.d(TAG, "Purchase is gas. Starting gas consumption.");
                    consumeProduct(purchase, true, "支付成功", "支付失败");
                }
            }

        }
    };

    /**
     * Returns false only when the synchronous Play services check fails. Otherwise it starts
     * connecting a new GoogleApiClient with the Fitness history API and returns true without
     * waiting. If that connection later fails, jsStr is run in the page, even though the caller
     * has already gone ahead.
     */
    public boolean isGooglePlayServiceAvailable(final Context context, final String jsStr) {
        int resultCode = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context);
        if (resultCode != ConnectionResult.SUCCESS) {
            Log.e(TAG, "GooglePlayServicesUtil service is NOT available.1");
            return false;
        }

        GoogleApiClient mGoogleApiClient = new GoogleApiClient.Builder(context)
                .addApi(Fitness.HISTORY_API)
                .addScope(new Scope("https://www.googleapis.com/auth/fitness.activity.write"))
                .addConnectionCallbacks(new GoogleApiClient.ConnectionCallbacks() {
                    @Override
                    public void onConnected(@Nullable Bundle bundle) {
                        Log.e(TAG, "GooglePlayServicesUtil service is available.");
                    }

                    @Override
                    public void onConnectionSuspended(int cause) {

                    }
                })
                .addOnConnectionFailedListener(new GoogleApiClient.OnConnectionFailedListener() {
                    @Override
                    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
                        loadJsUri(jsStr);
                        Log.e(TAG, "GooglePlayServicesUtil service is NOT available.2");
                    }
                })
                .build();
        if (mGoogleApiClient != null) {
            mGoogleApiClient.connect();
        }
        return true;

    }

}
