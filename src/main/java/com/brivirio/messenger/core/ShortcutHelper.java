/*
 * Mirrors bubbles from the core service's bubble manager as Android launcher shortcuts, each keyed
 * by the bubble id as a string and opening QuickChatActivity. Below API 25 (N_MR1) the constructor
 * leaves every field null, and each public method returns early or returns an empty list, so the
 * manager is never touched. refreshShortcuts rebuilds the label and icon in the background for
 * shortcuts whose stored refresh stamp is older than one hour, and removes those whose bubble no
 * longer exists. Adds and refresh batches go through callShortcutManager, which logs a false
 * result as rate limiting and logs and swallows exceptions.
 */
package com.brivirio.messenger.core;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.graphics.drawable.Icon;
import android.os.AsyncTask;
import android.os.Build;
import android.os.PersistableBundle;

import com.brivirio.messenger.LoggerProvider;
import com.brivirio.messenger.common.db.Bubble;
import com.brivirio.messenger.module.home.view.bubble.BubbleCircleView;
import com.brivirio.messenger.module.quickchat.QuickChatActivity;
import com.brivirio.messenger.utils.BubbleUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.slf4j.Logger;

public class ShortcutHelper {
    private static final Logger logger = LoggerProvider.getLogger(ShortcutHelper.class);

    /**
     * Stays null below N_MR1, which is why every method repeats the version check before using it.
     */
    private ShortcutManager mShortcutManager;
    private Context mContext;
    private CoreService mCoreService;
    /**
     * Extras key under which each built shortcut stores the wall-clock millis of its last build;
     * refreshShortcuts compares it against a cutoff.
     */
    private static final String EXTRA_LAST_REFRESH = "com.brivirio.messenger.EXTRA_LAST_REFRESH";
    /**
     * 1000 * 60 * 60 * 1 = 3,600,000 ms, one hour.
     */
    private static final long REFRESH_INTERVAL_MS = 1000 * 60 * 60 * 1;

    public ShortcutHelper(Context context, CoreService coreService) {

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N_MR1)
            return;

        mContext = context;
        mCoreService = coreService;

