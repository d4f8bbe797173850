/*
 * Draws a virtual controller over the picture and turns multi-touch into a button bit mask and
 * four stick axes for a Listener. Each pointer is classified when it lands (gear, stick, button
 * press, tap, camera drag or nothing), its position is updated as it moves, and after each handled
 * event update() rebuilds the whole held state from every pointer and calls the listener only for
 * what changed. Control places are fractions of the view, so they follow resizes; the layout
 * string, scale and selection methods serve a layout editor. Drawing reads the same bits and
 * pointers, so pressed buttons and stick knobs follow the fingers. A listener must be set before
 * any touch or release().
 */
package com.zalvenia.basara;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.view.MotionEvent;
import android.view.View;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * The on-screen classic controller drawn over the game picture. Buttons are reported as bits
 * (the constants below); stick values run -1..1 with x positive to the right and y positive
 * downwards, as SDL's axes do.
 */
final class TouchControlsView extends View {
    /**
     * Each call carries the full state: onTouchInput the whole bit mask, onTouchSticks all four
     * axes.
     */
    interface Listener {
        void onTouchInput(int buttons);
        void onTouchSticks(float leftX, float leftY, float rightX, float rightY);
        void onTap(float x, float y);
        void onPointer(float x, float y, boolean down);
        void onMenu();
    }

    /** Button bits, in this order: A, B, X, Y, L, R, ZL, ZR, +, −, Home, then the D-pad. */
    static final int BUTTON_A = 1, BUTTON_B = 1 << 1, BUTTON_X = 1 << 2, BUTTON_Y = 1 << 3,
            BUTTON_L = 1 << 4, BUTTON_R = 1 << 5, BUTTON_ZL = 1 << 6, BUTTON_ZR = 1 << 7,
            BUTTON_PLUS = 1 << 8, BUTTON_MINUS = 1 << 9, BUTTON_HOME = 1 << 10,
            DPAD_UP = 1 << 11, DPAD_DOWN = 1 << 12, DPAD_LEFT = 1 << 13, DPAD_RIGHT = 1 << 14;

    /**
     * How a control is hit-tested, turned into input and drawn.
     */
    private static final int ROUND = 0, WIDE = 1, DPAD = 2, LSTICK = 3, RSTICK = 4, GEAR = 5;
    /** What a pointer holds. */
    private static final int NONE = 0, PRESS = 1, STICK = 2, CAMERA = 3, TAP = 4;
    /** A camera drag of this many dp in one move gives a full right-stick value. */
    private static final float CAMERA_STEP_DP = 8;

    /** One control: its place (fractions of the view) and size (half-height in dp, times scale). */
    private static final class Control {
        final String id, label;
        final int kind, bit;
        /**
         * homeX and homeY keep the default place, for resets in setLayout and for deciding what
         * layout() writes out.
         */
        final float homeX, homeY, size;
        float x, y, scale = 1;
        Control(String id, String label, int kind, int bit, float x, float y, float size) {
            this.id = id; this.label = label; this.kind = kind; this.bit = bit;
            this.x = homeX = x; this.y = homeY = y; this.size = size;
        }
    }

    private static final class Pointer {
        /**
         * control stays -1 except for stick pointers; ox and oy are the stick's centre, x and y
         * the latest position.
         */
        int mode, control = -1;
        float x, y, ox, oy;
        Pointer(float x, float y) { this.x = x; this.y = y; }
    }

