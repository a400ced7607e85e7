/*
 * Builds link previews for text messages and thumbnails for local documents. loadUrlPreviewIfNeed
 * filters the message, picks its first link with findFirstUrl, blocks duplicate requests through
 * mInProgress and fetches the page through CrawlerFacade; applyPreview then parses the HTML with
 * findMeta and TITLE_TAG, saves the result through MessageManager.update and posts a
 * MessagePreviewFoundEvent. When no title or description is found, or the fetch fails, markScanned
 * records only the flag. applyPreview uses mMessageManager without a null check, so
 * allManagersCreated must run before any fetch succeeds. For documents, extractPdfPages and
 * extractPreview open files with PdfRenderer or BitmapFactory and release PDF resources through
 * closeQuietly.
 */
package com.brivirio.messenger.core.manager;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;
import android.text.Html;
import android.text.TextUtils;
import android.util.Patterns;

import com.brivirio.messenger.common.db.AttachmentType;
import com.brivirio.messenger.common.db.Message;
import com.brivirio.messenger.common.server.facade.FacadeCallback;
import com.brivirio.messenger.common.server.facade.impl.CrawlerFacade;
import com.brivirio.messenger.core.CoreService;
import com.brivirio.messenger.core.event.bubble.MessagePreviewFoundEvent;

import java.io.File;
import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Link previews for text messages and first-page thumbnails for documents.
 * <p>
 * A text message with a web link is scanned once: the first link in it is fetched, and the page's
 * Open Graph (or plain HTML) title, description and image are stored on the message. The scanned
 * flag is set whether or not a preview was found, so a page is never fetched twice for a message.
 */
public class MessagePreviewManager extends BaseManager {

    /**
     * Longest thumbnail side for document previews, in pixels.
     */
    private static final int PREVIEW_MAX_SIZE = 512;
    /**
     * Used by limit, which adds an ellipsis after cutting, so a 250-character title is stored as
     * its first 200 characters plus one more character.
     */
    private static final int MAX_TITLE_LENGTH = 200;
    private static final int MAX_DESCRIPTION_LENGTH = 300;

