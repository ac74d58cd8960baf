/*
 * Keeps an HttpServer running for the life of this Android service, starting it in onCreate and
 * stopping it in onDestroy. onBind returns null and onStartCommand uses the default return value,
 * so clients reach the content through the HTTP port.
 */
package com.tencent.imprison;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.util.Log;

import java.io.IOException;

public class HttpService extends Service {

    public static final String TAG = "HttpService";
    private LocalBinder binder=new LocalBinder();
    private HttpServer myServer;
    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        Log.i(TAG,"HttpService is  onBind");
        // Clients that bind get no IBinder back.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.w(TAG,"in onCreate");
        // Each onCreate starts a new server on fixed port 18080, and onDestroy stops it. If start
        // throws, the error is logged and the service keeps running without a server.
        myServer=new HttpServer(18080,this);
        try {
            myServer.start();
            Log.e(TAG,"service start ok");
        } catch (IOException e) {
            e.printStackTrace();
            Log.e(TAG,"service start error"+e.getMessage());
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.w(TAG,"in onStartCommand");
        return super.onStartCommand(intent, flags, startId);
    }

    public class LocalBinder extends Binder
    {
        //通过这个方法获取Service对象
        HttpService getService(){
            // Gives a caller in the same process the running service object.
            return HttpService.this;
        }
    }

    @Override
    public void onDestroy() {
        Log.w(TAG,"in onDestroy");
        // myServer is assigned in onCreate before start is attempted, so it is not null here even
        // when start failed.
        myServer.stop();
        super.onDestroy();
    }

    @Override
    public boolean onUnbind(Intent intent) {
        Log.i(TAG,"HttpService is invoke onUnbind");
        return super.onUnbind(intent);
    }

}
