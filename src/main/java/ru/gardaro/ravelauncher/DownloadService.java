/*
 * Runs a background service that downloads files with FileDownloader and unpacks 7z archives with
 * P7ZipApi in a fixed sequence of stages, reporting to a bound client over Messenger.
 * MainActivity.stateFlag picks the sequence: 1 runs startDownloadStage, 3 runs startInstallStage.
 * downloadStage holds the current step; each successful download or extraction re-enters the same
 * stage method with downloadStage + 1, and the last stage sends code 8. Other codes sent to the
 * client are 4 for log text, 7 for percent, 9 for title and 11 for failure, while 10 is the only
 * incoming code acted on.
 */
package ru.gardaro.ravelauncher;

import android.app.Service;
import android.content.Intent;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.Process;
import android.os.RemoteException;

import com.liulishuo.filedownloader.BaseDownloadTask;
import com.liulishuo.filedownloader.FileDownloadSampleListener;
import com.liulishuo.filedownloader.FileDownloader;

import com.hzy.libp7zip.P7ZipApi;

import java.io.File;

import app.AppConfig;
import app.archive.ArchiveCommands;

import ru.gardaro.ravelauncher.activity.MainActivity;


public class DownloadService extends Service {
    /**
     * Filled from the replyTo of each incoming message; it stays null until the client sends one,
     * and every send helper skips sending while it is null.
     */
    public Messenger clientMessenger;
    /**
     * Handler on handlerThread's looper; it receives client messages and also runs the delayed
     * download retries.
     */
    public MessageHandler serviceHandler;
    /**
     * Wraps serviceHandler; its binder is what onBind returns, and it goes out as replyTo on
     * outgoing messages.
     */
    public Messenger replyMessenger;
    /**
     * Поток для распаковки архива
     */
    public Thread extractionThread;
    /**
     * Поток для приема сообщений от клиента
     */
    public HandlerThread handlerThread;
    /**
     * Last start id from onStartCommand, passed to stopSelf(int) in onDestroy.
     */
    public int startId = 0;
    /**
     * Index into whichever sequence stateFlag selects; each stage method sets it on entry, and
     * completion handlers read it as downloadStage + 1.
     */
    public int downloadStage = 0;

    /**
     * ID текущей загрузки
     */
    public int taskId = 0,
            pendingCount=0;
    /**
     * Сколько раз подряд не удалась текущая загрузка
     */
    public int failedCount = 0;

    /**
     * Runs on handlerThread; code 10 pauses the current download, interrupts extraction, quits the
     * handler thread and stops the service.
     */
    public class MessageHandler extends Handler {
        public MessageHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            // Every message, whatever its code, replaces the stored client messenger, so replies
            // go to whoever sent last.
            clientMessenger = msg.replyTo;

