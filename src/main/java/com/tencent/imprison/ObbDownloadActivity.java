/*
 * Shows the expansion (OBB) file download screen, or skips straight to FullscreenActivity when the
 * main expansion file is already present at its expected size. When the file is absent, onCreate
 * asks the downloader library to start ObbDownloadService. If a download is needed, it also
 * creates a client stub and the progress layout. onResume connects that stub after a delay and
 * onStop disconnects it. Once connected, service callbacks update the progress views, and the
 * completed state opens FullscreenActivity.
 */
package com.tencent.imprison;

import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Messenger;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import com.google.android.vending.expansion.downloader.DownloadProgressInfo;
import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;
import com.google.android.vending.expansion.downloader.DownloaderServiceMarshaller;
import com.google.android.vending.expansion.downloader.Helpers;
import com.google.android.vending.expansion.downloader.IDownloaderClient;
import com.google.android.vending.expansion.downloader.IDownloaderService;
import com.google.android.vending.expansion.downloader.IStub;
import com.tencent.imprison.constant.ObbConstant;
import com.tencent.imprison.utils.UtilTool;

public class ObbDownloadActivity
        extends AppCompatActivity
        implements IDownloaderClient {

    public static final String TAG="ObbDownloadActivity";

    /**
     * Created only when the service reports that a download is needed; otherwise it stays null,
     * and onResume and onStop check for that before connecting or disconnecting.
     */
    private IStub mDownloaderClientStub;
    private IDownloaderService mRemoteService;
    private ProgressBar progressBar;
    private VideoView video;
    private TextView tv_download;
    /**
     * Created with the activity on the main thread, so the delayed connect posted in onResume runs
     * on the UI thread.
     */
    private Handler handler = new Handler();

    /**
     * Builds the main (not patch) expansion file name and checks that the file exists with exactly
     * OBB_FILE_SIZE_MAIN bytes. The false argument keeps a file of the wrong size rather than
     * deleting it, but such a file still counts as not delivered.
     */
    boolean expansionFilesDelivered() {
        String fileName = Helpers.getExpansionAPKFileName(this, true, ObbConstant.OBB_VERSION_CODE);
        return  Helpers.doesFileExist(this, fileName, ObbConstant.OBB_FILE_SIZE_MAIN, false);
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {

            super.onCreate(savedInstanceState);
            dealObbTask();

    }

    private void dealObbTask() {

        // A delivered file skips the downloader entirely, and finish() removes this screen from
        // the back stack.
        if (expansionFilesDelivered()) {
            //obb包存在
           Intent myIntent=new Intent(this,FullscreenActivity.class);
            startActivity(myIntent);
            finish();
        }else {
            // The download service is handed this PendingIntent to bring the user back here;
            // CLEAR_TOP with NEW_TASK reuses an existing instance instead of stacking another.
            Intent notifierIntent = new Intent(this, ObbDownloadActivity.class);
            notifierIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            PendingIntent pendingIntent =
                    PendingIntent.getActivity(this, 0, notifierIntent,
                            PendingIntent.FLAG_UPDATE_CURRENT);

            Toast.makeText(this,"开始下载",Toast.LENGTH_SHORT).show();

            try {
                int startResult = DownloaderClientMarshaller.startDownloadServiceIfRequired(this,
                        pendingIntent, ObbDownloadService.class);

                // With NO_DOWNLOAD_REQUIRED nothing is set up here, so no stub exists and onResume
                // never connects.
                if (startResult != DownloaderClientMarshaller.NO_DOWNLOAD_REQUIRED) {

                    mDownloaderClientStub = DownloaderClientMarshaller.CreateStub(this,
                            ObbDownloadService.class);

                    setContentView(R.layout.activity_main);

                    progressBar = findViewById(R.id.progressBar);
                    progressBar.setVisibility(View.VISIBLE);

                    video = findViewById(R.id.videoView);
                    video.setVisibility(View.GONE);

                    tv_download= findViewById(R.id.tv_download);
                    return;
                }
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
                Toast.makeText(this,e.toString(),Toast.LENGTH_SHORT).show();

            }
        }

    }



    @Override
    public void onResume() {

        // Connects two seconds (2*1000 ms) after each resume, unless the screen stops first.
        // Nothing happens when no download was started.
        handler.postDelayed(new Runnable() {
              @Override
                public void run() {
                  if (mDownloaderClientStub!=null)
                 mDownloaderClientStub.connect(ObbDownloadActivity.this);
             }
        },2*1000);
        super.onResume();
    }

    @Override
    public void onStop() {
        // Drops a connect still pending from onResume, so stopping within the two seconds cannot
        // connect after the disconnect below.
        handler.removeCallbacksAndMessages(null);
        if (mDownloaderClientStub != null) {
            mDownloaderClientStub.disconnect(this);
        }
        super.onStop();
    }

    @Override
    public void onServiceConnected(Messenger m) {
        Toast.makeText(this,"已连接",Toast.LENGTH_SHORT).show();
        if (mDownloaderClientStub==null)
            Toast.makeText(this,"mDownloaderClientStub为null",Toast.LENGTH_SHORT).show();
        else {
            // Registers this client's messenger with the service so that progress and state
            // callbacks reach this activity, then allows downloading over mobile data as well as
            // Wi-Fi.
            mRemoteService = DownloaderServiceMarshaller.CreateProxy(m);
            mRemoteService.onClientUpdated(mDownloaderClientStub.getMessenger());
            mRemoteService.setDownloadFlags(IDownloaderService.FLAGS_DOWNLOAD_OVER_CELLULAR);
        }
    }

    @Override
    public void onDownloadStateChanged(int newState) {

        // Only the completed state is acted on; every other state leaves the screen unchanged.
        if (newState == STATE_COMPLETED) {
            Toast.makeText(this,"下载完成",Toast.LENGTH_SHORT).show();
            Intent myIntent=new Intent(this,FullscreenActivity.class);
            startActivity(myIntent);
            finish();
        }

    }


    @Override
    public void onDownloadProgress(DownloadProgressInfo progress) {

        Log.d(ObbDownloadActivity.TAG,"progress : "+progress.mOverallTotal+" :"+progress.mOverallProgress);

        // Multiplying before dividing keeps integer precision: 356103092 of 712206184 bytes gives
        // 35610309200 / 712206184 = 50 percent.
        progressBar.setProgress((int) ((progress.mOverallProgress * 100) / progress.mOverallTotal));
        // Shows downloaded size over total size plus the current speed, for example
        // "339.60M/679.21M" followed by the speed and K/S.
        tv_download.setText(UtilTool.getPrintSize(progress.mOverallProgress)+"/"+UtilTool.getPrintSize(progress.mOverallTotal)+"     "+progress.mCurrentSpeed+"K/S");
   }


}