    /**
     * Matches from "<meta" and a whitespace character up to the first '>', in any letter case.
     */
    private static final Pattern META_TAG = Pattern.compile("<meta\\s[^>]*>", Pattern.CASE_INSENSITIVE);
    /**
     * Group 1 is the attribute name; the value is group 3 when double-quoted or group 4 when
     * single-quoted. Unquoted values don't match, so their attributes are ignored. For
     * property="og:title", group 1 is property and group 3 is og:title.
     */
    private static final Pattern ATTRIBUTE = Pattern.compile(
            "([a-zA-Z:_-]+)\\s*=\\s*(\"([^\"]*)\"|'([^']*)')");
    /**
     * Lazy and DOTALL, so group 1 takes the text up to the first closing tag, even across line
     * breaks.
     */
    private static final Pattern TITLE_TAG = Pattern.compile("<title[^>]*>(.*?)</title>",
            Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    private final CrawlerFacade mCrawlerFacade = new CrawlerFacade();
    /**
     * Messages whose page is being fetched, so repeated binds do not start a second request.
     */
    private final Set<Long> mInProgress = Collections.synchronizedSet(new HashSet<Long>());
    /**
     * Null until allManagersCreated runs.
     */
    private MessageManager mMessageManager;

    public MessagePreviewManager(CoreService coreService) {
        super(coreService);
    }

    @Override
    public void allManagersCreated() {
        // Read here and not in the constructor; until this runs, markScanned skips the update and
        // applyPreview would fail on the null field.
        mMessageManager = mCoreService.getMessageManager();
    }

    /**
     * Starts a background fetch of the link preview for a stored, not yet scanned text message
     * that contains a web link. Other messages are left alone.
     */
    public void loadUrlPreviewIfNeed(final Message message) {
        // The id is needed because it is the key in mInProgress, and a message without one has
        // nothing to update.
        if (message == null || message.getId() == null) {
            return;
        }
        // A null flag counts as not scanned.
        if (Boolean.TRUE.equals(message.getPreviewScanned())) {
            return;
        }
        // A null attachment type counts as plain text, the same as NONE.
        if (message.getAttachmentType() != null && !AttachmentType.NONE.equals(message.getAttachmentType())) {
            return;
        }
        final String url = findFirstUrl(message.getText());
        if (url == null) {
            // No link: nothing to fetch, and nothing is written for it.
            return;
        }
        // add returns false when the id is already in the set, so a second call while a fetch is
        // pending stops here; both callbacks remove the id.
        if (!mInProgress.add(message.getId())) {
            return;
        }
        mCrawlerFacade.get(url, new FacadeCallback<String>() {
            @Override
            public void onSuccess(String response) {
                try {
                    // The finally block frees the id even if parsing throws, but then the message
                    // isn't marked scanned and a later call fetches the page again.
                    applyPreview(message, url, response);
                } finally {
                    mInProgress.remove(message.getId());
                }
            }

            @Override
            public void onError(Throwable throwable) {
                // A failed fetch still marks the message scanned, so the same link isn't retried
                // for it.
                logger.debug("preview load failed for {}", url, throwable);
                mInProgress.remove(message.getId());
                markScanned(message);
            }
        });
    }

    /**
     * Number of pages of a local PDF file, or 0 when it cannot be read.
     */
    public int extractPdfPages(String localFileName) {
        if (TextUtils.isEmpty(localFileName)) {
            return 0;
        }
        ParcelFileDescriptor descriptor = null;
        PdfRenderer renderer = null;
        try {
            // A missing file, an unreadable one or one that isn't a PDF throws here and falls into
            // the catch, which returns 0.
            descriptor = ParcelFileDescriptor.open(new File(localFileName), ParcelFileDescriptor.MODE_READ_ONLY);
            renderer = new PdfRenderer(descriptor);
            return renderer.getPageCount();
        } catch (Exception e) {
            logger.debug("extractPdfPages failed for {}", localFileName, e);
            return 0;
        } finally {
            // Runs on both success and failure, closing the renderer before its descriptor.
            closeQuietly(renderer, descriptor);
        }
    }

    /**
     * A thumbnail of a local document: the first page of a PDF, or the picture itself for image
     * files, scaled to at most PREVIEW_MAX_SIZE. Null when no preview can be made.
     */
    public Bitmap extractPreview(String fileUrl) {
        if (TextUtils.isEmpty(fileUrl)) {
            return null;
        }
        File file = new File(fileUrl);
        if (!file.exists()) {
            return null;
        }
        // The extension test ignores letter case; any other file goes to image decoding, which
        // yields null for data that isn't an image.
        if (fileUrl.toLowerCase(Locale.US).endsWith(".pdf")) {
            return extractPdfPreview(file);
        }
        return extractImagePreview(file);
    }

    private Bitmap extractPdfPreview(File file) {
        ParcelFileDescriptor descriptor = null;
        PdfRenderer renderer = null;
        try {
            descriptor = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
            renderer = new PdfRenderer(descriptor);
            // A document with no pages gives null instead of opening a page that doesn't exist.
            if (renderer.getPageCount() == 0) {
                return null;
            }
            PdfRenderer.Page page = renderer.openPage(0);
            try {
                // The scale is never above 1, so small pages aren't enlarged; a 612 by 792 page
                // gets 512/792, about 0.646, and renders at roughly 395 by 512.
                float scale = Math.min(1f, (float) PREVIEW_MAX_SIZE / Math.max(page.getWidth(), page.getHeight()));
                // The floor of 1 keeps a very thin page from giving a zero width or height, which
                // createBitmap rejects.
                int width = Math.max(1, (int) (page.getWidth() * scale));
                int height = Math.max(1, (int) (page.getHeight() * scale));
                Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                // Pages are transparent where nothing is drawn; paper is white.
                bitmap.eraseColor(Color.WHITE);
                // With a null clip and a null transform, the page is scaled to fill the whole
                // bitmap.
                page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
                return bitmap;
            } finally {
                // The inner finally closes the page before the outer finally closes the renderer.
                page.close();
            }
        } catch (Exception e) {
            logger.debug("extractPdfPreview failed for {}", file, e);
            return null;
        } finally {
            closeQuietly(renderer, descriptor);
        }
    }

    private Bitmap extractImagePreview(File file) {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        // The first pass reads only the size; on data it can't decode, the width and height stay
        // at or below 0 and the method returns null.
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getAbsolutePath(), bounds);
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
            return null;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        int sample = 1;
        // The sample doubles only while one more halving still leaves the longest side at 512 or
        // more: a 3000-pixel side stops at 4 and decodes near 750 pixels, while anything under
        // 1024 keeps sample 1 and full size.
        while (Math.max(bounds.outWidth, bounds.outHeight) / (sample * 2) >= PREVIEW_MAX_SIZE) {
            sample *= 2;
        }
        options.inSampleSize = sample;
        return BitmapFactory.decodeFile(file.getAbsolutePath(), options);
    }

    private void closeQuietly(PdfRenderer renderer, ParcelFileDescriptor descriptor) {
        try {
            if (renderer != null) {
                renderer.close();
            }
            if (descriptor != null) {
                descriptor.close();
            }
        } catch (Exception ignored) {
            // nothing left to release
        }
    }

