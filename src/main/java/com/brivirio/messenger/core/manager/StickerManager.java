/*
 * Keeps a local database of sticker packs and stickers in step with the server, caches their icon
 * and audio files on storage, and finds sticker codes inside text. Server pack data flows through
 * createOrUpdateStickerPack, which inserts or updates the pack row, then each sticker row, then
 * downloads any missing files, posting events as it goes. After a pack refresh, a single regex
 * built from every stored sticker's generated code lets findAllStickers map text ranges back to
 * stickers. allManagersCreated must run before any other method, because it sets the DAOs and
 * ApiManager that everything else uses. Three lock objects serialize pack fetches, database writes
 * and file downloads, always taken in that order when nested.
 */
package com.brivirio.messenger.core.manager;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.text.TextUtils;
import android.util.Pair;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.brivirio.messenger.common.db.Sticker;
import com.brivirio.messenger.common.db.StickerPack;
import com.brivirio.messenger.common.db.dao.StickerDao;
import com.brivirio.messenger.common.db.dao.StickerPackDao;
import com.brivirio.messenger.common.server.facade.impl.sticker.ApiSticker;
import com.brivirio.messenger.common.server.facade.impl.sticker.ApiStickerPack;
import com.brivirio.messenger.common.server.facade.impl.sticker.DataObject;
import com.brivirio.messenger.common.server.facade.impl.sticker.ResponseItems;
import com.brivirio.messenger.common.server.response.StickerViewedCount;
import com.brivirio.messenger.core.CoreService;
import com.brivirio.messenger.core.LogRunnable;
import com.brivirio.messenger.core.event.sticker.ReloadStickersEvent;
import com.brivirio.messenger.core.event.sticker.StickerCreatedAndDownloadedEvent;
import com.brivirio.messenger.core.event.sticker.StickerDownloadedEvent;
import com.brivirio.messenger.core.event.sticker.StickerPackCreatedEvent;
import com.brivirio.messenger.core.event.sticker.StickerViewedCountChanged;
import com.brivirio.messenger.utils.ConnectivityUtils;
import com.brivirio.messenger.utils.FileUtils;
import com.brivirio.messenger.utils.StickerUtils;
import com.brivirio.messenger.utils.StorageUtils;
import com.brivirio.messenger.utils.StringUtils;
import com.vanniktech.emoji.emoji.StickerRange;

import io.reactivex.functions.Consumer;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Response;

public class StickerManager extends BaseManager {

    /**
     * Orders strings by descending length, so a longer code sorts before any shorter one. For
     * example, comparing "abc" with "ab" returns -1, which puts "abc" first.
     */
    private static final Comparator<String> STRING_LENGTH_COMPARATOR = new Comparator<String>() {
        @Override
        public int compare(String left, String right) {
            final int leftLength = left.length();
            final int rightLength = right.length();
            return leftLength < rightLength ? 1 : (leftLength == rightLength ? 0 : -1);
        }
    };

    /**
     * Set in allManagersCreated, so they are null until then and every query method depends on
     * that call having happened.
     */
    private StickerDao mStickerDao;
    private StickerPackDao mStickerPackDao;
    /**
     * Held by updatePack and loadStickerPackIfNeed around their whole fetch-and-store job, so only
     * one pack fetch runs at a time. Each job then takes mCreateOrUpdateStickerPackSync inside
     * this lock.
     */
    private final Object mUpdateStickerPackSync = new Object();
    /**
     * Held around each check-exists-then-download of cached files, so two threads cannot both see
     * a file missing and fetch it at the same time.
     */
    private final Object mDownloadStickerSync = new Object();
    /**
     * Serializes pack row creation and update, so two concurrent refreshes of one server id cannot
     * both insert a new row.
     */
    private final Object mCreateOrUpdateStickerPackSync = new Object();
    private ApiManager mApiManager;
    
    /**
     * Null until initUnicodeMap first finds at least one sticker; findAllStickers treats null as
     * "no stickers known".
     */
    private Pattern emojiPattern;
    /**
     * These two constants are only initial capacities for the map, list and builder; exceeding
     * them costs a resize, not a failure.
     */
    private static final int GUESSED_UNICODE_AMOUNT = 3000;
    private static final int GUESSED_TOTAL_PATTERN_LENGTH = 12000;
    /**
     * Insertion-ordered map from a sticker's generated code to its server id. initUnicodeMap
     * clears and refills it, and findByUnicode reads from it.
     */
    private final Map<String, Long> emojiMap = new LinkedHashMap<>(GUESSED_UNICODE_AMOUNT);

    /**
     * Fixed per-sticker coefficients keyed by sticker server id, filled in allManagersCreated;
     * getStickerCoeff returns 0 for any id not listed.
     */
    private Map<Long, Double> mStickerCoeffMap = new HashMap<>();

