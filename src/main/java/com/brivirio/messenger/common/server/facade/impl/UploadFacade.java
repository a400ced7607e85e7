/*
 * Uploads media to the server's upload endpoint, choosing a path segment and MIME type for each
 * kind of content. Each public method ends in one of two private uploadFile overloads, one for
 * files on disk and one for in-memory bytes; both call fileUpload with the form field "file".
 * Bitmap-based methods first compress the image into a byte array at quality 100: PNG for avatars
 * and images, JPEG for wallpapers. Every result reaches the caller as a StringValueResponse.
 */
package com.brivirio.messenger.common.server.facade.impl;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.brivirio.messenger.common.server.facade.BaseFacade;
import com.brivirio.messenger.common.server.facade.FacadeCallback;
import com.brivirio.messenger.common.server.facade.TokenKeeper;
import com.brivirio.messenger.utils.DebugUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;

import okhttp3.OkHttpClient;

public class UploadFacade extends BaseFacade {


    public UploadFacade(String url, TokenKeeper tokenKeeper, Context context, OkHttpClient client, OkHttpClient uploadClient){
        super(url, tokenKeeper, context, client, uploadClient);
    }

    public void uploadImage(File file, final FacadeCallback<StringValueResponse> callback, boolean isAuthNeed){
        uploadFile(file, "image", "image/png", callback, isAuthNeed, false);
    }

    public void uploadVideo(File file, final FacadeCallback<StringValueResponse> callback){
        uploadFile(file, "video", "video/mp4", callback, false, false);
    }

    public void uploadAudio(File file, final FacadeCallback<StringValueResponse> callback){
        uploadFile(file, "audio", "audio/3gpp", callback, false, false);
    }

    public void uploadDocument(File file, final FacadeCallback<StringValueResponse> callback){
        uploadFile(file, "document", "application/file", callback, false, false);
    }

    /**
     * Same profile path as the Bitmap overload, reading the file from disk and passing true for
     * both flags.
     */
    public void uploadAvatar(File file, final FacadeCallback<StringValueResponse> callback){
        uploadFile(file, "profile", "image/png", callback, true, true);
    }

    private void uploadFile(File file,String type, String mimeType, final FacadeCallback<StringValueResponse> callback, boolean isAuthNeed, boolean isCacheNeed){
            // The type becomes the last path segment, so "image" gives api-v3/upload/file/image.
            // No extra form params are sent, and the file keeps its own name.
            fileUpload("api-v3/upload/file/" + type, new HashMap<String, Object>(), file, mimeType, "file", file.getName(), callback, isAuthNeed, isCacheNeed, true);
    }

    private void uploadFile(byte[] file,String type, String mimeType, final FacadeCallback<StringValueResponse> callback  , boolean isAuthNeed, boolean isCacheNeed){
            // In-memory bytes have no file name, so the fixed name "noName" is sent instead.
            fileUpload("api-v3/upload/file/" + type, new HashMap<String, Object>(),file , mimeType, "file", "noName", callback , isAuthNeed, isCacheNeed , true );
    }

    public void uploadWallpaper(Resources res, int id, final FacadeCallback<StringValueResponse> callback){
        // decodeResource returns null when the resource id cannot be decoded as an image.
        Bitmap bitmap = BitmapFactory.decodeResource(res, id);
        // In that case it logs the id and returns without sending anything or calling the
        // callback.
        if (bitmap  == null){
            log.error("upload wallpaper is null, res id {}" , id);
            return;
        }
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        // Wallpapers are sent as JPEG, unlike avatars and images, with a matching image/jpg MIME
        // type.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, byteArrayOutputStream);
        uploadFile(byteArrayOutputStream.toByteArray(), "wallpaper", "image/jpg", callback , true, true );
    }

    /**
     * Needs a non-null bitmap; unlike uploadImage(Bitmap), it has no null check before compress.
     */
    public  void uploadAvatar(Bitmap bitmap, final FacadeCallback<StringValueResponse> callback){
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, byteArrayOutputStream);
        byte[] byteArray = byteArrayOutputStream.toByteArray();
        try {
            // Closing a ByteArrayOutputStream does not affect the bytes already copied out by
            // toByteArray.
            byteArrayOutputStream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        uploadFile(byteArray, "profile", "image/png", callback, true, true);
    }

    public  void uploadImage(Bitmap bitmap, final FacadeCallback<StringValueResponse> callback, boolean isAuthNeed,  boolean isCacheNeed){
        DebugUtils.fixMemoryUsageAt("Before call uploadImage method");
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        if (bitmap != null){
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, byteArrayOutputStream); // quality = 100 Best
        }
        else {
            // A null bitmap is reported through onError rather than thrown, and is dropped without
            // notice if there is also no callback.
            if (callback != null)
                callback.onError(new NullPointerException("image is null"));
            return;
        }

        byte[] byteArray = byteArrayOutputStream.toByteArray();
        try {
            byteArrayOutputStream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        uploadFile(byteArray, "image", "image/png", callback, isAuthNeed , isCacheNeed);
    }


}
