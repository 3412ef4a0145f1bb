/*
 * Drives the launcher's download screen under Robolectric against the fixture's local API. JUnit
 * runs LauncherFixture.serve before files, so the API folder and server already exist when files()
 * publishes a client APK and two 7z archives and wires FileDownloader's service and
 * DownloadService through LauncherHost. Each test starts MainActivity and taps a download button.
 * It then polls the main looper with runUntil for either the install dialog or a restart intent.
 * Finally it checks the game folder, the app's Downloads folder and the queue of started
 * activities.
 */
package ru.gardaro.ravelauncher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Message;
import android.os.RemoteException;
import android.view.View;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.apache.commons.compress.archivers.sevenz.SevenZArchiveEntry;
import org.apache.commons.compress.archivers.sevenz.SevenZOutputFile;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import app.ui.SelectFragment;
import ru.gardaro.ravelauncher.activity.MainActivity;

/** Downloads, unpacking, install, clearing, the installed package, stop. */
@RunWith(RobolectricTestRunner.class)
public class DownloadTest extends LauncherFixture {
    /**
     * Entry prefix inside the archives; the assertions read the unpacked files back through
     * game(), which puts Android/ in front of this same path, so a changed prefix must match
     * there.
     */
    private static final String GAME = "data/com.rockstargames.gtasa/files/";

    @Before
    public void files() throws IOException {
        // 7 characters × 20000 = 140000 bytes of body for the client download.
        write("files/client.apk", "client ".repeat(20000));
        sevenZ(new File(api, "files/lite.7z"), GAME + "anim/anim.img", "anim");
        // The extras archive carries a settings.ini so that its unpacking can be seen in the game
        // folder.
        sevenZ(new File(api, "files/extras.7z"), GAME + "SAMP/settings.ini", "[client]\nname = Nick_Name\n");
        // Both services must be wired before a test starts MainActivity, since the download screen
        // binds to them.
        LauncherHost.startDownloaderService();
        LauncherHost.serveDownloadService();
    }

    /**
     * Writes a 7z with a directory entry for name's parent, then name holding text in UTF-8; only
     * that one parent gets an entry, and name must contain a slash, else lastIndexOf gives -1 and
     * substring throws. Example: data/.../files/anim/anim.img gets the folder entry
     * data/.../files/anim.
     */
    private static void sevenZ(File archive, String name, String text) throws IOException {
        try (SevenZOutputFile out = new SevenZOutputFile(archive)) {
            SevenZArchiveEntry folder = new SevenZArchiveEntry();
            folder.setName(name.substring(0, name.lastIndexOf('/')));
            folder.setDirectory(true);
            out.putArchiveEntry(folder);
            out.closeArchiveEntry();
            SevenZArchiveEntry file = new SevenZArchiveEntry();
            file.setName(name);
            out.putArchiveEntry(file);
            out.write(text.getBytes(StandardCharsets.UTF_8));
            out.closeArchiveEntry();
        }
    }

