package com.brivirio.messenger;

import android.app.Activity;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.brivirio.messenger.core.CoreService;
import com.brivirio.messenger.module.attach.ContactAttachActivity;
import com.brivirio.messenger.module.attach.file.FilePickerActivity;
import com.brivirio.messenger.module.camera.CameraActivity;
import com.brivirio.messenger.module.chat.BaseChatActivity;
import com.brivirio.messenger.module.gallery.BucketsActivity;
import com.brivirio.messenger.module.gallery.ThumbsActivity;
import com.brivirio.messenger.module.gallery.cropper.CropperActivity;
import com.brivirio.messenger.module.gallery.edit.filter.FilterType;
import com.brivirio.messenger.module.gallery.edit.SelectionEditActivity;
import com.brivirio.messenger.module.main.MainActivity;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.text.MessageFormat;
import java.util.List;

import host.media.CameraApp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Attachments sent from a chat's attach menu reach Bob ({@link Peer}) and open on his side. The
 * device's media store is the stand-in MediaStoreProvider, its camera app CameraApp (stubs/); the
 * image editor's native filter library, which the JVM does not have, is loaded as Robolectric loads
 * the framework's (a no-op): the filters are the Java stand-in photofilters (stubs/).
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.brivirio.messenger.module.gallery.edit")
public class AttachmentTest {

    private static Peer sBob;
    private static String sBobPhone;

    @BeforeClass
    public static void startBob() throws Exception {
        sBob = Peer.start();
    }

    @AfterClass
    public static void stopBob() {
        if (sBob != null) {
            sBob.close();
        }
    }

    @Before
    public void aliceSignsUpWithBobInHerPhoneBook() throws Exception {
        if (sBobPhone == null) {
            sBobPhone = sBob.call("signUp", Accounts.newPhone(), "Bob");
            sBob.call("allowStorage");
        }
        Accounts.addToPhoneBook("Bob Phonebook", sBobPhone);
        Accounts.signUp(Accounts.newPhone(), "Alice");
    }

    @Test
    public void phoneBookContactPickedInTheChatReachesBob() throws Exception {
        String doraPhone = "+49" + Accounts.newPhone();
        Accounts.addToPhoneBook("Dora Phonebook", doraPhone);
        BaseChatActivity chat = (BaseChatActivity) ChatTest.openChatWithBob(Robolectric.buildActivity(MainActivity.class).setup().get());

        // the contacts app picks Dora
        chat.onContactViewClick();
        ShadowActivity.IntentForResult pick = shadowOf(chat).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        long dora;
        try (Cursor row = chat.getContentResolver().query(ContactsContract.Contacts.CONTENT_URI, new String[]{ContactsContract.Contacts._ID},
                ContactsContract.Contacts.DISPLAY_NAME + " = ?", new String[]{"Dora Phonebook"}, null)) {
            assertTrue(row.moveToFirst());
            dora = row.getLong(0);
        }
        shadowOf(chat).receiveResult(pick.intent, Activity.RESULT_OK,
                new Intent().setData(ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, dora)));

        ShadowActivity.IntentForResult attach = shadowOf(chat).getNextStartedActivityForResult();
        Activity attachScreen = Robolectric.buildActivity(ContactAttachActivity.class, attach.intent).setup().get();
        Accounts.waitFor(() -> ChatTest.findText(attachScreen.getWindow().getDecorView(), doraPhone.substring(3)) != null
                || ChatTest.findText(attachScreen.getWindow().getDecorView(), "Dora Phonebook") != null);
        attachScreen.onOptionsItemSelected(((androidx.appcompat.widget.Toolbar) attachScreen.findViewById(R.id.toolbar))
                .getMenu().findItem(R.id.action_contact_attach));
        shadowOf(chat).receiveResult(attach.intent, shadowOf(attachScreen).getResultCode(), shadowOf(attachScreen).getResultIntent());