        mShortcutManager = mContext.getSystemService(ShortcutManager.class);

    }


    /**
     * Nothing is added while at least one dynamic shortcut exists; only an empty dynamic list
     * triggers re-adding one shortcut per fixed bubble.
     */
    public void maybeRestoreAllDynamicShortcuts() {

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N_MR1)
            return;

        if (mShortcutManager.getDynamicShortcuts().size() == 0) {
            List<Bubble> bubbleList = mCoreService.getBubbleManager().getFixedBubbles();
            logger.debug("maybeRestoreAllDynamicShortcuts fixedBubbles {}", bubbleList.size());
            for (Bubble bubble : bubbleList)
                addShortcut(bubble);
        }
    }

    /**
     * Report that a shortcut was used. This might help Android decide how to rank this shortcut versus others.
     */
    public void reportShortcutUsed(String shortcutId) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N_MR1)
            return;

        mShortcutManager.reportShortcutUsed(shortcutId);
    }

    /**
     * Runs a ShortcutManager task and logs when it reports rate limiting.
     */
    private void callShortcutManager(BooleanSupplier supplier) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N_MR1)
            return;

        // Failures inside the supplier, including shortcut creation, are logged here and never
        // reach the caller.
        try {
                // ShortcutManager returns false when a call is rate-limited; suppliers wrapping
                // void methods return true so they never log this.
                if (!supplier.getAsBoolean()) {
                    logger.error("Call to ShortcutManager is rate-limited");
                }
        } catch (Exception e) {
            logger.error("callShortcutManager error", e);
        }
    }

    /**
     * Mutable dynamic shortcuts come first, then mutable pinned ones whose id is not yet in the
     * set, so a shortcut that is both dynamic and pinned is listed once; immutable shortcuts are
     * left out.
     */
    public List<ShortcutInfo> getShortcuts() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N_MR1)
            return new ArrayList<>();

        List<ShortcutInfo> shortcutInfoList = new ArrayList<>();

        HashSet<String> alreadyAddedIds = new HashSet<>();

        for (ShortcutInfo info : mShortcutManager.getDynamicShortcuts()) {
            if (!info.isImmutable()) {
                shortcutInfoList.add(info);
                alreadyAddedIds.add(info.getId());
            }
        }

        // Pinned shortcuts that were not already listed as dynamic ones.
        for (ShortcutInfo info : mShortcutManager.getPinnedShortcuts()) {
            if (!info.isImmutable() && !alreadyAddedIds.contains(info.getId())) {
                shortcutInfoList.add(info);
                alreadyAddedIds.add(info.getId());
            }
        }

        return shortcutInfoList;
    }

    public void refreshShortcuts(final boolean force) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N_MR1)
            return;

        AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
            @TargetApi(Build.VERSION_CODES.N_MR1)
            @Override
            protected Void doInBackground(Void... params) {
                logger.debug("refreshingShortcuts...");
                // Without force the cutoff is now minus 3,600,000 ms: a shortcut stamped 30
                // minutes ago is skipped, one stamped 90 minutes ago is rebuilt; with force the
                // cutoff is now, so in practice every shortcut is rebuilt.
                long expiredInterval = System.currentTimeMillis() - (force ? 0 : REFRESH_INTERVAL_MS);

                final List<ShortcutInfo> updateList = new ArrayList<>();
                final List<String> removeList = new ArrayList<>();

                for (ShortcutInfo shortcutInfo : getShortcuts()) {
                    if (shortcutInfo.isImmutable())
                        continue;

                    // No extras, or a bundle without the key (getLong yields 0), counts as stale
                    // and is rebuilt.
                    PersistableBundle persistableBundle = shortcutInfo.getExtras();
                    if (persistableBundle != null) {
                        if (persistableBundle.getLong(EXTRA_LAST_REFRESH) >= expiredInterval) {
                            // Shortcut is ready. Refresh isn't expired.
                            continue;
                        }
                    }

                    logger.debug("Refreshing shortcut: {}", shortcutInfo.getId());
                    // A builder with the same id lets updateShortcuts replace the existing entry.
                    ShortcutInfo.Builder builder = new ShortcutInfo.Builder(mContext, shortcutInfo.getId());

                    // Get the id from shortcut. It's the same as bubble id.
                    Bubble bubble = mCoreService.getBubbleManager().getBubble(Long.parseLong(shortcutInfo.getId()));

                    if (bubble == null) {
                        // Bubble deleted. Remove shortcut too.
                        removeList.add(shortcutInfo.getId());
                        continue;
                    }

                    setShortcutInformation(builder, bubble);
                    // Restamping means the next non-forced refresh skips this shortcut for an
                    // hour.
                    setExtras(builder);

                    updateList.add(builder.build());
                }

                // All rebuilt shortcuts are sent in one call rather than one call per shortcut.
                if (updateList.size() > 0)
                    callShortcutManager(new BooleanSupplier() {
                        @Override
                        public boolean getAsBoolean() {
                            return mShortcutManager.updateShortcuts(updateList);
                        }
                    });

                if (removeList.size() > 0)
                    callShortcutManager(new BooleanSupplier() {
                        @Override
                        public boolean getAsBoolean() {
                            mShortcutManager.removeDynamicShortcuts(removeList);
                            return true;
                        }
                    });

                return null;
            }
        };

        // doInBackground runs off the main thread, where the shortcut bitmaps are rendered.
        task.execute();
    }

    @TargetApi(Build.VERSION_CODES.N_MR1)
    private ShortcutInfo createShortcutForBubble(Bubble bubble) {
        logger.debug("createShortcutForBubble {}", bubble.getId());

        // The string form of the bubble id is what refreshShortcuts later parses back with
        // Long.parseLong.
        ShortcutInfo.Builder builder = new ShortcutInfo.Builder(mContext, bubble.getId().toString());

        Intent intent = new Intent(mContext, QuickChatActivity.class);
        // A shortcut intent must carry an action, or ShortcutInfo.Builder rejects it.
        intent.setAction(Intent.ACTION_MAIN);
        // QuickChatActivity receives the long bubble id under this key.
        intent.putExtra("bubble_id_to_open", bubble.getId());

        builder.setIntent(intent);

        setShortcutInformation(builder, bubble);
        setExtras(builder);

        return builder.build();
    }

    @TargetApi(Build.VERSION_CODES.N_MR1)
    private ShortcutInfo.Builder setShortcutInformation(ShortcutInfo.Builder builder, Bubble bubble) {

        // The bubble name serves as both the short and the long label.
        builder.setShortLabel(BubbleUtils.getBubbleName(bubble));
        builder.setLongLabel(BubbleUtils.getBubbleName(bubble));
        builder.setIcon(Icon.createWithBitmap(BubbleCircleView.createShortcut(bubble, 300, mContext)));

        return builder;
    }

    @TargetApi(Build.VERSION_CODES.N_MR1)
    private ShortcutInfo.Builder setExtras(ShortcutInfo.Builder builder) {
        PersistableBundle persistableBundle = new PersistableBundle();
        // Stamp that refreshShortcuts compares against its cutoff.
        persistableBundle.putLong(EXTRA_LAST_REFRESH, System.currentTimeMillis());
        builder.setExtras(persistableBundle);

        return builder;
    }

    public void addShortcut(final Bubble bubble) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N_MR1)
            return;

        // The shortcut is built inside the supplier, so a failure while rendering its icon is
        // logged rather than thrown.
        callShortcutManager(new BooleanSupplier() {
            @Override
            public boolean getAsBoolean() {
                ShortcutInfo shortcut = createShortcutForBubble(bubble);

                return mShortcutManager.addDynamicShortcuts(Arrays.asList(shortcut));
            }
        });

    }

    /**
     * No version check here; bubble.getId() is read first, then removeShortcutById applies the
     * check.
     */
    public void removeBubble(Bubble bubble) {
        removeShortcutById(bubble.getId().toString());
    }


    public void removeShortcut(ShortcutInfo shortcutInfo) {

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N_MR1)
            return;

        removeShortcutById(shortcutInfo.getId());
    }

    public void removeShortcutById(String id) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N_MR1)
            return;

        logger.debug("removeShortcut {}", id);

        // Only the dynamic list is affected; a pinned copy stays on the launcher.
        mShortcutManager.removeDynamicShortcuts(Arrays.asList(id));
    }

    public void disableShortcut(final ShortcutInfo shortcutInfo) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N_MR1)
            return;

        mShortcutManager.disableShortcuts(Arrays.asList(shortcutInfo.getId()));
    }

    public void enableShortcut(final ShortcutInfo shortcutInfo) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N_MR1)
            return;

        mShortcutManager.enableShortcuts(Arrays.asList(shortcutInfo.getId()));
    }
}
