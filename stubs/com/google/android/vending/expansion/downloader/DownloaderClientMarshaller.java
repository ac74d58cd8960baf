package com.google.android.vending.expansion.downloader;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Messenger;

/**
 * Stand-in for the Play downloader library's client side: starts the download service, and gives
 * the client a stub that binds to the service and hands its state messages on to the client.
 */
public class DownloaderClientMarshaller {
    public static final int NO_DOWNLOAD_REQUIRED = 0;
    public static final int DOWNLOAD_REQUIRED = 2;
    public static final int MSG_DOWNLOAD_STATE_CHANGED = 10;
    public static final String EXTRA_PENDING_INTENT = "EPI";

    /** Starts the service: only it, once the licence server has answered, knows which files are due. */
    public static int startDownloadServiceIfRequired(Context context, PendingIntent notificationClient,
            Class<?> serviceClass) throws PackageManager.NameNotFoundException {
        context.startService(new Intent(context, serviceClass).putExtra(EXTRA_PENDING_INTENT, notificationClient));
        return DOWNLOAD_REQUIRED;
    }

    /** As above, with the notification's PendingIntent taken from an alarm's intent. */
    public static int startDownloadServiceIfRequired(Context context, Intent notificationClient,
            Class<?> serviceClass) throws PackageManager.NameNotFoundException {
        PendingIntent pendingIntent = notificationClient.getParcelableExtra(EXTRA_PENDING_INTENT);
        return startDownloadServiceIfRequired(context, pendingIntent, serviceClass);
    }

    public static IStub CreateStub(final IDownloaderClient client, final Class<?> serviceClass) {
        return new IStub() {
            private boolean bound;
            private final Messenger messenger = new Messenger(new Handler(Looper.getMainLooper(), msg -> {
                if (msg.what == MSG_DOWNLOAD_STATE_CHANGED) {
                    client.onDownloadStateChanged(msg.arg1);
                }
                return true;
            }));
            private final ServiceConnection connection = new ServiceConnection() {
                @Override
                public void onServiceConnected(ComponentName name, IBinder service) {
                    client.onServiceConnected(new Messenger(service));
                }

                @Override
                public void onServiceDisconnected(ComponentName name) {
                }
            };

            @Override
            public void connect(Context context) {
                if (!bound) {
                    bound = context.bindService(new Intent(context, serviceClass), connection, Context.BIND_AUTO_CREATE);
                }
            }

            @Override
            public void disconnect(Context context) {
                if (bound) {
                    context.unbindService(connection);
                    bound = false;
                }
            }

            @Override
            public Messenger getMessenger() {
                return messenger;
            }
        };
    }
}