    /**
     * The order matters: controlAt scans from the end, so later entries win where controls
     * overlap, and the indexes are the ones the editor and LS and RS use.
     */
    private final Control[] controls = {
        new Control("dpad", "", DPAD, 0, 0.09f, 0.42f, 50),
        new Control("ls", "", LSTICK, 0, 0.16f, 0.75f, 56),
        new Control("rs", "", RSTICK, 0, 0.68f, 0.80f, 46),
        new Control("a", "A", ROUND, BUTTON_A, 0.93f, 0.60f, 26),
        new Control("b", "B", ROUND, BUTTON_B, 0.86f, 0.76f, 26),
        new Control("x", "X", ROUND, BUTTON_X, 0.86f, 0.44f, 26),
        new Control("y", "Y", ROUND, BUTTON_Y, 0.79f, 0.60f, 26),
        new Control("l", "L", WIDE, BUTTON_L, 0.07f, 0.09f, 20),
        new Control("zl", "ZL", WIDE, BUTTON_ZL, 0.19f, 0.09f, 20),
        new Control("r", "R", WIDE, BUTTON_R, 0.93f, 0.09f, 20),
        new Control("zr", "ZR", WIDE, BUTTON_ZR, 0.81f, 0.09f, 20),
        new Control("minus", "\u2212", ROUND, BUTTON_MINUS, 0.42f, 0.92f, 17),
        new Control("home", "HOME", ROUND, BUTTON_HOME, 0.50f, 0.92f, 17),
        new Control("plus", "+", ROUND, BUTTON_PLUS, 0.58f, 0.92f, 17),
        new Control("gear", "", GEAR, 0, 0.50f, 0.08f, 18),
    };
    /**
     * The indexes of "ls" and "rs" in controls.
     */
    private static final int LS = 1, RS = 2;

    /**
     * Keyed by MotionEvent pointer id, which stays the same for a finger from down to up.
     */
    private final Map<Integer, Pointer> pointers = new HashMap<>();
    private final Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint line = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint text = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float density;
    private Listener listener;
    private boolean menuMode, visible = true, haptics, touchCamera, invertCamera, fixedStick;
    private boolean editing;
    private int selected = -1;
    private float opacity = 0.6f;
    private float cameraX, cameraY;
    private int bits;
    /**
     * The last reported axes: left x, left y, right x, right y.
     */
    private final float[] sticks = new float[4];
    /**
     * Posted after each camera move; if it runs, the finger has paused and the camera axes return
     * to zero.
     */
    private final Runnable stopCamera = () -> { cameraX = cameraY = 0; update(); };

    TouchControlsView(Context context) {
        super(context);
        density = context.getResources().getDisplayMetrics().density;
        line.setStyle(Paint.Style.STROKE);
        line.setStrokeWidth(2 * density);
        text.setTextAlign(Paint.Align.CENTER);
        text.setTypeface(Ui.MEDIUM);
    }

    void setListener(Listener l) { listener = l; }

    /** On: touches on the picture outside the controls go to onTap and onPointer. */
    void setMenuMode(boolean on) { menuMode = on; }

    /** Lets every control go and reports nothing held. */
    void release() {
        // A pending camera reset would otherwise run after the state is cleared.
        removeCallbacks(stopCamera);
        for (Pointer p : pointers.values()) {
            // Tap pointers get their up event so the listener never sees a finger left down.
            if (p.mode == TAP) listener.onPointer(p.x, p.y, false);
        }
        pointers.clear();
        cameraX = cameraY = 0;
        bits = 0;
        Arrays.fill(sticks, 0);
        // Zeros are reported even when nothing was held.
        listener.onTouchInput(0);
        listener.onTouchSticks(0, 0, 0, 0);
        invalidate();
    }

    /** Off: only the gear is drawn and touches go to tap handling alone. */
    void setControlsVisible(boolean v) {
        if (visible == v) return;
        visible = v;
        // Hiding drops every held control, so no button stays pressed out of sight.
        if (!v) release();
        invalidate();
    }

    void setHaptics(boolean on) { haptics = on; }

    void setTouchCamera(boolean on) { touchCamera = on; invalidate(); }

    void setInvertCamera(boolean on) { invertCamera = on; }

    /** Style 0 is the only one. */
    void setStyle(int style) { }

    void setOpacity(float opacity) { this.opacity = opacity; invalidate(); }

    void setFixedStick(boolean fixed) { fixedStick = fixed; }

