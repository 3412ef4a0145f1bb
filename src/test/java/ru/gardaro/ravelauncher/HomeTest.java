/*
 * Checks how the home screen reads and writes the game's SAMP/settings.ini. home() builds complete
 * game folders so the start lands on home, optionally writes an ini first, and launches with the
 * permission granted. Tests then edit the nickname field or tap server images or settings buttons.
 * They read the file back to see which keys changed and which survived.
 */
package ru.gardaro.ravelauncher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.widget.EditText;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import ru.gardaro.ravelauncher.activity.MainActivity;

/** The nickname and server choice in the game's settings.ini, play, and the reset. */
@RunWith(RobolectricTestRunner.class)
public class HomeTest extends LauncherFixture {
    private File settings() {
        return game("SAMP/settings.ini");
    }

    /**
     * A null settingsIni leaves no settings file at all, which is the unreadable case.
     */
    private MainActivity home(String settingsIni) throws IOException {
        gameFolders();
        if (settingsIni != null) {
            settings().getParentFile().mkdirs();
            Files.writeString(settings().toPath(), settingsIni);
        }
        return LauncherHost.start(true);
    }

    /**
     * Visibility of the three server markers by server index: imageView7 for 0, imageView8 for 1
     * and imageView9 for 2, as the asserts map them.
     */
    private static int[] markers(MainActivity activity) {
        return new int[] {activity.findViewById(R.id.imageView7).getVisibility(),
                activity.findViewById(R.id.imageView8).getVisibility(),
                activity.findViewById(R.id.imageView9).getVisibility()};
    }

    @Test
    public void theNicknameIsReadAndEachEditWrittenBack() throws IOException {
        MainActivity activity = home("[client]\nname = Some_Player\nfps = 60\n\n[connection]\nserverId = 2\n");
        EditText nickname = activity.findViewById(R.id.nickname);
        assertEquals("Some_Player", nickname.getText().toString());

        // setText alone, with no looper run, must put the new name on disk, and the other keys fps
        // and serverId must survive the rewrite.
        nickname.setText("New_Player");
        String ini = read(settings());
        assertTrue(ini, ini.contains("name = New_Player"));
        assertTrue(ini, ini.contains("fps = 60"));
        assertTrue(ini, ini.contains("serverId = 2"));
    }

    @Test
    public void theMarkerFollowsServerIdAndATapWritesTheIndex() throws IOException {
        MainActivity activity = home("[client]\nname = Some_Player\n\n[connection]\nserverId = 2\n");
        // serverId = 2 in the file selects the third marker at start.
        assertEquals(View.VISIBLE, markers(activity)[2]);
        assertEquals(View.INVISIBLE, markers(activity)[0]);

        // imageView4 and imageView5 stand for servers 0 and 1; each tap moves the marker and
        // writes that index as serverId.
        click(activity.findViewById(R.id.imageView4));
        assertEquals(View.VISIBLE, markers(activity)[0]);
        assertEquals(View.INVISIBLE, markers(activity)[2]);
        assertTrue(read(settings()).contains("serverId = 0"));

        click(activity.findViewById(R.id.imageView5));
        assertEquals(View.VISIBLE, markers(activity)[1]);
        assertTrue(read(settings()).contains("serverId = 1"));
    }

    @Test
    public void anUnreadableSettingsFileShowsThePlaceholderAndWritesNothing() throws IOException {
        MainActivity activity = home(null);
        EditText nickname = activity.findViewById(R.id.nickname);
        // With no file the field shows the placeholder name, and an edit must not create the file.
        assertEquals("Nick_Name", nickname.getText().toString());

        nickname.setText("New_Player");
        assertFalse(settings().exists());
    }

    @Test
    public void playLaunchesTheGameOnlyWhenItIsInstalled() throws IOException {
        MainActivity activity = home(null);
        // On the first tap nothing resolves a launcher intent for the game package, so no activity
        // may start.
        shadowOf(activity.getApplication()).clearNextStartedActivities();
        click(activity.findViewById(R.id.imageButton));
        assertNull(shadowOf(activity.getApplication()).getNextStartedActivity());

        // Registers a launcher activity for the game package so the second tap has something to
        // start.
        ResolveInfo game = new ResolveInfo();
        game.activityInfo = new ActivityInfo();
        game.activityInfo.packageName = MainActivity.gamePackage;
        game.activityInfo.name = MainActivity.gamePackage + ".GameActivity";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_MAIN)
                .addCategory(Intent.CATEGORY_LAUNCHER).setPackage(MainActivity.gamePackage), game);
        click(activity.findViewById(R.id.imageButton));
        Intent launched = shadowOf(activity.getApplication()).getNextStartedActivity();
        assertEquals(MainActivity.gamePackage, launched.getComponent().getPackageName());
    }

    @Test
    public void theResetWritesNameSurname() throws IOException {
        // The reset, settings button4, rewrites only the name, keeps serverId and confirms with a
        // toast.
        MainActivity activity = home("[client]\nname = Some_Player\n\n[connection]\nserverId = 1\n");
        click(activity.findViewById(R.id.settings_button));
        click(activity.findViewById(R.id.button4));

        String ini = read(settings());
        assertTrue(ini, ini.contains("name = Name_Surname"));
        assertTrue(ini, ini.contains("serverId = 1"));
        assertEquals("Настройки сброшены!", ShadowToast.getTextOfLatestToast());
    }
}