    private File downloads(MainActivity activity, String name) {
        return new File(activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), name);
    }

    /**
     * Waits up to 60 s for any alert dialog and returns the latest; if none appeared it returns
     * null, and the callers' isShowing or findViewById then fail with a NullPointerException.
     */
    private static AlertDialog installDialog() {
        LauncherHost.runUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 60000);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /**
     * Pops the oldest unread started-activity intent, so each call sees the next one in order;
     * null once the queue is empty.
     */
    private static Intent started(MainActivity activity) {
        return shadowOf(activity.getApplication()).getNextStartedActivity();
    }

    /** Holds client.apk's answer until the latch is released. */
    private CountDownLatch holdClient() throws IOException {
        CountDownLatch release = new CountDownLatch(1);
        // Read before the handler is registered, so the held answer is the file that files()
        // wrote.
        byte[] client = Files.readAllBytes(new File(api, "files/client.apk").toPath());
        server.createContext("/files/client.apk", exchange -> {
            try {
                // The await result is ignored: after 10 s without a release the file is sent
                // anyway, which bounds how long the server thread can hang.
                release.await(10, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                throw new IOException(e);
            }
            // Content-Length is the exact byte count, so the client gets a complete download once
            // released.
            exchange.sendResponseHeaders(200, client.length);
            exchange.getResponseBody().write(client);
            exchange.close();
        });
        return release;
    }

    /** Taps the lite button and tells whether the launcher was restarted, with no install dialog, in 15 s. */
    private static boolean liteDownloadRestarts(MainActivity activity) {
        click(activity.findViewById(R.id.liteButton));
        // started() consumes each intent it inspects, so intents other than ACTION_MAIN seen while
        // polling are dropped.
        boolean restarted = LauncherHost.runUntil(() -> {
            Intent intent = started(activity);
            return intent != null && Intent.ACTION_MAIN.equals(intent.getAction());
        }, 15000);
        // A dialog created at any point before the restart makes this false, since
        // getLatestAlertDialog keeps the last one created even after it is dismissed.
        return restarted && ShadowAlertDialog.getLatestAlertDialog() == null;
    }

    @Test
    public void theLiteDownloadUnpacksAndLeadsThroughTheInstall() throws IOException {
        MainActivity activity = LauncherHost.start(true);
        click(activity.findViewById(R.id.liteButton));
        AlertDialog dialog = installDialog();

        // The lite archive is unpacked into the game folder; both archives are gone from Downloads
        // while client.apk stays for the install.
        assertEquals("anim", read(game("anim/anim.img")));
        assertTrue(game("SAMP/settings.ini").exists());
        assertFalse(downloads(activity, "rave-cache-lite.7z").exists());
        assertFalse(downloads(activity, "rave-extras.7z").exists());
        assertTrue(downloads(activity, "client.apk").exists());
        // Status text of the last of the two unpack steps.
        assertEquals("Распаковка доп.файлов[2/2]",
                ((android.widget.TextView) activity.findViewById(R.id.status)).getText().toString());

        // Cleared so the following started() calls see only intents caused by the install tap.
        shadowOf(activity.getApplication()).clearNextStartedActivities();
        // The install tap swaps the first dialog for a second one, toasts the hint and sets the
        // load preference to 0. It then starts the package installer followed by MainActivity, in
        // that order.
        click(dialog.findViewById(R.id.install));
        AlertDialog next = ShadowAlertDialog.getLatestAlertDialog();
        assertFalse(dialog.isShowing());
        assertTrue(next.isShowing());
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Нажмите кнопку 'Установить'"));
        assertEquals(0, activity.getSharedPreferences("load", 0).getInt("load", -1));
        Intent installer = started(activity);
        assertEquals(Intent.ACTION_INSTALL_PACKAGE, installer.getAction());
        // The APK reaches the installer through the app's content provider URI, not a file path.
        assertEquals(Uri.parse("content://ru.launcher_dev.ravelauncher.provider/downloads/Download/client.apk"),
                installer.getData());
        assertEquals(activity.getPackageName(), started(activity).getComponent().getPackageName());

        // Cancel in the second dialog opens the installer again.
        click(next.findViewById(R.id.cancel));
        assertEquals(Intent.ACTION_INSTALL_PACKAGE, started(activity).getAction());
        shadowOf(activity.getApplication()).clearNextStartedActivities();

        // Next deletes the downloaded APK and restarts MainActivity.
        click(next.findViewById(R.id.next));
        assertFalse(downloads(activity, "client.apk").exists());
        assertEquals(MainActivity.class.getName(), started(activity).getComponent().getClassName());
    }

    @Test
    public void theFullReinstallTakesTheClientAndExtrasAndTheInstalledPackageRestarts() throws IOException {
        // Complete game folders make the start land on home, where the settings screen offers the
        // full reinstall as button2.
        gameFolders();
        MainActivity activity = LauncherHost.start(true);
        click(activity.findViewById(R.id.settings_button));
        click(activity.findViewById(R.id.button2));
        // The bottom bar hides once the download starts.
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.bar).getVisibility());
        assertTrue(installDialog().isShowing());

        // The full reinstall unpacks only the extras: anim.img comes from the lite archive, so it
        // stays absent although gameFolders created its anim folder.
        assertTrue(game("SAMP/settings.ini").exists());
        assertFalse(game("anim/anim.img").exists());
        assertFalse(downloads(activity, "rave-extras.7z").exists());

        shadowOf(activity.getApplication()).clearNextStartedActivities();
        // The test expects this package-added broadcast for the game, then a tap on the status
        // view, to remove the APK and restart the launcher.
        activity.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + MainActivity.gamePackage)));
        click(activity.findViewById(R.id.status));
        assertFalse(downloads(activity, "client.apk").exists());
        assertEquals(MainActivity.class.getName(), started(activity).getComponent().getClassName());
    }

    @Test
    public void aFailedDownloadStartsAgain() {
        // Answers 404 once and removes itself, so the retry falls through to the handlers
        // ApiServer.start set up, which the test expects to serve the file.
        server.createContext("/files/client.apk", exchange -> {
            server.removeContext("/files/client.apk");
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        });
        MainActivity activity = LauncherHost.start(true);
        click(activity.findViewById(R.id.liteButton));

        assertTrue(installDialog().isShowing());
        assertTrue(game("anim/anim.img").exists());
    }

    @Test
    public void aDownloadThatKeepsFailingRestartsTheLauncher() {
        // Every request gets 404, so retries never succeed and the launcher is expected to restart
        // instead of showing the install dialog.
        server.createContext("/files/client.apk", exchange -> {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        });
        assertTrue(liteDownloadRestarts(LauncherHost.start(true)));
    }

    @Test
    public void aCorruptArchiveRestartsTheLauncherInsteadOfTheInstall() throws IOException {
        // Overwrites the lite archive with plain text, so extraction fails after a successful
        // download.
        write("files/lite.7z", "not a 7z archive");
        MainActivity activity = LauncherHost.start(true);
        assertTrue(liteDownloadRestarts(activity));
        // The broken archive is removed from Downloads even though nothing was installed.
        assertFalse(downloads(activity, "rave-cache-lite.7z").exists());
    }

    @Test
    public void closingTheDownloadScreenReleasesItsReceiverAndService() {
        MainActivity activity = LauncherHost.start(true);
        click(activity.findViewById(R.id.liteButton));
        installDialog().dismiss();
        // Runs the activity through pause, stop and destroy using the controller that
        // LauncherHost.launch kept.
        LauncherHost.controller.pause().stop().destroy();

        // No InstallReceiver may remain registered, and exactly one service connection must have
        // been unbound.
        assertTrue(shadowOf(activity.getApplication()).getRegisteredReceivers().stream()
                .noneMatch(wrapper -> wrapper.broadcastReceiver instanceof InstallReceiver));
        assertEquals(1, shadowOf(activity.getApplication()).getUnboundServiceConnections().size());
    }

    @Test
    public void clearingDeletesTheGameFoldersAndOffersTheDownload() {
        gameFolders();
        // Only the obb file's parent folder is created; its removal is what the test checks.
        File obb = new File(storage, "Android/obb/" + MainActivity.gamePackage + "/main.obb");
        obb.getParentFile().mkdirs();
        MainActivity activity = LauncherHost.start(true);
        click(activity.findViewById(R.id.settings_button));
        click(activity.findViewById(R.id.button3));

        assertFalse(new File(storage, "Android/data/" + MainActivity.gamePackage).exists());
        assertFalse(obb.getParentFile().exists());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.bar).getVisibility());
        // After clearing, the download choice replaces home and the bottom bar is hidden.
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.fragment_place) instanceof SelectFragment);
    }

    @Test
    public void message10StopsTheServiceAndItsDownload() throws IOException, RemoteException {
        // The client answer is held so the download is still running when message 10 arrives.
        CountDownLatch release = holdClient();
        MainActivity activity = LauncherHost.start(true);
        click(activity.findViewById(R.id.liteButton));
        // LauncherHost sets downloadService when the first message reaches the bound messenger, so
        // this waits for the screen to have talked to the service.
        LauncherHost.runUntil(() -> LauncherHost.downloadService != null, 5000);

        // Sent straight to the service's own messenger, not through the host messenger.
        LauncherHost.downloadService.replyMessenger.send(Message.obtain(null, 10));
        assertTrue(LauncherHost.runUntil(() -> shadowOf(LauncherHost.downloadService).isStoppedBySelf(), 5000));
        // The held answer is released only after the service stopped; the APK must then not appear
        // within 3 s.
        release.countDown();
        assertFalse(LauncherHost.runUntil(() -> downloads(activity, "client.apk").exists(), 3000));
    }
}