        String payload = sBob.call("attachment", "CONTACT");
        assertTrue(payload, payload.contains("Dora Phonebook") && payload.replaceAll("\\D", "").contains(doraPhone.substring(3)));
    }

    @Test
    public void documentPickedFromStorageIsUploadedAndReachesBob() throws Exception {
        File pdf = new File(Environment.getExternalStorageDirectory(), "report.pdf");
        pdf.getParentFile().mkdirs();
        Files.write(pdf.toPath(), "%PDF-1.4\n% the quarterly report\n%%EOF\n".getBytes());
        BaseChatActivity chat = (BaseChatActivity) ChatTest.openChatWithBob(Robolectric.buildActivity(MainActivity.class).setup().get());
        shadowOf(BriviRioApplication.getInstance()).grantPermissions(android.Manifest.permission.READ_EXTERNAL_STORAGE,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE);

        chat.onDocumentViewClick();
        ShadowActivity.IntentForResult pick = shadowOf(chat).getNextStartedActivityForResult();
        Activity picker = Robolectric.buildActivity(FilePickerActivity.class, pick.intent).setup().get();
        Accounts.waitFor(() -> ChatTest.findText(picker.getWindow().getDecorView(), "Storage") != null);
        ChatTest.rowOf(ChatTest.findText(picker.getWindow().getDecorView(), "Storage")).performClick();
        Accounts.waitFor(() -> ChatTest.findText(picker.getWindow().getDecorView(), "report.pdf") != null);
        ChatTest.rowOf(ChatTest.findText(picker.getWindow().getDecorView(), "report.pdf")).performLongClick();
        ChatTest.selectionAction(picker, R.id.action_done);
        shadowOf(chat).receiveResult(pick.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());

        String payload = sBob.call("attachment", "FILE");
        assertTrue(payload, payload.contains("report.pdf"));
    }

    @Test
    public void pictureFromTheGalleryIsSentAndShownOnBobsSide() throws Exception {
        takePicture("IMG_beach.jpg");
        BaseChatActivity chat = openChatWithStorage();

        SelectionEditActivity editor = pickFromGallery(chat);
        editor.findViewById(R.id.sendCircle).performClick();
        sendFromEditor(chat, editor);

        assertEquals(CameraApp.FRAME_WIDTH + "x" + CameraApp.FRAME_HEIGHT, sBob.call("imageShown", myHash()).split(" ")[0]);
    }

    @Test
    public void pictureCroppedFilteredAndDrawnOnIsSent() throws Exception {
        takePicture("IMG_park.jpg");
        BaseChatActivity chat = openChatWithStorage();
        SelectionEditActivity editor = pickFromGallery(chat);

        // the crop: the box's lower right corner (the picture is fitted in the middle) dragged to the middle
        editor.onOptionsItemSelected(shadowOf(editor).getOptionsMenu().findItem(R.id.action_image_crop));
        ShadowActivity.IntentForResult crop = shadowOf(editor).getNextStartedActivityForResult();
        Activity cropper = Robolectric.buildActivity(CropperActivity.class, crop.intent).setup().get();
        View photo = cropper.findViewById(R.id.editable_image);
        float scale = Math.min(photo.getWidth() / (float) CameraApp.FRAME_WIDTH, photo.getHeight() / (float) CameraApp.FRAME_HEIGHT);
        drag(photo, (photo.getWidth() + CameraApp.FRAME_WIDTH * scale) / 2 - 2, (photo.getHeight() + CameraApp.FRAME_HEIGHT * scale) / 2 - 2,
                photo.getWidth() / 2f, photo.getHeight() / 2f);
        cropper.findViewById(R.id.okButton).performClick();
        shadowOf(editor).receiveResult(crop.intent, shadowOf(cropper).getResultCode(), shadowOf(cropper).getResultIntent());
        Uri cropped = shadowOf(cropper).getResultIntent().getParcelableExtra(CropperActivity.ARG_KEY_CROPPED_IMAGE_URL);
        Bitmap part = BitmapFactory.decodeFile(cropped.getPath());
        assertTrue(part.getWidth() + "x" + part.getHeight(), part.getWidth() < CameraApp.FRAME_WIDTH && part.getHeight() < CameraApp.FRAME_HEIGHT);

        // the negative filter, then a line drawn across the middle
        RecyclerView filters = editor.findViewById(R.id.filterRecyclerView);
        filters.scrollToPosition(FilterType.NEG.ordinal());
        Accounts.waitFor(() -> filters.findViewHolderForAdapterPosition(FilterType.NEG.ordinal()) != null);
        filters.findViewHolderForAdapterPosition(FilterType.NEG.ordinal()).itemView.performClick();
        editor.onOptionsItemSelected(shadowOf(editor).getOptionsMenu().findItem(R.id.action_image_draw));
        View canvas = editor.findViewById(R.id.free_draw_view);
        drag(canvas, 0, canvas.getHeight() / 2f, canvas.getWidth() - 1, canvas.getHeight() / 2f);
        assertTrue(shadowOf(editor).getOptionsMenu().findItem(R.id.action_image_undo).isVisible());
        editor.findViewById(R.id.sendCircle).performClick();
        sendFromEditor(chat, editor);

        // Bob's picture: the cropped part, negative (the host's canvas keeps no strokes in the pixels)
        String[] shown = sBob.call("imageShown", myHash()).split(" ");
        assertEquals(part.getWidth() + "x" + part.getHeight(), shown[0]);
        assertTrue(shown[1], near(Integer.parseUnsignedInt(shown[1], 16), CameraApp.FRAME_COLOR ^ 0xffffff));
    }

    @Test
    public void photoTakenWithTheCameraIsSent() throws Exception {
        BaseChatActivity chat = openChatWithStorage();

        chat.onPhotoViewClick();
        ShadowActivity.IntentForResult camera = shadowOf(chat).getNextStartedActivityForResult();
        Activity cameraScreen = Robolectric.buildActivity(CameraActivity.class, camera.intent).setup().get();
        // Photo, then the camera app takes it
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
        ShadowActivity.IntentForResult capture = shadowOf(cameraScreen).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.intent.getAction());
        Activity cameraApp = Robolectric.buildActivity(CameraApp.class, new Intent(capture.intent)).setup().get();
        shadowOf(cameraScreen).receiveResult(capture.intent, shadowOf(cameraApp).getResultCode(), shadowOf(cameraApp).getResultIntent());
        shadowOf(chat).receiveResult(camera.intent, shadowOf(cameraScreen).getResultCode(), shadowOf(cameraScreen).getResultIntent());

        // the photo opens in the editor, and is sent as it is
        ShadowActivity.IntentForResult edit = shadowOf(chat).getNextStartedActivityForResult();
        Activity editor = Robolectric.buildActivity(SelectionEditActivity.class, edit.intent).setup().get();
        editor.findViewById(R.id.sendCircle).performClick();
        Accounts.waitFor(editor::isFinishing);
        shadowOf(chat).receiveResult(edit.intent, shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());

        assertEquals(CameraApp.FRAME_WIDTH + "x" + CameraApp.FRAME_HEIGHT, sBob.call("imageShown", myHash()).split(" ")[0]);
    }

    @Test
    public void aPictureOverTheGallerysSelectionLimitIsRefused() throws Exception {
        int limit = (int) ThumbsActivity.SELECTED_ITEMS_LIMIT;
        for (int i = 0; i <= limit; i++) {
            takePicture("IMG_" + i + ".jpg");
        }
        BaseChatActivity chat = openChatWithStorage();
        Activity thumbs = openCameraFolder(chat);
        RecyclerView grid = thumbs.findViewById(R.id.recyclerView);
        Accounts.waitFor(() -> grid.getChildCount() == limit + 1);

        // a long press starts the selection; the 21st picture is refused with the limit's message
        grid.getChildAt(0).performLongClick();
        for (int i = 1; i <= limit; i++) {
            grid.getChildAt(i).performClick();
        }
        assertEquals(MessageFormat.format(thumbs.getString(R.string.send_photo_limit_message_template), ThumbsActivity.SELECTED_ITEMS_LIMIT),
                ShadowToast.getTextOfLatestToast());
        ChatTest.selectionAction(thumbs, R.id.action_thumbs_ok);
        Intent edit = shadowOf(thumbs).getNextStartedActivityForResult().intent;
        assertEquals(limit, ((List<?>) edit.getSerializableExtra(SelectionEditActivity.ARG_KEY_SELECTED_THUMBS)).size());
    }

    /** Each colour channel within a JPEG's error. */
    static boolean near(int color, int expected) {
        return Math.abs(Color.red(color) - Color.red(expected)) < 24 && Math.abs(Color.green(color) - Color.green(expected)) < 24
                && Math.abs(Color.blue(color) - Color.blue(expected)) < 24;
    }

    /** A finger pressed at one point of the view, moved to another and lifted. */
    static void drag(View view, float fromX, float fromY, float toX, float toY) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, fromX, fromY, 0));
        for (int step = 1; step <= 10; step++) {
            view.dispatchTouchEvent(MotionEvent.obtain(now, now + step * 20, MotionEvent.ACTION_MOVE,
                    fromX + (toX - fromX) * step / 10, fromY + (toY - fromY) * step / 10, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 240, MotionEvent.ACTION_UP, toX, toY, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A camera app puts a picture in the device's media store: a new entry in its camera folder, then the picture it takes. */
    static void takePicture(String name) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
        values.put(MediaStore.MediaColumns.MIME_TYPE, "image/jpeg");
        values.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DCIM + "/Camera");
        Uri entry = BriviRioApplication.getInstance().getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        Robolectric.buildActivity(CameraApp.class, new Intent(MediaStore.ACTION_IMAGE_CAPTURE).putExtra(MediaStore.EXTRA_OUTPUT, entry)).setup();
    }

    static String myHash() {
        return BriviRioApplication.getInstance().getCoreService().getSettingsHelperPref().getSetting("my_hash", "");
    }

    /** The chat with Bob, the app allowed to read and write the device's storage. */
    static BaseChatActivity openChatWithStorage() throws Exception {
        BaseChatActivity chat = (BaseChatActivity) ChatTest.openChatWithBob(Robolectric.buildActivity(MainActivity.class).setup().get());
        shadowOf(BriviRioApplication.getInstance()).grantPermissions(android.Manifest.permission.READ_EXTERNAL_STORAGE,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE, android.Manifest.permission.CAMERA);
        return chat;
    }

    /** The attach menu's gallery: the camera's folder in the photo tab, then a tap on its newest picture opens the editor. */
    private SelectionEditActivity pickFromGallery(BaseChatActivity chat) throws Exception {
        RecyclerView grid = openCameraFolder(chat).findViewById(R.id.recyclerView);
        grid.getChildAt(0).performClick();
        mEdit = shadowOf(mThumbsScreen).getNextStartedActivityForResult();
        return Robolectric.buildActivity(SelectionEditActivity.class, mEdit.intent).setup().get();
    }

    /** The attach menu's gallery, opened at the camera's folder of the photo tab; waits for its pictures. */
    private Activity openCameraFolder(BaseChatActivity chat) throws Exception {
        chat.onGalleryViewClick();
        mBuckets = shadowOf(chat).getNextStartedActivityForResult();
        Activity buckets = Robolectric.buildActivity(BucketsActivity.class, mBuckets.intent).setup().get();
        Accounts.waitFor(() -> ChatTest.findText(buckets.getWindow().getDecorView(), buckets.getString(R.string.gallery_bucket_name_photo)) != null);
        ChatTest.rowOf(ChatTest.findText(buckets.getWindow().getDecorView(), buckets.getString(R.string.gallery_bucket_name_photo))).performClick();
        mThumbs = shadowOf(buckets).getNextStartedActivityForResult();
        Activity thumbs = Robolectric.buildActivity(ThumbsActivity.class, mThumbs.intent).setup().get();
        RecyclerView grid = thumbs.findViewById(R.id.recyclerView);
        Accounts.waitFor(() -> grid.getChildCount() > 0);
        mBucketsScreen = buckets;
        mThumbsScreen = thumbs;
        return thumbs;
    }

    private ShadowActivity.IntentForResult mBuckets;
    private ShadowActivity.IntentForResult mThumbs;
    private ShadowActivity.IntentForResult mEdit;
    private Activity mBucketsScreen;
    private Activity mThumbsScreen;

    /** Once the editor has sent, each screen hands its result back to the one that opened it. */
    private void sendFromEditor(BaseChatActivity chat, Activity editor) throws Exception {
        Accounts.waitFor(editor::isFinishing);
        shadowOf(mThumbsScreen).receiveResult(mEdit.intent, shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
        shadowOf(mBucketsScreen).receiveResult(mThumbs.intent, shadowOf(mThumbsScreen).getResultCode(), shadowOf(mThumbsScreen).getResultIntent());
        shadowOf(chat).receiveResult(mBuckets.intent, shadowOf(mBucketsScreen).getResultCode(), shadowOf(mBucketsScreen).getResultIntent());
    }
}
