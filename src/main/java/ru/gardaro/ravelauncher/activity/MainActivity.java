/*
 * Runs the launcher's main screen. On creation it stores a native string, builds the API client
 * and the download library, then starts a background thread. That thread fills AppConfig with the
 * server list and each server's player counts, then fills in the download URLs. Next it asks for
 * storage write permission on API 23 and later, and the UI is built only once that is granted, or
 * straight away on older versions. The UI swaps fragments in fragment_place and shows the bottom
 * bar only when the game data folders exist. Each stage appends timestamped lines to a log file,
 * and any error stops the chain with an error toast.
 */
package ru.gardaro.ravelauncher.activity;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import app.AppConfig;
import app.network.ApiClient;
import app.network.model.ServerEntry;
import app.network.model.ServerInfo;
import app.network.model.ServersResponse;
import app.network.model.UrlConfig;
import app.ui.HomeFragment;
import app.ui.SelectFragment;
import app.ui.SettingsFragment;

import c.f.a.t;

import com.google.android.material.bottomappbar.BottomAppBar;
import com.liulishuo.filedownloader.FileDownloader;
import com.liulishuo.filedownloader.connection.FileDownloadUrlConnection;

import toast.Toasts;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import retrofit2.Call;

import ru.gardaro.ravelauncher.R;

public class MainActivity extends AppCompatActivity {
    /**
     * Stays null until a permission denial creates the blocking no_storage dialog in
     * onRequestPermissionsResult.
     */
    public AlertDialog permissionDialog = null;
    /**
     * Set in onCreate before loadServers starts, because the background thread reads it straight
     * away.
     */
    public ApiClient apiService;

    public static int stateFlag;

    public static String gamePackage = "com.rockstargames.gtasa";

