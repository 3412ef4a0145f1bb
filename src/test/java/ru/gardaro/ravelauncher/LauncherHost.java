package ru.gardaro.ravelauncher;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.view.ViewGroup;

import com.liulishuo.filedownloader.MessageSnapshotGate;
import com.liulishuo.filedownloader.message.MessageSnapshotFlow;
import com.liulishuo.filedownloader.services.FileDownloadService;

import java.io.File;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import app.AppConfig;
import app.network.ApiClient;
import ru.gardaro.ravelauncher.activity.MainActivity;

/**
 * Plays the Android host's part for the launcher under Robolectric: the device's storage, the
 * services that bindService asks for, the permission answer and the main looper.
 */
public final class LauncherHost {
    private LauncherHost() {
    }

    /**
     * The device's external storage, with the app's external files under it, is folder; the app
     * talks to the web API at apiUrl, and its static state starts afresh.
     */
    public static void useStorage(File folder, String apiUrl) {
        ShadowEnvironment.setExternalStorageDirectory(folder.toPath());
        ShadowEnvironment.setExternalStoragePublicDirectory(folder.toPath());
        ShadowStatFs.registerStats(folder, 1 << 20, 1 << 20, 1 << 20);
        AppConfig.baseUrl = apiUrl;
        ApiClient.instance = null;
        ApiClient.configApiService = null;
        ApiClient.ariesArrayApiService = null;
        ApiClient.newModelOnlineApiService = null;
        MainActivity.stateFlag = 0;
        // Frames only as the looper's clock runs: the unpack bar animates without end.
        ShadowChoreographer.setPaused(true);
    }

    /** The last MainActivity started, for its lifecycle. */
    public static ActivityController<MainActivity> controller;

    /** Starts MainActivity and runs it until its start has ended in a toast. */
    public static MainActivity launch() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        runUntil(() -> ShadowToast.getTextOfLatestToast() != null, 20000);
        return activity;
    }

    /** Starts MainActivity and answers its permission request, if it makes one, granted or not. */
    public static MainActivity start(boolean grant) {
        MainActivity activity = launch();
        if (shadowOf(activity).getLastRequestedPermission() == null) return activity;
        activity.onRequestPermissionsResult(200, new String[] {android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[] {grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED});
        runUntil(() -> !grant || ((ViewGroup) activity.findViewById(R.id.fragment_place)).getChildCount() > 0, 5000);
        return activity;
    }

    /** Creates FileDownloader's service, which it binds to download. */
    public static void startDownloaderService() {
        Application app = RuntimeEnvironment.getApplication();
        Class<FileDownloadService.SeparateProcessService> type = FileDownloadService.SeparateProcessService.class;
        FileDownloadService service = Robolectric.buildService(type).create().get();
        Intent intent = new Intent(app, type);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, type),
                service.onBind(intent));
        MessageSnapshotFlow.getImpl().setReceiver(new MessageSnapshotGate());
    }

    /** DownloadService as the host created it on the download screen's bind, else null. */
    public static DownloadService downloadService;

    /**
     * Serves DownloadService to the download screen's bind: the host creates it on the bind and
     * hands on each message to it.
     */
    public static void serveDownloadService() {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(app, DownloadService.class);
        downloadService = null;
        Messenger host = new Messenger(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                if (downloadService == null) {
                    downloadService = Robolectric.buildService(DownloadService.class, intent).create().get();
                }
                try {
                    downloadService.replyMessenger.send(Message.obtain(msg));
                } catch (RemoteException e) {
                    throw new RuntimeException(e);
                }
            }
        });
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(app, DownloadService.class), host.getBinder());
    }

    /** Runs the main looper until done or millis have passed; tells whether done. */
    public static boolean runUntil(BooleanSupplier done, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) return false;
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        return true;
    }
}
