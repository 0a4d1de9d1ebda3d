/*
 * Records breadcrumb text in cache files and attaches it to crash reports sent through the
 * HockeyApp crash manager. addBreadCrumb only enqueues. One consumer thread, started in the
 * constructor, drains the queue and appends each crumb under this object's lock, the same lock
 * used for rotation and report reads. The crash SDK is registered at most once, on the main
 * thread, as soon as a non-empty key is available: either at construction or when
 * onConfigurationFetched retries. Each report description joins the previous and current files,
 * and a successful send rotates the current file out.
 */
package com.privotec.publishingsdk.crashTool;

import android.os.Looper;
import android.util.Log;

import com.privotec.publishingsdk.core.PublishingSDKAppInfo;
import com.privotec.publishingsdk.core.utils.ConfigurationFetcherHelper;
import com.privotec.publishingsdk.core.utils.PublishingSDKFileUtils;
import com.privotec.publishingsdk.services.ConfigurationFetcherDelegate;
import com.privotec.publishingsdk.services.CrashTool;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;

import net.hockeyapp.android.CrashManager;
import net.hockeyapp.android.CrashManagerListener;
import net.hockeyapp.android.metrics.MetricsManager;

public class CrashToolImpl implements CrashTool, ConfigurationFetcherDelegate {

