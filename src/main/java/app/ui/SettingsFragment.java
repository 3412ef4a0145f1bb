package app.ui;

import android.app.AlertDialog;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import java.io.File;
import java.io.IOException;

import org.ini4j.Wini;

import toast.Toasts;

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
        ((MainActivity)getActivity()).setBottomBarVisible(1);

        // Set before DownloadFragment is created, because that fragment stores stateFlag when its
        // view is built.
        MainActivity.stateFlag = 3;
        getActivity().getSupportFragmentManager().beginTransaction()
                .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN) // анимация открытия фрагмента
                .replace(R.id.fragment_place, new DownloadFragment())
                .commit();
    }

    /**
     * Removes the game's whole data and obb folders, not just a cache subfolder, and then sends
     * the user back to choose a download. The trailing "/" does not change which File is deleted.
     */
    private void onClearCacheClicked(View view) { // нажатая кнки очистки кэша
        deleteRecursively(new File(Environment.getExternalStorageDirectory() + "/Android/data/" + MainActivity.gamePackage + "/"));
        deleteRecursively(new File(Environment.getExternalStorageDirectory() + "/Android/obb/" + MainActivity.gamePackage + "/"));

        ((MainActivity)getActivity()).setBottomBarVisible(1);

        getActivity().getSupportFragmentManager().beginTransaction()
                .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                .replace(R.id.fragment_place, new SelectFragment()) // и переносим пользователя на выбор стадии загрузки игры
                .commit();
    }

    private void onResetSettingsClicked(View view) { // и нажатая кнка сброса настроек
        try {
            Wini gbf = new Wini(new File(Environment.getExternalStorageDirectory() + "/Android/data/com.rockstargames.gtasa/files/SAMP/settings.ini"));
            // Only client/name is changed; other keys are left as they were read. The message is
            // shown only once the file is stored.
            gbf.put("client", "name", "Name_Surname"); // сброс настроек ника
            gbf.store();
            Toasts.success(getContext(), "Настройки сброшены!", Toast.LENGTH_LONG).show();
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
