/*
 * Runs the About screen: it shows the app version, and only when AndroidUtil.isFabricCrash() is
 * true it adds diagnostics: extra version text, background status logging, a visible database copy
 * button and a hidden debug toggle on the logo. onCreate must run before any handler, since it
 * loads the settings store, the first tap time and the debug flag they read. Fast logo taps flip
 * the stored debug setting through switchDebugMode, and a long press opens LynxActivity when the
 * application reports debug enabled.
 */
package com.brivirio.messenger.module.about;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.OnLongClick;

import com.brivirio.messenger.BriviRioApplication;
import com.brivirio.messenger.R;
import com.brivirio.messenger.common.db.Bubble;
import com.brivirio.messenger.common.db.Message;
import com.brivirio.messenger.common.local.SettingsHelperPref;
import com.brivirio.messenger.common.ui.base.BaseActivity;
import com.brivirio.messenger.core.CoreService;
import com.brivirio.messenger.core.XmppClient;
import com.brivirio.messenger.core.manager.MessageManager;
import com.brivirio.messenger.module.develop.MyShakeDetector;
import com.brivirio.messenger.module.home.LicenseActivity;
import com.brivirio.messenger.utils.AndroidUtil;
import com.brivirio.messenger.utils.BubbleUtils;
import com.brivirio.messenger.utils.FileUtils;
import com.github.pedrovgs.lynx.LynxActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.nio.channels.FileChannel;
import java.text.MessageFormat;
import java.util.List;

import life.knowledge4.videotrimmer.utils.BackgroundExecutor;

public class AboutActivity extends BaseActivity {

    @Bind(R.id.appVersion)
    protected TextView mAppVersionView;

    @Bind(R.id.copy_db_to_sdcard)
    protected TextView mCopyDbToSdCard;

    /**
     * Time of the previous logo tap in milliseconds, first set in onCreate, so the very first tap
     * is measured from screen creation.
     */
    private volatile long mLastClick;

    private SettingsHelperPref mPref;

    /**
     * Number of consecutive logo taps that each came within DELTA_CLICK of the one before; reset
     * on a slow tap and after each toggle.
     */
    private volatile int mClickCount;

    private volatile boolean mIsDebug;

    private final int CLICK_TO_DEBUG = 5;

    /**
     * Largest gap in milliseconds between taps that still counts as fast; the comparison is
     * strict, so a gap of exactly 1000 ms resets the count.
     */
    private final long DELTA_CLICK = 1000L;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
        ButterKnife.bind(this);
        final String version = AndroidUtil.getVersionInfo();
        final String appVersion = getString(R.string.app_version_template);
        mAppVersionView.setText(MessageFormat.format(appVersion, version));

        if (!AndroidUtil.isFabricCrash()) {
            mCopyDbToSdCard.setVisibility(View.GONE);
        } else {
            // Reads the version line set just above, so the diagnostics text becomes that line,
            // the file path cache and the clock offset on three lines, for example ending in "Time
            // offset 250".
            final StringBuilder sb =
                    new StringBuilder().append(mAppVersionView.getText().toString()).append("\n")
                            .append(FileUtils.sFilePathCache.toString()).append("\n").append("Time offset ").append(XmppClient.timeOffsetMs);
            // The job, connection and foreground checks and the server ping run in a background
            // task, so onCreate does not wait for them; their results only go to the log.
            BackgroundExecutor.execute(new BackgroundExecutor.Task("jobmanager info", 0L, "jobmanager_info") {
                @Override
                public void execute() {

                    BriviRioApplication application = BriviRioApplication.getInstance();
                    final CoreService service = application.getCoreService();

                    int count = service.getJobManager().count();
                    int ready = service.getJobManager().countReadyJobs();
                    boolean isOnline = service.getActivityManager().getOnlineStatus();
                    boolean isConnected = service.getXmppClient().isConnected();
                    boolean isForeground = service.getBriviRioApplication().isForeground();

                    logger.debug("onlineStatus {}, connected {}, foreground {}", isOnline, isConnected, isForeground);
                    logger.debug("JobManager Info : count {}, countReadyJobs {}", count, ready);
                    boolean pingResult = service.getConnectionManager().pingServer();
                    logger.debug("ping result {}", pingResult);
                }
            });
            mAppVersionView.setText(sb.toString());
            mCopyDbToSdCard.setVisibility(View.VISIBLE);
        }

        mPref = getCoreService().getSettingsHelperPref();
        mLastClick = System.currentTimeMillis();
        mIsDebug = mPref.getSetting("key_debug_mode", false);

