/*
 * Detects shakes from the accelerometer. Once start registers this listener, each sensor event
 * passes through onSensorChanged and processEvent, and from the third event on checkMotion
 * compares the magnitude of the acceleration vector with the magnitude from the previous reading.
 * When the difference reaches mForceThreshold and more than mThrottleMs has passed since the last
 * reported shake, the difference is sent to every registered MotionListener. start and stop are
 * synchronized and guarded by mIsStarted, and start resets the per-run state so each run begins
 * fresh.
 */
package com.privenex.autoscroll2.logic;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import com.privenex.taflib.helpers.LogHelper;
import com.privenex.taflib.types.WeakArrayList;

import java.util.ArrayList;
import java.util.List;

public class ShakeDetector implements SensorEventListener {


    static float DEFAULT_FORCE_THRESHOLD = 3f ;
    static long DEFAULT_THROTTLE_MS = 1000;
    static float MIN_SHAKE_FORCE = 3f;
    /**
     * processEvent drops events until its counter reaches this value, so the first two readings
     * after start are never examined.
     */
    static float MIN_EVENT_COUNT = 3;

    public static String TAG = "ShakeDetector";

    public interface MotionListener {
        void onMotionDetected(float force);
    }

    private SensorManager mSensorManager;

    private Sensor mAccelSensor;
    Context mContext;
    private List<Float[]> mSamples;
    private static long SAMPLE_SIZE = 7;
    private boolean mIsStarted;
    private WeakArrayList<MotionListener> mMotionListeners;
    private long mThrottleMs;
    private long mLastShakeTime;
    /**
     * Minimum change in acceleration magnitude, in the accelerometer's m/s² units, that counts as
     * a shake; it stays at DEFAULT_FORCE_THRESHOLD until setSensitivity is called.
     */
    float mForceThreshold;

    long mEventCount;
    float mLastAccel;
    float[] mGravValues;
    float[] mAccelValues;

    public ShakeDetector(Context context) {
        mContext = context.getApplicationContext();

        mSamples = new ArrayList<>();
        mIsStarted = false;
        mSensorManager = (SensorManager) mContext.getSystemService(Context.SENSOR_SERVICE);
        mAccelSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);

        mMotionListeners = new WeakArrayList<>();
        mForceThreshold = DEFAULT_FORCE_THRESHOLD;
        mThrottleMs = DEFAULT_THROTTLE_MS;
    }

    /**
     * set the sensitivity of the shake detection
     *
     * @param sensitivity 0-1
     */
    public void setSensitivity( float sensitivity) {
        LogHelper.log(TAG, "sensitivity : " + sensitivity);

        // higher sensitivity means a lower force threshold
        mForceThreshold = (1 - sensitivity) * 100 * 0.4f;

        LogHelper.log(TAG, "mForceThreshold : " + mForceThreshold);
    }

    public boolean isSupported() {
        return mAccelSensor != null;
    }

    public synchronized void start() {
        // Prevents registering the listener a second time while already running.
        if (mIsStarted == true)
            return;
        try {
            // Without an accelerometer the exception is only logged and mIsStarted stays false, so
            // isRunning keeps reporting false.
            if (isSupported() == false) {
                throw new Exception("Accelerometer is not supported");
            }

            // Clears the previous run's readings and shake time so the first examined reading only
            // seeds mLastAccel.
            resetParams();
            mSamples.clear();
            mSensorManager.registerListener(this, mAccelSensor, SensorManager.SENSOR_DELAY_UI);
            mIsStarted = true;
        } catch (Exception e) {
            LogHelper.logx(e);
        }
    }

    public synchronized void stop() {
        if (mIsStarted == false)
            return;
        // The flag is cleared before unregistering, so a later start registers again even if
        // unregisterListener throws.
        mIsStarted = false;
        try {
            mSensorManager.unregisterListener(this);
        } catch (Exception e) {
            LogHelper.logx(e);
        }
    }

    public synchronized boolean isRunning() {
        return mIsStarted;
    }


    public void setThrottleTime(long ms) {
        mThrottleMs = ms;
    }


    protected void resetParams() {
        mLastAccel = 0 ;
        mEventCount = 0;
        mGravValues = new float[3];
        mAccelValues = new float[3];
        mLastShakeTime = 0;
    }

    static final float ALPHA = 0.25f;

    protected float[] lowPass(float[] input, float[] output) {
        if (output == null) return input;

        for (int i = 0; i < input.length; i++) {
            output[i] = output[i] + ALPHA * (input[i] - output[i]);
        }
        return output;
    }

    protected void  processEvent(SensorEvent se) {
        mEventCount ++;
        if (mEventCount >= MIN_EVENT_COUNT) {
            mAccelValues = se.values.clone();
            checkMotion();
        }
    }

    protected void checkMotion(){

        // Magnitude of the acceleration vector, e.g. (0, 0, 9.8) gives 9.8.
        float accel = (float) Math.sqrt( (mAccelValues[ 0] * mAccelValues[ 0]) +
                (mAccelValues[ 1] * mAccelValues[ 1]) + (mAccelValues[ 2] *mAccelValues[ 2]));
        // The first reading has nothing to compare against, so it is stored and no shake is
        // reported.
        if(mLastAccel == 0){

            mLastAccel = accel;
            return;
        }


        float force = Math.abs(accel - mLastAccel);


        // The throttle clock starts at the first compared reading, so no shake can be reported
        // until more than mThrottleMs after it.
        if (mLastShakeTime == 0) {
            mLastShakeTime = System.currentTimeMillis();
        }

        boolean throttled = false;
        long deltaTime = System.currentTimeMillis() - mLastShakeTime;
        // throttled is true only when the interval has elapsed, meaning a shake may be reported.
        if (deltaTime > mThrottleMs) {
            throttled = true;
        }

        // Example: previous 9.8, current 21.0 gives force 11.2, which fires with a threshold of 10
        // if the interval has passed.
        if( force >= mForceThreshold && throttled) {
            mLastShakeTime = System.currentTimeMillis();
            notifyMotionListeners(force);
        }
        // Updated on every examined reading, so force always compares consecutive readings, not a
        // baseline.
        mLastAccel = accel;
    }


    public void addListener(MotionListener listener) {
        mMotionListeners.addUnique(listener);
    }
    public void removeListener(MotionListener listener) {

        mMotionListeners.remove(listener);
    }

    public void notifyMotionListeners(float force){
        for(MotionListener listener:mMotionListeners) {
            listener.onMotionDetected(force);
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        processEvent(event);
    }


}
