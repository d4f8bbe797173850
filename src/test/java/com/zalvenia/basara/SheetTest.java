/*
 * Checks Sheet dialogs and the Ui widgets on a bare Activity under Robolectric. Every sheet is
 * shown through show(), which hooks a dismiss callback into the shared events list, runs the
 * looper and returns the dialog shown last. The assertions then compare events with the exact
 * order in which callbacks fired. The widget test measures and lays out views by hand at fixed
 * pixel sizes, so the expected positions follow straight from those sizes.
 */
package com.zalvenia.basara;

import static com.zalvenia.basara.Screens.*;
import static org.junit.Assert.*;

import android.app.Activity;
import android.app.Dialog;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class SheetTest {
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    /**
     * Shared by all callbacks in a test, so the order of action, cancel and dismiss can be
     * asserted as a single list.
     */
    private final List<String> events = new ArrayList<>();

    private Dialog show(Sheet sheet) {
        // Every sheet gets this hook, so every close ends the list with a "dismiss" entry.
        sheet.onDismiss(() -> events.add("dismiss")).show();
        idle();
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void actionsCloseThenRunAndStayKeepsItOpen() {
        Dialog d = show(new Sheet(activity, "Title", "Body")
                .action("Go", "sub", true, false, () -> events.add("go"))
                .paragraph("Later paragraph"));
        View root = d.getWindow().getDecorView();
        // Actions stay below the items even when added first.
        assertTrue(find(root, "Go").getParent() != find(root, "Later paragraph").getParent());
        ((View) find(root, "Go").getParent()).performClick();
        // Running the looper lets the tap close the sheet and run the action; the expected list
        // shows the action fires before the dismiss callback.
        idle();
        assertFalse(d.isShowing());
        assertEquals(List.of("go", "dismiss"), events);

        List<TextView> handed = new ArrayList<>();
        // A non-cancelable sheet whose actionStay hands the tapped label to its callback instead
        // of closing the sheet.
        d = show(new Sheet(activity, "Loading", null).cancelable(false)
                .actionStay("Cancel", true, handed::add));
        TextView cancel = find(d.getWindow().getDecorView(), "Cancel");
        ((View) cancel.getParent()).performClick();
        idle();
        // The callback got the very TextView that was tapped, and the dialog is still up
        // afterwards.
        assertEquals(List.of(cancel), handed);
        assertTrue(d.isShowing());
    }

    @Test
    public void backClosesOnlyCancelableSheets() {
        Dialog d = show(new Sheet(activity, "Fixed", null).cancelable(false).onCancel(() -> events.add("cancel")));
        // Both back and a tap on the first content child are tried; with cancelable(false),
        // neither may close the sheet or fire onCancel.
        d.onBackPressed();
        ((ViewGroup) d.findViewById(android.R.id.content)).getChildAt(0).performClick(); // tap outside
        idle();
        assertTrue(d.isShowing());
        assertTrue(events.isEmpty());

        d = show(new Sheet(activity, "Free", null).onCancel(() -> events.add("cancel")));
        // A sheet is cancelable unless told otherwise: back fires onCancel first, then the dismiss
        // hook.
        d.onBackPressed();
        idle();
        assertFalse(d.isShowing());
        assertEquals(List.of("cancel", "dismiss"), events);
    }

    @Test
    public void sliderFollowsTheFingerAndChipsAndFlowBehave() {
        Ui.Slider s = new Ui.Slider(activity, 4, 1);
        List<Integer> changed = new ArrayList<>();
        int[] released = {-1};
        s.setListener(new Ui.Slider.Listener() {
            @Override public void changed(int step) { changed.add(step); }
            @Override public void released(int step) { released[0] = step; }
        });
        FrameLayout parent = new FrameLayout(activity);
        parent.addView(s);
        s.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        // Measured with an unspecified height, the slider must still be at least 28 dp tall.
        assertTrue(s.getMeasuredHeight() >= Ui.dp(activity, 28));
        s.layout(0, 0, 400, s.getMeasuredHeight());
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};
        // Down at x 0 reports step 0, the move to 120 reports step 2 and the move to 400 reports
        // step 4. The up at the same x adds nothing to changed and only reports the release at 4.
        float[] xs = {0, 120, 400, 400};
        for (int i = 0; i < actions.length; i++)
            s.dispatchTouchEvent(MotionEvent.obtain(0, i, actions[i], xs[i], 10, 0));
        assertEquals(List.of(0, 2, 4), changed);
        assertEquals(4, released[0]);

        boolean[] clicked = {false};
        // With both flags false the chip ignores the tap and performClick returns false; with both
        // true the tap runs the listener.
        TextView off = Ui.chip(activity, "Off", false, false, v -> clicked[0] = true);
        assertFalse(off.performClick() || clicked[0]);
        assertTrue(Ui.chip(activity, "On", true, true, v -> clicked[0] = true).performClick() && clicked[0]);

        Ui.FlowLayout flow = new Ui.FlowLayout(activity, 2);
        // The numbers below fit a 2-pixel gap. Child 1 starts at 100 + 2 = 102. Child 2 would end
        // at 204 + 100 = 304, past 250, so it wraps to top 20 + 2 = 22, and the height is 20 + 2 +
        // 20 = 42.
        for (int i = 0; i < 3; i++) flow.addView(new View(activity), new ViewGroup.LayoutParams(100, 20));
        flow.measure(View.MeasureSpec.makeMeasureSpec(250, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        flow.layout(0, 0, 250, flow.getMeasuredHeight());
        assertEquals(42, flow.getMeasuredHeight());
        assertEquals(102, flow.getChildAt(1).getLeft());
        assertEquals(0, flow.getChildAt(2).getLeft());
        assertEquals(22, flow.getChildAt(2).getTop());
    }
}