        MessageManager messageManager = getCoreService().getMessageManager();
        long totalUnread = messageManager.countTotalUnread();
        logger.debug("unread: total {}", totalUnread);
        // Loads at most 100 unread messages and looks up each one's bubble, skipping ids for which
        // the bubble manager returns null.
        List<Message> messages = messageManager.findUnreadMessages(100);
        for (Message m : messages) {
            Bubble bubble = getCoreService().getBubbleManager().load(m.getBubbleId());
            if (bubble != null)
                BubbleUtils.getBubbleName(bubble);
        }

        if (AndroidUtil.isFabricCrash()) getCoreService().getNotificationManager().printMessageQueue();
    }

    /**
     * Copies the BRIVIRIO-DB database to brivirio.db in the external storage root, overwriting any
     * earlier copy, then tries to open that folder. Any exception, including a missing log reader
     * class, ends in a toast with its message.
     */
    @OnClick(R.id.copy_db_to_sdcard)
    public void copyAppDbToExternalStorage() {
        try {
            // When the storage root is not writable or the database file does not exist, nothing
            // is copied and no toast is shown, but the log reader step below still runs.
            File sd = Environment.getExternalStorageDirectory();
            final File data = getApplicationContext().getDatabasePath("BRIVIRIO-DB");

            if (sd.canWrite()) {
                String backupDBPath = "brivirio.db";
                File backupDB = new File(sd, backupDBPath);

                if (data.exists()) {
                    FileChannel src = new FileInputStream(data).getChannel();
                    FileChannel dst = new FileOutputStream(backupDB).getChannel();
                    // Copies the whole source, src.size() bytes from position 0, into the output
                    // file, which opening the output stream has already emptied.
                    dst.transferFrom(src, 0, src.size());
                    src.close();
                    dst.close();
                    Toast.makeText(this, "Saved to " + backupDB.getAbsolutePath(), Toast.LENGTH_SHORT).show();

                    Uri selectedUri = Uri.parse(sd.getAbsolutePath());
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setDataAndType(selectedUri, "resource/folder");

                    // Starts the folder viewer only when some activity resolves the intent, so a
                    // device without one gets no ActivityNotFoundException.
                    if (intent.resolveActivityInfo(getPackageManager(), 0) != null) {
                        startActivity(intent);
                    }
                }
            }

            // Optional debug log reader, looked up reflectively
            Class c = Class.forName("com.brivirio.messenger.LogcatReader");
            if (c != null) {
                // getInstance takes a Context and is invoked with the class object as receiver;
                // init is then called with true on the instance it returns.
                Method m = c.getDeclaredMethod("getInstance", Context.class);
                Object o = m.invoke(c, this);
                Method m2 = c.getDeclaredMethod("init", Boolean.TYPE);
                m2.invoke(o, true);
            }
        } catch (Exception e) {
            Toast.makeText(this, e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    @OnLongClick(R.id.aboutLogo)
    protected boolean onAboutLongClick() {
        // Returning true consumes the long press so the logo's click handler does not also fire;
        // returning false lets the normal click follow.
        final boolean isDebugMode = BriviRioApplication.getInstance().isDebugEnabled();
        if (isDebugMode) {
            final Intent intent = LynxActivity.getIntent(this);
            if (intent != null) {
                startActivity(intent);
            }
            return true;
        }
        return false;
    }

    @OnClick(R.id.aboutLogo)
    protected void onAboutClick() {
        // Worked case when isFabricCrash is true: taps at 0, 300, 600, 900, 1200 and 1500 ms, the
        // first long after the previous tap, give counts 0, 1, 2, 3, 4, 5. The sixth tap flips
        // debug mode and resets the count.
        if (AndroidUtil.isFabricCrash()) {
            final long currentTimeMillis = System.currentTimeMillis();
            if (currentTimeMillis - mLastClick < DELTA_CLICK) {
                mClickCount++;
                if (mClickCount >= CLICK_TO_DEBUG) {
                    mClickCount = 0;
                    switchDebugMode(!mIsDebug);
                }
            } else {
                mClickCount = 0;
            }
            // Updated on every tap, fast or slow, so each gap is measured from the tap just before
            // it.
            mLastClick = currentTimeMillis;
        }
    }

    private void switchDebugMode(boolean enabled) {
        mIsDebug = enabled;
        final int mode = mIsDebug ? R.string.debug_mode_enabled : R.string.debug_mode_disabled;

        if (enabled) {
            MyShakeDetector.enable();
        } else {
            MyShakeDetector.disable();
        }

        // Persists the new state under the same key onCreate reads, so the next visit to this
        // screen starts from it.
        mPref.setSetting("key_debug_mode", mIsDebug);
        Toast.makeText(this, mode, Toast.LENGTH_SHORT).show();
    }

    @OnClick(R.id.license)
    protected void license() {
        startActivity(new Intent(this, LicenseActivity.class));
    }
}
