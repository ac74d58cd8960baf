/*
 * Plays a bundled video full screen at a 9:16 shape and, one second after it ends, opens
 * FullscreenActivity and finishes. A launch that is not the task root, or that only brought an
 * existing task to the front, finishes at once without setting a layout. While the video plays,
 * the activity stores itself in the application's mainActivity field, so other code can show
 * download progress on its bar or call startToMainAcyivity. The field is cleared once the game
 * start is scheduled.
 */
package com.tencent.imprison;

import android.app.Activity;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.VideoView;

public class SplashActivity extends Activity {

    private ProgressBar progressBar;
    private VideoView video;
    /**
     * Set by the completion listener; startToMainAcyivity does nothing until it is true.
     */
    private boolean videoEnd=false;
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        if (!isTaskRoot()) {
            //防止重复启动
            finish();
        } else if ((getIntent().getFlags() & Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT) > 0) {
            //防止重复启动
            finish();
        } else {
            Log.e("FullscreenActivity","SplashActivity onCreate");
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
                    WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
            getWindow().setFormat(PixelFormat.TRANSLUCENT);
            setContentView(R.layout.activity_main);

            progressBar = findViewById(R.id.progressBar);
            progressBar.setVisibility(View.GONE);

            video = findViewById(R.id.videoView);

            // On API 17 and later the real metrics include the system bar areas, so the video is
            // sized to the whole physical screen; older versions use the app's display size.
            DisplayMetrics dm = getResources().getDisplayMetrics();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                getWindowManager().getDefaultDisplay().getRealMetrics(dm);
            }

            int height = dm.heightPixels;
            int width = dm.widthPixels;
            RelativeLayout.LayoutParams videoViewLayoutParams = (RelativeLayout.LayoutParams) video.getLayoutParams();
            videoViewLayoutParams.width = width;
            videoViewLayoutParams.height = height;
            // Keeps the video at 9:16 and centres it. On 1080x1800 the ratio 1.67 is below 1.78,
            // so width becomes 1800*9/16 = 1012 and leftMargin becomes (1080-1012)/2 = 34. On
            // 1080x2340 the height becomes 1920 and topMargin becomes (2340-1920)/2 = 210.
            if ((1.0 * height) / width < (1.0 * 16 / 9)) {
                videoViewLayoutParams.width = height * 9 / 16;
                videoViewLayoutParams.leftMargin = (width - videoViewLayoutParams.width) / 2;
            } else {
                videoViewLayoutParams.height = width * 16 / 9;
                videoViewLayoutParams.topMargin = (height - videoViewLayoutParams.height) / 2;
            }
            video.setLayoutParams(videoViewLayoutParams);
            video.setVideoURI(Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.dowloadvideo));
            // Playback starts only after the player has prepared the raw resource.
            video.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    video.start();
                }
            });

            ((APPAplication) getApplication()).mainActivity=this;
            video.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mediaPlayer) {
                    videoEnd=true;
                    Log.e("FullscreenActivity","setOnCompletionListener");
                    new Handler(getMainLooper()).postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            startGame();
                        }
                    },1000);

                    ((APPAplication)getApplication()).mainActivity=null;
                }
            });
        }
    }


    /**
     * Starts the game one second later only if the video has already ended. Before that it does
     * nothing, and the completion listener starts the game itself.
     */
    public  void startToMainAcyivity(){
        if (videoEnd){
            new Handler(getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    startGame();
                }
            },1000);
            ((APPAplication)getApplication()).mainActivity=null;
        }
    }

    public void startGame() {
        Intent intent = new Intent(this, FullscreenActivity.class);
        startActivity(intent);
        finish();
    }

    /**
     * Requires the layout from onCreate, because the bar is looked up only there; the first call
     * reveals the bar that was hidden at creation.
     */
    public void showDownloadProgress(int progress){
        progressBar.setVisibility(View.VISIBLE);
        progressBar.setProgress(progress);
    }
}