    /**
     * This is the only reader of mQueue. take blocks while the queue is empty and never returns
     * null, so the loop ends only through interruption.
     */
    private class RemovingConsumer implements Runnable {
        public void run() {
            try {
                for (String breadCrumb = mQueue.take(); breadCrumb != null; breadCrumb = mQueue.take()) {
                    synchronized (CrashToolImpl.this) {
                        // Checking the size, rotating and appending under the same lock as the reads
                        // keeps a report description from seeing a half-written crumb and a rotation
                        // from renaming the file mid-append. Once the current file passes 1048576
                        // bytes (1 MiB), it becomes the previous file.
                        if (mFileUtils.getFileSize(mBreadcrumbFilePath) > PSDK_MAX_LOG_FILE_SIZE) {
                            clearAllBreadCrumbs();
                        }
                        mFileUtils.appendLine(mBreadcrumbFilePath, breadCrumb);
                    }
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    private static final String	TAG										= CrashToolImpl.class.getSimpleName();

    private static final String	CONFIG_HOCKEY_KEY						= "hockeyAppKey";
    private static final String PSDK_HOCKEY_BREADCRUMBS_FILE 			= "breadCrumbs.data";
    private static final String PSDK_HOCKEY_BREADCRUMBS_FILE_PREV 		= "breadCrumbsPrev.data";
    /**
     * A rotation happens only once the limit is already passed. The two files together therefore
     * stay near twice this size, plus one crumb.
     */
    private static final int PSDK_MAX_LOG_FILE_SIZE						= 1048576;

    private PublishingSDKAppInfo						mAppInfo;
    private PublishingSDKFileUtils						mFileUtils;
    private String										mBreadcrumbFilePath;
    private String										mBreadcrumbFilePrevPath;
    /**
     * Guards directory creation and is set true right after makeDir in the constructor.
     */
    private boolean										mFolderCreated;
    private ConfigurationFetcherHelper					mConfigurationFetcherHelper;
    /**
     * Set true only under the lock in initHockeyAppSDK and reset to false on failure, so a later
     * configuration fetch can try again.
     */
    private boolean										mInitialized;
    private LinkedBlockingQueue<String> mQueue;
    private Thread mRemConsumerThread;

    public CrashToolImpl(PublishingSDKAppInfo appInfo, Map<String, Object> configuration, String configurationPrefix) {
        mAppInfo = appInfo;
        mInitialized = false;
        mFileUtils = new PublishingSDKFileUtils();
        // Both files share one folder under the app cache directory, for example cacheDir +
        // "/ttpsdk/crashTool/breadCrumbs.data".
        mBreadcrumbFilePath = mAppInfo.getCacheDir() + "/ttpsdk/crashTool/" + PSDK_HOCKEY_BREADCRUMBS_FILE;
        mBreadcrumbFilePrevPath = mAppInfo.getCacheDir() + "/ttpsdk/crashTool/" + PSDK_HOCKEY_BREADCRUMBS_FILE_PREV;
        mFolderCreated = false;
        mConfigurationFetcherHelper = new ConfigurationFetcherHelper(configuration, configurationPrefix, this);

        if (mFileUtils != null && !mFolderCreated) {
            // The folder is created before the consumer thread starts, so the first append has a
            // parent directory.
            mFileUtils.makeDir(new File(mBreadcrumbFilePath).getParent());
            mFolderCreated = true;
        }

        mQueue = new LinkedBlockingQueue<>();
        mRemConsumerThread = new Thread(new RemovingConsumer());
        mRemConsumerThread.start();

        // Runs last so the queue and consumer already exist. If the key is not known yet,
        // onConfigurationFetched calls this again later.
        initCrashTool();
    }

    /**
     * True means there is nothing to do: the SDK is registered already, or the key is null or
     * empty.
     */
    protected boolean alreadyInitializedOrNotEnabled(String key) {
        return mInitialized || key == null || key.equals("");
    }
    protected void initCrashTool() {
        final String hockeyKey = mConfigurationFetcherHelper.getString(CONFIG_HOCKEY_KEY);
        if (this.alreadyInitializedOrNotEnabled(hockeyKey)) {
            return;
        }
        // Registration must happen on the main thread. From any other thread, the work is posted
        // through the activity's runOnUiThread.
        if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
            initHockeyAppSDK(hockeyKey);
        } else {
            mAppInfo.getActivity().runOnUiThread(new Runnable() {
                public void run()
                {
                    initHockeyAppSDK(hockeyKey);
                }
            });
        }
    }

    protected void initHockeyAppSDK(String hockeyKey) {
        // The check outside the lock is a fast path. The second check inside the lock stops a
        // direct call and a posted runnable from both registering.
        if (this.alreadyInitializedOrNotEnabled(hockeyKey)) {
            return;
        }
        synchronized (this) {
            if (this.alreadyInitializedOrNotEnabled(hockeyKey)) {
                return;
            }
            try {
                // Set before registering so the catch block can undo it if registration throws.
                mInitialized = true;
                Log.d(TAG, "CrashToolImpl init HockeyApp SDK with key " + hockeyKey);
                CrashManager.resetAlwaysSend(new WeakReference<>(mAppInfo.getActivity()));
                CrashManager.register(mAppInfo.getActivity(), hockeyKey, new CrashManagerListener() {
                    public boolean shouldAutoUploadCrashes() {
                        return true;
                    }
                    public boolean includeDeviceIdentifier() {
                        return true;
                    }
                    public boolean includeDeviceData() {
                        return true;
                    }

                    // Previous crumbs come first, then current ones. For example, a previous file
                    // "a\n" and a current file "b\n" give "a\nb\n".
                    public String getDescription() {
                        return getAllBreadCrumbs();
                    }

                    public boolean includeThreadDetails() {
                        return true;
                    }

                    public int getMaxRetryAttempts() {
                        return 5;
                    }

                    public boolean onHandleAlertView() {
                        return false;
                    }

                    // The sent crumbs move to the previous file, so the next report still carries
                    // them once more.
                    public void onCrashesSent() {
                        clearAllBreadCrumbs();
                    }

                    public void onCrashesNotSent() {

                    }
                });
                MetricsManager.register(mAppInfo.getActivity(), mAppInfo.getActivity().getApplication(), hockeyKey);
            } catch (Exception e) {
                Log.e(TAG, "ERROR: The app identifier is invalid! Please use the HockeyApp app identifier you find on the apps website on HockeyApp! The SDK is disabled!");
                mInitialized = false;
            }
        }
    }

    @Override
    public void addBreadCrumb(String breadcrumb) {

        try {
            // Null crumbs are dropped. The queue is unbounded, so put returns without waiting for
            // the consumer.
            if(breadcrumb != null && mQueue != null) {
                mQueue.put(breadcrumb);
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void clearAllBreadCrumbs() {
        // Takes the same lock as the consumer and getAllBreadCrumbs, so a rename never interleaves
        // with an append or a read.
        synchronized (this) {
            if (mFileUtils == null) {
                return;
            }

            // keep the current crumbs as the previous file
            mFileUtils.removeFile(mBreadcrumbFilePrevPath);
            // The old previous file was discarded just before this, so at most two generations of
            // crumbs exist.
            mFileUtils.rename(mBreadcrumbFilePath,mBreadcrumbFilePrevPath);
        }
    }

    private String getAllBreadCrumbs() {
        // Stays empty when both files are missing. On a read error, the error is logged and
        // whatever was joined so far is returned.
        String ret = "";
        synchronized (this) {
            try {
                if(mFileUtils == null) {
                    return ret;
                }

                if (mFileUtils.isFileExist(mBreadcrumbFilePrevPath)) {
                    ret += mFileUtils.getStringFromFile(mBreadcrumbFilePrevPath);
                }

                if (mFileUtils.isFileExist(mBreadcrumbFilePath)) {
                    ret += mFileUtils.getStringFromFile(mBreadcrumbFilePath);
                }

            } catch (Exception e) {
                Log.e(TAG, "get exception " + e.toString());
            }
        }

        return ret;
    }

    @Override
    public void onConfigurationFetched(boolean isFromServer) {
        // Configuration can arrive after construction, so initialization is retried here. The
        // guards make repeat calls harmless once the SDK is registered.
        this.initCrashTool();
    }
}