    /** Entries "id:x,y,scale" separated by ';'; controls not named keep their default place. */
    void setLayout(String layout) {
        // Every control goes home first, so the string describes the whole layout and an empty one
        // restores the defaults.
        for (Control c : controls) { c.x = c.homeX; c.y = c.homeY; c.scale = 1; }
        for (String entry : layout.split(";")) {
            // "a:0.9,0.5,1.2" splits into four parts; entries of any other count are skipped,
            // while a part that is not a number makes parseFloat throw.
            String[] parts = entry.split("[:,]");
            for (Control c : controls) {
                if (parts.length == 4 && c.id.equals(parts[0])) {
                    c.x = Float.parseFloat(parts[1]);
                    c.y = Float.parseFloat(parts[2]);
                    c.scale = Float.parseFloat(parts[3]);
                }
            }
        }
        invalidate();
    }

    // --- For the layout editor ---------------------------------------------

    /** The layout as setLayout reads it; only moved or resized controls are listed. */
    String layout() {
        StringBuilder b = new StringBuilder();
        for (Control c : controls) {
            // The exact comparison means a control dragged near home but not onto it stays listed.
            if (c.x == c.homeX && c.y == c.homeY && c.scale == 1) continue;
            if (b.length() > 0) b.append(';');
            // Four decimals keep the place to a ten-thousandth of the view; scale keeps two.
            b.append(String.format(Locale.ROOT, "%s:%.4f,%.4f,%.2f", c.id, c.x, c.y, c.scale));
        }
        return b.toString();
    }

    float opacity() { return opacity; }

    boolean fixedStick() { return fixedStick; }

    /** While editing every control is drawn and the picked one is marked. */
    void setEditing(boolean on, int picked) { editing = on; selected = picked; invalidate(); }

    void moveControl(int i, float dx, float dy) {
        Control c = controls[i];
        // Pixels become fractions of the view: 54 px across a 1080 px wide view moves a control by
        // 0.05, clamped to 0..1.
        c.x = Math.max(0, Math.min(1, c.x + dx / getWidth()));
        c.y = Math.max(0, Math.min(1, c.y + dy / getHeight()));
        invalidate();
    }

    float scale(int i) { return controls[i].scale; }

    void setScale(int i, float scale) { controls[i].scale = scale; invalidate(); }

    /** The index of the control drawn at a point, or -1. */
    int controlAt(float x, float y) {
        // Scanning from the end matches the drawing order, where later controls are painted on
        // top. The hit box is a rectangle of halfW by half around the centre.
        for (int i = controls.length - 1; i >= 0; i--) {
            Control c = controls[i];
            if (!shown(c)) continue;
            if (Math.abs(x - cx(c)) <= halfW(c) && Math.abs(y - cy(c)) <= half(c)) return i;
        }
        return -1;
    }

    // --- Geometry --------------------------------------------------------------

    private boolean shown(Control c) {
        // The gear always shows; the right stick is hidden while the touch camera stands in for
        // it.
        if (editing || c.kind == GEAR) return true;
        return visible && !(c.kind == RSTICK && touchCamera);
    }

    private float cx(Control c) { return c.x * getWidth(); }
    private float cy(Control c) { return c.y * getHeight(); }
    private float half(Control c) { return c.size * density * c.scale; }
    /**
     * Wide buttons are 1.8 times as wide as they are tall.
     */
    private float halfW(Control c) { return c.kind == WIDE ? half(c) * 1.8f : half(c); }

