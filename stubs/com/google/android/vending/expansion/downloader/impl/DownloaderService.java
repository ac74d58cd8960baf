package com.google.android.vending.expansion.downloader.impl;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;
import com.google.android.vending.expansion.downloader.DownloaderServiceMarshaller;
import com.google.android.vending.expansion.downloader.IDownloaderClient;

/**
 * Stand-in for the Play downloader library's download service. It asks the licence server which
 * files to download before any download; the licence server's stand-in here always refuses, so
 * the service downloads nothing and reports the unlicensed state to each client that connects.
 */
public abstract class DownloaderService extends Service {
    private static final String TAG = "DownloaderService";
    private int state;

    private final Messenger messenger = new Messenger(new Handler(Looper.getMainLooper(), msg -> {
        if (msg.what == DownloaderServiceMarshaller.MSG_CLIENT_UPDATED) {
            try {
                msg.replyTo.send(Message.obtain(null, DownloaderClientMarshaller.MSG_DOWNLOAD_STATE_CHANGED, state, 0));
            } catch (RemoteException e) {
                Log.e(TAG, "client gone", e);
            }
        } else if (msg.what == DownloaderServiceMarshaller.MSG_SET_DOWNLOAD_FLAGS) {
            Log.d(TAG, "download flags: " + msg.arg1);
        }
        return true;
    }));

    public abstract String getPublicKey();

    public abstract byte[] getSALT();

    public abstract String getAlarmReceiverClassName();

    @Override
    public void onCreate() {
        super.onCreate();
        Log.w(TAG, "licence server (stand-in) refuses " + getPackageName() + ": nothing to download");
        state = IDownloaderClient.STATE_FAILED_UNLICENSED;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return messenger.getBinder();
    }
}
