/*
 * Gathers diagnostic text about the device, the app build and the app's storage, and packages it
 * either as feedback attachments or as files offered through a chooser for sending by email. Three
 * text sources feed both paths: device information, the console log from FMSLog and a recursive
 * listing of the app's storage directories. getFeedbackAttachments writes two of these to cache
 * files. sendDebugLogViaEmail writes all three to the shareable directory on a background thread,
 * then turns the files into FileProvider Uris on the main thread and starts an
 * ACTION_SEND_MULTIPLE chooser. One lazily created instance holds the shared references to the
 * application, update status, storage helper and device ID preference.
 */
package com.syvirex.dmp.data.fragments.device;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

import androidx.core.content.FileProvider;

import com.syvirex.dmp.BuildConfig;
import com.syvirex.dmp.DMPApplication;
import com.syvirex.dmp.R;
import com.syvirex.dmp.data.DMPDataModule;
import com.syvirex.dmp.data.fragments.update.DMPUpdateStatus;
import com.syvirex.dmp.data.pref.DMPStringPreference;
import com.syvirex.dmp.utils.DMPStorageHelper;
import com.zalnolin.fmslib.FMSApplication;
import com.zalnolin.fmslib.FMSDevice;
import com.zalnolin.fmslib.FMSFile;
import com.zalnolin.fmslib.FMSLog;
import com.zalnolin.fmslib.net.feedback.FMSFeedbackAttachment;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Locale;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

public class DeviceInfo {

    private static DeviceInfo instance;

    DMPApplication application = DMPApplication.getInstance();
    DMPUpdateStatus updateStatus = DMPUpdateStatus.getInstance();
    DMPStorageHelper storageHelper = DMPStorageHelper.getInstance();
    /**
     * Persisted device ID, filled on first use by getDeviceID.
     */
    DMPStringPreference deviceID = DMPDataModule.getInstance().provideDeviceIDPreferences();

    /**
     * Creates the instance on the first call; every later call returns that same object.
     */
    public static DeviceInfo getInstance() {
        if (instance == null) {
            instance = new DeviceInfo();
        }
        return instance;
    }

    private DeviceInfo() {

    }

    public Locale getLocale(){
        return application.getResources().getConfiguration().locale;
    }

    public String getDeviceID() {
        // An empty stored value counts as unset, so the subscription ID is fetched and saved once,
        // and later calls read the saved value back.
        if (deviceID.get().length() == 0) {
            deviceID.set(FMSDevice.getSubscriptionId());
        }
        String dID = deviceID.get();

        return dID;
    }

    // device information
    private String getDeviceInformation() {

        // Each entry is "label:value" followed by the platform line separator. The version line
        // joins the app version, the git SHA and the build type in brackets.
        return "Device id:" + getDeviceID() + System.getProperty("line.separator") +
                "Model:" + Build.MODEL + System.getProperty("line.separator") +
                "Operating system:Android_" + Build.VERSION.RELEASE + System.getProperty("line.separator") +
                "App version:" + updateStatus.getAppVersion() + "/" + BuildConfig.GIT_SHA + "[" + BuildConfig.BUILD_TYPE + "]" + System.getProperty("line.separator");
    }

    // return console log string
    private String getDeviceLog() {
        return FMSLog.getLogs();
    }

    private String getStorageLog() {

        // The three directories are listed in a fixed order: files, cache, code cache. Each block
        // starts with its absolute path plus "/" and blocks are separated by blank lines. The
        // "end" marker closes the text.
        String s = "";

        try {
            File filesDirectory = FMSApplication.getInstance().getFilesDir();
            s += filesDirectory.getAbsolutePath() + "/\n";
            s += ls(filesDirectory);

            s += "\n\n";

            filesDirectory = FMSApplication.getInstance().getCacheDir();
            s += filesDirectory.getAbsolutePath() + "/\n";
            s += ls(filesDirectory);

            s += "\n\n";

            filesDirectory = FMSApplication.getInstance().getCodeCacheDir();
            s += filesDirectory.getAbsolutePath() + "/\n";
            s += ls(filesDirectory);

            s += "\n\n" + "end" + "\n\n";
        } catch (Throwable e) {
            e.printStackTrace();
            // Any failure throws away the partial listing, so callers get either the full text or
            // an empty string.
            s = "";
        }

        return s;
    }

    /**
     * Lists a directory in two passes: first the plain files, then each subdirectory as an
     * absolute-path header followed by its own recursive listing. A folder's files therefore
     * always appear before its nested folders. Returns an empty string when the path is missing or
     * is not a directory.
     */
    private String ls(File directory) {

        StringBuilder buffer = new StringBuilder();

        if (directory.exists() && directory.isDirectory()) {

            File[] files = directory.listFiles();

            for (File file : files) {
                if (file.isFile()) {
                    // "% 10d" right-aligns the size in a 10-character field, so a 1234-byte file
                    // is written as six spaces, then 1234, then a tab and the name.
                    buffer.append(String.format("% 10d\t%s\n", file.length(), file.getName()));
                }
            }

            /* display sub folders */
            files = directory.listFiles();

            for (File file : files) {
                if (file.isDirectory()) {
                    buffer.append(file.getAbsolutePath() + "/\n");
                    buffer.append(ls(file));
                }
            }
        }

        return buffer.toString();
    }

