/*
 * Runs searches against five media sources (Giphy, FreeSound, Bing, Coub and YouTube), turns each
 * response into the app's SearchItem subtypes and passes them to the caller's callback together
 * with a paging hint. The facades and LanguageManager are taken from CoreService in
 * allManagersCreated, so that call has to happen before any search method runs or the fields are
 * still null. Each search hands the facade an inner FacadeCallback. On success it maps the
 * response items in order, and on error it logs and forwards the same throwable to the caller.
 * Four methods report a Boolean "has more" flag, while YouTube reports the next page token for the
 * caller to send back.
 */
package com.brivirio.messenger.core.manager;

import android.webkit.MimeTypeMap;

import androidx.core.util.Pair;

import com.brivirio.messenger.common.server.facade.FacadeCallback;
import com.brivirio.messenger.common.server.facade.impl.search.CoubSearchItem;
import com.brivirio.messenger.common.server.facade.impl.search.GifSearchItem;
import com.brivirio.messenger.common.server.facade.impl.search.ImageSearchItem;
import com.brivirio.messenger.common.server.facade.impl.search.SearchItem;
import com.brivirio.messenger.common.server.facade.impl.search.SoundSearchItem;
import com.brivirio.messenger.common.server.facade.impl.search.YoutubeSearchItem;
import com.brivirio.messenger.common.server.facade.impl.search.bing.BingFacade;
import com.brivirio.messenger.common.server.facade.impl.search.bing.BingItem;
import com.brivirio.messenger.common.server.facade.impl.search.coub.CoubFacade;
import com.brivirio.messenger.common.server.facade.impl.search.coub.CoubItem;
import com.brivirio.messenger.common.server.facade.impl.search.freesound.FreeSoundFacade;
import com.brivirio.messenger.common.server.facade.impl.search.freesound.FreeSoundResponse;
import com.brivirio.messenger.common.server.facade.impl.search.giphy.GiphyFacade;
import com.brivirio.messenger.common.server.facade.impl.search.giphy.GiphyItem;
import com.brivirio.messenger.common.server.facade.impl.search.giphy.GiphyResponse;
import com.brivirio.messenger.common.server.facade.impl.search.youtube.YoutubeFacade;
import com.brivirio.messenger.common.server.facade.impl.search.youtube.YoutubeItem;
import com.brivirio.messenger.core.CoreService;
import com.brivirio.messenger.utils.MediaUtil;

import java.util.ArrayList;
import java.util.List;

public class SearchManager extends BaseManager {

    public static final int DEFAULT_GIPHY_OFFSET = 25;
    public static final int DEFAULT_BING_OFFSET = 50;
    public static final int DEFAULT_FREE_SOUND_OFFSET = 1;
    public static final int DEFAULT_COUB_OFFSET = 1;

    /**
     * This field and the facades below stay null until allManagersCreated assigns them.
     */
    private LanguageManager mLanguageManager;

    private GiphyFacade mGiphyFacade;
    private FreeSoundFacade mFreeSoundFacade;
    private BingFacade mBingFacade;
    private CoubFacade mCoubFacade;
    private YoutubeFacade mYoutubeFacade;

    public SearchManager(CoreService service) {
        super(service);
    }

    public void searchGiphy(String searchString, int offset, final FacadeCallback<Pair<Boolean, List<SearchItem>>> callback) {
        // The short locale name of the app's current language is sent with the Giphy query.
        String lang = mLanguageManager.getCurrentLanguage().getShortLocaleName();

        mGiphyFacade.search(searchString, offset, lang, new FacadeCallback<GiphyResponse>() {
            @Override
            public void onSuccess(GiphyResponse response) {
                List<SearchItem> searchItems = new ArrayList<>();

                for (GiphyItem giphyItem : response.getData()) {
                    // The still image is used as the preview, while the URL and size come from the
                    // original rendition.
                    GiphyItem.Image preImage = giphyItem.getImages().get("fixed_width_still"); // TODO: create constants
                    GiphyItem.Image originalImage = giphyItem.getImages().get("original"); // TODO: create constants

                    searchItems.add(new GifSearchItem(giphyItem.getSourceTld(),
                            originalImage.getUrl(), preImage.getUrl(), "giphy", "gif",
                            originalImage.getWidth(), originalImage.getHeight()));
                }

                GiphyResponse.Pagination pagination = response.getPagination();
                // A response without a pagination block is treated as having no further pages.
                boolean hasMore = false;
                if (pagination != null) {
                    int count = (int) pagination.getCount();
                    int offset = (int) pagination.getOffset();
                    int total = (int) pagination.getTotalCount();

                    // Example: count 25, offset 0 and total 100 give 25 <= 100, so more results
                    // are reported.
                    hasMore = count + offset <= total;
                }

                callback.onSuccess(new Pair<>(hasMore, searchItems));
            }

            @Override
            public void onError(Throwable error) {
                logger.error("searchGiphy", error);
                callback.onError(error);
            }
        });
    }