    /**
     * Both click handlers replace whatever fragment is in fragment_place, so only one of Home and
     * Settings is ever shown. Each click builds a fresh fragment instance.
     */
    private void showHomeFragment(ImageButton btn_plays, View view) {
        btn_plays.startAnimation(AnimationUtils.loadAnimation(this, R.anim.button_click));
        Fragment fragment = new HomeFragment();
        getSupportFragmentManager().beginTransaction().setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN).replace(R.id.fragment_place, fragment).commit();
    }

    private void showSettingsFragment(ImageView btn_settings, View view) {
        btn_settings.startAnimation(AnimationUtils.loadAnimation(this, R.anim.button_click));
        Fragment fragment = new SettingsFragment();
        getSupportFragmentManager().beginTransaction().setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN).replace(R.id.fragment_place, fragment).commit();
    }

    /**
     * Reads AppConfig.vkGroupUrl at click time, so the link opens the URL loaded by loadConfig,
     * provided that load has already finished.
     */
    private void openVkPage(ImageView btn_donate, View view) {
        btn_donate.startAnimation(AnimationUtils.loadAnimation(this, R.anim.button_click));
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(AppConfig.vkGroupUrl
        )));
    }

    /**
     * The overlay is shown from loadConfig through runOnUiThread, because that method runs on the
     * server-loading thread.
     */
    private void showLoading() {
        setLoadingVisible(true);
    }

    /**
     * The overlay is hidden and the toast is posted as soon as the permission request is sent,
     * without waiting for the user's answer.
     */
    private void onLoadSuccess() {
        setLoadingVisible(false);
        Toasts.success(getApplicationContext(), "Вход произведён успешно", Toast.LENGTH_LONG).show();
    }

    private void onInternalError() {
        setLoadingVisible(false);
        Toasts.error(getApplicationContext(), "Внутренняя ошибка!", Toast.LENGTH_LONG).show();
    }

    /**
     * Called only after storage permission is granted, or directly on API levels below 23. The
     * choice of first fragment depends on hasGameFiles.
     */
    public void setupUi() {
        final ImageButton btn_plays = (ImageButton) findViewById(R.id.plays);
        final ImageView btn_settings = (ImageView) findViewById(R.id.settings_button);
        final ImageView btn_donate = (ImageView) findViewById(R.id.donate_button);

        btn_plays.setOnClickListener(v -> showHomeFragment(btn_plays, v));
        btn_settings.setOnClickListener(v -> showSettingsFragment(btn_settings, v));
        btn_donate.setOnClickListener(v -> openVkPage(btn_donate, v));

        // With game data present, the bar is shown and Home opens. Otherwise the bar is hidden and
        // SelectFragment opens, so the navigation buttons cannot be reached.
        if (hasGameFiles()) {
            setBottomBarVisible(0);
            Fragment fragment = new HomeFragment();
            getSupportFragmentManager().beginTransaction().setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN).replace(R.id.fragment_place, fragment).commit();
        } else {
            setBottomBarVisible(1);
            Fragment fragment = new SelectFragment();
            getSupportFragmentManager().beginTransaction().setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN).replace(R.id.fragment_place, fragment).commit();
        }
    }

    /**
     * Implemented in the native-lib library loaded by the static block, and called once in
     * onCreate.
     */
    public native String unzip_G();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // The native call must come after setContentView and before any code that reads
        // AppConfig.nativeData.
        AppConfig.nativeData = unzip_G();
        apiService = ApiClient.getInstance(this);
        t.f(getApplication(), "YOUR_APP_KEY");

        writeLog("\n\n\n\n\n\nМОЙ ОТЕЦ ОН: https://profile.example/launcher_dev И СОЗДАЛ МЕНЯ ОН: https://profile.example/launcher_dev");
        writeLog("Данное приложение принадлежит https://profile.example/launcher_dev");
        writeLog("Старт лаунчера Rave RolePlay");
        // The download library must be configured before loadServers starts, because loadServers
        // goes on to loadConfig and then the UI, which may start downloads.
        initNetworkClient();
        loadServers();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 200 && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            setupUi();
        else {
            // The dialog cannot be cancelled and has no buttons of its own here, so the user stays
            // blocked on it.
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setView(getLayoutInflater().inflate(R.layout.no_storage, null));
            permissionDialog = builder.create();
            permissionDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
            permissionDialog.setCancelable(false);
            permissionDialog.show();
        }
    }

    /**
     * Relaunches the launcher package with CLEAR_TOP and tells the user how to finish installing.
     * It then resets the "load" preference to 0 and hands client.apk to the installer.
     */
    public void promptUpdateInstall() {
        Intent intent = getPackageManager().getLaunchIntentForPackage("ru.launcher_dev.ravelauncher");
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);

        Toasts.info(this, "Нажмите кнопку 'Установить', далее 'Готово', для продолжения установки", Toast.LENGTH_LONG).show();

        if (getApplicationContext() != null) {
            SharedPreferences shared_ = getSharedPreferences("load", Context.MODE_PRIVATE);
            SharedPreferences.Editor download_ = shared_.edit();
            download_.putInt("load", 0);
            download_.apply();
        }
        installApk();
    }

    /**
     * Returns true only when all five folders (anim, audio, data, models, texdb) exist under the
     * game's external files directory. If even one is missing, the result is false.
     */
    public boolean hasGameFiles() {
        boolean success = false;
        String path_ = Environment.getExternalStorageDirectory() + "";

        File check_anim = new File(path_ + "/Android/data/com.rockstargames.gtasa/files/anim/");
        File check_audio = new File(path_ + "/Android/data/com.rockstargames.gtasa/files/audio/");
        File check_data = new File(path_ + "/Android/data/com.rockstargames.gtasa/files/data/");
        File check_models = new File(path_ + "/Android/data/com.rockstargames.gtasa/files/models/");
        File check_texdb = new File(path_ + "/Android/data/com.rockstargames.gtasa/files/texdb/");

        if(check_anim.exists() && check_audio.exists() && check_data.exists() && check_models.exists() && check_texdb.exists()) {
            success = true;
        }
        return success;
    }

    /**
     * Runs on the loadServers thread, so the blocking execute() call is allowed here. UI work is
     * posted with runOnUiThread, except for the permission request.
     */
    public void loadConfig() {
        Call<UrlConfig> config;
        try {
            runOnUiThread(this::showLoading);
            config = apiService.getConfigApiService().getConfig();

            UrlConfig response = config.execute().body();

            // These four URLs replace the AppConfig values that the UI and downloads use later, so
            // this must finish before setupUi runs.
            AppConfig.clientUrl = response.getClientUrl();
            AppConfig.liteCacheUrl = response.getLiteCacheUrl();
            AppConfig.extrasUrl = response.getDataUrl();
            AppConfig.vkGroupUrl = response.getAboutGroupVkUrl();

            // From API 23 the UI is built only in onRequestPermissionsResult. Below 23 the
            // permission is granted at install time, so setupUi is posted directly.
            if (Build.VERSION.SDK_INT >= 23) {
                requestPermissions(new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, 200);
            }
            else runOnUiThread(this::setupUi);
            runOnUiThread(this::onLoadSuccess);
        } catch (Exception e) {
            e.printStackTrace();
            writeLog("Внутренняя ошибка: " + e.toString());
            runOnUiThread(this::onInternalError);
        }
    }

    public void setLoadingVisible(boolean visible) {
        FrameLayout loadFragment = (FrameLayout) findViewById(R.id.load_fragment);
        // INVISIBLE hides the overlay but keeps its space in the layout.
        loadFragment.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * The network calls are blocking, so they run on a new thread. Server list, online counts and
     * config load in that order, one after another.
     */
    public void loadServers() {
        Thread thread = new Thread() {
            @Override
            public void run() {
                try {
                    Call<ServersResponse> call = apiService.getAriesArrayApiService().getAriesArray();
                    ServersResponse response = call.execute().body();
                    // All four arrays are sized from the same list, so index i describes one
                    // server. For example, three entries fill indices 0, 1 and 2.
                    AppConfig.serverIds = new Integer[response.getRave().size()];
                    AppConfig.serverHosts = new String[response.getRave().size()];
                    AppConfig.serverPorts = new Integer[response.getRave().size()];
                    AppConfig.serverActive = new boolean[response.getRave().size()];

                    int i_ = 0;
                    for (ServerEntry p : response.getRave()) {
                        AppConfig.serverIds[i_] = p.getId();
                        AppConfig.serverHosts[i_] = p.getHost();
                        AppConfig.serverPorts[i_] = p.getPort();
                        // serverActive takes its value from the entry's getTest flag.
                        AppConfig.serverActive[i_] = p.getTest();

                        ++i_;
                    }

                    Call<ServerInfo> onlineCall;
                    AppConfig.serverOnline = new Integer[AppConfig.serverIds.length];
                    AppConfig.serverMaxOnline = new Integer[AppConfig.serverIds.length];
                    int serverIndex = 0;
                    // Makes one monitoring request per server, in order. If any request fails, the
                    // catch block skips the rest and loadConfig never runs.
                    while (serverIndex < AppConfig.serverIds.length) {
                        onlineCall = apiService.getNewModelOnlineApiService().getNewOnline("servers/monitoring", AppConfig.serverHosts[serverIndex], AppConfig.serverPorts[serverIndex]);

                        ServerInfo info = onlineCall.execute().body();
                        AppConfig.serverOnline[serverIndex] = info.getNumPlayers();
                        AppConfig.serverMaxOnline[serverIndex] = info.getMaxPlayers();
                        ++serverIndex;
                    }

                    // Only reached when every server's counts have loaded, so the config always
                    // loads after the server data.
                    MainActivity.this.loadConfig();
                } catch (Exception e) {
                    e.printStackTrace();
                    writeLog("Внутренняя ошибка: " + e.toString());
                    runOnUiThread(MainActivity.this::onInternalError);
                }
            }
        };
        thread.start();
    }

    /**
     * Index 0 shows the bar, the navigation and the play button, and index 1 hides them. Any other
     * value changes nothing.
     */
    public void setBottomBarVisible(int index) {
        BottomAppBar bottom_bar = (BottomAppBar) findViewById(R.id.bar);
        LinearLayout navigation = (LinearLayout) findViewById(R.id.nav_view);
        ImageButton btn_plays = (ImageButton) findViewById(R.id.plays);

        switch (index) {
            case 0:
                bottom_bar.setVisibility(View.VISIBLE);
                navigation.setVisibility(View.VISIBLE);
                btn_plays.setVisibility(View.VISIBLE);
                break;
            case 1:
                bottom_bar.setVisibility(View.INVISIBLE);
                navigation.setVisibility(View.INVISIBLE);
                btn_plays.setVisibility(View.INVISIBLE);
                break;
        }
    }

    /**
     * Appends one line of the form "[dd.MM.yyyy | HH:mm:ss] text" to launcher_log.txt in the app's
     * external Downloads folder. It is called from both the UI thread and the loading thread.
     */
    public void writeLog(String s_) {
        Date cDate = new Date();
        String fDate = new SimpleDateFormat("dd.MM.yyyy", Locale.getDefault()).format(cDate);
        String fTime = new SimpleDateFormat("HH:mm:ss", Locale.getDefault()).format(cDate);

        File f_ = new File(this.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS) + "/launcher_log.txt");
        s_ = "[" + fDate + " | " + fTime + "] " + s_ + "\n";
        // The file is created first when missing. FileWriter in append mode then adds to the end
        // instead of overwriting earlier lines.
        if (!f_.exists()) {
            try {
                f_.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        FileWriter writer; BufferedWriter bufferWriter;
        try {
            writer = new FileWriter(f_, true);
            bufferWriter = new BufferedWriter(writer);
            bufferWriter.write(s_);
            bufferWriter.close();
        } catch(IOException e) {
            e.toString();
        }
    }

    /**
     * Installs client.apk from the app's external Downloads folder. On API 24 and later it passes
     * a FileProvider content URI with read permission granted. Older versions get a file URI with
     * the APK MIME type instead.
     */
    public void installApk() {
        Intent result;
        try {
            File _f = new File(this.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS) + "/client.apk");
            if (Build.VERSION.SDK_INT >= 24) {
                Uri _u = FileProvider.getUriForFile(this, "ru.launcher_dev.ravelauncher.provider", _f);
                result = new Intent(Intent.ACTION_INSTALL_PACKAGE);
                result.setData(_u);
                result.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            } else if (Build.VERSION.SDK_INT >= 24) {
                Toast.makeText(this, "INSTALL: " + "Not found", Toast.LENGTH_LONG).show();
                return;
            } else {
                Uri _u = Uri.fromFile(_f);
                result = new Intent(Intent.ACTION_VIEW);
                result.setDataAndType(_u, "application/vnd.android.package-archive");
                result.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            startActivity(result);
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(this, "INSTALL: " + e.toString(), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * CLEAR_TOP removes activities above an existing launcher instance instead of stacking a new
     * one on top.
     */
    public void restartLauncher() {
        Intent intent = getPackageManager().getLaunchIntentForPackage("ru.launcher_dev.ravelauncher");
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    public final void initNetworkClient() {
        // Both the connect and read timeouts are 15000 ms, that is 15 seconds per download
        // connection.
        FileDownloader.setupOnApplicationOnCreate(getApplication())
                .connectionCreator(new FileDownloadUrlConnection.Creator(new FileDownloadUrlConnection.Configuration().connectTimeout(15000).readTimeout(15000))).commit();
    }

    // Native part provides unzip_G()
    static {
        // Runs when the class is loaded, before onCreate, so the native method is bound by the
        // time unzip_G is first called.
        System.loadLibrary("native-lib");
    }
}
