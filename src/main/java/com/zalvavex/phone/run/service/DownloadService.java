/*
 * Downloads an APK from the URL passed in the start intent, shows progress in a notification, and
 * opens the system installer when the file is complete. onStartCommand records the URL and starts
 * a thread, and that thread starts the download runnable. The runnable writes the stream to a
 * fixed file under GVariable.appPath and posts integer codes to mHandler, which updates the
 * notification and launches installation on the main thread. installApk refuses a file whose
 * signing certificates differ from the installed app's. The static isRunning flag is set when a
 * download starts and cleared when it finishes or fails.
 */
package com.zalvavex.phone.run.service;

import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v4.content.FileProvider;

import com.zalvavex.phone.run.R;
import com.zalvavex.phone.run.config.GVariable;
import com.zalvavex.phone.run.util.HLog;
import com.zalvavex.phone.run.util.NotificationUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.HashSet;

public class DownloadService extends Service {
    private Context mContext = this;
    public static final String INTENT_URL = "url";
    /**
     * 下载存储的路径
     */
    private static final String savePath =  GVariable.appPath;
    /**
     * Every download overwrites this one file path, and installApk reads the same path back.
     */
    private static final String saveFileName = savePath + "rowingmachine.apk";

    private String apkUrl;

    private static final int NOTIFY_ID = 0;

    private NotificationUtil notificationUtil;
    Notification mNotification;
    private String notify_name;

