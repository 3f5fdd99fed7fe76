/*
 * Drives the screen from the proximity sensor. start() looks up the default proximity sensor and
 * registers this listener. Each reading then replaces the held wake lock, with a proximity
 * screen-off lock when something is near or a bright lock that wakes the screen when it is far.
 * stop() unregisters and releases a held lock. Instances come only from create(). The last
 * near/far reading is kept in a static field, so all instances share it and it survives stop().
 */
package com.ralrario.webRTC;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.PowerManager;

import com.ralrario.util.RalrarioLogger;

/**
 * Turns screen on when proximity sensor reports OFF state (=> far from user), or turns it off when
 * proximity sensor reports ON state (=> user is closer to screen)
 */
public class ScreenOnOff implements SensorEventListener {

    private static final String TAG = "ScreenOnOff";
    /**
     * Being static, a new instance reports the previous instance's last reading until its own
     * first event arrives; it is false before any reading at all.
     */
    private static boolean lastStateReportIsNear = false;

    private Sensor proximitySensor;
    private SensorManager sensorManager;
    private PowerManager powerManager;
    private PowerManager.WakeLock wakeLock;

    private ScreenOnOff(Context context) {
        this.proximitySensor = null;
        this.sensorManager = (SensorManager)context.getSystemService(Context.SENSOR_SERVICE);
        this.powerManager = (PowerManager)context.getSystemService(Context.POWER_SERVICE);
    }

    public static ScreenOnOff create(Context context) {
        return new ScreenOnOff(context);
    }

    /**
     * Returns false without registering anything when the device has no proximity sensor.
     */
    public boolean start() {
        if(!initDefaultSensor()) {
            return false;
        } else {
            sensorManager.registerListener(this, this.proximitySensor, SensorManager.SENSOR_DELAY_NORMAL);
            return true;
        }
    }

    public void stop() {
        if(this.proximitySensor != null) {
            sensorManager.unregisterListener(this, this.proximitySensor);
        }

        if(wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
            wakeLock = null;
        }
    }

    public boolean sensorReportsNearState() {
        return lastStateReportIsNear;
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        if(event.sensor.getType() == Sensor.TYPE_PROXIMITY) {
            // A reading below the sensor's maximum range counts as near: with a maximum of 5, a
            // reading of 0 means near and 5 means far.
            lastStateReportIsNear = event.values[0] < proximitySensor.getMaximumRange();
            if(lastStateReportIsNear) {
                turnOffScreen();
            } else {
                turnOnScreen();
            }
        }
    }

    /**
     * Releases any held lock before creating a new one, so this instance holds at most one lock at
     * a time; turnOffScreen follows the same pattern.
     */
    private void turnOnScreen() {
        if(wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
        }
        wakeLock = powerManager.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, "SCREEN_ON_OFF");
        wakeLock.acquire();
    }

    private void turnOffScreen() {
        if(wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
        }
        wakeLock = powerManager.newWakeLock(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, "SCREEN_ON_OFF");
        wakeLock.acquire();
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
        if(sensor.getType() == Sensor.TYPE_PROXIMITY) {
            if(accuracy == SensorManager.SENSOR_STATUS_UNRELIABLE) {
                RalrarioLogger.error(TAG, "The value returned by proximity sensor cannot be trusted");
            }
        }
    }

    /**
     * The sensor is looked up only once; later calls reuse it.
     */
    private boolean initDefaultSensor() {
        if(this.proximitySensor != null) {
            return true;
        } else {
            this.proximitySensor = this.sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
            return this.proximitySensor != null;
        }
    }
}