    /**
     * The first http(s) link in the text, with a scheme added when the text leaves it out.
     */
    static String findFirstUrl(String text) {
        // Null or empty text has no link.
        if (TextUtils.isEmpty(text)) {
            return null;
        }
        Matcher matcher = Patterns.WEB_URL.matcher(text);
        while (matcher.find()) {
            String url = matcher.group();
            // Bare words such as "file.txt" match WEB_URL too; a link needs a scheme or "www.".
            String lower = url.toLowerCase(Locale.US);
            if (lower.startsWith("http://") || lower.startsWith("https://")) {
                return url;
            }
            if (lower.startsWith("www.")) {
                return "http://" + url;
            }
        }
        return null;
    }

    private void applyPreview(Message message, String url, String html) {
        // The title comes from og:title, then twitter:title, then the trimmed <title> text; only
        // the description is later run through decode.
        String title = findMeta(html, "og:title");
        if (title == null) {
            title = findMeta(html, "twitter:title");
        }
        if (title == null) {
            Matcher matcher = TITLE_TAG.matcher(html);
            if (matcher.find()) {
                title = matcher.group(1).trim();
            }
        }
        // Falls back to a plain meta name="description".
        String description = findMeta(html, "og:description");
        if (description == null) {
            description = findMeta(html, "description");
        }
        String image = findMeta(html, "og:image");
        if (image == null) {
            image = findMeta(html, "twitter:image");
        }

        // An image alone is not enough; a <title> holding only whitespace trims to empty and
        // counts as missing.
        if (!TextUtils.isEmpty(title) || !TextUtils.isEmpty(description)) {
            message.setPreviewUrl(url);
            message.setPreviewTitle(limit(title, MAX_TITLE_LENGTH));
            // Decoding comes first, so the 300-character limit counts the decoded text.
            message.setPreviewDescription(limit(decode(description), MAX_DESCRIPTION_LENGTH));
            // Null when the page gives no image.
            message.setPreviewImage(resolve(url, image));
            message.setPreviewScanned(true);
            // The message is saved before the event is posted.
            mMessageManager.update(message);
            mEventBus.post(new MessagePreviewFoundEvent(message));
        } else {
            markScanned(message);
        }
    }

    /**
     * The flag is set on the object in every case, but it is saved only once mMessageManager
     * exists.
     */
    private void markScanned(Message message) {
        message.setPreviewScanned(true);
        if (mMessageManager != null) {
            mMessageManager.update(message);
        }
    }

    /**
     * The content of the first meta tag whose property or name is the key.
     */
    private static String findMeta(String html, String key) {
        // The first tag with the key and non-empty content wins; a matching tag with empty content
        // is skipped and the search goes on.
        Matcher tags = META_TAG.matcher(html);
        while (tags.find()) {
            String tag = tags.group();
            String name = null;
            String content = null;
            Matcher attributes = ATTRIBUTE.matcher(tag);
            while (attributes.find()) {
                // Both property and name fill the same slot, so when a tag has both, the one
                // written last in the tag decides the name.
                String attribute = attributes.group(1).toLowerCase(Locale.US);
                String value = attributes.group(3) != null ? attributes.group(3) : attributes.group(4);
                if ("property".equals(attribute) || "name".equals(attribute)) {
                    name = value;
                } else if ("content".equals(attribute)) {
                    content = value;
                }
            }
            // The key is compared ignoring case, and a tag with no property or name never matches,
            // because equalsIgnoreCase returns false for null.
            if (key.equalsIgnoreCase(name) && !TextUtils.isEmpty(content)) {
                return content.trim();
            }
        }
        return null;
    }

    private static String decode(String text) {
        if (text == null) {
            return null;
        }
        // Turns entities into characters and drops tags, so "&amp;" becomes "&".
        return Html.fromHtml(text).toString();
    }

    private static String limit(String text, int max) {
        if (text == null || text.length() <= max) {
            return text;
        }
        // With max 5, "abcdefgh" becomes "abcde…".
        return text.substring(0, max) + "…";
    }

    /**
     * Turns a relative image address into an absolute one against the page address.
     */
    private static String resolve(String pageUrl, String imageUrl) {
        if (TextUtils.isEmpty(imageUrl)) {
            return null;
        }
        try {
            // Resolves the image address against the page address, so "/img/a.png" takes the
            // page's scheme and host; an absolute image address stays as it is. If either address
            // can't be parsed, the image address is returned unchanged.
            return new java.net.URL(new java.net.URL(pageUrl), imageUrl).toString();
        } catch (Exception e) {
            return imageUrl;
        }
    }
}
