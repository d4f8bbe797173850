package com.zalvenia.basara;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.SystemClock;
import android.view.Display;
import android.view.Surface;
import android.view.WindowManager;

/**
 * Tilt and shake from the accelerometer. Tilt is the phone turned like a steering wheel in
 * landscape: -1..1, positive turned clockwise (right), full at 45°. Shake is a jolt of more
 * than 1.5 g beyond gravity, held for a short while.
 */
final class MotionInput implements SensorEventListener {
    interface Listener { void onMotion(float tilt, boolean shake); }

    private static final double FULL_TILT_DEGREES = 45;
    private static final double JOLT = 1.5 * SensorManager.GRAVITY_EARTH;
    private static final long SHAKE_MS = 300;

    private final Display display;
    private final Listener listener;
    private final SensorManager sensors;
    private boolean tilt, shake, registered;
    private float lastTilt;
    private boolean lastShake;
    private long shakeUntil;

    @SuppressWarnings("deprecation")
    MotionInput(Context context, Listener listener) {
        this.listener = listener;
        sensors = context.getSystemService(SensorManager.class);
        display = context.getSystemService(WindowManager.class).getDefaultDisplay();
    }

    void start(boolean tilt, boolean shake) {
        this.tilt = tilt;
        this.shake = shake;
        if (!(tilt || shake) || registered) return;
        Sensor accelerometer = sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        if (accelerometer != null) {
            registered = sensors.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_GAME);
        }
    }

    /** Stops listening and lets go of any tilt or shake. */
    void stop() {
        if (registered) sensors.unregisterListener(this);
        registered = false;
        shakeUntil = 0;
        report(0, false);
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        float x = event.values[0], y = event.values[1], z = event.values[2];
        float t = 0;
        if (tilt) {
            // The angle of gravity out of the x/z plane; the other landscape turns it around.
            double degrees = Math.toDegrees(Math.atan2(y, Math.hypot(x, z)));
            if (display.getRotation() == Surface.ROTATION_270) degrees = -degrees;
            t = Math.round(Math.max(-1, Math.min(1, degrees / FULL_TILT_DEGREES)) * 100) / 100f;
        }
        long now = SystemClock.uptimeMillis();
        double g = Math.sqrt(x * x + y * y + z * z);
        if (shake && Math.abs(g - SensorManager.GRAVITY_EARTH) > JOLT) shakeUntil = now + SHAKE_MS;
        report(t, shake && now < shakeUntil);
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) { }

    private void report(float t, boolean s) {
        if (t == lastTilt && s == lastShake) return;
        lastTilt = t;
        lastShake = s;
        listener.onMotion(t, s);
    }
}
