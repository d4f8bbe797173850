/*
 * Robolectric tests that drive the game's touch controls, the layout editor and gamepad key
 * assignment through real views. touch() synthesizes a motion event and lets the looper settle,
 * and find() searches a view tree by type and exact text. Assertions read AppSettings, listener
 * output, and the text engine() returns for a named native call. Before every test, the screen is
 * set to an 800×400 dp landscape mdpi configuration, so one dp is one pixel and fractional
 * positions such as 0.93·w land on fixed controls.
 */
package com.zalvenia.basara;

import static com.zalvenia.basara.Screens.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;

@RunWith(RobolectricTestRunner.class)
public class ControlsTest {
    private static void touch(View v, int action, float x, float y) {
        // Single-pointer event at (x, y); it is recycled after dispatch, and idle() runs queued
        // work before the caller asserts.
        MotionEvent e = MotionEvent.obtain(0, 0, action, x, y, 0);
        v.dispatchTouchEvent(e);
        e.recycle();
        idle();
    }

    @SuppressWarnings("unchecked")
    private static <T extends View> T find(View root, Class<T> type, String text) {
        // Depth-first search that returns the first view of the type whose text equals text
        // exactly; null text matches any view of the type.
        if (type.isInstance(root) && (text == null || ((TextView) root).getText().toString().equals(text))) {
            return (T) root;
        }
        if (root instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) root;
            for (int i = 0; i < g.getChildCount(); i++) {
                T found = find(g.getChildAt(i), type, text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /**
     * mdpi means density 1, so the 28 px and 60 px moves below are also 28 dp and 60 dp.
     */
    @Before
    public void landscape() { RuntimeEnvironment.setQualifiers("w800dp-h400dp-land-mdpi"); }

    /** In the game: A, the left stick, an inverted camera drag and tilt reach the engine. */
    @Test
    public void touchAndTiltReachTheEngine() {
        SensorManager sensors = RuntimeEnvironment.getApplication().getSystemService(SensorManager.class);
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(sensors).addSensor(accelerometer);
        AppSettings settings = new AppSettings(RuntimeEnvironment.getApplication());
        // The camera-drag and invert settings are stored before the activity is built.
        settings.setTouchCamera(true);
        settings.setInvertCamera(true);
        Activity game = Robolectric.buildActivity(GameActivity.class).setup().get();
        idle();
        TouchControlsView touch = controls(game);
        float w = touch.getWidth(), h = touch.getHeight();
        assertTrue(w > 0);

        // 93% across and 60% down is where A sits: buttons=1 while held and 0 after release.
        touch(touch, MotionEvent.ACTION_DOWN, 0.93f * w, 0.60f * h);
        assertEquals("nativeSetTouchState buttons=1 shake=false tilt=0", engine("nativeSetTouchState"));
        touch(touch, MotionEvent.ACTION_UP, 0.93f * w, 0.60f * h);
        assertEquals("nativeSetTouchState buttons=0 shake=false tilt=0", engine("nativeSetTouchState"));

        // The stick is 56 dp across its radius: 28 dp to the right is half way.
        touch(touch, MotionEvent.ACTION_DOWN, 0.16f * w, 0.75f * h);
        touch(touch, MotionEvent.ACTION_MOVE, 0.16f * w + 28, 0.75f * h);
        // leftY stays 0 because the move is purely horizontal.
        assertEquals("nativeSetTouchSticks leftX=0.5 leftY=0 rightX=0 rightY=0",
                engine("nativeSetTouchSticks"));
        touch(touch, MotionEvent.ACTION_UP, 0.16f * w + 28, 0.75f * h);

        // A drag to the right on the empty right side turns the camera the other way.
        touch(touch, MotionEvent.ACTION_DOWN, 0.6f * w, 0.3f * h);
        // Only 4 px of drag already gives half deflection; contains checks rightX alone and
        // ignores the other fields.
        touch(touch, MotionEvent.ACTION_MOVE, 0.6f * w + 4, 0.3f * h);
        assertTrue(engine("nativeSetTouchSticks"), engine("nativeSetTouchSticks").contains("rightX=-0.5 "));
        touch(touch, MotionEvent.ACTION_UP, 0.6f * w + 4, 0.3f * h);

        // Turned 22.5° of the full 45°.
        double a = Math.toRadians(22.5);
        // Gravity is split between x (9.81·cos 22.5°) and y (9.81·sin 22.5°), so the vector is
        // tilted 22.5° off the x axis, half of 45°, and tilt reads 0.5.
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accelerometer)
                .setValues(new float[] {(float) (9.81 * Math.cos(a)), (float) (9.81 * Math.sin(a)), 0}).build());
        assertEquals("nativeSetTouchState buttons=0 shake=false tilt=0.5", engine("nativeSetTouchState"));
        // A jolt of 4 g.
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accelerometer)
                .setValues(new float[] {40, 0, 0}).build());
        // 40 m/s² is about 4.1 g along x alone, so shake is true and tilt falls back to 0.
        assertEquals("nativeSetTouchState buttons=0 shake=true tilt=0", engine("nativeSetTouchState"));

        // The gear opens the pause menu.
        touch(touch, MotionEvent.ACTION_DOWN, 0.5f * w, 0.08f * h);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    private static TouchControlsView controls(Activity game) {
        // With null text, the first TouchControlsView in the decor view is returned.
        return find(game.getWindow().getDecorView(), TouchControlsView.class, null);
    }

