/*
 * Handles a broadcast by deleting the downloaded client apk from the app's external Downloads
 * folder and relaunching MainActivity.
 */
package ru.gardaro.ravelauncher;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;

import java.io.File;

import ru.gardaro.ravelauncher.activity.MainActivity;

public class InstallReceiver extends BroadcastReceiver {

    /**
     * Works depth-first: a directory's children are removed before the directory itself, because
     * delete fails on a non-empty directory; a missing path returns at once.
     */
    public void deleteRecursively(File dir) {
        if (!dir.exists()) {
            return;
        }
        //Если это директория
        if (dir.isDirectory()) {
            //Удаляем все файлы и папки внутри
            for (File child : dir.listFiles()) {
                deleteRecursively(child);
            }
        }
        //Удаляем текущий файл или папку
        dir.delete();
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        //Удаляет скачанный apk клиента и перезапускает MainActivity
        deleteRecursively(new File(context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS) + "/client.apk"));
        Intent restart_intent = new Intent(context, MainActivity.class);
        // CLEAR_TOP removes activities above an existing MainActivity, and NEW_TASK is needed
        // because a receiver's context is not an activity.
        restart_intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        restart_intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(restart_intent);
    }
}
