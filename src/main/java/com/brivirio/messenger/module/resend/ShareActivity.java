package com.brivirio.messenger.module.resend;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import com.brivirio.messenger.common.db.Message;
import com.brivirio.messenger.common.ui.base.BaseActivity;
import com.brivirio.messenger.core.extension.attachment.AttachmentAudio;
import com.brivirio.messenger.core.manager.ClipboardManager;
import com.brivirio.messenger.core.manager.MessageManager;
import com.brivirio.messenger.module.main.MainActivity;
import com.brivirio.messenger.utils.FileUtils;
import com.brivirio.messenger.utils.PermissionUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ShareActivity extends BaseActivity {

    public static String ARG_BUBBLE_ID = "ARG_BUBBLE_ID";
    private static final int REQUEST_PERMISSION_READ_AND_WRITE_STORAGE = 1;

    private ClipboardManager mClipboardManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mClipboardManager = getCoreService().getClipboardManager();
        // Sharing mode is switched on before any permission prompt, so it is already set while the
        // user answers the dialog.
        mClipboardManager.setSharing(true);
        if (!PermissionUtil.isCanReadStorage(this)) {
            PermissionUtil.requestPermissionForReadAndWriteFromStorage(this, REQUEST_PERMISSION_READ_AND_WRITE_STORAGE);
        } else {
            handleSend();
        }

    }

    private void handleSend() {
        Intent intent = getIntent();
        String action = intent.getAction();
        String type = intent.getType();
        // A missing ARG_BUBBLE_ID gives 0, which is passed on unchanged to the clipboard manager.
        long bubbleId = intent.getLongExtra(ARG_BUBBLE_ID, 0);
        if (Intent.ACTION_SEND.equals(action) && type != null) {
            if ("text/plain".equals(type)) {
                handleSendText(intent, bubbleId); // Handle text being sent
            } else if (type.startsWith("image/")) {
                handleSendImage(intent, bubbleId); // Handle single image being sent
            } else if (type.startsWith("video/")) {
                handleSendVideo(intent, bubbleId); // Handle single video being sent
            } else if (type.startsWith("audio/")) {
                handleSendAudio(intent, bubbleId); // Handle single audio being sent
            } else if (type.startsWith("application/")) {
                handleSendDocument(intent, bubbleId); // Handle single application being sent
            }
        } else if (Intent.ACTION_SEND_MULTIPLE.equals(action) && type != null) {
            // The two checks are independent, but one type string can start with only one of the
            // prefixes, so at most one handler runs.
            if (type.startsWith("image/")) {
                handleSendMultipleImages(intent, bubbleId); // Handle multiple images being sent
            }

            if (type.startsWith("video/")){
                handleSendMultipleVideos(intent, bubbleId); // Handle multiple videos being sent
            }
        }

    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // A denial or any other request code finishes the activity without handling the share.
        if (requestCode == REQUEST_PERMISSION_READ_AND_WRITE_STORAGE && PermissionUtil.isPermissionGranted(grantResults)) {
            handleSend();
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            finish();
        }
    }

    private void handleSendDocument(Intent intent, long bubbleId) {
        Uri resource = (Uri) intent.getParcelableExtra(Intent.EXTRA_STREAM);
        String resourceUri = resource.toString();
        String resourceName = FileUtils.getNameFromUriString(resourceUri, this);

        // When getNameFromUriString finds no name, the content is copied to a temporary file. For
        // example, type application/pdf gives extension pdf from MimeTypeMap and a path like
        // tmp/<millis>.pdf. If the MIME type maps to nothing, the extension is taken from the URI
        // text, and an empty extension leaves a trailing dot.
        if (resourceName == null) {
            String extension = MimeTypeMap.getSingleton()
                    .getExtensionFromMimeType(intent.getType());
            if (TextUtils.isEmpty(extension)) {
                extension = MimeTypeMap.getFileExtensionFromUrl(resourceUri);
            }
            if (extension == null) extension = "";
            String path = FileUtils.getTmpFolder() + File.separator + System.currentTimeMillis() + "." + extension;
            FileUtils.copy(this, resource, path);
            resource = Uri.parse("file://" + path);
        }
        mClipboardManager.copyMessage(MessageManager.prepareDocumentMessage(this, null, resource
                .toString()), bubbleId);
        startMainActivity();
    }

    private void handleSendMultipleImages(Intent intent, long bubbleId) {
        ArrayList<Uri> imageUris = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);

        List<Message> messages = new ArrayList<>();
        for (Uri imageUri : imageUris) {
            imageUri = prepareUri(imageUri, intent);
            messages.add(MessageManager.prepareImageMessage(this, null, imageUri.toString()));
        }
        mClipboardManager.copyMessages(messages, bubbleId);
        startMainActivity();
    }

    private void handleSendMultipleVideos(Intent intent, long bubbleId) {
        ArrayList<Uri> videoUris = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);

        List<Message> messages = new ArrayList<>();
        for (Uri videoUri: videoUris) {
            videoUri = prepareUri(videoUri, intent);
            messages.add(MessageManager.prepareVideoMessage(this, null, videoUri.toString(), false, -1, -1));
        }
        mClipboardManager.copyMessages(messages, bubbleId);
        startMainActivity();
    }

    private void handleSendImage(Intent intent, long bubbleId) {
        Uri imageUri = (Uri) intent.getParcelableExtra(Intent.EXTRA_STREAM);
        imageUri = prepareUri(imageUri, intent);
        mClipboardManager.copyMessage(MessageManager.prepareImageMessage(this, null, imageUri.toString()), bubbleId);
        startMainActivity();
    }

    /**
     * Unlike the document and audio handlers, this always copies the content, whatever the URI is.
     * The extension comes from the intent's MIME type first and from the URI text second. For
     * example, type video/mp4 yields tmp/<millis>.mp4, and with no usable extension the file name
     * ends in a bare dot.
     */
    private Uri prepareUri(Uri imageUri, Intent intent) {
        String uriString = imageUri.toString();
        String extension = MimeTypeMap.getSingleton()
                .getExtensionFromMimeType(intent.getType());
        if (TextUtils.isEmpty(extension)) {
            extension = MimeTypeMap.getFileExtensionFromUrl(uriString);
        }
        if (extension == null) extension = "";
        String path = FileUtils.getTmpFolder() + File.separator + System.currentTimeMillis() + "." + extension;
        FileUtils.copy(this, imageUri, path);
        imageUri = Uri.parse("file://" + path);
        return imageUri;
    }

    private void handleSendVideo(Intent intent, long bubbleId) {
        Uri videoUri = (Uri) intent.getParcelableExtra(Intent.EXTRA_STREAM);
        videoUri = prepareUri(videoUri, intent);

        mClipboardManager.copyMessage(MessageManager.prepareVideoMessage(this, null, videoUri.toString(), false, -1, -1), bubbleId);
        startMainActivity();
    }

    private void handleSendAudio(Intent intent, long bubbleId) {
        Uri resource = (Uri) intent.getParcelableExtra(Intent.EXTRA_STREAM);
        String resourceUri = resource.toString();
        String resourceName = FileUtils.getNameFromUriString(resourceUri, this);

        if (resourceName == null) {
            String mime = intent.getType();
            String extension = MimeTypeMap.getSingleton()
                    .getExtensionFromMimeType(intent.getType());
            if (TextUtils.isEmpty(extension)) {
                extension = MimeTypeMap.getFileExtensionFromUrl(resourceUri);
            }
            // The ogg fallback applies only when both lookups leave the extension null, not when
            // they return an empty string.
            if (extension == null) extension = (mime != null && mime.contains("audio/ogg")) ? "ogg" : "";
            String path = FileUtils.getTmpFolder() + File.separator + System.currentTimeMillis() + "." + extension;
            FileUtils.copy(this, resource, path);
            resource = Uri.parse("file://" + path);
        }
        // Shared audio is always prepared with the TRACK audio type.
        mClipboardManager.copyMessage(MessageManager.prepareAudioMessage(this, null, resource, AttachmentAudio.AudioType.TRACK), bubbleId);
        startMainActivity();
    }

    private void handleSendText(Intent intent, long bubbleId) {
        String sharedText = intent.getStringExtra(Intent.EXTRA_TEXT);
        // A text share without EXTRA_TEXT produces no message and does not start MainActivity.
        if (sharedText != null) {
            mClipboardManager.copyMessage(MessageManager.prepareTextMessage(sharedText), bubbleId);
            startMainActivity();
        }
    }

    private void startMainActivity() {
        Intent intent = new Intent(this, MainActivity.class);
        // NEW_TASK together with CLEAR_TASK drops the existing task, so MainActivity starts as the
        // root of a new one. This activity then finishes.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }
}
