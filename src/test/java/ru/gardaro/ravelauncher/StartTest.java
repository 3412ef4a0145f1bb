/*
 * Checks the launcher's start against the fixture's API. It covers what AppConfig holds after the
 * server list, counts and config load, which screen fills fragment_place, the bottom bar, the
 * permission dialog and the error path. Tests that get no permission request use
 * LauncherHost.launch; the others use start with true or false. gameFolders decides whether the
 * start lands on home or on the download choice.
 */
package ru.gardaro.ravelauncher;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.io.File;
import java.io.IOException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import app.AppConfig;
import app.ui.HomeFragment;
import app.ui.SelectFragment;
import app.ui.SettingsFragment;
import ru.gardaro.ravelauncher.activity.MainActivity;

/** The start, the permission answer, the first screen and the bottom bar. */
@RunWith(RobolectricTestRunner.class)
public class StartTest extends LauncherFixture {
    /**
     * The fragment in fragment_place, or null when none was added.
     */
    private static Fragment screen(MainActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragment_place);
    }

    /**
     * The launcher's log file in the app's Downloads folder; reading throws if it was never
     * written.
     */
    private static String log(MainActivity activity) throws IOException {
        return read(new File(activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "launcher_log.txt"));
    }

    @Test
    public void startLoadsTheServersCountsAndLinksAndShowsHome() throws IOException {
        gameFolders();
        MainActivity activity = LauncherHost.start(true);

        assertArrayEquals(new String[] {"10.0.0.1", "10.0.0.2"}, AppConfig.serverHosts);
        // serverActive mirrors each server's test flag from servers.json: false for the first,
        // true for the second.
        assertArrayEquals(new boolean[] {false, true}, AppConfig.serverActive);
        assertEquals(url + "files/client.apk", AppConfig.clientUrl);
        assertEquals(url + "files/lite.7z", AppConfig.liteCacheUrl);
        assertEquals(url + "files/extras.7z", AppConfig.extrasUrl);
        assertEquals("Вход произведён успешно", ShadowToast.getTextOfLatestToast());
        assertTrue(log(activity).contains("Старт лаунчера Rave RolePlay"));
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.load_fragment).getVisibility());

        assertTrue(screen(activity) instanceof HomeFragment);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.bar).getVisibility());
        // Counts come from monitoring as players/max: 12/100 for the first server, and 0/0 for the
        // second, whose answer has only online false.
        assertEquals("12/100", ((TextView) activity.findViewById(R.id.textView5)).getText().toString());
        assertEquals("0/0", ((TextView) activity.findViewById(R.id.textView6)).getText().toString());
    }

    @Test
    public void aMissingGameFolderLeadsToTheDownloadChoice() {
        gameFolders();
        // With texdb missing, the game counts as not installed.
        game("texdb").delete();
        MainActivity activity = LauncherHost.start(true);

        assertTrue(screen(activity) instanceof SelectFragment);
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.bar).getVisibility());
        // Both the bottom bar and its plays button are hidden on the download choice.
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.plays).getVisibility());
    }

    @Test
    public void aRefusedPermissionShowsTheNoStorageDialog() {
        // Denying the permission leaves a dialog that can't be cancelled and no fragment at all.
        MainActivity activity = LauncherHost.start(false);

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertFalse(shadowOf(dialog).isCancelable());
        assertEquals(activity.getString(R.string.no_storage),
                ((TextView) shadowOf(dialog).getView()).getText().toString());
        assertEquals(null, screen(activity));
    }

    @Test
    public void aConfigThatCantBeHadEndsInTheErrorToastAndLog() throws IOException {
        // Without the config the start fails before any permission request, hence launch rather
        // than start.
        new File(api, "config.json").delete();
        MainActivity activity = LauncherHost.launch();

        assertEquals("Внутренняя ошибка!", ShadowToast.getTextOfLatestToast());
        assertTrue(log(activity).contains("Внутренняя ошибка: "));
        assertEquals(null, shadowOf(activity).getLastRequestedPermission());
    }

    @Test
    public void moreThanFiveServersAllGetTheirCounts() throws IOException {
        // Six servers, i from 0 to 5, each with i players of 50, so serverOnline must read 0 to 5
        // in server order.
        StringBuilder servers = new StringBuilder("{\"rave\": [");
        for (int i = 0; i < 6; i++) {
            servers.append(i > 0 ? ", " : "").append("{\"id\": ").append(i)
                    .append(", \"host\": \"10.0.1.").append(i).append("\", \"port\": 7777, \"test\": false}");
            write("servers/monitoring/10.0.1." + i + "_7777.json", "{\"numplayers\": " + i + ", \"maxplayers\": 50}");
        }
        write("servers.json", servers + "]}");
        LauncherHost.launch();

        assertEquals("Вход произведён успешно", ShadowToast.getTextOfLatestToast());
        assertArrayEquals(new Integer[] {0, 1, 2, 3, 4, 5}, AppConfig.serverOnline);
    }

    @Test
    public void aServerListThatCantBeHadEndsInTheErrorToastAndLog() throws IOException {
        // A missing server list takes the same error path as a missing config.
        new File(api, "servers.json").delete();
        MainActivity activity = LauncherHost.launch();

        assertEquals("Внутренняя ошибка!", ShadowToast.getTextOfLatestToast());
        assertTrue(log(activity).contains("Внутренняя ошибка: "));
    }

    @Test
    public void theBottomBarOpensSettingsHomeAndTheVkPage() {
        gameFolders();
        MainActivity activity = LauncherHost.start(true);
        // Cleared so the only started activity is the one the donate button opens.
        shadowOf(activity.getApplication()).clearNextStartedActivities();

        click(activity.findViewById(R.id.settings_button));
        assertTrue(screen(activity) instanceof SettingsFragment);
        click(activity.findViewById(R.id.plays));
        assertTrue(screen(activity) instanceof HomeFragment);
        // The donate button opens the group link from config.json with ACTION_VIEW.
        click(activity.findViewById(R.id.donate_button));
        Intent vk = shadowOf(activity.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, vk.getAction());
        assertEquals("https://vk.com/group", vk.getDataString());
    }
}
