/*
 * A process-wide singleton client for PhotoServiceRemote. start records the application context
 * and starts the service. fetchAll runs off the main thread, binds on demand through connect, and
 * blocks on a CountDownLatch that onServiceConnected releases. It then forwards the size limits to
 * the binder, or returns an empty map if no binder arrived. start must run before the first bind,
 * because connect reads mAppContext.
 */
package com.galmetix.haixiu.photo;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * 外部使用本类的单例来调用相关接口
 * 如果调用时还未连接到Service，会绑定Service并最多等待3秒
 */
public class PhotoServiceLocal {

    /**
     * Nested holder class, so the instance is created on the first getInstance, with class
     * initialization guarding it across threads.
     */
    static class SingletonHolder {
        static final PhotoServiceLocal instance = new PhotoServiceLocal();
    }

    public static PhotoServiceLocal getInstance() {
        return SingletonHolder.instance;
    }

    private final static String DEFAULT_SERVICE_NAME = "com.galmetix.haixiu.photo.PhotoServiceRemote";

    private PhotoServiceRemote.PhotoBinder mRemoteService;

    private CountDownLatch mCountDownLatch;

    private Context mAppContext;

    ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Direct cast: the binder must be the service's own PhotoBinder object, otherwise this
            // throws ClassCastException.
            mRemoteService = (PhotoServiceRemote.PhotoBinder) service;

            mCountDownLatch.countDown();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Cleared on disconnect so that the next fetchAll binds again.
            mRemoteService = null;
        }
    };

    private PhotoServiceLocal() {
    }

    // 不能在主线程调用，连接Service时会阻塞等待
    public Map fetchAll(int heightLimit, int widthLimit) {
        if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
            throw new RuntimeException("Call fetchAll in wrong thread!");
        }

        if (mRemoteService == null) {
            connect();
        }

        // Still null when binding threw or no connection arrived within 3 seconds, in which case
        // an empty map is returned.
        if (mRemoteService != null) {
            try {
                return mRemoteService.fetchAll(heightLimit, widthLimit);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        return new HashMap(0);
    }

    private synchronized void connect() {
        // A thread that waited for another's bind finds the service already connected.
        if (mRemoteService != null) {
            return;
        }
        // A fresh latch for each bind attempt, since a CountDownLatch cannot be reset once
        // released.
        mCountDownLatch = new CountDownLatch(1);

        Intent intent = new Intent();
        intent.setClassName(mAppContext.getPackageName(), DEFAULT_SERVICE_NAME);
        try {
            mAppContext.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        } catch (SecurityException e) {
            e.printStackTrace();
            return;
        }
        try {
            // The timeout result is ignored; fetchAll detects failure by finding mRemoteService
            // still null.
            mCountDownLatch.await(3, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    public void start(Context context) {
        mAppContext = context.getApplicationContext();
        Intent intent = new Intent();
        intent.setClassName(context.getPackageName(), DEFAULT_SERVICE_NAME);
        try {
            context.startService(intent);
        } catch (SecurityException e) {
            e.printStackTrace();
        }
    }
}
