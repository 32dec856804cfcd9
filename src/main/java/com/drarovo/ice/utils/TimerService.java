package com.drarovo.ice.utils;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;

/**
 * Counts from 0 to STEPS over LENGTH ms and reports every step, then finish, to the bound
 * callback. The count starts with the first startService and goes on while nothing is bound.
 */
public class TimerService extends Service {
    static final int STEPS = 360;
    static final long LENGTH = 10000;

    final Handler mHandler = new Handler(Looper.getMainLooper());
    final TimerBinder mBinder = new TimerBinder();
    TimerCallback mCallback;
    // -1 while not counting.
    int mStep = -1;
    long mStart;

    public interface TimerCallback {
        void setTime(int step);

        void finish();
    }

    public class TimerBinder extends Binder {
        public void setTimerCallback(TimerCallback callback) {
            mCallback = callback;
        }

        public void stop() {
            mHandler.removeCallbacks(mTick);
            mStep = -1;
            stopSelf();
        }
    }

    final Runnable mTick = new Runnable() {
        @Override
        public void run() {
            if (mCallback != null)
                mCallback.setTime(mStep);
            if (mStep == STEPS) {
                if (mCallback != null)
                    mCallback.finish();
                return;
            }
            mStep++;
            // Scheduled from the start time so the steps do not drift.
            mHandler.postAtTime(this, mStart + LENGTH * mStep / STEPS);
        }
    };

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (mStep < 0) {
            mStep = 0;
            mStart = SystemClock.uptimeMillis();
            mHandler.post(mTick);
        }
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public void onDestroy() {
        mHandler.removeCallbacks(mTick);
        super.onDestroy();
    }
}