    //key - sticker pack id, value - downloaded, total stickers
    private Map<Long, Pair<Integer, Integer>> mDownloadMap = new HashMap<>();
    /**
     * Lazily computed by getStickersCacheDirectory and reset to null by the storage broadcast
     * receiver, so the next file path is resolved against the storage's current location.
     */
    private String mCacheDirectory = null;

    public StickerManager(CoreService coreService) {
        super(coreService);
    }

    @Override
    public void allManagersCreated() {
        // DAOs and ApiManager must be assigned before initUnicodeMap and loadViewedCount below,
        // since both use them.
        mStickerDao = mCoreService.getDaoSession().getStickerDao();
        mStickerPackDao = mCoreService.getDaoSession().getStickerPackDao();
        mApiManager = mCoreService.getApiManager();

        mStickerCoeffMap.put(10L, 1.7);
        mStickerCoeffMap.put(42L, 1.7);
        mStickerCoeffMap.put(43L, 2.0);
        mStickerCoeffMap.put(67L, 1.7);
        mStickerCoeffMap.put(75L, 1.7);
        mStickerCoeffMap.put(2L, 1.7);

        initUnicodeMap();
        loadViewedCount();

        // Any media mount or unmount broadcast drops the cached directory path, because the
        // storage that StorageUtils picks may change with it.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Intent.ACTION_MEDIA_BAD_REMOVAL);
        intentFilter.addAction(Intent.ACTION_MEDIA_CHECKING);
        intentFilter.addAction(Intent.ACTION_MEDIA_EJECT);
        intentFilter.addAction(Intent.ACTION_MEDIA_MOUNTED);
        intentFilter.addAction(Intent.ACTION_MEDIA_NOFS);
        intentFilter.addAction(Intent.ACTION_MEDIA_REMOVED);
        intentFilter.addAction(Intent.ACTION_MEDIA_SHARED);
        intentFilter.addAction(Intent.ACTION_MEDIA_UNMOUNTABLE);
        intentFilter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
        // Media broadcasts carry a file URI as their data, and an IntentFilter with no data scheme
        // matches only intents without data, so without this line none of these actions would
        // arrive.
        intentFilter.addDataScheme("file");
        getContext().registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                logger.debug("reset cache dir");
                mCacheDirectory = null;
                getStickersCacheDirectory();
            }
        }, intentFilter);
    }

    /**
     * Returns the cached ".stickers/" folder under StorageUtils' cache directory, with a trailing
     * slash, computing it only when the field is null.
     */
    private String getStickersCacheDirectory() {
        if (mCacheDirectory == null) {
            mCacheDirectory = StorageUtils.getCacheDirectory(getContext()) + "/.stickers/";
        }
        return mCacheDirectory;
    }


    /**
     * Does nothing without a stored token. Each pack the server lists for the user is stored with
     * payed forced to true. Every locally stored pack whose server id is absent from that list is
     * then marked unpaid, but it is not deleted. For example, server packs [3, 7] against local
     * packs [3, 5, 7] leave pack 5 stored with isPayed false.
     */
    public void updateStickers() {
        if (!TextUtils.isEmpty(mCoreService.getTokenKeeper().getToken())) {
            mApiManager.getUserPacks()
                    .subscribe(new Consumer<ResponseItems<List<ApiStickerPack>>>() {
                        @Override
                        public void accept(ResponseItems<List<ApiStickerPack>> apiStickerPackResponseItems) throws Exception {
                            final List<ApiStickerPack> items = apiStickerPackResponseItems.getData().getItems();
                            for (ApiStickerPack item : items) {
                                // Runs before the unpaid pass below, so packs that are new here
                                // are already in getAllStickerPacks and are kept as paid.
                                createOrUpdateStickerPack(item, true, null);
                            }
                            List<Long> newIds = new ArrayList<>();
                            for (ApiStickerPack pack : items) {
                                newIds.add(pack.getId());
                            }
                            List<StickerPack> allStickerPacks = getAllStickerPacks();
                            List<StickerPack> notPayed = new ArrayList<>();
                            for (StickerPack pack : allStickerPacks) {
                                if (!newIds.contains(pack.getServerId())) {
                                    //not payed
                                    pack.setIsPayed(false);
                                    notPayed.add(pack);
                                }
                            }

                            // Packs still in the server list were already saved by
                            // createOrUpdateStickerPack; only the unpaid ones are written here, in
                            // one transaction.
                            mStickerPackDao.updateInTx(notPayed);

                            mCoreService.getEventBus().post(new ReloadStickersEvent());
                            // Rebuilt after storing, so codes for newly added stickers become
                            // findable; unpaid packs stay in the map because it is built from all
                            // packs.
                            initUnicodeMap();
                        }
                    }, new Consumer<Throwable>() {
                        @Override
                        public void accept(Throwable throwable) throws Exception {
                            logger.error("updateStickers ", throwable);
                        }
                    });
        }
    }

    //key - unicode generated for the sticker, value - sticker server id
    private synchronized void initUnicodeMap() {
        long t = System.currentTimeMillis();
        emojiMap.clear();
        final List<String> patterns = new ArrayList<>(GUESSED_UNICODE_AMOUNT);
        for (StickerPack pack : getAllStickerPacks()) {
            for (Sticker sticker : pack.getStickerList()) {
                final String unicode = StickerUtils.generateUnicodeForSticker(sticker);
                final Long stickerId = sticker.getServerId();
                emojiMap.put(unicode, stickerId);
                patterns.add(unicode);
            }
        }
        // With no stickers stored, it returns before compiling, so emojiPattern keeps whatever
        // value it already had.
        if (patterns.isEmpty()) {
            return;
        }

        // longest first, so the alternation prefers the longest match
        Collections.sort(patterns, STRING_LENGTH_COMPARATOR);
        /*
         * Escape all regular expression characters found.
         */
        final StringBuilder regexBuilder = new StringBuilder(GUESSED_TOTAL_PATTERN_LENGTH);
        // Each code is wrapped with Pattern.quote so any regex metacharacters in it match
        // literally. Codes "AB" and "A" produce "\QAB\E|\QA\E|", and the final '|' is trimmed
        // below. Java tries alternatives left to right, so at a position where both match, "AB"
        // wins.
        for (int i = 0, length = patterns.size(); i < length; i++) {
            regexBuilder.append(Pattern.quote(patterns.get(i))).append('|');
        }
        /*
         * Compile the match pattern.
         */
        regexBuilder.deleteCharAt(regexBuilder.length() - 1);
        final String regex = regexBuilder.toString();
        emojiPattern = Pattern.compile(regex);
        logger.debug("initUnicodeMap time {}", System.currentTimeMillis() - t);
    }

    /**
     * Finds all stickers in the specified input.
     *
     * @param input A string.
     * @return A list of all sticker matches.
     */
    @NonNull
    public List<StickerRange> findAllStickers(@Nullable final CharSequence input) {

        // Returns an empty list when no pattern has been built yet or the input is null or empty.
        // Each range holds the match start (inclusive) and end (exclusive) in input. A match whose
        // code no longer resolves to a stored sticker is skipped rather than reported.
        final List<StickerRange> list = new ArrayList<>();
        if (emojiPattern == null) {
            return list;
        }

        if (!TextUtils.isEmpty(input)) {
            final Matcher matches = emojiPattern.matcher(input);
            while (matches.find()) {
                final CharSequence str = input.subSequence(matches.start(), matches.end());
                Sticker sticker = findByUnicode(str);
                if (sticker != null) {
                    list.add(
                            new StickerRange(matches.start(), matches.end(), sticker)
                    );
                }
            }
        }
        return list;
    }

    /**
     * Two-step lookup: code to server id through emojiMap, then server id to the sticker row
     * through the database. Returns null when the code is unknown or no row has that server id.
     */
    public Sticker findByUnicode(CharSequence emoji) {
        Long item = emojiMap.get(emoji.toString());
        if (item == null) return null;
        Sticker byServerId = findStickerByServerId(item);
        return byServerId;
    }

    public double getStickerCoeff(Sticker sticker) {
        Double x = mStickerCoeffMap.get(sticker.getServerId());
        if (x == null) {
            return 0;
        } else {
            return x;
        }
    }


    /**
     * Returns the first row with this server id, or null if none; duplicate rows are not reported
     * here.
     */
    public Sticker findStickerByServerId(long id) {
        final List<Sticker> list = mStickerDao.queryBuilder()
                .where(StickerDao.Properties.ServerId.eq(id))
                .list();
        if (!list.isEmpty()) {
            return list.get(0);
        }
        return null;
    }

    /**
     * query must not be null, since it is lowercased before the emptiness check. An empty query
     * returns every sticker of every paid pack, in ascending pack server id order. Otherwise a
     * sticker matches when any comma-separated key of its meta, trimmed and lowercased, starts
     * with the query. For example, meta "Cat, dog" matches query "do". Stickers with empty meta
     * never match a non-empty query.
     */
    public List<Sticker> getPayedStickers(String query) {
        final List<StickerPack> packs = getPayedStickerPacks();
        final List<Sticker> result = new ArrayList<>();
        query = query.toLowerCase();
        if (TextUtils.isEmpty(query)) {
            for (StickerPack pack : packs) {
                result.addAll(pack.getStickerList());
            }
        } else {
            for (StickerPack pack : packs) {
                for (Sticker sticker : pack.getStickerList()) {
                    if (TextUtils.isEmpty(sticker.getMeta())) continue;
                    final String meta = sticker.getMeta();
                    final String[] split = meta.split(",");
                    for (String key : split) {
                        if (key.trim().toLowerCase().startsWith(query)) {
                            result.add(sticker);
                            // Stops at the first matching key, so a sticker is added at most once
                            // even if several keys match.
                            break;
                        }
                    }
                }
            }
        }

        return result;
    }


    /**
     * Both ids are server ids; the sticker must also belong to that pack, otherwise null is
     * returned.
     */
    public Sticker find(long stickerPackId, long stickerId) {
        final StickerPack stickerPack = getStickerPackByServerId(stickerPackId);
        if (stickerPack == null) {
            return null;
        }
        for (Sticker sticker : stickerPack.getStickerList()) {
            if (sticker.getServerId() == stickerId) {
                return sticker;
            }
        }
        return null;
    }

    public StickerPack getStickerPackByServerId(long stickerPackId) {
        final List<StickerPack> list = mStickerPackDao.queryBuilder()
                .where(StickerPackDao.Properties.ServerId.eq(stickerPackId))
                .build()
                .list();
        if (!list.isEmpty()) {
            return list.get(0);
        }
        return null;
    }

    /**
     * Loads by local primary key, unlike getStickerPackByServerId, which matches the server id
     * column.
     */
    public StickerPack getStickerPack(long id) {
        return mStickerPackDao.load(id);
    }

    /**
     * Loads the sticker pack from the server and stores it locally.
     *
     * @param stickerPackId server id of the sticker pack
     */

    public void updatePack(final long stickerPackId, final Boolean payed) {
        mCoreService.runOnConnectionThread(new LogRunnable() {
            @Override
            public void run() {
                synchronized (mUpdateStickerPackSync) {
                    try {
                        final Call<DataObject<ApiStickerPack>> call = mApiManager.getPackCall(stickerPackId);
                        final Response<DataObject<ApiStickerPack>> response = call.execute();
                        if (response.isSuccessful()) {
                            final ApiStickerPack apiStickerPack = response.body().getData();
                            createOrUpdateStickerPack(apiStickerPack, payed, null);
                            // Posted only after a successful store, so listeners reload from the
                            // database after the pack and its stickers are written.
                            mCoreService.getEventBus().post(new ReloadStickersEvent());
                        }
                    } catch (Exception e) {
                        logger.error("loadStickerPackIfNeed", e);
                    }
                }
            }

            @Override
            public String getLogString() {
                return "loadStickerPackIfNeed";
            }
        }, JobPriority.MAX);
    }

    /**
     * Returns true only if a pack with this server id is already stored. Otherwise it queues a
     * fetch and returns false at once; the caller learns of the result through the
     * StickerPackCreatedEvent and StickerCreatedAndDownloadedEvent posted while the pack is
     * stored. priorityStickerId, when it is in the pack, is stored and downloaded first.
     */
    public boolean loadStickerPackIfNeed(final long stickerPackId, final Long priorityStickerId) {
        StickerPack localStickerPack = mStickerPackDao.queryBuilder()
                .where(StickerPackDao.Properties.ServerId.eq(stickerPackId))
                .build()
                .unique();
        if (localStickerPack == null) {
            mCoreService.runOnConnectionThread(new LogRunnable() {
                @Override
                public void run() {
                    synchronized (mUpdateStickerPackSync) {
                        // Checked again inside the lock because several calls for one pack can be
                        // queued before the first one runs; later jobs then find the row and skip
                        // the request.
                        StickerPack internalCheckPack = mStickerPackDao.queryBuilder()
                                .where(StickerPackDao.Properties.ServerId.eq(stickerPackId))
                                .build()
                                .unique();

                        if (internalCheckPack == null) {
                            try {
                                final Call<DataObject<ApiStickerPack>> call = mApiManager.getPackCall(stickerPackId);
                                final Response<DataObject<ApiStickerPack>> response = call.execute();
                                if (response.isSuccessful()) {
                                    final ApiStickerPack apiStickerPack = response.body().getData();
                                    // payed is null here, so the paid flag comes from
                                    // StickerUtils.isPayed and the new pack is created hidden.
                                    createOrUpdateStickerPack(apiStickerPack, null, priorityStickerId);
                                }
                            } catch (Exception e) {
                                logger.error("loadStickerPackIfNeed", e);
                            }
                        }
                    }
                }

                @Override
                public String getLogString() {
                    return "loadStickerPackIfNeed";
                }
            }, JobPriority.MAX);
        }
        return localStickerPack != null;
    }

    /**
     * The three create*File methods only build a path and make sure the cache folder exists; they
     * do not create the file. Pack 5, sticker 12 gives "icon_5_12.png", so both ids must be set
     * and the sticker's pack must be reachable.
     */
    public File createFileForIcon(Sticker sticker) {
        final String appDir = getStickersCacheDirectory();
        final File dirFile = new File(appDir);
        if (!dirFile.exists()) {
            dirFile.mkdirs();
        }
        return new File(dirFile, "icon_" + sticker.getStickerPack().getServerId() + "_" + sticker.getServerId() + ".png");
    }

    public File createFileForAudio(Sticker sticker) {
        final String appDir = getStickersCacheDirectory();
        final File dirFile = new File(appDir);
        if (!dirFile.exists()) {
            dirFile.mkdirs();
        }
        return new File(dirFile, "audio_" + sticker.getStickerPack().getServerId() + "_" + sticker.getServerId() + ".mp3");
    }

    public File createIconFileForPack(StickerPack stickerPack) {
        final String appDir = getStickersCacheDirectory();
        final File dirFile = new File(appDir);
        if (!dirFile.exists()) {
            dirFile.mkdirs();
        }
        // The MD5 of the icon link is part of the name, so a changed link yields a new file name,
        // and downloadStickerPackIconIfNeed fetches the new image instead of reusing the old one.
        String hash = StringUtils.MD5(stickerPack.getIconLink());
        return new File(dirFile, "pack_" + stickerPack.getServerId() + "_" + hash + ".png");
    }

    public void downloadStickerIfNeedAsync(final Sticker sticker) {
        mCoreService.runOnConnectionThread(new LogRunnable() {
            @Override
            public void run() {
                // Passing true skips the connectivity check, so the download proceeds even without
                // a fast connection.
                downloadStickerIfNeed(sticker, true);
            }

            @Override
            public String getLogString() {
                return "downloadStickerIfNeedAsync";
            }
        }, JobPriority.MIDDLE);
    }

    /**
     * Deletes both cached files so the next downloadStickerIfNeed fetches fresh copies; failures
     * are logged and not thrown.
     */
    private void removeStickerFiles(Sticker sticker) {
        try {
            final File iconFile = createFileForIcon(sticker);
            if (iconFile.exists()) {
                iconFile.delete();
            }
            final File audioFile = createFileForAudio(sticker);
            if (audioFile.exists()) {
                audioFile.delete();
            }
        } catch (Exception e) {
            logger.error("removeStickerFiles", e);
        }
    }

    private void downloadStickerPackIconIfNeed(StickerPack stickerPack) {
        synchronized (mDownloadStickerSync) {
            // Packs without an icon link are skipped; an existing file counts as up to date.
            if (TextUtils.isEmpty(stickerPack.getIconLink())) return;
            final File iconFile = createIconFileForPack(stickerPack);
            if (!iconFile.exists()) {
                downloadFile(stickerPack.getIconLink(), iconFile);
                logger.debug("downloadStickerPackIconIfNeed for {}", stickerPack.getServerId());
            }
        }
    }

    /**
     * Proceeds if the connection is fast or the flag is true; otherwise nothing is downloaded and
     * no event is posted. Only missing files are fetched.
     */
    private void downloadStickerIfNeed(final Sticker sticker, boolean downloadOnWifiOnly) {
        final boolean connected = ConnectivityUtils.isConnectedFast(getContext());
        logger.debug("downloadStickerIfNeed {}, connectedFast {}, skipConnectionCheck {} ", sticker.getServerId(), connected, downloadOnWifiOnly);
        if (connected || downloadOnWifiOnly) {
            synchronized (mDownloadStickerSync) {
                boolean hasChanges = false;
                if (!TextUtils.isEmpty(sticker.getIconLink())) {
                    final File iconFile = createFileForIcon(sticker);
                    if (!iconFile.exists()) {
                        downloadFile(sticker.getIconLink(), iconFile);
                        hasChanges = true;
                    }
                }

                if (!TextUtils.isEmpty(sticker.getAudioLink())) {
                    final File audioFile = createFileForAudio(sticker);
                    if (!audioFile.exists()) {
                        downloadFile(sticker.getAudioLink(), audioFile);
                        if (!hasChanges) hasChanges = true;
                    }
                }

                // hasChanges means at least one download was attempted, not that it succeeded,
                // because downloadFile swallows errors. The event can therefore fire even when a
                // file is still missing.
                if (hasChanges) {
                    logger.debug("downloadStickerIfNeed {} - {}", sticker.getServerId(), hasChanges);
                    mCoreService.getEventBus().post(new StickerDownloadedEvent(sticker));
                }
            }
        }
    }

    /**
     * Blocking HTTP GET on the calling thread, so it must not run on the main thread. Errors and
     * non-successful responses are logged and never thrown; callers can only check success by
     * whether the file exists.
     */
    private void downloadFile(String link, File destinationFile) {
        try {
            final Call<ResponseBody> call = mApiManager.getBody(link);
            final Response<ResponseBody> response = call.execute();
            if (response.isSuccessful()) {
                final boolean save = FileUtils.writeResponseBodyToDisk(response.body(), destinationFile);
                logger.debug("saved to disk {}, {}", save, destinationFile.getAbsolutePath());
            } else {
                logger.error("error when downloadFile url {}. {}, {}, {}", link, response.code(), response.message(), response.errorBody().string());
            }
        } catch (Exception e) {
            logger.error("error when downloadFile ", e);
        }
    }

    /**
     * Ordered by ascending server id, like the other pack lists, so the order stays stable across
     * calls.
     */
    public List<StickerPack> getPayedAndVisibleStickerPacks() {
        return mStickerPackDao
                .queryBuilder()
                .where(
                        StickerPackDao.Properties.IsPayed.eq(true),
                        StickerPackDao.Properties.IsVisible.eq(true))
                .orderAsc(StickerPackDao.Properties.ServerId)
                .list();
    }

    public List<StickerPack> getPayedStickerPacks() {
        return mStickerPackDao
                .queryBuilder()
                .where(StickerPackDao.Properties.IsPayed.eq(true))
                .orderAsc(StickerPackDao.Properties.ServerId)
                .list();
    }

    /**
     * Persists the flag immediately and posts ReloadStickersEvent so listeners refresh their
     * lists.
     */
    public void changeVisible(StickerPack pack, boolean visible) {
        pack.setIsVisible(visible);
        mStickerPackDao.update(pack);
        mCoreService.getEventBus().post(new ReloadStickersEvent());
    }

    public List<StickerPack> getAllStickerPacks() {
        return mStickerPackDao
                .queryBuilder()
                .orderAsc(StickerPackDao.Properties.ServerId)
                .list();
    }

    /**
     * Takes a pack server id and returns (stickers stored so far, total) for the pack's most
     * recent creation. Returns null for packs never created in this process, since only the create
     * path records progress.
     */
    public Pair<Integer, Integer> getDownloadState(Long id) {
        return mDownloadMap.get(id);
    }


    /**
     * The whole operation runs under one lock: find or create the pack row, store each sticker,
     * then download missing files. payed may be null, meaning StickerUtils.isPayed decides. Only
     * the create path posts StickerPackCreatedEvent and per-sticker progress events.
     */
    private void createOrUpdateStickerPack(final ApiStickerPack apiStickerPack, Boolean payed, final Long priorityStickerId) {
        synchronized (mCreateOrUpdateStickerPackSync) {
            final List<StickerPack> list = mStickerPackDao.queryBuilder()
                    .where(StickerPackDao.Properties.ServerId.eq(apiStickerPack.getId()))
                    .build()
                    .list();
            StickerPack localStickerPack = null;
            if (!list.isEmpty()) {
                // If several rows share the server id, the first one returned is kept and all
                // others are deleted in one transaction, which leaves one row per server id.
                if (list.size() == 1) {
                    localStickerPack = list.get(0);
                } else {
                    localStickerPack = list.get(0);
                    final List<StickerPack> duplicates = new ArrayList<>();
                    for (StickerPack stickerPack : list) {
                        if (stickerPack.equals(localStickerPack)) {
                            //do nothing
                        } else {
                            duplicates.add(stickerPack);
                        }
                    }
                    for (StickerPack stickerPack : duplicates) {
                        logger.error("Remove duplicate id {}, serverId {}", stickerPack.getId(), stickerPack.getServerId());
                    }
                    mStickerPackDao.deleteInTx(duplicates);
                }
            }
            if (localStickerPack == null) {
                localStickerPack = createFromApiStickerPack(apiStickerPack, payed);
                final long id = mStickerPackDao.insert(localStickerPack);
                // The new primary key must be set before the stickers are created, because
                // fillSticker copies the pack's id into each sticker's pack reference.
                localStickerPack.setId(id);
                logger.debug("sticker pack with id {} created", apiStickerPack.getId());

                createFromApiStickers(
                        apiStickerPack,
                        localStickerPack,
                        true, priorityStickerId);
                downloadStickerPackIconIfNeed(localStickerPack);
                // Stickers were already offered for download while being stored; this pass retries
                // only files still missing, and it is subject to the connectivity check.
                for (Sticker sticker : localStickerPack.getStickerList()) {
                    downloadStickerIfNeed(sticker, false);
                }
                mCoreService.getEventBus().post(new StickerPackCreatedEvent(localStickerPack));
            } else {
                fillStickerPack(apiStickerPack, localStickerPack, payed);
                mStickerPackDao.update(localStickerPack);
                logger.debug("sticker pack with id {} updated", apiStickerPack.getId());

                createFromApiStickers(
                        apiStickerPack,
                        localStickerPack,
                        false, priorityStickerId);
                downloadStickerPackIconIfNeed(localStickerPack);

                for (Sticker sticker : localStickerPack.getStickerList()) {
                    downloadStickerIfNeed(sticker, false);
                }

            }
        }
    }

    /**
     * A new pack starts hidden and becomes visible only when payed is explicitly true. A null
     * payed that StickerUtils.isPayed resolves to paid still leaves it hidden.
     */
    private StickerPack createFromApiStickerPack(ApiStickerPack apiStickerPack, Boolean payed) {
        final StickerPack stickerPack = new StickerPack();
        stickerPack.setIsVisible(false);
        fillStickerPack(apiStickerPack, stickerPack, payed);
        if (payed != null && payed) {
            stickerPack.setIsVisible(true);
        }
        return stickerPack;
    }

    private List<Sticker> createFromApiStickers(ApiStickerPack apiStickerPack, StickerPack localStickerPack, boolean checkIfExists, Long priorityStickerId) {
        final List<Sticker> result = new ArrayList<>();
        int count = 0;
        int total = apiStickerPack.getStickers().size();

        // A copy is made so moving the priority sticker does not reorder the list held by
        // apiStickerPack.
        final List<ApiSticker> stickers = new ArrayList<>(apiStickerPack.getStickers());
        if (priorityStickerId != null) {
            ApiSticker priorSticker = null;
            for (ApiSticker apiSticker : stickers) {
                // Both sides are unboxed to long, so this compares values. If the id is not in the
                // pack, the order is unchanged.
                if (priorityStickerId == apiSticker.getId()) {
                    priorSticker = apiSticker;
                    break;
                }
            }
            if (priorSticker != null) {
                logger.debug("createFromApiStickers found priority sticker with id {}", priorityStickerId);
                stickers.remove(priorSticker);
                stickers.add(0, priorSticker);
            }
        }

        // Progress is recorded only on the create path. For a pack of 3 stickers, the map holds
        // (1,3), then (2,3), then (3,3), with one StickerCreatedAndDownloadedEvent after each
        // sticker.
        for (ApiSticker apiSticker : stickers) {
            createOrUpdateSticker(apiSticker, localStickerPack);
            if (checkIfExists) {
                count++;
                mDownloadMap.put(apiStickerPack.getId(), Pair.create(count, total));
                logger.debug("StickerCreatedAndDownloadedEvent {}/{}", count, total);
                mEventBus.post(new StickerCreatedAndDownloadedEvent(apiStickerPack.getId()));
            }
        }
        return result;
    }


    /**
     * Looks up the sticker by server id across all packs, removes duplicate rows as
     * createOrUpdateStickerPack does for packs, then inserts it or refreshes it.
     */
    private void createOrUpdateSticker(ApiSticker apiSticker, StickerPack localStickerPack) {

        final List<Sticker> list = mStickerDao.queryBuilder()
                .where(StickerDao.Properties.ServerId.eq(apiSticker.getId()))
                .build()
                .list();
        Sticker localSticker = null;
        if (!list.isEmpty()) {
            if (list.size() == 1) {
                localSticker = list.get(0);
            } else {
                localSticker = list.get(0);
                final List<Sticker> duplicates = new ArrayList<>();
                for (Sticker sticker : list) {
                    if (sticker.equals(localSticker)) {
                        //do nothing
                    } else {
                        duplicates.add(sticker);
                    }
                }
                for(Sticker sticker : duplicates) {
                    logger.error("Remove duplicate id {}, serverId {}", sticker.getId(), sticker.getServerId());
                }
                mStickerDao.deleteInTx(duplicates);
            }
        }

        if (localSticker == null) {
            Sticker sticker = createFromApiSticker(apiSticker, localStickerPack);
            final long id = mStickerDao.insert(sticker);
            sticker.setId(id);
            logger.debug("sticker with id {} created", apiSticker.getId());

            downloadStickerIfNeed(sticker, false);
        } else {
            // Changes are detected by version alone: with an equal version nothing is written or
            // downloaded, even if links or meta differ. On a change, the row is refilled
            // (including its pack id), the old files are deleted, and the new ones are downloaded.
            if (localSticker.getVersion() != apiSticker.getVersion()) {
                fillSticker(apiSticker, localSticker, localStickerPack);
                mStickerDao.update(localSticker);
                logger.debug("sticker with id {} updated", apiSticker.getId());
                removeStickerFiles(localSticker);
                downloadStickerIfNeed(localSticker, false);
            }
        }
    }

    private Sticker createFromApiSticker(ApiSticker apiSticker, StickerPack stickerPack) {
        Sticker sticker = new Sticker();
        fillSticker(apiSticker, sticker, stickerPack);
        return sticker;
    }

    private void fillSticker(ApiSticker apiSticker, Sticker sticker, StickerPack stickerPack) {
        sticker.setServerId(apiSticker.getId());
        sticker.setIconLink(apiSticker.getIconLink());
        sticker.setAudioLink(apiSticker.getAudioLink());
        sticker.setMeta(apiSticker.getMeta());
        sticker.setVersion(apiSticker.getVersion());
        // Requires the pack to have its database id already; a pack that has not been inserted
        // gives the sticker no pack id.
        sticker.setStickerPackId(stickerPack.getId());
        sticker.setPriority(apiSticker.getPriority());
    }

    private void fillStickerPack(ApiStickerPack apiStickerPack, StickerPack stickerPack, Boolean payed) {
        stickerPack.setServerId(apiStickerPack.getId());
        stickerPack.setTitle(apiStickerPack.getTitle());
        stickerPack.setDescription(apiStickerPack.getDescription());
        stickerPack.setIconLink(apiStickerPack.getIconLink());
        stickerPack.setBannerIconLink(apiStickerPack.getBannerIconLink());
        stickerPack.setPrice(apiStickerPack.getPrice());
        stickerPack.setMeta(apiStickerPack.getMeta());
        // An explicit payed value overrides the server data; null falls back to
        // StickerUtils.isPayed for this pack.
        stickerPack.setIsPayed(payed == null
                ? StickerUtils.isPayed(apiStickerPack)
                : payed);
        stickerPack.setIsNew(apiStickerPack.isNew());
        stickerPack.setIsFeatured(apiStickerPack.isFeatured());
    }

    /**
     * Both sort methods change the given list and return that same list, not a copy.
     */
    public List<Sticker> sortByPriority(List<Sticker> stickerList) {
        Collections.sort(stickerList, new Comparator<Sticker>() {
            public int compare(Sticker l, Sticker r) {
                // Sorts in place, highest priority first. A null priority sorts after every other.
                if (l.getPriority() != null && r.getPriority() != null) {
                    return r.getPriority().compareTo(l.getPriority());
                } else {
                    return (l.getPriority() == null ? 1 : 0) - (r.getPriority() == null ? 1 : 0);
                }
            }
        });

        return stickerList;
    }


    /**
     * For example, priorities [0, 2, 7, -1] end up as [7, 2, -1, 0].
     */
    public List<ApiSticker> sortByPriorityApiSticker(List<ApiSticker> stickerList) {
        Collections.sort(stickerList, new Comparator<ApiSticker>() {
            public int compare(ApiSticker l, ApiSticker r) {
                // Sorts in place, highest priority first. A priority of 0 counts as no priority
                // and sorts after every non-zero priority.
                if (l.getPriority() != 0 && r.getPriority() !=0) {
                    return r.getPriority() > l.getPriority() ? 1 : (r.getPriority() < l.getPriority() ? -1 : 0);
                } else {
                    return (l.getPriority() == 0 ? 1 : 0) - (r.getPriority() == 0 ? 1 : 0);
                }
            }
        });
        return stickerList;
    }

    /**
     * True only when both the stored "my_phone" setting and the token keeper's password are
     * non-empty.
     */
    private boolean isHasLoginPassword() {
        String login = mSettingsHelperPref.getSetting("my_phone", "");
        String password = mCoreService.getTokenKeeper().getPassword();
        return !(login.isEmpty() || password.isEmpty());
    }

    /**
     * Does nothing without stored credentials. On success, it saves the server's not-viewed pack
     * count to settings, where getNotViwedCount reads it, and posts StickerViewedCountChanged;
     * errors are only logged.
     */
    public void loadViewedCount() {
        if (isHasLoginPassword()) {
            mApiManager.getViewedCount()
                    .subscribe(new Consumer<DataObject<StickerViewedCount>>() {
                        @Override
                        public void accept(DataObject<StickerViewedCount> stickerViewedCountResponse) throws Exception {
                            logger.debug("loadViewedCount {}", stickerViewedCountResponse.getData());
                            mSettingsHelperPref.setSetting("KEY_STICKER_PACK_NOT_VIEWED_COUNT", stickerViewedCountResponse.getData().getNotViewedCount());
                            mEventBus.post(new StickerViewedCountChanged());
                        }
                    }, new Consumer<Throwable>() {
                        @Override
                        public void accept(Throwable throwable) throws Exception {
                            logger.error("loadViewedCount error {}", throwable);
                        }
                    });
        }
    }

    /**
     * Skips packs already flagged as viewed. On success, it sets the flag on the given object
     * only; nothing is written to the database here, so another copy of the pack still reads as
     * unviewed.
     */
    public void viewPackIfNeed(final ApiStickerPack stickerPack) {
        if (stickerPack.isViewed()) {
            return;
        }
        mApiManager.viewPack(stickerPack)
                .subscribe(new Consumer<Object>() {
                    @Override
                    public void accept(Object o) throws Exception {
                        stickerPack.setViewed(true);
                        logger.debug("viewPackIfNeed {}", o);
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        logger.error("viewPackIfNeed error", throwable);
                    }
                });
    }

    /**
     * Returns the count last saved by loadViewedCount, or 0 if none has been saved yet.
     */
    public int getNotViwedCount() {
        return mSettingsHelperPref.getSetting("KEY_STICKER_PACK_NOT_VIEWED_COUNT", 0);
    }
}