            // 10 - остановить загрузку
            if (msg.what == 10) {
                // Only the task whose id was stored last is paused. The extraction thread checks
                // its interrupt flag only after the archive call returns, so an extraction already
                // under way finishes before it stops advancing.
                FileDownloader.getImpl().pause(taskId);
                if (extractionThread != null) {
                    extractionThread.interrupt();
                }
                if (handlerThread != null) {
                    handlerThread.quit();
                }
                stopSelf();
            }
        }
    }

    // Запускается вместе с сервисом
    @Override
    public void onCreate() {
        super.onCreate();
        // Client messages and delayed retries are handled on this background thread, not the main
        // thread.
        handlerThread = new HandlerThread("ServiceStartArguments", Process.THREAD_PRIORITY_BACKGROUND);
        handlerThread.start();
        serviceHandler = new MessageHandler(handlerThread.getLooper());
        replyMessenger = new Messenger(serviceHandler);

        // Stage 0 starts as soon as the service is created; for any stateFlag other than 1 or 3
        // nothing starts.
        if (MainActivity.stateFlag == 1) {
            startDownloadStage(downloadStage);
        } else if (MainActivity.stateFlag == 3) {
            startInstallStage(downloadStage);
        }
    }

    @Override
    public int onStartCommand(Intent startIntent, int flags, int startId) {
        // START_STICKY asks the system to recreate the service if it is killed; a recreated
        // instance runs onCreate again and starts back at stage 0.
        this.startId = startId;
        return Service.START_STICKY;
    }


    @Override
    public IBinder onBind(Intent intent) {
        // Clients reach the service only through this Messenger, whose handler runs on
        // handlerThread.
        return replyMessenger.getBinder();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Quitting the looper also drops any retry still queued by postDelayed.
        handlerThread.quit();
        stopSelf(startId);
    }

    /**
     * Install sequence: 0 downloads the client apk, 1 the extras archive, 2 unpacks that archive
     * into the Android folder of external storage, and 3 reports completion; any other value does
     * nothing. For example, when stage 1's download completes, the listener calls
     * startInstallStage(2), which unpacks the file stage 1 saved.
     */
    public final void startInstallStage(int stage) {
        downloadStage = stage;
        switch (stage) {
            case 0:
                startDownload(AppConfig.clientUrl,
                        getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS) + "/client.apk",
                        "Скачивание клиента ");
                break;
            case 1:
                startDownload(AppConfig.extrasUrl,
                        getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS) + "/rave-extras.7z",
                        "Скачивание доп.файлов ");
                break;
            case 2:
                runExtraction(getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS) + "/rave-extras.7z",
                        Environment.getExternalStorageDirectory() + "/Android/",
                        "Распаковка доп.файлов ",
                        "rave-extras.7z");
                break;
            case 3:
                notifyFinished();
                break;
        }
    }

    /**
     * Уведомляет клиента о том, что загрузка или распаковка не удалась
     */
    public void notifyFailed() {
        // Sends code 11 with no payload; the stage is not advanced, so the sequence stops here.
        try {
            if (clientMessenger != null) {
                clientMessenger.send(Message.obtain(serviceHandler, 11));
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Уведомляет клиента о завершении загрузки
     */
    public void notifyFinished() {
        try {
            // replyTo carries replyMessenger so the client can answer on it.
            Message msg = Message.obtain(serviceHandler, 8);
            msg.replyTo = replyMessenger;
            if (clientMessenger != null) {
                clientMessenger.send(msg);
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Full sequence: stages 0 to 2 download the client apk, lite cache and extras into the app's
     * external Downloads folder, 3 and 4 unpack the two archives in that order, and 5 reports
     * completion. Both archives are downloaded before either is unpacked, and stage 3 reads the
     * file stage 1 wrote.
     */
    public final void startDownloadStage(int stage) {
        downloadStage = stage;
        switch (stage) {
            case 0:
                startDownload(AppConfig.clientUrl,
                        getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS) + "/client.apk",
                        "Скачивание клиента ");
                break;
            case 1:
                startDownload(AppConfig.liteCacheUrl,
                        getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS) + "/rave-cache-lite.7z",
                        "Скачивание кеша ");
                break;
            case 2:
                startDownload(AppConfig.extrasUrl,
                        getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS) + "/rave-extras.7z",
                        "Скачивание доп.файлов ");
                break;
            case 3:
                runExtraction(getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS) + "/rave-cache-lite.7z",
                        Environment.getExternalStorageDirectory() + "/Android/",
                        "Распаковка кеша[1/2]",
                        "rave-cache-lite.7z");
                break;
            case 4:
                runExtraction(getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS) + "/rave-extras.7z",
                        Environment.getExternalStorageDirectory() + "/Android/",
                        "Распаковка доп.файлов[2/2]",
                        "rave-extras.7z");
                break;
            case 5:
                notifyFinished();
                break;
        }
    }

    /**
     * Распаковка архива
     *
     * @param extractFrom Откуда извлекать
     * @param extractTo   Куда извлекать
     * @param title       Текст уведомления
     */

    public final void runExtraction(final String extractFrom, final String extractTo, final String title, final String archive) {
        // The title is sent first, so the client shows it while the archive unpacks on a new
        // thread.
        sendTitleMessage(title);
        extractionThread = new Thread() {
            @Override
            public void run() {
                // A non-zero result from the 7z command counts as a failure.
                if (P7ZipApi.executeCommand(ArchiveCommands.extract(extractFrom,extractTo)) != 0) {
                    // Испорченный архив удаляется, чтобы следующая попытка скачала его заново
                    new File(extractFrom).delete();
                    notifyFailed();
                    return;
                }
                // An interrupt from the stop command blocks the next stage even though the
                // extraction itself finished.
                if (isInterrupted()) {
                    return;
                }
                // The next stage starts on this extraction thread, so its download is launched
                // from here rather than from the handler thread.
                if (MainActivity.stateFlag == 1) {
                    startDownloadStage(downloadStage + 1);
                } else if (MainActivity.stateFlag == 3) {
                    startInstallStage(downloadStage + 1);
                }
            }

        };
        extractionThread.start();
    }

    /**
     * Скачиывает файл из fetchFrom  в saveTo
     *
     * @param fetchFrom Url ссылка на файл
     * @param saveTo    Путь для сохранения файла
     * @param title     Текст уведомления
     */
    public void startDownload(final String fetchFrom, final String saveTo, final String title) {
        // Keeps the id returned by start so the stop command can pause this task.
        taskId = createDownloadTask(fetchFrom, saveTo, title).start();
    }

    /**
     * Отправляет клиенту текст для лога
     *
     * @param message текст,отображаемый в логе
     */
    public void sendLogMessage(String message) {
        try {
            // Code 4 with the text in obj; the message is dropped while no client has written in
            // yet.
            Message msg = Message.obtain(serviceHandler, 4);
            msg.obj = message;
            msg.replyTo = replyMessenger;
            if (clientMessenger != null) {
                clientMessenger.send(msg);
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Отправляет клиенту данные о процессе скачивания
     *
     * @param percent процент скачанного файла
     */
    public void sendPercentMessage(int percent) {
        try {
            // Code 7 with the percent computed in progress carried in arg1.
            Message msg = Message.obtain(serviceHandler, 7);
            msg.arg1 = percent;
            msg.replyTo = replyMessenger;
            if (clientMessenger != null) {
                clientMessenger.send(msg);
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Отправляет клиенту текст, представляющий название уведомления
     */
    public void sendTitleMessage(String title) {
        try {
            // Code 9 with the title in obj.
            Message msg = Message.obtain(serviceHandler, 9);
            msg.obj = title;
            msg.replyTo = replyMessenger;
            if (clientMessenger != null) {
                clientMessenger.send(msg);
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Создает и настраивает новую заргузку
     *
     * @param url      Url ссылка на файл
     * @param path     Путь для сохранения файла
     * @param _message Текст уведомления
     */
    public final BaseDownloadTask createDownloadTask(final String url, final String path, final String _message) {
        // setPath with false treats path as a file rather than a directory; progress is reported
        // at most 300 times per download, and speed is refreshed at most every 400 ms.
        BaseDownloadTask task = FileDownloader.getImpl().create(url).setPath(path, false)
                .setCallbackProgressTimes(300)
                .setMinIntervalUpdateSpeed(400)
                .setListener(new FileDownloadSampleListener() {

                    @Override
                    public void completed(BaseDownloadTask task) {
                        super.completed(task);
                        // A success resets the counter, so the next file gets its own three
                        // retries.
                        failedCount = 0;
                        // stateFlag is read again at completion rather than remembered from the
                        // start, and it picks which sequence advances.
                        if (MainActivity.stateFlag == 1) {
                            startDownloadStage(downloadStage + 1);
                        } else if (MainActivity.stateFlag == 3) {
                            startInstallStage(downloadStage + 1);
                        }
                    }


                    @Override
                    public void connected(BaseDownloadTask task, String savePath, boolean resumable, int i, int totalLength) {
                        super.connected(task, savePath, resumable, i, totalLength);
                    }

                    @Override
                    public void paused(BaseDownloadTask task, int i, int totalLength) {
                        super.paused(task, i, totalLength);
                    }

                    @Override
                    public void pending(BaseDownloadTask task, int currentLength, int totalLength) {
                        super.pending(task, currentLength, totalLength);
                    }

                    @Override
                    public void progress(BaseDownloadTask task, int currentLength, int totalLength) {
                        super.progress(task, currentLength, totalLength);
                        // Updates are skipped until the total size is known, which also avoids
                        // dividing by zero. For example, 1500 of 6000 bytes gives 0.25 × 100 = 25,
                        // sent as the title followed by "25%" and as percent 25.
                        if (currentLength > 0 && totalLength > 0) {
                            int percent = (int) (((double) currentLength / (double) totalLength) * 100d);
                            sendLogMessage(_message + percent + "%");
                            sendPercentMessage(percent);
                        }
                    }

                    @Override
                    public void error(BaseDownloadTask task, Throwable e) {
                        super.error(task, e);
                        // При ошибке загрузка запускается заново через секунду, не больше трёх раз подряд
                        if (++failedCount > 3) {
                            notifyFailed();
                            return;
                        }
                        // The retry builds a fresh task for the same url and path and replaces
                        // taskId, so a later stop pauses the retry. With failedCount starting at
                        // 0, errors 1 to 3 are retried, and the fourth sends code 11.
                        serviceHandler.postDelayed(() -> taskId = createDownloadTask(url, path, _message).start(), 1000);
                    }

                    @Override
                    public void warn(BaseDownloadTask task) {
                        super.warn(task);
                    }
                });
        return task;
    }


}
