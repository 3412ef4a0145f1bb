package ru.gardaro.ravelauncher;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.res.Resources;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import app.AppConfig;
import ru.gardaro.ravelauncher.activity.MainActivity;

/**
 * The README's start: runs the launcher under Robolectric against the web API at launcher.api.
 * The device's external storage is the folder in the property storage; the permission request is
 * granted; then each step in steps (comma-separated) is taken in turn: a view id is tapped, and
 * id=text types the text into that field. After the start and after each step it prints what the
 * screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartLauncher {
    private MainActivity activity;

    @Test
    public void start() {
        File storage = new File(System.getProperty("storage", "device")).getAbsoluteFile();
        storage.mkdirs();
        LauncherHost.useStorage(storage, AppConfig.baseUrl);
        LauncherHost.startDownloaderService();
        LauncherHost.serveDownloadService();
        activity = LauncherHost.start(true);
        print("start");
        for (String step : System.getProperty("steps", "").split(",")) {
            if (step.isBlank()) continue;
            String[] idAndText = step.trim().split("=", 2);
            View view = find(idAndText[0]);
            if (view == null) {
                System.out.println("no view " + idAndText[0] + " on this screen");
                continue;
            }
            if (idAndText.length == 2) ((TextView) view).setText(idAndText[1]);
            else view.performClick();
            // until the screen has stayed the same for 3 s (a download ends in a dialog)
            String[] last = {screen()};
            long[] since = {System.currentTimeMillis()};
            LauncherHost.runUntil(() -> {
                String now = screen();
                if (!now.equals(last[0])) {
                    last[0] = now;
                    since[0] = System.currentTimeMillis();
                }
                return System.currentTimeMillis() - since[0] > 3000;
            }, 600000);
            print(step);
        }
    }

    private View find(String id) {
        int res = activity.getResources().getIdentifier(id, "id", activity.getPackageName());
        Dialog dialog = ShadowDialog.getLatestDialog();
        View view = dialog != null && dialog.isShowing() ? dialog.findViewById(res) : null;
        return view != null ? view : activity.findViewById(res);
    }

    private void print(String step) {
        System.out.println("== after " + step + ", toast: " + ShadowToast.getTextOfLatestToast());
        System.out.println(screen());
        for (Intent opened; (opened = shadowOf(activity.getApplication()).getNextStartedActivity()) != null; ) {
            System.out.println("opened: " + opened.getAction() + " " + (opened.getData() != null ? opened.getData() : opened.getComponent()));
        }
    }

    private String screen() {
        StringBuilder out = new StringBuilder();
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            out.append("dialog:\n");
            texts(dialog.getWindow().getDecorView(), out);
        }
        activity.getSupportFragmentManager().getFragments()
                .forEach(fragment -> out.append("screen: ").append(fragment.getClass().getSimpleName()).append('\n'));
        out.append("bottom bar: ")
                .append(activity.findViewById(R.id.bar).getVisibility() == View.VISIBLE ? "shown" : "hidden").append('\n');
        texts(activity.findViewById(R.id.fragment_place), out);
        return out.toString();
    }

    /** The texts of the shown views, and the shown images by their id and description. */
    private static void texts(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) return;
        String id = "text";
        try {
            if (view.getId() != View.NO_ID) id = view.getResources().getResourceEntryName(view.getId());
        } catch (Resources.NotFoundException e) {
            // an id made at run time
        }
        if (view instanceof TextView) {
            out.append("  ").append(id).append(": ").append(((TextView) view).getText()).append('\n');
        } else if (view instanceof ImageView) {
            out.append("  ").append(id).append(": [").append(view.getContentDescription() == null ? "shown" : view.getContentDescription()).append("]\n");
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts(((ViewGroup) view).getChildAt(i), out);
        }
    }
}