    /** Back opens the pause menu; its Layout button opens the editor, whose overlay is returned. */
    private static View openEditor(Activity game) {
        game.onBackPressed();
        idle();
        // The pause menu is the latest dialog, and its button text is matched in capitals.
        find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), TextView.class, "LAYOUT").performClick();
        idle();
        ViewGroup content = game.findViewById(android.R.id.content);
        // The editor overlay is taken to be the last child added to the content frame.
        return content.getChildAt(content.getChildCount() - 1);
    }

    /** The editor moves and resizes A; Save keeps it across a restart, Cancel drops a change. */
    @Test
    public void layoutEditorSavesAndCancels() {
        Activity game = Robolectric.buildActivity(GameActivity.class).setup().get();
        idle();
        TouchControlsView touch = controls(game);
        float w = touch.getWidth(), h = touch.getHeight();
        View overlay = openEditor(game);
        touch(overlay, MotionEvent.ACTION_DOWN, 0.93f * w, 0.60f * h);
        touch(overlay, MotionEvent.ACTION_MOVE, 0.93f * w - 60, 0.60f * h);
        touch(overlay, MotionEvent.ACTION_UP, 0.93f * w - 60, 0.60f * h);
        // 100 on the seek bar is saved as a scale of 1.50.
        find(overlay, SeekBar.class, null).setProgress(100);
        find(overlay, TextView.class, "Save").performClick();
        assertNull(overlay.getParent());
        String saved = new AppSettings(game).touchLayout();
        // 0.8550 is 0.93 − 60/800: A moved 60 px left on an 800 px wide view. 0.6000 is unchanged,
        // and every number has the fixed decimal format.
        assertTrue(saved, saved.matches("a:0\\.8550,0\\.6000,1\\.50"));

        // The next start has A (control 3) at its new place, at 150 %.
        TouchControlsView next = controls(Robolectric.buildActivity(GameActivity.class).setup().get());
        idle();
        // A new activity reads the saved layout, so A is found at the point it was dragged to.
        assertEquals(3, next.controlAt(0.93f * w - 60, 0.60f * h));
        assertEquals(1.5f, next.scale(3), 0.001f);

        overlay = openEditor(game);
        touch(overlay, MotionEvent.ACTION_DOWN, 0.93f * w - 60, 0.60f * h);
        // Drags A toward the centre, then Cancel must discard the move.
        touch(overlay, MotionEvent.ACTION_MOVE, 0.5f * w, 0.5f * h);
        find(overlay, TextView.class, "Cancel").performClick();
        assertNull(overlay.getParent());
        // Both the live view and the stored setting still hold the saved layout.
        assertEquals(saved, touch.layout());
        assertEquals(saved, new AppSettings(game).touchLayout());
    }

    /** A gamepad key given to A in Controls > Gamepad Buttons shows in the row and reaches the engine. */
    @Test
    public void gamepadButtonAssigned() {
        Activity game = Robolectric.buildActivity(GameActivity.class).setup().get();
        game.onBackPressed();
        idle();
        View menu = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        find(menu, TextView.class, "CONTROLS").performClick();
        find(menu, TextView.class, "CHANGE").performClick();
        idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        View root = dialog.getWindow().getDecorView();
        ((View) find(root, TextView.class, "A").getParent()).performClick();
        dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_B));
        idle();
        // KEYCODE_BUTTON_B is 97, so the stored map and the native call both read A=97.
        assertEquals("A=97", new AppSettings(game).gamepadMap());
        assertEquals("nativeSetGamepadMap map=A=97", engine("nativeSetGamepadMap"));
        assertNotNull(find(menu, TextView.class, "A: Button B"));
        // Reset clears the map to an empty string, and the Controls row then shows Default.
        find(root, TextView.class, "Reset to Default").performClick();
        idle();
        assertEquals("", new AppSettings(game).gamepadMap());
        assertNotNull(find(menu, TextView.class, "Default"));
    }

    /** A floating stick centres under the thumb; in menu mode and with hidden controls touches are taps. */
    @Test
    public void floatingStickAndTaps() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // A bare Activity hosts the view alone, and the listener writes each callback into heard
        // so the order can be checked.
        TouchControlsView touch = new TouchControlsView(activity);
        activity.addContentView(touch, new ViewGroup.LayoutParams(-1, -1));
        idle();
        StringBuilder heard = new StringBuilder();
        touch.setListener(new TouchControlsView.Listener() {
            @Override public void onTouchInput(int buttons) { heard.append("buttons ").append(buttons).append(';'); }
            @Override public void onTouchSticks(float lx, float ly, float rx, float ry) { heard.append("left ").append(lx).append(';'); }
            @Override public void onTap(float x, float y) { heard.append("tap;"); }
            @Override public void onPointer(float x, float y, boolean down) { heard.append("pointer ").append(down).append(';'); }
            @Override public void onMenu() { heard.append("menu;"); }
        });
        float w = touch.getWidth(), h = touch.getHeight();
        // 35% across and 40% down holds no fixed control, so the floating stick centres there; 28
        // px right then reads 0.5.
        touch(touch, MotionEvent.ACTION_DOWN, 0.35f * w, 0.4f * h);
        touch(touch, MotionEvent.ACTION_MOVE, 0.35f * w + 28, 0.4f * h);
        touch.release();
        // release() reports buttons 0 and the stick back at 0.
        assertEquals("left 0.5;buttons 0;left 0.0;", heard.toString());

        touch.setMenuMode(true);
        touch.setControlsVisible(false);
        heard.setLength(0);
        touch(touch, MotionEvent.ACTION_DOWN, 0.93f * w, 0.60f * h);
        touch(touch, MotionEvent.ACTION_UP, 0.93f * w, 0.60f * h);
        // With menu mode on and controls hidden, a touch on A's spot gives a tap and pointer down
        // and up, but no button state.
        assertEquals("tap;pointer true;pointer false;", heard.toString());
    }
}
