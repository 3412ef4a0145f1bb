/*
 * Subclasses' @Before methods run after serve(), so they can overwrite or add API files in api
 * before launching. Each test gets fresh folders and a fresh server. url is built from the port
 * actually bound and handed with storage to LauncherHost.useStorage, which also clears the app's
 * static API clients.
 */
package ru.gardaro.ravelauncher;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;

import api.ApiServer;

/**
 * What the launcher's tests share: the device's storage in a temporary folder, and the web API on
 * 127.0.0.1 answering from a folder with a config whose links point at it, two servers, and a
 * player count for the first of them only.
 */
public abstract class LauncherFixture {
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    protected File storage;
    protected File api;
    protected String url;
    protected HttpServer server;

    @Before
    public void serve() throws IOException {
        storage = temp.newFolder("storage");
        api = temp.newFolder("api");
        // Port 0 lets the system pick a free port; the real one is read back for url.
        server = ApiServer.start(api, 0);
        url = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        LauncherHost.useStorage(storage, url);
        write("config.json", "{\"URL_CLIENT\": \"" + url + "files/client.apk\", \"URL_LITE_CACHE\": \"" + url
                + "files/lite.7z\", \"URL_DATA\": \"" + url + "files/extras.7z\", \"URL_ABOUT_GROUP_VK\": \"https://vk.com/group\"}");
        write("servers.json", "{\"rave\": [{\"id\": 0, \"host\": \"10.0.0.1\", \"port\": 7777, \"test\": false},"
                + " {\"id\": 1, \"host\": \"10.0.0.2\", \"port\": 7778, \"test\": true}], \"aries\": []}");
        write("servers/monitoring/10.0.0.1_7777.json", "{\"numplayers\": 12, \"maxplayers\": 100}");
        // This answer has no counts, which the home screen shows as 0/0.
        write("servers/monitoring/10.0.0.2_7778.json", "{\"online\": false}");
    }

    @After
    public void stop() {
        server.stop(0);
    }

    /**
     * Paths are relative to the served api folder; parent folders are created, and an existing
     * file is replaced.
     */
    protected void write(String path, String text) throws IOException {
        File file = new File(api, path);
        file.getParentFile().mkdirs();
        Files.writeString(file.toPath(), text);
    }

    /** A file or folder under external/Android/data/<game>/files. */
    protected File game(String path) {
        return new File(storage, "Android/data/com.rockstargames.gtasa/files/" + path);
    }

    /**
     * These five folders are what the tests treat as an installed game; removing texdb, as
     * StartTest does, sends the start to the download choice.
     */
    protected void gameFolders() {
        for (String folder : new String[] {"anim", "audio", "data", "models", "texdb"}) game(folder).mkdirs();
    }

    protected static String read(File file) throws IOException {
        return Files.readString(file.toPath());
    }

    /**
     * performClick alone would leave posted work pending. The never-true condition runs the main
     * looper for the whole 500 ms, then idle drains what is left.
     */
    protected static void click(View view) {
        view.performClick();
        LauncherHost.runUntil(() -> false, 500);
        shadowOf(Looper.getMainLooper()).idle();
    }
}
