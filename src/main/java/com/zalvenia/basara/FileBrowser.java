package com.zalvenia.basara;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Environment;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.File;
import java.io.FileFilter;
import java.util.Arrays;
import java.util.Locale;
import java.util.function.Consumer;

/** The app's own full-screen file browser, for phones with all-files access. */
final class FileBrowser {
    private FileBrowser() {}

    static File downloads() {
        return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
    }

    /** Picks a disc image (.iso or .rvz). */
    static void show(Activity activity, File start, Consumer<File> onPick) {
        showFiles(activity, start, Tr.t("Choose your game file"),
                Tr.t("Your own ISO or RVZ of Sengoku BASARA 2 Heroes (Japan, RBSJ08)."),
                f -> {
                    String name = f.getName().toLowerCase(Locale.ROOT);
                    return name.endsWith(".iso") || name.endsWith(".rvz");
                }, Tr.t("No folders, .iso or .rvz files here."), onPick);
    }

    static void showFiles(Activity activity, File start, String title, String hint, FileFilter filter,
            String emptyText, Consumer<File> onPick) {
        open(activity, start, title, hint, filter, emptyText, onPick, null);
    }

    /** Folders only, with a "Save Here" button that gives the folder shown. */
    static void showFolder(Activity activity, File start, String title, String hint, Consumer<File> onFolder) {
        open(activity, start, title, hint, null, Tr.t("No folders here."), null, onFolder);
    }

    private static void open(Activity activity, File start, String title, String hint, FileFilter filter,
            String emptyText, Consumer<File> onPick, Consumer<File> onFolder) {
        Dialog dialog = new Dialog(activity, android.R.style.Theme_DeviceDefault_NoActionBar_Fullscreen);
        LinearLayout page = new LinearLayout(activity);
        page.setOrientation(LinearLayout.VERTICAL);
        page.setBackgroundColor(LauncherActivity.BACKGROUND);
        int pad = dp(activity, 16);
        page.setPadding(pad, pad, pad, pad);

        TextView heading = text(activity, title, 20, Color.WHITE);
        heading.setTypeface(Typeface.DEFAULT_BOLD);
        page.addView(heading);
        page.addView(text(activity, hint, 14, LauncherActivity.MUTED));
        TextView path = text(activity, "", 12, LauncherActivity.FAINT);
        page.addView(path);

        ScrollView scroll = new ScrollView(activity);
        LinearLayout list = new LinearLayout(activity);
        list.setOrientation(LinearLayout.VERTICAL);
        scroll.addView(list);
        page.addView(scroll, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));

        LinearLayout buttons = new LinearLayout(activity);
        buttons.setGravity(Gravity.END);
        File[] current = new File[1];
        buttons.addView(button(activity, Tr.t("Cancel"), LauncherActivity.RAISED, v -> dialog.dismiss()));
        if (onFolder != null) buttons.addView(button(activity, Tr.t("Save Here"), LauncherActivity.ACCENT, v -> {
            dialog.dismiss();
            onFolder.accept(current[0]);
        }));
        page.addView(buttons);

        Consumer<File>[] show = new Consumer[1];
        show[0] = dir -> {
            current[0] = dir;
            path.setText(dir.getAbsolutePath());
            list.removeAllViews();
            File parent = dir.getParentFile();
            if (parent != null && parent.canRead())
                list.addView(row(activity, "↑  " + Tr.t("Up"), LauncherActivity.MUTED, v -> show[0].accept(parent)));
            File[] all = dir.listFiles(f -> !f.getName().startsWith(".")
                    && (f.isDirectory() || filter != null && filter.accept(f)));
            if (all == null) all = new File[0];
            Arrays.sort(all, (a, b) -> a.isDirectory() != b.isDirectory() ? (a.isDirectory() ? -1 : 1)
                    : a.getName().compareToIgnoreCase(b.getName()));
            for (File f : all) {
                if (f.isDirectory()) {
                    list.addView(row(activity, "▸  " + f.getName(), Color.WHITE, v -> show[0].accept(f)));
                } else {
                    list.addView(row(activity, f.getName(), LauncherActivity.GREEN, v -> {
                        dialog.dismiss();
                        onPick.accept(f);
                    }));
                }
            }
            if (all.length == 0) list.addView(text(activity, emptyText, 14, LauncherActivity.FAINT));
            scroll.scrollTo(0, 0);
        };
        show[0].accept(start != null && start.isDirectory() ? start : Environment.getExternalStorageDirectory());
        dialog.setContentView(page);
        dialog.show();
    }

    private static TextView text(Activity activity, String value, int sp, int color) {
        TextView view = new TextView(activity);
        view.setText(value);
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
        view.setTextColor(color);
        view.setPadding(0, dp(activity, 4), 0, dp(activity, 4));
        return view;
    }

    private static TextView row(Activity activity, String label, int color, View.OnClickListener click) {
        TextView row = text(activity, label, 16, color);
        row.setPadding(dp(activity, 8), dp(activity, 12), dp(activity, 8), dp(activity, 12));
        row.setOnClickListener(click);
        return row;
    }

    private static Button button(Activity activity, String label, int colour, View.OnClickListener click) {
        Button button = new Button(activity);
        button.setText(label);
        button.setTextColor(Color.WHITE);
        button.setBackgroundColor(colour);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.leftMargin = dp(activity, 8);
        button.setLayoutParams(lp);
        button.setOnClickListener(click);
        return button;
    }

    private static int dp(Activity activity, int value) {
        return Math.round(value * activity.getResources().getDisplayMetrics().density);
    }
}
