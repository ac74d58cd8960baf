/*
 * Sends the messenger as replyTo and flags as arg1; the library packs both into a Bundle.
 */
package com.google.android.vending.expansion.downloader;

import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

/** Stand-in for the Play downloader library's service proxy: the client's calls sent as messages. */
public class DownloaderServiceMarshaller {
    public static final int MSG_CLIENT_UPDATED = 20;
    public static final int MSG_SET_DOWNLOAD_FLAGS = 21;

    public static IDownloaderService CreateProxy(final Messenger service) {
        return new IDownloaderService() {
            @Override
            public void onClientUpdated(Messenger clientMessenger) {
                Message message = Message.obtain(null, MSG_CLIENT_UPDATED);
                message.replyTo = clientMessenger;
                send(message);
            }

            @Override
            public void setDownloadFlags(int flags) {
                send(Message.obtain(null, MSG_SET_DOWNLOAD_FLAGS, flags, 0));
            }

            private void send(Message message) {
                try {
                    service.send(message);
                } catch (RemoteException e) {
                    Log.e("DownloaderService", "service gone", e);
                }
            }
        };
    }
}
