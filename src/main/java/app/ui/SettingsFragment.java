package app.ui;

import android.app.AlertDialog;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.fragment.app.Fragment;

import java.io.File;
import java.io.IOException;

import k.a.m_2;

import ru.gardaro.ravelauncher.R;
import ru.gardaro.ravelauncher.activity.MainActivity;

/**
 * Settings screen with three actions: full reinstall, clearing the game's files, and resetting the
 * nickname.
 */
public class SettingsFragment extends Fragment {

    public AlertDialog dialog = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View root = inflater.inflate(R.layout.fragment_settings, container, false);
        Button button = root.findViewById(R.id.button2); // кпоска полной переустановки
        button.setOnClickListener(this::onFullButtonClicked);
        button = root.findViewById(R.id.button3); // Очистка кэша
        button.setOnClickListener(this::onClearCacheClicked);
        button = root.findViewById(R.id.button4); // Или сброс дополнительбых настроек игры
        button.setOnClickListener(this::onResetSettingsClicked);
        return root;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }

    private void onFullButtonClicked(View view) { // нажатая кнопка полнй переустановки
        ((MainActivity)i()).selectPage(1);

        // Set before DownloadFragment is created, because that fragment stores stateFlag when its
        // view is built.
        MainActivity.stateFlag = 3;
        i().o().a()
                .j(4097) // анимация открытия фрагмента
                .h(R.id.fragment_place, new DownloadFragment())
                .d();
    }

    /**
     * Removes the game's whole data and obb folders, not just a cache subfolder, and then sends
     * the user back to choose a download. The trailing "/" does not change which File is deleted.
     */
    private void onClearCacheClicked(View view) { // нажатая кнки очистки кэша
        deleteRecursively(new File(Environment.getExternalStorageDirectory() + "/Android/data/" + MainActivity.GAME_PACKAGE + "/"));
        deleteRecursively(new File(Environment.getExternalStorageDirectory() + "/Android/obb/" + MainActivity.GAME_PACKAGE + "/"));

        ((MainActivity)i()).selectPage(1);

        i().o().a()
                .j(4097)
                .h(R.id.fragment_place, new SelectFragment()) // и переносим пользователя на выбор стадии загрузки игры
                .d();
    }

    private void onResetSettingsClicked(View view) { // и нажатая кнка сброса настроек
        try {
            m_2 gbf = new m_2(new File(Environment.getExternalStorageDirectory() + "/Android/data/com.rockstargames.gtasa/files/SAMP/settings.ini"));
            // Only client/name is changed; other keys are left as they were read. The message is
            // shown before the following call, so it appears even if that call throws.
            gbf.y("client", "name", "Name_Surname"); // сброс настроек ника
            e.a.a.e_2.d(o(), "Настройки сброшены!", 1).show();
            gbf.L();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Deletes depth-first, because File.delete fails on a non-empty directory. A missing path
     * returns at once.
     */
    public void deleteRecursively(File file) { // рекурсивное удаление файла или папки

        if (!file.exists()) return;

        if (file.isDirectory()) // Если это папка
        {
            File[] children = file.listFiles();
            if (children != null)
                for (File child : children) deleteRecursively(child); // то перебираем все файлы в папке
        }

        file.delete(); // Удаляем файл
    }

}
