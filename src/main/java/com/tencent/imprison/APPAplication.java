/*
 * Sets up the QbSdk browser core for the app. In the main process, onCreate preinstalls the static
 * core and sets X5InitFinished. initTbs is a separate path: it registers a download listener,
 * allows downloads on any network and starts core init. When init finishes it sets the same flag
 * and hands control to mainActivity, and it forwards download progress there too. mainActivity has
 * to be assigned from outside; while it is null, the callbacks only log.
 */
package com.tencent.imprison;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.tencent.smtt.sdk.QbSdk;
import com.tencent.smtt.sdk.TbsListener;

public class APPAplication extends Application {
    /**
     * The running process name is compared to this without regard to case, to tell the main
     * process from the app's other processes.
     */
    private static final String PROCESS_NAME = "com.tencent.imprison" ;
    public boolean X5InitFinished=false;
    public SplashActivity mainActivity;

    @Override
    public void onCreate() {
        super.onCreate();
        // Other processes skip the preinstall. If the process name can't be found,
        // isAppMainProcess counts this as the main process.
        if(isAppMainProcess(this) ) {
            initStaticTbs();
        }
    }


    public void initStaticTbs() {
        // Here the flag is set before the preinstall call. In initTbs it is set only inside the
        // init callback.
        X5InitFinished=true;
        QbSdk.preinstallStaticTbs(getApplicationContext());
    }

    public void initTbs () {
        Log.e("FullscreenActivity", " initTbs:");
        QbSdk.PreInitCallback cb = new QbSdk.PreInitCallback() {

            @Override
            public void onViewInitFinished(boolean isX5Core) {
                // x5內核初始化完成的回调
                Log.d("app", " onViewInitFinished is " + isX5Core);
                Log.e("FullscreenActivity", " arg0:" + isX5Core);
                X5InitFinished=true;
                // mainActivity may not be assigned yet. In that case only the flag records that
                // init has finished.
                if(mainActivity!=null){
                    mainActivity.startToMainAcyivity();
                }
            }

            @Override
            public void onCoreInitFinished() {
                Log.e("FullscreenActivity", " onCoreInitFinished:");
            }
        };


        //x5内核下载与安装监听
        QbSdk.setTbsListener(new TbsListener() {
            @Override
            public void onDownloadFinish(int code) {
                Log.e("FullscreenActivity", " onDownloadFinish:" + code);
            }

            @Override
            public void onInstallFinish(int code) {
                Log.e("FullscreenActivity", " onInstallFinish:" + code);
            }

            @Override
            public void onDownloadProgress(int progress) {
                Log.e("FullscreenActivity", " onDownloadProgress :" + progress);
                if(mainActivity!=null){
                    mainActivity.showDownloadProgress(progress);
                }
            }
        });

        // Core downloads are allowed on mobile data as well as Wi-Fi. The listener and this
        // setting are both in place before initX5Environment starts.
        QbSdk.setDownloadWithoutWifi(true);
        QbSdk.initX5Environment(getApplicationContext(), cb);
    }

    /**
     * Returns true by default: an empty name or any exception leaves isApp true. Only a known name
     * that differs from PROCESS_NAME gives false.
     */
    public static boolean isAppMainProcess(Context context) {
        boolean isApp = true;
        try {
            int pid = android.os.Process.myPid();
            String processName = getAppNameByPID(context, pid);
            if (!TextUtils.isEmpty(processName)) {
                isApp = PROCESS_NAME.equalsIgnoreCase(processName);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return isApp;
    }

    /**
     * Scans the running processes for pid. If none matches, it returns an empty string, which
     * isAppMainProcess treats as the main process.
     */
    public static String getAppNameByPID(Context context, int pid) {
        ActivityManager manager = (ActivityManager) context.getSystemService(ACTIVITY_SERVICE);
        for (ActivityManager.RunningAppProcessInfo processInfo : manager.getRunningAppProcesses()) {
            if (processInfo.pid == pid) {
                return processInfo.processName;
            }
        }
        return "";
    }



}