    private int progress;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        notify_name = getApplicationContext().getString(R.string.downing);
        HLog.e("DownloadService", "onCreate","notify_name+"+notify_name);
        notificationUtil = new NotificationUtil(this);
    }

    /**
     * Static so that other classes can see whether a download is in progress without binding; it
     * is set in onStartCommand and cleared in the handler.
     */
    public static Boolean isRunning = false;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        HLog.e("DownloadService", "onStartCommand","intent=" + intent.toString()+"flags= "+flags+" ;    startId"+startId);
        // Without the extra, apkUrl keeps the value from an earlier start, or stays null, in which
        // case new URL throws and the failure code 3 is posted.
        if (intent.hasExtra(INTENT_URL)) {
            apkUrl = (String) intent.getExtras().get(INTENT_URL);
        }

        progress=0;
        isRunning=true;
        new Thread() {
            public void run() {
                startDownload();
            };
        }.start();
        // START_REDELIVER_INTENT asks the system to restart the service with the same intent if
        // its process is killed, which restarts the download from zero.
        return START_REDELIVER_INTENT;
    }

    /**
     * Codes: 0 means the file is complete, so install; 1 carries progress in arg1; 2 cancels the
     * notification; 3 reports failure; 4 shows the initial notification. The handler is created on
     * the main thread, so these notification and activity calls run there.
     */
    private Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 0:
                    notificationUtil.cancelNotify();
                    installApk();

                    isRunning=false;

                    break;
                case 1:

                    int rate = msg.arg1;
                    notificationUtil.updateNotify(1,notify_name,rate,false);
                    // The service is stopped once progress reaches 100; code 0 is still posted
                    // afterwards by the download loop.
                    if (rate == 100) {
                        stopSelf();
                        isRunning=false;
                    }
                    break;
                case 2:
                    notificationUtil.cancelNotify();
                    break;
                case 3:
                    notificationUtil.updateNotify(1,"下载失败,请重新下载",0,true);
                    stopSelf();

                    isRunning=false;
                    break;

                case 4:

                    notificationUtil.showNotification(getApplication(),1,notify_name,0);
                    break;

                default:
                    break;
            }
        }
    };

    private void startDownload() {
        canceled = false;
        downloadApk();
    }

    boolean canceled;
    private int lastRate = 0;
    private Thread downLoadThread;

    private void installApk() {
        HLog.e("DownloadService", "installApkFile","filePath="+ saveFileName);
        File apkFile = new File(saveFileName);
        if (!apkFile.exists()) {
            HLog.e("DownloadService", "installApkFile","文件不存在");
            return;
        }
        HLog.e("DownloadService", "installApkFile","apkFile.length="+ apkFile.length());
        // A file signed with different certificates is deleted instead of installed.
        if (!hasSameSignatureAsApp(apkFile)) {
            HLog.e("DownloadService", "installApkFile","签名不一致");
            apkFile.delete();
            return;
        }
        HLog.e("DownloadService", "installApkFile","系统："+ Build.VERSION.SDK_INT);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.addCategory(Intent.CATEGORY_DEFAULT);

             // The authority string must match a FileProvider declared with the package name
             // followed by ".provider", otherwise getUriForFile throws.
             Uri contentUri = FileProvider.getUriForFile(DownloadService.this,getApplicationContext().getPackageName()+".provider",new File(saveFileName));
          grantUriPermission(getPackageName(), contentUri, Intent.FLAG_GRANT_READ_URI_PERMISSION);

            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.setDataAndType(contentUri, "application/vnd.android.package-archive");
        } else {
            // Before Android N, the plain file URI is accepted by the installer.
            intent.setDataAndType(Uri.fromFile(new File(saveFileName)), "application/vnd.android.package-archive");
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }

        startActivity(intent);
    }

    /**
     * Compares the certificate sets as sets, so order does not matter but every certificate must
     * match. It returns false if the archive cannot be parsed, has no signatures, or if any lookup
     * throws.
     */
    private boolean hasSameSignatureAsApp(File apkFile) {
        try {
            PackageManager pm = getPackageManager();
            PackageInfo archive = pm.getPackageArchiveInfo(apkFile.getAbsolutePath(), PackageManager.GET_SIGNATURES);
            PackageInfo installed = pm.getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
            if (archive == null || archive.signatures == null || archive.signatures.length == 0
                    || installed.signatures == null) {
                return false;
            }
            return new HashSet<Signature>(Arrays.asList(archive.signatures))
                    .equals(new HashSet<Signature>(Arrays.asList(installed.signatures)));
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    private void downloadApk() {
        HLog.e("DownloadService", "downloadApk","downloadApk");
        // Posts code 4 so the notification is shown on the main thread before the transfer starts.
        mHandler.sendEmptyMessage(4);
        downLoadThread = new Thread(mdownApkRunnable);
        downLoadThread.start();
    }

    private InputStream is = null;
    private FileOutputStream fos = null;

    private Runnable mdownApkRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                URL url = new URL(apkUrl);
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.connect();
                // Content length is the server's declared size and is used as the denominator of
                // the percentage.
                int length = conn.getContentLength();
                is = conn.getInputStream();
                HLog.e("DownloadService", "run()","length="+length);
                File file = new File(savePath);
                if (!file.exists()) {
                    file.mkdirs();
                }
                HLog.e("DownloadService", "run()","apkFile="+saveFileName);
                File apkFile = new File(saveFileName);
                // Any previous file is deleted and recreated, so the output always starts empty.
                if (!apkFile.exists()) {
                    apkFile.createNewFile();
                } else {
                    apkFile.delete();
                    apkFile.createNewFile();
                }
                fos = new FileOutputStream(apkFile);
                int count = 0;
                byte[] buf = new byte[1024];
                do {
                    int numread = is.read(buf);
                    count += numread;
                    // The percentage is bytes so far over the declared length; for example 51200
                    // of 102400 bytes gives 50.
                    progress = (int) (((float) count / length) * 100);
                    // 更新进度
                    Message msg = mHandler.obtainMessage();
                    msg.what = 1;
                    msg.arg1 = progress;
                    // Progress is posted only when it has risen at least one point above the last
                    // posted value, so the notification is updated about once per percent rather
                    // than once per 1 KB read.
                    if (progress >= (lastRate + 1)) {
                        mHandler.sendMessage(msg);
                        lastRate = progress;
                        HLog.e("DownloadService", "run()","progress="+progress);
                    }
                    // A read of zero or fewer bytes is treated as the end of the stream: code 0
                    // triggers installation and the loop exits.
                    if (numread <= 0) {
                        // 下载完成通知安装
                        mHandler.sendEmptyMessage(0);
                        canceled = true;
                        HLog.i("DownloadService","----------canceled",canceled+"");
                        break;
                    }
                    fos.write(buf, 0, numread);
                    if (canceled) {
                        HLog.i("DownloadService","----------canceled",canceled+"");
                        break;
                    }
                } while (true);

                fos.close();
                is.close();
            }catch (Exception e) {
                // Any failure in connecting, creating the file or reading posts code 3, which
                // shows the failure text and stops the service.
                Message msg = mHandler.obtainMessage();
                msg.what = 3;
                mHandler.sendMessage(msg);
                e.printStackTrace();
            }
            finally{
                try {
                    if (fos != null) {
                        fos.close();
                    }
                        is.close();
                    if (is != null) {
                        is.close();
                    }
                } catch (Exception e2) {
                    e2.printStackTrace();
                }
            }
        }
    };
}