    public void searchFreeSound(String searchString, int offset, final FacadeCallback<Pair<Boolean, List<SearchItem>>> callback) {
        mFreeSoundFacade.search(searchString, offset, new FacadeCallback<FreeSoundResponse>() {
            @Override
            public void onSuccess(FreeSoundResponse freeSoundResponse) {
                List<SearchItem> searchItems = new ArrayList<>();

                for (FreeSoundResponse.Result result : freeSoundResponse.getResults()) {
                    String name = result.getName();
                    // The high-quality MP3 preview is the playable URL and the medium waveform
                    // image is the picture.
                    String url = result.getPreviews().get("preview-hq-mp3"); // TODO: create a constant
                    String imageUrl = result.getImages().get("waveform_m");

                    double lengthSeconds = result.getDuration();
                    int fileSize = result.getFilesize();
                    // Converts seconds to milliseconds, truncating toward zero: 2.5 becomes 2500
                    // and 1.2345 becomes 1234.
                    int duration = (int) (lengthSeconds * 1000);

                    searchItems.add(new SoundSearchItem(name, url, imageUrl, "freesound", "mp3", duration, fileSize));
                }

                // FreeSound signals further pages with a non-null next value.
                boolean hasMore = freeSoundResponse.getNext() != null;
                callback.onSuccess(new Pair<>(hasMore, searchItems));
            }

            @Override
            public void onError(Throwable error) {
                logger.error("searchFreeSound", error);
                callback.onError(error);
            }
        });
    }

    public void searchBing(String searchString, int offset, final FacadeCallback<Pair<Boolean, List<SearchItem>>> callback) {
        mBingFacade.searchBing(searchString, offset, new FacadeCallback<BingItem.ResponseWrapper>() {
            @Override
            public void onSuccess(BingItem.ResponseWrapper responseWrapper) {
                List<SearchItem> searchItems = new ArrayList<>();

                for (BingItem bingItem : responseWrapper.getValue()) {
                    String name = bingItem.getName();
                    String url = bingItem.getContentUrl();
                    String preUrl = bingItem.getThumbnailUrl();
                    String encodeFormat = bingItem.getEncodingFormat();

                    // Builds a MIME type from the encoding format, for example "jpeg" gives
                    // "image/jpeg", which maps to "jpg". A format the map does not know yields a
                    // null extension.
                    MimeTypeMap mimeTypeMap = MimeTypeMap.getSingleton();
                    String ext = mimeTypeMap.getExtensionFromMimeType("image/" + encodeFormat);

                    searchItems.add(new ImageSearchItem(name, url, preUrl, "bing", ext, bingItem.getWidth(), bingItem.getHeight()));
                }

                // The flag is false for every Bing response, so a caller paging on it stops after
                // the first page.
                callback.onSuccess(new Pair<>(false, searchItems));
            }

            @Override
            public void onError(Throwable error) {
                logger.error("searchBing", error);
                callback.onError(error);
            }
        });
    }

    public void searchCoub(String searchString, int offset, final FacadeCallback<Pair<Boolean, List<SearchItem>>> callback) {
        mCoubFacade.searchCoub(searchString, offset, "views_count", new FacadeCallback<CoubItem.Wrapper>() {
            @Override
            public void onSuccess(CoubItem.Wrapper wrapper) {
                List<SearchItem> searchItems = new ArrayList<>();

                for (CoubItem coubItem : wrapper.getCoubs()) {
                    String name = coubItem.getTitle();
                    String preview = coubItem.getPicture();

                    // Any missing link in this chain throws. Only that item is skipped and logged
                    // at debug level, and the remaining items are still added.
                    try {
                        String videoUrl = coubItem.getFileVersions().getHtml5().getVideo().getMed().getUrl();

                        String audioUrl = coubItem.getFileVersions().getHtml5().getAudio().getMed().getUrl();

                        searchItems.add(new CoubSearchItem(name, videoUrl, preview, "coub", audioUrl, null));
                    } catch (Exception e) {
                        logger.debug("Unable to parse audio or video url {}", coubItem);
                    }
                }

                // Example: page 1 of 3 reports more results, while page 3 of 3 does not.
                boolean hasMore = wrapper.getPage() < wrapper.getTotalPages();
                callback.onSuccess(new Pair<>(hasMore, searchItems));
            }

            @Override
            public void onError(Throwable error) {
                logger.error("searchCoub", error);
                callback.onError(error);
            }
        });
    }

    public void searchYoutube(String searchString, String pageToken, final FacadeCallback<Pair<String, List<SearchItem>>> callback) {
        // Requests 20 results per page; pageToken is the token returned by a previous call, if
        // any.
        mYoutubeFacade.searchYoutube(searchString, pageToken, 20L, new FacadeCallback<YoutubeItem.Wrapper>() {
            @Override
            public void onSuccess(YoutubeItem.Wrapper wrapper) {

                List<SearchItem> searchItems = new ArrayList<>();

                for (YoutubeItem youtubeItem : wrapper.getItems()) {
                    String videoId = youtubeItem.getId().getVideoId();
                    String name = youtubeItem.getSnippet().getTitle();
                    String url = youtubeItem.getSnippet().getThumbnails().getDefaultItem().getUrl();

                    // The item keeps the video ID, a link built from it by MediaUtil, and the
                    // default thumbnail URL as its picture.
                    String youTubeUri = MediaUtil.getYouTubeUri(videoId).toString();

                    searchItems.add(new YoutubeSearchItem(videoId, name, youTubeUri, url, "youtube", null));
                }

                // The next page token replaces the Boolean flag used by the other search methods.
                callback.onSuccess(new Pair<>(wrapper.getNextPageToken(), searchItems));
            }

            @Override
            public void onError(Throwable error) {
                logger.error("searchYoutube", error);
                callback.onError(error);
            }
        });
    }

    @Override
    public void allManagersCreated() {
        // Wires all dependencies used by the search methods; nothing in this class can search
        // before this runs.
        mGiphyFacade = mCoreService.getGiphyFacade();
        mLanguageManager = mCoreService.getLanguageManager();
        mFreeSoundFacade = mCoreService.getFreeSoundFacade();
        mBingFacade = mCoreService.getBingFacade();
        mCoubFacade = mCoreService.getCoubFacade();
        mYoutubeFacade = mCoreService.getYoutubeFacade();
    }
}
