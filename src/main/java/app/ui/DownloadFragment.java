package app.ui;

import android.app.AlertDialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.akexorcist.roundcornerprogressbar.RoundCornerProgressBar;
import com.akexorcist.roundcornerprogressbar.indeterminate.IndeterminateCenteredRoundCornerProgressBar;

import java.io.File;

import ru.gardaro.ravelauncher.DownloadService;
import ru.gardaro.ravelauncher.InstallReceiver;
import ru.gardaro.ravelauncher.R;
import ru.gardaro.ravelauncher.activity.MainActivity;

/**
 * Download screen: binds to DownloadService, sends it one start request and updates the views from
 * the messages that arrive on replyMessenger.
 */
public class DownloadFragment extends Fragment
{
    public RoundCornerProgressBar progressBar = null; // Прогрессбар
    public IndeterminateCenteredRoundCornerProgressBar unzipProgressBar = null; // тоже прогрессбар...но разархивации
    public TextView statusText = null; // Текст сообщения для пользователя
    public final Messenger replyMessenger = new Messenger(new DownloadHandler()); // получает сообщения от службы
    public DownloadServiceConnection serviceConnection; // Соединение с службой
    public Intent serviceIntent; // intent для этой же службы
    public Messenger serviceMessenger; // отправка сообщений службе
    public AlertDialog dialog = null; // диалог. в основном будут "Инструкция по инсталяции"
    public InstallReceiver installReceiver; // ждёт установки клиента, пока экран открыт

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_load, container, false);

        // Package broadcasts carry a "package:" data URI, so without addDataScheme this filter
        // would match none of them. A new InstallReceiver is registered every time the view is
        // created, and unregistered when it is destroyed.
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_PACKAGE_ADDED);
        filter.addAction(Intent.ACTION_PACKAGE_INSTALL);
        filter.addAction(Intent.ACTION_PACKAGE_REPLACED);
        filter.addDataScheme("package");

        installReceiver = new InstallReceiver();
        getActivity().registerReceiver(installReceiver, filter);

        statusText = view.findViewById(R.id.status);
        progressBar = view.findViewById(R.id.progress);
        unzipProgressBar = view.findViewById(R.id.progressBarUnzip);

        // Saves the current MainActivity.stateFlag under "load" in private mode.
        // SelectFragment and SettingsFragment set the flag before creating this fragment.
        if(getContext() != null)
        {
            SharedPreferences.Editor editor = getActivity().getSharedPreferences("load", Context.MODE_PRIVATE).edit();
            editor.putInt("load", MainActivity.stateFlag);
            editor.apply();
        }

        serviceIntent = new Intent(getContext(), DownloadService.class);
        serviceConnection = new DownloadServiceConnection();

        // BIND_AUTO_CREATE starts the service if it is not running. The start request is sent only
        // once the connection is up.
        getActivity().bindService(serviceIntent, serviceConnection, Service.BIND_AUTO_CREATE);

        return view;
    }

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();
        getActivity().unregisterReceiver(installReceiver);
        getActivity().unbindService(serviceConnection);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }

    public static TextView getStatusText(DownloadFragment instance)
    {
        return instance.statusText;
    }

    public static RoundCornerProgressBar getProgressBar(DownloadFragment instance)
    {
        return instance.progressBar;
    }

    /**
     * Not cancelable, so back or an outside tap cannot close it. The transparent window background
     * lets the layout draw its own shape.
     */
    public void showInstallDialog() { // этот диалог создается после разархивации клиента и показа пользователю в "Инструкции по инсталяции"

        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());

        View dialogView = getLayoutInflater().inflate(R.layout.dialog_install, null);

        Button button = dialogView.findViewById(R.id.install);

        button.setOnClickListener(view -> { showNextDialog(view); });

        builder.setView(dialogView);

        dialog = builder.create();
        dialog.setCancelable(false);

        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        dialog.show();

    }

    private void showNextDialog(View view) {

        // The dialog field is reused for the next dialog, so the first one must be dismissed while
        // it is still referenced.
        dialog.dismiss();

        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());

        View dialogView = getLayoutInflater().inflate(R.layout.dialog_install_next, null);

        Button button = dialogView.findViewById(R.id.next);
        Button button1 = dialogView.findViewById(R.id.cancel);

        button.setOnClickListener(v -> { onNextClicked(v); });
        button1.setOnClickListener(v -> { onCancelClicked(v); });

        builder.setView(dialogView);

        dialog = builder.create();
        dialog.setCancelable(false);

        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        dialog.show();

        ((MainActivity)getActivity()).promptUpdateInstall();
    }

    /**
     * Deletes the downloaded client.apk, then restarts MainActivity. CLEAR_TOP drops any
     * activities above an existing MainActivity instance.
     */
    private void onNextClicked(View view) { // если была нажата кнопка "далее"

        dialog.dismiss();

        deleteRecursively(new File(getActivity().getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS) + "/client.apk")); // удаляем apk клиента

        Intent startIntent = new Intent(getContext(), MainActivity.class);
        startIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        getActivity().startActivity(startIntent); // перезапускаем приложение

    }

    /**
     * Cancel does not dismiss the dialog; it only calls promptUpdateInstall again.
     */
    private void onCancelClicked(View view) { // если была нажата кнопка "отмена"
        ((MainActivity)getActivity()).promptUpdateInstall();
    }

    public class DownloadServiceConnection implements ServiceConnection {

        public void onServiceConnected(ComponentName className,
        // вызывается при создании соединения
                                       IBinder service) {
            serviceMessenger = new Messenger(service);
            // The start request has what = 1 and arg1 = 0. replyTo carries replyMessenger, which
            // is the only route from the service back to DownloadHandler.
            Message msg = Message.obtain(null, 1);
            msg.replyTo = replyMessenger;
            msg.arg1 = 0 ;
            try {
                serviceMessenger.send(msg);
            }
            catch (RemoteException e) {
                // In this case the service has crashed before we could even do anything with it
                e.printStackTrace();
            }
        }

        public void onServiceDisconnected(ComponentName className) {
        }
    }

    /**
     * Works depth-first, deleting children before their folder, because File.delete fails on a
     * non-empty directory. A missing path returns at once, a null listFiles result skips the
     * children, and delete results are ignored.
     */
    public void deleteRecursively(File file) {

        if (!file.exists()) return;

        if (file.isDirectory()) // Если это папка
        {
            File[] children = file.listFiles();
            if (children != null)
                for (File child : children) deleteRecursively(child); // то перебираем все файлы в папке
        }

        file.delete(); // Удаляем файл
    }

    /**
     * Message codes: 7 sets progress from arg1, 4 replaces the status text with obj, 9 hides the
     * progress bar and shows obj, 8 ends extraction and 11 reports failure. Other codes are
     * ignored.
     */
    public class DownloadHandler extends Handler
    {
        public void handleMessage(Message inputMessage)
        {
            if(inputMessage.what == 11)
            {
                getActivity().runOnUiThread(this::onExtractFailed);
            }
            else if(inputMessage.what == 7) // прогресс загрузки
            {
                getProgressBar(DownloadFragment.this).setProgress(inputMessage.arg1);
            }
            else if(inputMessage.what == 8) // архивы больше не нужны, показываем установку
            {
                // The rave-* archives that DownloadService saves are deleted on this handler's
                // thread before the UI switch. Any that are already gone are skipped.
                deleteRecursively(new File(getActivity().getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS) + "/rave-cache-lite.7z"));
                deleteRecursively(new File(getActivity().getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS) + "/rave-cache-full.7z"));
                deleteRecursively(new File(getActivity().getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS) + "/rave-extras.7z"));

                getActivity().runOnUiThread(this::onExtractDone);
            }
            else if(inputMessage.what == 4) // новый текст статуса
            {
                // Concatenating with "" shows a null obj as the text "null" instead of throwing.
                getStatusText(DownloadFragment.this).setText("" + inputMessage.obj);
            }
            else if(inputMessage.what == 9) // скрываем прогресс и показываем текст
            {
                getProgressBar(DownloadFragment.this).setVisibility(View.INVISIBLE);
                getStatusText(DownloadFragment.this).setText("" + inputMessage.obj);
            }
        }

        /**
         * restartLauncher is called before the install instructions appear.
         */
        private void onExtractDone(){
            ((MainActivity)getActivity()).restartLauncher();
            showInstallDialog(); // показываем "Инструкции"
        }

        private void onExtractFailed(){
            ((MainActivity)getActivity()).restartLauncher();
        }
    }

}