    // --- Touches ---------------------------------------------------------------

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        int at = e.getActionIndex();
        switch (e.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_POINTER_DOWN:
                down(e.getPointerId(at), e.getX(at), e.getY(at));
                break;
            case MotionEvent.ACTION_MOVE:
                // One MOVE event carries every pointer, so each one is updated.
                for (int i = 0; i < e.getPointerCount(); i++) move(e.getPointerId(i), e.getX(i), e.getY(i));
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_POINTER_UP:
                up(e.getPointerId(at), e.getX(at), e.getY(at));
                break;
            case MotionEvent.ACTION_CANCEL:
                // Cancel clears everything; release has already reported the zeros, so update is
                // skipped.
                release();
                return true;
            default:
                // Other actions change nothing, and nothing is reported.
                return true;
        }
        update();
        return true;
    }

    /**
     * The first case that matches decides the pointer's mode; a finger that matches none keeps
     * NONE and is ignored until it lifts.
     */
    private void down(int id, float x, float y) {
        Pointer p = new Pointer(x, y);
        pointers.put(id, p);
        int i = controlAt(x, y);
        int kind = i < 0 ? -1 : controls[i].kind;
        // The gear opens the menu; its pointer stays NONE, so moving or lifting it does nothing
        // more.
        if (kind == GEAR) {
            listener.onMenu();
        } else if (kind == LSTICK || kind == RSTICK) {
            p.mode = STICK;
            p.control = i;
            // A fixed stick's centre is the control's centre, so the knob offset is measured from
            // there.
            p.ox = cx(controls[i]);
            p.oy = cy(controls[i]);
        } else if (i >= 0) {
            p.mode = PRESS;
        } else if (menuMode) {
            p.mode = TAP;
            listener.onTap(x, y);
            listener.onPointer(x, y, true);
        } else if (!visible) {
            // With the controls hidden, controlAt finds only the gear, so every other touch lands
            // here and does nothing.
            p.mode = NONE;
        } else if (x < getWidth() / 2f && !fixedStick) {
            // The floating stick centres where the thumb lands.
            p.mode = STICK;
            // A floating stick still takes its radius from the left stick control.
            p.control = LS;
            p.ox = x;
            p.oy = y;
        } else if (x >= getWidth() / 2f && touchCamera) {
            // Camera drags take only the right half; a touch there with the camera off stays NONE.
            p.mode = CAMERA;
        }
    }

    private void move(int id, float x, float y) {
        Pointer p = pointers.get(id);
        // Pointers dropped by release, for example after a cancel, are ignored.
        if (p == null) return;
        if (p.mode == TAP) listener.onPointer(x, y, true);
        if (p.mode == CAMERA) {
            float step = CAMERA_STEP_DP * density;
            // The value is the motion since the last event over an 8 dp step: at density 2 the
            // step is 16 px, so an 8 px move gives 0.5 and a 40 px move is clamped to 1.
            cameraX = Math.max(-1, Math.min(1, (x - p.x) / step));
            cameraY = Math.max(-1, Math.min(1, (y - p.y) / step));
            // A finger held still stops turning the camera.
            removeCallbacks(stopCamera);
            // If no move follows within 80 ms, stopCamera zeroes the camera.
            postDelayed(stopCamera, 80);
        }
        // The position is stored only after the camera delta, which needs the previous one.
        p.x = x;
        p.y = y;
    }

    private void up(int id, float x, float y) {
        Pointer p = pointers.remove(id);
        if (p == null) return;
        if (p.mode == TAP) listener.onPointer(x, y, false);
        // Lifting the camera finger stops the camera at once instead of waiting for stopCamera.
        if (p.mode == CAMERA) cameraX = cameraY = 0;
    }

    /** The D-pad directions under a point: 8 sectors of 45°, none near the centre. */
    private int dpadBits(Control c, float x, float y) {
        // 0.414 is about tan 22.5°: dx=10, dy=-10 passes both tests and gives RIGHT and UP, while
        // dx=10, dy=-3 gives RIGHT alone. Within a quarter of the radius nothing is pressed.
        float dx = x - cx(c), dy = y - cy(c);
        if (Math.hypot(dx, dy) < half(c) * 0.25f) return 0;
        int b = 0;
        if (Math.abs(dx) > 0.414f * Math.abs(dy)) b |= dx > 0 ? DPAD_RIGHT : DPAD_LEFT;
        if (Math.abs(dy) > 0.414f * Math.abs(dx)) b |= dy > 0 ? DPAD_DOWN : DPAD_UP;
        return b;
    }

    /** A held stick's value, within the unit circle. */
    private float[] stick(Pointer p) {
        // Offsets are in radii and clipped to the unit circle: with r=112 px, 56 px right gives
        // (0.5, 0) and 224 px right gives (1, 0).
        float r = half(controls[p.control]);
        float x = (p.x - p.ox) / r, y = (p.y - p.oy) / r;
        float len = (float) Math.hypot(x, y);
        return len > 1 ? new float[] {x / len, y / len} : new float[] {x, y};
    }

    /** Works out what is held and reports what changed. */
    private void update() {
        // Built from nothing each time, so a released finger simply drops out.
        int now = 0;
        float[] s = new float[4];
        for (Pointer p : pointers.values()) {
            if (p.mode == PRESS) {
                // A finger may slide from one button onto another.
                int i = controlAt(p.x, p.y);
                if (i < 0) continue;
                Control c = controls[i];
                // A press on the D-pad gives the direction bits under the finger, which can change
                // as it slides.
                now |= c.kind == DPAD ? dpadBits(c, p.x, p.y) : c.bit;
            } else if (p.mode == STICK) {
                float[] v = stick(p);
                // Right-stick values go to slots 2 and 3, left-stick values to 0 and 1.
                int o = p.control == RS ? 2 : 0;
                s[o] = v[0];
                s[o + 1] = v[1];
            }
        }
        // With the touch camera on, its drag replaces whatever the right stick gave.
        if (touchCamera) { s[2] = cameraX; s[3] = cameraY; }
        // 0 - v keeps a resting value at +0.
        if (invertCamera) { s[2] = 0 - s[2]; s[3] = 0 - s[3]; }
        if (now != bits) {
            // The buzz comes only when a new bit appears, not when one is let go.
            if (haptics && (now & ~bits) != 0) buzz();
            bits = now;
            listener.onTouchInput(bits);
        }
        // Sticks are reported only when a value changed, so a still thumb sends nothing.
        if (!Arrays.equals(s, sticks)) {
            System.arraycopy(s, 0, sticks, 0, 4);
            listener.onTouchSticks(s[0], s[1], s[2], s[3]);
        }
        // Redrawn after every handled event so pressed shades and knobs follow the fingers.
        invalidate();
    }

    private void buzz() {
        Vibrator v = getContext().getSystemService(Vibrator.class);
        // A 15 ms pulse at the default strength.
        if (v != null) v.vibrate(VibrationEffect.createOneShot(15, VibrationEffect.DEFAULT_AMPLITUDE));
    }

    // --- Drawing ---------------------------------------------------------------

    private int white(int alpha) { return Color.argb(Math.round(alpha * opacity), 255, 255, 255); }

    @Override
    protected void onDraw(Canvas canvas) {
        // Line and text alpha are scaled by opacity through white(); at 0.6 the outline alpha is
        // 138.
        line.setColor(white(230));
        text.setColor(white(255));
        for (int i = 0; i < controls.length; i++) {
            Control c = controls[i];
            if (!shown(c)) continue;
            float x = cx(c), y = cy(c), r = half(c);
            // Controls with bit 0 (sticks, D-pad, gear) never take the pressed shade.
            boolean pressed = c.bit != 0 && (bits & c.bit) != 0;
            fill.setColor(white(pressed ? 150 : 45));
            switch (c.kind) {
                case WIDE:
                    float w = halfW(c);
                    canvas.drawRoundRect(x - w, y - r, x + w, y + r, r * 0.6f, r * 0.6f, fill);
                    canvas.drawRoundRect(x - w, y - r, x + w, y + r, r * 0.6f, r * 0.6f, line);
                    break;
                case DPAD:
                    drawDpad(canvas, c, x, y, r);
                    break;
                case LSTICK:
                case RSTICK:
                    drawStick(canvas, i, x, y, r);
                    break;
                case GEAR:
                    drawGear(canvas, x, y, r);
                    break;
                default:
                    canvas.drawCircle(x, y, r, fill);
                    canvas.drawCircle(x, y, r, line);
            }
            if (!c.label.isEmpty()) {
                // Labels longer than two characters, such as HOME, are drawn at half the radius so
                // they fit.
                text.setTextSize(r * (c.label.length() > 2 ? 0.5f : 0.8f));
                // ascent is negative, so this shift puts the text's middle on the control's
                // centre.
                canvas.drawText(c.label, x, y - (text.ascent() + text.descent()) / 2, text);
            }
            // The mark is drawn 4 dp outside the hit box.
            if (editing && i == selected) {
                line.setColor(LauncherActivity.ACCENT);
                float w = halfW(c) + 4 * density, h = r + 4 * density;
                canvas.drawRect(x - w, y - h, x + w, y + h, line);
                // The outline goes back to white for the next control.
                line.setColor(white(230));
            }
        }
    }

    private void drawDpad(Canvas canvas, Control c, float x, float y, float r) {
        // The D-pad keeps a fixed fill; its pressed state shows only on the arrows.
        fill.setColor(white(45));
        canvas.drawCircle(x, y, r, fill);
        canvas.drawCircle(x, y, r, line);
        int[] dirs = {DPAD_UP, DPAD_RIGHT, DPAD_DOWN, DPAD_LEFT};
        for (int d = 0; d < 4; d++) {
            // An arrow pointing up, turned to each side.
            Path arrow = new Path();
            // Tip at 0.85 of the radius, base at 0.45, across 0.6 of the radius.
            arrow.moveTo(x, y - r * 0.85f);
            arrow.lineTo(x - r * 0.3f, y - r * 0.45f);
            arrow.lineTo(x + r * 0.3f, y - r * 0.45f);
            arrow.close();
            canvas.save();
            // Turning by 90° per step walks up, right, down and left, the order of dirs.
            canvas.rotate(90 * d, x, y);
            fill.setColor(white((bits & dirs[d]) != 0 ? 255 : 150));
            canvas.drawPath(arrow, fill);
            canvas.restore();
        }
    }

    private void drawStick(Canvas canvas, int i, float x, float y, float r) {
        // The knob rests at the centre unless a stick pointer holds this control; then base and
        // knob both follow that pointer.
        float kx = x, ky = y;
        for (Pointer p : pointers.values()) {
            // i is this control's index, matched against the pointer's control index.
            if (p.mode != STICK || p.control != i) continue;
            float[] v = stick(p);
            x = p.ox;
            y = p.oy;
            kx = x + v[0] * r;
            ky = y + v[1] * r;
        }
        fill.setColor(white(30));
        canvas.drawCircle(x, y, r, fill);
        canvas.drawCircle(x, y, r, line);
        fill.setColor(white(110));
        canvas.drawCircle(kx, ky, r * 0.45f, fill);
        canvas.drawCircle(kx, ky, r * 0.45f, line);
    }

    private void drawGear(Canvas canvas, float x, float y, float r) {
        canvas.drawCircle(x, y, r, fill);
        canvas.drawCircle(x, y, r, line);
        // Eight teeth around a hole.
        Path gear = new Path();
        for (int t = 0; t < 8; t++) {
            double a = Math.PI / 4 * t;
            // Each tooth has four points, two at 0.45 and two at 0.66 of the radius, spread ±0.36
            // and ±0.2 rad around the tooth's angle.
            double[][] points = {{0.45, a - 0.36}, {0.66, a - 0.2}, {0.66, a + 0.2}, {0.45, a + 0.36}};
            for (double[] p : points) {
                float px = x + (float) (Math.cos(p[1]) * p[0] * r), py = y + (float) (Math.sin(p[1]) * p[0] * r);
                // Only the very first point starts the path; every other point joins it into one
                // outline.
                if (t == 0 && p == points[0]) gear.moveTo(px, py); else gear.lineTo(px, py);
            }
        }
        gear.close();
        canvas.drawPath(gear, line);
        // The hole is 0.18 of the radius.
        canvas.drawCircle(x, y, r * 0.18f, line);
    }
}
