/*
 * Supplies the downloader base service with its licensing public key, the salt for its stored
 * license data, and AlarmReceiver's class name for its alarms.
 */
package com.tencent.imprison;

import com.google.android.vending.expansion.downloader.impl.DownloaderService;
import com.tencent.imprison.constant.ObbConstant;

public class ObbDownloadService extends DownloaderService {

    @Override
    public String getPublicKey() {
        return ObbConstant.APP_PUBLIC_KEY;
    }

    @Override
    public byte[] getSALT() {
        return ObbConstant.SALT;
    }

    @Override
    public String getAlarmReceiverClassName() {
        return AlarmReceiver.class.getName();
    }
}