    /**
     * Writes the device information and the storage listing to userInfo.txt and files.txt in the
     * cache directory. It returns them as two attachments tagged "log", in that order. The console
     * log is not part of this set.
     */
    public ArrayList<FMSFeedbackAttachment> getFeedbackAttachments() {

        ArrayList<FMSFeedbackAttachment> attachments = new ArrayList<FMSFeedbackAttachment>();

        File info = new File(FMSFile.fileForCaches(), "userInfo.txt");
        FMSFile.saveStringToFile(info, getDeviceInformation());

        FMSFeedbackAttachment userInfo = new FMSFeedbackAttachment("log", info);
        attachments.add(userInfo);

        File filesLog = new File(FMSFile.fileForCaches(), "files.txt");
        FMSFile.saveStringToFile(filesLog, getStorageLog());

        FMSFeedbackAttachment filesInfo = new FMSFeedbackAttachment("log", filesLog);
        attachments.add(filesInfo);

        return attachments;
    }

    /**
     * Writes the text to the local path taken from the Uri. An IOException is only printed, so the
     * item still continues down the stream.
     */
    private void writeToFileContent(DeviceInfoAttachFile c) {
        try {
            String file = c.url.getPath();
            File root = new File(file);
            FileWriter writer = new FileWriter(root);
            writer.write(c.content);
            writer.close();
        } catch (final IOException ie) {
            ie.printStackTrace();
        }
    }

    public void sendDebugLogViaEmail(final Activity context){

        // Creating the items and writing the files run on a new thread. toList waits for
        // onCompleted and then hands all the items over at once on the main thread, in the order
        // they were emitted.
        Observable.create(createDeviceInfoGetDataObserver())
                .onErrorResumeNext(createOnErrorResumeNextObserver())
                .doOnNext(createSaveToFileOperation())
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .toList()
                .subscribe(item -> {
                    ArrayList<Uri> uris = new ArrayList<>();
                    for (DeviceInfoAttachFile file : item){
                        String content = file.url.getPath();
                        File root = new File(content);
                        // The authority comes from a string resource. The file must lie under a
                        // path that this provider is configured to share, or getUriForFile throws.
                        Uri uri = FileProvider.getUriForFile(context,context.getResources().getString(R.string.share_fileprovider),root);
                        uris.add(uri);
                    }
                    sendEmailAttachFiles(context, uris);
                }, error -> {
                    // Errors reaching the subscriber are only logged; no chooser is shown.
                    FMSLog.d("Device Info Error: " +error.getMessage());
                });
    }

    private Observable.OnSubscribe<DeviceInfoAttachFile> createDeviceInfoGetDataObserver(){
        // Emits three items synchronously and then completes: debugLog.txt with the console log,
        // userInfo.txt with the device information and files.txt with the storage listing. Each
        // pairs its text with a target in the shareable directory, and this order sets the
        // attachment order.
        return (Subscriber<? super DeviceInfoAttachFile> subscriber) -> {
            DeviceInfoAttachFile file = new DeviceInfoAttachFile();
            file.content = getDeviceLog();
            file.url = FMSFile.urlForShareableDirectory().buildUpon()
                    .appendPath("debugLog.txt").build();
            subscriber.onNext(file);

            file = new DeviceInfoAttachFile();
            file.content = getDeviceInformation();
            file.url = FMSFile.urlForShareableDirectory().buildUpon()
                    .appendPath("userInfo.txt").build();
            subscriber.onNext(file);

            file = new DeviceInfoAttachFile();
            file.content = getStorageLog();
            file.url = FMSFile.urlForShareableDirectory().buildUpon()
                    .appendPath("files.txt").build();
            subscriber.onNext(file);
            subscriber.onCompleted();
        };
    }

    private Func1<Throwable, Observable<? extends DeviceInfoAttachFile>> createOnErrorResumeNextObserver(){
        return (Throwable error) -> null;
    }

    private Action1<DeviceInfoAttachFile> createSaveToFileOperation(){
        // Runs as each item passes, so every file is written before toList collects the item.
        return  (DeviceInfoAttachFile file) -> writeToFileContent(file);
    }

    /**
     * Sends the files with ACTION_SEND_MULTIPLE. The recipient, subject and body come from string
     * resources, and the Uris go under EXTRA_STREAM.
     */
    private void sendEmailAttachFiles(Activity context, ArrayList<Uri> uris){

        String addresses = application.getString(R.string.serviceEmail);
        String subject = application.getString(R.string.device_text_Problem_Report);
        String msg = application.getString(R.string.device_msg_Problem_Report);

        Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE);

        intent.setType("text/plain");

        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{addresses});
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_STREAM, uris);
        intent.putExtra(Intent.EXTRA_TEXT, msg);
        // The new-task and multiple-task flags start the send activity in a separate task.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);

        context.startActivity(Intent.createChooser(intent, application.getString(R.string.device_choose_email_client)));
    }

    /**
     * Pairs a target Uri, which is only ever read through getPath as a local file path, with the
     * text to write there.
     */
    private static class DeviceInfoAttachFile {
        Uri url;
        String content;

    }
}
