/*
 * Drives the messenger's attach flows end to end under Robolectric. Each test has Alice open her
 * chat with Bob and then plays every screen of an attach path by hand: it takes the intent the
 * current screen started for a result, builds that activity, acts on its views, and hands its
 * result back to the opener with receiveResult. Afterwards it asks Bob's peer, which one instance
 * shares across the whole class, what arrived or what his app shows. The gallery helpers keep the
 * intents and screens of that chain in instance fields so that sendFromEditor can unwind it in
 * reverse. Delivery is checked by reading the status of Alice's messages in her database, and
 * static helpers at the end search, scroll and read view trees.
 */
package com.brivirio.messenger;

import android.app.Activity;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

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
 * device's media store is the stand-in MediaStoreProvider, its camera app CameraApp (stubs/); its
 * microphone is {@link HostMicrophone}, its media engine {@link HostMediaMetadataRetriever},
 * {@link HostMediaExtractor} and {@link HostMediaMuxer}, its video camera app and place picker are stand-ins (stubs/);
 * it has Play services ({@link HostPlayServices}). The image editor's native filter library, which the JVM
 * does not have, loads as Robolectric loads the framework's (a no-op), as in {@link SystemEntryTest}: the
 * filters are the Java stand-in photofilters (stubs/).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {HostMicrophone.class, HostMediaMetadataRetriever.class, HostMediaExtractor.class, HostMediaMuxer.class, HostPlayServices.class},
        instrumentedPackages = "com.brivirio.messenger.module.gallery.edit")
public class AttachmentTest {

    // Shared by every test of the class. It is created once before the first test and closed once
    // after the last, so each test's Alice sends to the same running peer.
    private static Peer sBob;

    @BeforeClass
    public static void startBob() throws Exception {
        // A static hook runs before any instance exists, so the peer has to live in a static
        // field; if start throws, JUnit fails every test of the class.
        sBob = Peer.start();
    }

    @AfterClass
    public static void stopBob() {
        // The field is still null when start threw, so the close is skipped rather than adding a
        // NullPointerException during teardown.
        if (sBob != null) {
            sBob.close();
        }
    }

    @Before
    public void aliceSignsUpWithBobInHerPhoneBook() throws Exception {
        // Runs before each test. Bob's number, as returned by signUpOnce, is put in the phone book
        // before Alice signs up on a new number, so the entry already exists for anything her
        // sign-up reads.
        Accounts.addToPhoneBook("Bob Phonebook", sBob.signUpOnce("Bob"));
        sBob.call("allowStorage");
        Accounts.signUp(Accounts.newPhone(), "Alice");
    }

    @Test
    public void phoneBookContactPickedInTheChatReachesBob() throws Exception {
        // The number with its "+49" prefix goes into the phone book, but the checks use
        // substring(3), the digits after the prefix. For example, a newPhone of "5551234" becomes
        // "+495551234", and the checks look for "5551234" however the number is formatted.
        String doraPhone = "+49" + Accounts.newPhone();
        Accounts.addToPhoneBook("Dora Phonebook", doraPhone);
        BaseChatActivity chat = (BaseChatActivity) ChatTest.openChatWithBob(Robolectric.buildActivity(MainActivity.class).setup().get());

        // the contacts app picks Dora
        chat.onContactViewClick();
        // Taking the next started intent removes it from the shadow's queue, so the later call on
        // the same chat gets the attach screen instead.
        ShadowActivity.IntentForResult pick = shadowOf(chat).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        long dora;
        // Dora's contact id is looked up by display name so the result can carry the same kind of
        // contact URI that a contacts app returns; moveToFirst fails the test if the row is
        // missing.
        try (Cursor row = chat.getContentResolver().query(ContactsContract.Contacts.CONTENT_URI, new String[]{ContactsContract.Contacts._ID},
                ContactsContract.Contacts.DISPLAY_NAME + " = ?", new String[]{"Dora Phonebook"}, null)) {
            assertTrue(row.moveToFirst());
            dora = row.getLong(0);
        }
        // The chat answers a successful pick by starting the contact attach screen, which is taken
        // from the queue next.
        shadowOf(chat).receiveResult(pick.intent, Activity.RESULT_OK,
                new Intent().setData(ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, dora)));

        ShadowActivity.IntentForResult attach = shadowOf(chat).getNextStartedActivityForResult();
        Activity attachScreen = Robolectric.buildActivity(ContactAttachActivity.class, attach.intent).setup().get();
        // Either Dora's digits or her name on the screen means the contact has loaded, since a
        // number may be shown formatted differently from how it was stored.
        Accounts.waitFor(() -> ChatTest.findText(attachScreen.getWindow().getDecorView(), doraPhone.substring(3)) != null
                || ChatTest.findText(attachScreen.getWindow().getDecorView(), "Dora Phonebook") != null);
        // Choosing the toolbar's attach item sets the screen's result, which the next line hands
        // back to the chat to send.
        attachScreen.onOptionsItemSelected(((androidx.appcompat.widget.Toolbar) attachScreen.findViewById(R.id.toolbar))
                .getMenu().findItem(R.id.action_contact_attach));
        shadowOf(chat).receiveResult(attach.intent, shadowOf(attachScreen).getResultCode(), shadowOf(attachScreen).getResultIntent());

        String payload = sBob.call("attachment", "CONTACT");
        // All non-digits are stripped from the payload before the phone digits are matched, so
        // spaces, dashes or a plus sign don't break the check; the payload itself is the failure
        // message.
        assertTrue(payload, payload.contains("Dora Phonebook") && payload.replaceAll("\\D", "").contains(doraPhone.substring(3)));
    }

    @Test
    public void documentPickedFromStorageIsUploadedAndReachesBob() throws Exception {
        // A tiny file with a PDF header is written at the root of external storage, which is where
        // the picker's Storage entry leads.
        File pdf = new File(Environment.getExternalStorageDirectory(), "report.pdf");
        pdf.getParentFile().mkdirs();
        Files.write(pdf.toPath(), "%PDF-1.4\n% the quarterly report\n%%EOF\n".getBytes());
        BaseChatActivity chat = (BaseChatActivity) ChatTest.openChatWithBob(Robolectric.buildActivity(MainActivity.class).setup().get());
        // The storage permissions are granted after the chat opens but before the picker is built,
        // since the picker lists files on storage.
        shadowOf(BriviRioApplication.getInstance()).grantPermissions(android.Manifest.permission.READ_EXTERNAL_STORAGE,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE);

        chat.onDocumentViewClick();
        ShadowActivity.IntentForResult pick = shadowOf(chat).getNextStartedActivityForResult();
        Activity picker = Robolectric.buildActivity(FilePickerActivity.class, pick.intent).setup().get();
        Accounts.waitFor(() -> ChatTest.findText(picker.getWindow().getDecorView(), "Storage") != null);
        // The row around the "Storage" label is clicked, not the label itself, so the row's own
        // click handler opens the folder.
        ChatTest.rowOf(ChatTest.findText(picker.getWindow().getDecorView(), "Storage")).performClick();
        Accounts.waitFor(() -> ChatTest.findText(picker.getWindow().getDecorView(), "report.pdf") != null);
        // A long click selects the file rather than opening it; the done action on the selection
        // then sets the picker's result.
        ChatTest.rowOf(ChatTest.findText(picker.getWindow().getDecorView(), "report.pdf")).performLongClick();
        ChatTest.selectionAction(picker, R.id.action_done);
        shadowOf(chat).receiveResult(pick.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());

        // Bob's FILE payload must name the file, which shows the name survived the upload.
        String payload = sBob.call("attachment", "FILE");
        assertTrue(payload, payload.contains("report.pdf"));
    }

    @Test
    public void pictureFromTheGalleryIsSentAndShownOnBobsSide() throws Exception {
        // The picture must be in the media store before the gallery opens, because the gallery
        // lists what is there when it loads.
        takePicture("IMG_beach.jpg");
        BaseChatActivity chat = openChatWithStorage();

        SelectionEditActivity editor = pickFromGallery(chat);
        editor.findViewById(R.id.sendCircle).performClick();
        sendFromEditor(chat, editor);

        // The first space-separated field of Bob's reply is WIDTHxHEIGHT, and it must equal the
        // captured frame, so the picture arrives at the size it was taken.
        assertEquals(CameraApp.FRAME_WIDTH + "x" + CameraApp.FRAME_HEIGHT, sBob.call("imageShown", myHash()).split(" ")[0]);
    }

    @Test
    public void pictureCroppedFilteredAndDrawnOnIsSent() throws Exception {
        takePicture("IMG_park.jpg");
        BaseChatActivity chat = openChatWithStorage();
        SelectionEditActivity editor = pickFromGallery(chat);

        // the crop: the box's lower right corner (the picture is fitted in the middle) dragged to the middle
        editor.onOptionsItemSelected(shadowOf(editor).getOptionsMenu().findItem(R.id.action_image_crop));
        // The crop menu item starts the cropper for a result on the editor, not on the chat, so
        // the editor is the one that receives the result below.
        ShadowActivity.IntentForResult crop = shadowOf(editor).getNextStartedActivityForResult();
        Activity cropper = Robolectric.buildActivity(CropperActivity.class, crop.intent).setup().get();
        View photo = cropper.findViewById(R.id.editable_image);
        // This is the scale that fits the whole picture in the view. For example, a 1000x800 view
        // and a 500x200 frame give min(2.0, 4.0) = 2.0, so the picture appears 1000x400.
        float scale = Math.min(photo.getWidth() / (float) CameraApp.FRAME_WIDTH, photo.getHeight() / (float) CameraApp.FRAME_HEIGHT);
        // (viewWidth + frameWidth*scale)/2 is the right edge of the centred picture, and the same
        // holds for the bottom edge. With the numbers above, the drag starts at (998, 598), 2 px
        // inside the corner so it grabs the box, and ends at the view's centre (500, 400).
        drag(photo, (photo.getWidth() + CameraApp.FRAME_WIDTH * scale) / 2 - 2, (photo.getHeight() + CameraApp.FRAME_HEIGHT * scale) / 2 - 2,
                photo.getWidth() / 2f, photo.getHeight() / 2f);
        cropper.findViewById(R.id.okButton).performClick();
        shadowOf(editor).receiveResult(crop.intent, shadowOf(cropper).getResultCode(), shadowOf(cropper).getResultIntent());
        // The cropped file's URI is read from the cropper's own result. Both sides of the decoded
        // file must be smaller than the frame, and this size is what Bob must see later.
        Uri cropped = shadowOf(cropper).getResultIntent().getParcelableExtra(CropperActivity.ARG_KEY_CROPPED_IMAGE_URL);
        Bitmap part = BitmapFactory.decodeFile(cropped.getPath());
        assertTrue(part.getWidth() + "x" + part.getHeight(), part.getWidth() < CameraApp.FRAME_WIDTH && part.getHeight() < CameraApp.FRAME_HEIGHT);

        // the negative filter, then a line drawn across the middle
        RecyclerView filters = editor.findViewById(R.id.filterRecyclerView);
        // The code uses NEG's ordinal as its adapter position in the filter list. Scrolling there
        // first lets the list bind that row, so its view holder exists for the click.
        filters.scrollToPosition(FilterType.NEG.ordinal());
        Accounts.waitFor(() -> filters.findViewHolderForAdapterPosition(FilterType.NEG.ordinal()) != null);
        filters.findViewHolderForAdapterPosition(FilterType.NEG.ordinal()).itemView.performClick();
        editor.onOptionsItemSelected(shadowOf(editor).getOptionsMenu().findItem(R.id.action_image_draw));
        View canvas = editor.findViewById(R.id.free_draw_view);
        // The stroke runs across the full width at mid-height, from x 0 to width-1; the undo item
        // becoming visible proves the drawing view recorded it.
        drag(canvas, 0, canvas.getHeight() / 2f, canvas.getWidth() - 1, canvas.getHeight() / 2f);
        assertTrue(shadowOf(editor).getOptionsMenu().findItem(R.id.action_image_undo).isVisible());
        editor.findViewById(R.id.sendCircle).performClick();
        sendFromEditor(chat, editor);

        // Bob's picture: the cropped part, negative (the host's canvas keeps no strokes in the pixels)
        String[] shown = sBob.call("imageShown", myHash()).split(" ");
        // Bob's picture must have the cropped part's size, so the crop reached him even though a
        // filter and a drawing came after it.
        assertEquals(part.getWidth() + "x" + part.getHeight(), shown[0]);
        // The colour field is hex and is parsed unsigned, since a value with an ff alpha byte is
        // above what parseInt accepts. XOR with 0xffffff flips the red, green and blue bytes and
        // keeps alpha: for example, 0x3080C0 becomes 0xCF7F3F, the frame colour's negative.
        assertTrue(shown[1], near(Integer.parseUnsignedInt(shown[1], 16), CameraApp.FRAME_COLOR ^ 0xffffff));
    }

    @Test
    public void photoTakenWithTheCameraIsSent() throws Exception {
        BaseChatActivity chat = openChatWithStorage();

        chat.onPhotoViewClick();
        ShadowActivity.IntentForResult camera = shadowOf(chat).getNextStartedActivityForResult();
        // The chat's photo button opens the camera screen, whose first dialog offers Photo at
        // position 0.
        Activity cameraScreen = Robolectric.buildActivity(CameraActivity.class, camera.intent).setup().get();
        // Photo, then the camera app takes it
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
        ShadowActivity.IntentForResult capture = shadowOf(cameraScreen).getNextStartedActivityForResult();
        // The camera screen must hand the capture to the device's camera app through the standard
        // image-capture action.
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.intent.getAction());
        Activity cameraApp = Robolectric.buildActivity(CameraApp.class, new Intent(capture.intent)).setup().get();
        // The results flow back in order: the camera app answers the camera screen, and then the
        // camera screen answers the chat, which answers by starting the editor.
        shadowOf(cameraScreen).receiveResult(capture.intent, shadowOf(cameraApp).getResultCode(), shadowOf(cameraApp).getResultIntent());
        shadowOf(chat).receiveResult(camera.intent, shadowOf(cameraScreen).getResultCode(), shadowOf(cameraScreen).getResultIntent());

        // the photo opens in the editor, and is sent as it is
        ShadowActivity.IntentForResult edit = shadowOf(chat).getNextStartedActivityForResult();
        Activity editor = Robolectric.buildActivity(SelectionEditActivity.class, edit.intent).setup().get();
        editor.findViewById(R.id.sendCircle).performClick();
        // The editor finishes when it has sent, and the wait ensures that its result is set before
        // it is read and handed to the chat.
        Accounts.waitFor(editor::isFinishing);
        shadowOf(chat).receiveResult(edit.intent, shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());

        assertEquals(CameraApp.FRAME_WIDTH + "x" + CameraApp.FRAME_HEIGHT, sBob.call("imageShown", myHash()).split(" ")[0]);
    }

    @Test
    public void aPictureOverTheGallerysSelectionLimitIsRefused() throws Exception {
        // The cast gives an int for the loop bounds and the child counts.
        int limit = (int) ThumbsActivity.SELECTED_ITEMS_LIMIT;
        // The loop runs from 0 to limit inclusive, so the store holds limit + 1 pictures: one more
        // than may be selected.
        for (int i = 0; i <= limit; i++) {
            takePicture("IMG_" + i + ".jpg");
        }
        BaseChatActivity chat = openChatWithStorage();
        Activity thumbs = openCameraFolder(chat);
        RecyclerView grid = thumbs.findViewById(R.id.recyclerView);
        // The wait ends when every picture has a laid-out child, so getChildAt can reach each one
        // by index.
        Accounts.waitFor(() -> grid.getChildCount() == limit + 1);

        // a long press starts the selection; the 21st picture is refused with the limit's message
        grid.getChildAt(0).performLongClick();
        // The long press has already selected index 0, so these taps bring the count to limit at
        // index limit - 1, and the tap on index limit is the one refused.
        for (int i = 1; i <= limit; i++) {
            grid.getChildAt(i).performClick();
        }
        // The expected toast is the app's own template formatted with the constant itself, so it
        // matches the message however the number is rendered.
        assertEquals(MessageFormat.format(thumbs.getString(R.string.send_photo_limit_message_template), ThumbsActivity.SELECTED_ITEMS_LIMIT),
                ShadowToast.getTextOfLatestToast());
        // Confirming the selection starts the editor; its intent's list of selected thumbnails
        // must hold exactly limit entries.
        ChatTest.selectionAction(thumbs, R.id.action_thumbs_ok);
        Intent edit = shadowOf(thumbs).getNextStartedActivityForResult().intent;
        assertEquals(limit, ((List<?>) edit.getSerializableExtra(SelectionEditActivity.ARG_KEY_SELECTED_THUMBS)).size());
    }

    /** Each colour channel within a JPEG's error. */
    static boolean near(int color, int expected) {
        // Red, green and blue must each differ by less than 24, and alpha is never compared. For
        // example, 0xff103050 against 0xff1a2a60 differs by 10, 6 and 16, so the two are near.
        return Math.abs(Color.red(color) - Color.red(expected)) < 24 && Math.abs(Color.green(color) - Color.green(expected)) < 24
                && Math.abs(Color.blue(color) - Color.blue(expected)) < 24;
    }

    /** A finger pressed at one point of the view, moved to another and lifted. */
    static void drag(View view, float fromX, float fromY, float toX, float toY) {
        // All events share one down time. The moves are 20 ms apart, up to 200 ms, and the up
        // comes at 240 ms, so the gesture reads as a slow drag and not a fling or a tap.
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, fromX, fromY, 0));
        // There are ten evenly spaced moves, and the tenth lands exactly on the target. For
        // example, going from x 0 to 100 gives moves at 10, 20, and so on up to 100.
        for (int step = 1; step <= 10; step++) {
            view.dispatchTouchEvent(MotionEvent.obtain(now, now + step * 20, MotionEvent.ACTION_MOVE,
                    fromX + (toX - fromX) * step / 10, fromY + (toY - fromY) * step / 10, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 240, MotionEvent.ACTION_UP, toX, toY, 0));
        // Runs whatever the touches posted to the main looper, so the view's state is settled when
        // the caller checks it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A camera app puts a picture in the device's media store: a new entry in its camera folder, then the picture it takes. */
    static void takePicture(String name) {
        // The entry's relative path is DCIM/Camera, which puts it in the camera folder that the
        // gallery's photo tab opens.
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
        values.put(MediaStore.MediaColumns.MIME_TYPE, "image/jpeg");
        values.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DCIM + "/Camera");
        Uri entry = BriviRioApplication.getInstance().getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        // The entry's URI is passed as EXTRA_OUTPUT so the camera app fills that entry; its
        // activity result is never read.
        Robolectric.buildActivity(CameraApp.class, new Intent(MediaStore.ACTION_IMAGE_CAPTURE).putExtra(MediaStore.EXTRA_OUTPUT, entry)).setup();
    }

    static String myHash() {
        // Alice's own hash comes from her settings, with an empty default when it is unset. It is
        // passed to Bob's imageShown query with each picture check.
        return BriviRioApplication.getInstance().getCoreService().getSettingsHelperPref().getSetting("my_hash", "");
    }

    /** The chat with Bob, the app allowed to read and write the device's storage. */
    static BaseChatActivity openChatWithStorage() throws Exception {
        // CAMERA is granted here as well as storage, so the same helper serves both the gallery
        // tests and the photo test.
        BaseChatActivity chat = (BaseChatActivity) ChatTest.openChatWithBob(Robolectric.buildActivity(MainActivity.class).setup().get());
        shadowOf(BriviRioApplication.getInstance()).grantPermissions(android.Manifest.permission.READ_EXTERNAL_STORAGE,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE, android.Manifest.permission.CAMERA);
        return chat;
    }

    /** The attach menu's gallery: the camera's folder in the photo tab, then a tap on its newest picture opens the editor. */
    private SelectionEditActivity pickFromGallery(BaseChatActivity chat) throws Exception {
        // The first child is the picture that gets clicked. openCameraFolder has also stored the
        // thumbs screen that started the editor.
        RecyclerView grid = openCameraFolder(chat).findViewById(R.id.recyclerView);
        grid.getChildAt(0).performClick();
        // Kept in a field because sendFromEditor hands the editor's result back to the thumbs
        // screen with this intent.
        mEdit = shadowOf(mThumbsScreen).getNextStartedActivityForResult();
        return Robolectric.buildActivity(SelectionEditActivity.class, mEdit.intent).setup().get();
    }

    /** The attach menu's gallery, opened at the camera's folder of the photo tab; waits for its pictures. */
    private Activity openCameraFolder(BaseChatActivity chat) throws Exception {
        // Each started intent and each built screen is stored in a field. sendFromEditor needs all
        // of them to pass results back up the chain, so this must run earlier in the same test.
        chat.onGalleryViewClick();
        mBuckets = shadowOf(chat).getNextStartedActivityForResult();
        Activity buckets = Robolectric.buildActivity(BucketsActivity.class, mBuckets.intent).setup().get();
        Accounts.waitFor(() -> ChatTest.findText(buckets.getWindow().getDecorView(), buckets.getString(R.string.gallery_bucket_name_photo)) != null);
        // The photo bucket is found by its localised label, and its row is clicked so the bucket's
        // own handler starts the thumbs screen.
        ChatTest.rowOf(ChatTest.findText(buckets.getWindow().getDecorView(), buckets.getString(R.string.gallery_bucket_name_photo))).performClick();
        mThumbs = shadowOf(buckets).getNextStartedActivityForResult();
        Activity thumbs = Robolectric.buildActivity(ThumbsActivity.class, mThumbs.intent).setup().get();
        RecyclerView grid = thumbs.findViewById(R.id.recyclerView);
        // Waiting for at least one child ensures the grid has loaded pictures before callers index
        // into it.
        Accounts.waitFor(() -> grid.getChildCount() > 0);
        mBucketsScreen = buckets;
        mThumbsScreen = thumbs;
        return thumbs;
    }

    // These are set by openCameraFolder and pickFromGallery and read by sendFromEditor. JUnit
    // builds a new instance for each test, so they never carry over from one test to the next.
    private ShadowActivity.IntentForResult mBuckets;
    private ShadowActivity.IntentForResult mThumbs;
    private ShadowActivity.IntentForResult mEdit;
    private Activity mBucketsScreen;
    private Activity mThumbsScreen;

    /** Once the editor has sent, each screen hands its result back to the one that opened it. */
    private void sendFromEditor(BaseChatActivity chat, Activity editor) throws Exception {
        // The results go back innermost first: editor to thumbs, thumbs to buckets, then buckets
        // to chat. Each screen sets its own result while handling the one before, so this order
        // can't change.
        Accounts.waitFor(editor::isFinishing);
        shadowOf(mThumbsScreen).receiveResult(mEdit.intent, shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
        shadowOf(mBucketsScreen).receiveResult(mThumbs.intent, shadowOf(mThumbsScreen).getResultCode(), shadowOf(mThumbsScreen).getResultIntent());
        shadowOf(chat).receiveResult(mBuckets.intent, shadowOf(mBucketsScreen).getResultCode(), shadowOf(mBucketsScreen).getResultIntent());
    }

    @Test
    public void voiceMessageRecordedInTheChatReachesBob() throws Exception {
        // the app's process starts without the chats' shared recorder, which an earlier test's chat made for its own files
        BaseChatActivity.sAudioRecordHelper = null;
        // The chat opens only after the shared recorder is cleared, so it makes a recorder of its
        // own.
        BaseChatActivity chat = (BaseChatActivity) ChatTest.openChatWithBob(Robolectric.buildActivity(MainActivity.class).setup().get());
        // Recording needs the audio permission, which is granted before the first press.
        shadowOf(BriviRioApplication.getInstance()).grantPermissions(android.Manifest.permission.RECORD_AUDIO);

        // the microphone button opens the recorder; Alice holds its button while she speaks, then sends: one second, then
        // three; each reaches Bob with the length she recorded
        for (int seconds = 1; seconds <= 3; seconds += 2) {
            chat.findViewById(R.id.chatMic).performClick();
            // One second of simulated time passes on the main looper, so the recorder that opened
            // is ready before the press.
            shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
            // The record button is held for the round's length in milliseconds: 1000, then 3000.
            SystemEntryTest.press(chat.findViewById(R.id.recordButton), seconds * 1000L);
            Accounts.waitFor(() -> chat.findViewById(R.id.sendRecordButton).isShown());
            chat.findViewById(R.id.sendRecordButton).performClick();
            // seconds takes 1 and then 3, so the index seconds / 2 + 1 is 1 and then 2 under
            // integer division, asking Bob for the first and then the second audio attachment.
            String payload = sBob.call("attachment", "AUDIO", String.valueOf(seconds / 2 + 1));
            assertTrue(payload.contains("RECORD"));
            // The length in the payload must be within 300 ms of how long the button was held.
            assertEquals(seconds * 1000, length(payload), 300);
        }
        // Bob's audio row must be shown in his chat with the member audio view holder.
        sBob.call("rowShown", "AUDIO", "MemberAudioViewHolder");
    }

    @Test
    public void locationPickedInTheChatReachesBob() throws Exception {
        sendLocation((BaseChatActivity) ChatTest.openChatWithBob(Robolectric.buildActivity(MainActivity.class).setup().get()));

        // The latitude at the precision the device was given must be in Bob's LOCATION payload.
        assertTrue(sBob.call("attachment", "LOCATION").contains("52.51627"));
        // Bob's row shows the place's name as the picker gave it (its coordinates to five places)
        assertTrue(sBob.call("rowShown", "LOCATION", "MemberLocationViewHolder").contains("52.51627, 13.37770"));
    }

    /** The chat's location button: the place picker, with the device at 52.51627, 13.3777, sends where it is. */
    static void sendLocation(BaseChatActivity chat) {
        // The location button must start the place picker for a result.
        chat.onLocationViewClick();
        ShadowActivity.IntentForResult pick = shadowOf(chat).getNextStartedActivityForResult();
        org.robolectric.android.controller.ActivityController<host.location.PlacePickerActivity> opening =
                Robolectric.buildActivity(host.location.PlacePickerActivity.class, new Intent(pick.intent));
        // the device knows where it is
        Location here = new Location(LocationManager.GPS_PROVIDER);
        // The location is set on the picker's own LocationManager after the activity is built but
        // before setup runs its lifecycle, so it is already there when the picker starts.
        here.setLatitude(52.51627);
        here.setLongitude(13.3777);
        here.setTime(System.currentTimeMillis());
        shadowOf(opening.get().getSystemService(LocationManager.class)).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
        Activity picker = opening.setup().get();
        // Choosing the current location sets the picker's result, which the chat then receives and
        // sends.
        ChatTest.findText(picker.getWindow().getDecorView(), "Select this location").performClick();
        shadowOf(chat).receiveResult(pick.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
    }

    @Test
    public void videoRecordedAndTrimmedInTheChatReachesBob() throws Exception {
        BaseChatActivity chat = (BaseChatActivity) ChatTest.openChatWithBob(Robolectric.buildActivity(MainActivity.class).setup().get());
        shadowOf(BriviRioApplication.getInstance()).grantPermissions(android.Manifest.permission.CAMERA,
                android.Manifest.permission.READ_EXTERNAL_STORAGE, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);

        sendLoop(chat);
        // The wait ends once Bob has received or read exactly one video. That proves the loop
        // arrived before the cut video is sent, so the later count of 2 refers to the cut one.
        Accounts.waitFor(() -> delivered(com.brivirio.messenger.common.db.AttachmentType.VIDEO) == 1);
        sBob.call("rowShown", "VIDEO", "MemberContinuousVideoViewHolder");

        // the attach menu's video: the camera records two seconds, which the device's player reads; Alice cuts at half
        chat.onVideoViewClick();
        recordWithTheCamera(chat);
        ShadowActivity.IntentForResult cutting = shadowOf(chat).getNextStartedActivityForResult();
        Activity cut = Robolectric.buildActivity(com.brivirio.messenger.module.video.VideoCutActivity.class, cutting.intent).setup().get();
        android.media.MediaPlayer player = new android.media.MediaPlayer();
        // This is a separate MediaPlayer on the recorded URI. Its shadow's duration is set from
        // MediaUtil because Robolectric's player carries no duration of its own.
        player.setDataSource(cut, cutting.intent.getParcelableExtra("arg_key_video_uri"));
        player.prepare();
        shadowOf(player).getMediaInfo().duration = com.brivirio.messenger.utils.MediaUtil.getDuration(cut, cutting.intent.getParcelableExtra("arg_key_video_uri"));
        ViewGroup timeLine = cut.findViewById(R.id.timeLine);
        // The timeline's VideoView gets its prepared callback with that player, as if it had
        // loaded the recording, so the cut screen can read the video's length.
        shadowOf((android.widget.VideoView) timeLine.getChildAt(0)).getOnPreparedListener().onPrepared(player);
        ((android.widget.SeekBar) timeLine.getChildAt(3)).setProgress(1000);
        // The cut screen's OK button is found by the platform's localised "OK" text.
        ChatTest.findText(cut.getWindow().getDecorView(), cut.getString(android.R.string.ok)).performClick();
        Accounts.waitFor(cut::isFinishing);
        shadowOf(chat).receiveResult(cutting.intent, shadowOf(cut).getResultCode(), shadowOf(cut).getResultIntent());
        // The wait ends once two videos are delivered. The newest message by id, checked next, is
        // then the cut video, and its length must be 1000 ms give or take 100.
        Accounts.waitFor(() -> delivered(com.brivirio.messenger.common.db.AttachmentType.VIDEO) == 2);
        // it reaches Bob as an MP4 of the second kept
        assertEquals(1000, length(BriviRioApplication.getInstance().getCoreService().getDaoSession().getMessageDao().queryBuilder()
                .orderDesc(com.brivirio.messenger.common.db.dao.MessageDao.Properties.Id).limit(1).unique().getAttachmentPayload()), 100);
        // The cut video must show in Bob's chat with the ordinary video view holder, unlike the
        // loop's.
        sBob.call("rowShown", "VIDEO", "MemberVideoViewHolder");
    }

    @Test
    public void picturesSentTogetherOpenInBobsGroupAndViewer() throws Exception {
        BaseChatActivity chat = (BaseChatActivity) ChatTest.openChatWithBob(Robolectric.buildActivity(MainActivity.class).setup().get());
        shadowOf(BriviRioApplication.getInstance()).grantPermissions(android.Manifest.permission.READ_EXTERNAL_STORAGE,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ((android.widget.EditText) chat.findViewById(R.id.chatMessage)).setText("Pictures of the trip");
        // A text message goes first, and Bob's confirmation of it comes before any picture is
        // shared.
        chat.findViewById(R.id.chatMessageSentButton).performClick();
        sBob.call("message", "Pictures of the trip");

        // another app shares four pictures (a chat shows four or more in a row as a group) into the chat; they go
        // through the image editor together
        java.util.ArrayList<android.net.Uri> pictures = new java.util.ArrayList<>();
        // Four PNGs are made, the fewest that a chat shows as a group.
        for (int i = 0; i < 4; i++) {
            pictures.add(SystemEntryTest.png("picture" + i + ".png"));
        }
        Activity main = SystemEntryTest.share(new Intent(Intent.ACTION_SEND_MULTIPLE).setType("image/png")
                .putParcelableArrayListExtra(Intent.EXTRA_STREAM, pictures));
        // The share opens the main screen, which starts the image editor with all four pictures.
        ShadowActivity.IntentForResult edit = shadowOf(main).getNextStartedActivityForResult();
        Activity editor = Robolectric.buildActivity(com.brivirio.messenger.module.gallery.edit.SelectionEditActivity.class, edit.intent).setup().get();
        editor.findViewById(R.id.sendCircle).performClick();
        Accounts.waitFor(editor::isFinishing);
        shadowOf(main).receiveResult(edit.intent, shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
        // The wait ends when four IMAGE messages are received or read on Bob's side.
        Accounts.waitFor(() -> delivered(com.brivirio.messenger.common.db.AttachmentType.IMAGE) == 4);

        // Bob taps the group in his chat: its pictures are listed; one opens in the media viewer
        assertTrue(sBob.call("open", "IMAGE", "MemberGroupedImageMessageViewHolder", "image1").startsWith("GroupedImagesListActivity\t"));
        // The viewer reports its page as N/4, so the opened picture must be one of the four that
        // were sent.
        assertTrue(sBob.call("openIn", "MemberImageViewHolder", "messageArea").matches("MediaViewerActivity\t[1-4]/4"));
    }

    /** The attach menu's video loop: the camera records, its preview (VidRecActivity) sends it. */
    private static void sendLoop(BaseChatActivity chat) {
        // The loop button starts the device's video capture; once recorded, the chat starts
        // VidRecActivity as a preview.
        chat.onGifRecViewClick();
        recordWithTheCamera(chat);
        ShadowActivity.IntentForResult preview = shadowOf(chat).getNextStartedActivityForResult();
        Activity vidRec = Robolectric.buildActivity(com.brivirio.messenger.module.gifrec.VidRecActivity.class, preview.intent).setup().get();
        // The preview's send button sets its result, which the chat receives and then sends the
        // loop.
        vidRec.findViewById(R.id.sendButton).performClick();
        shadowOf(chat).receiveResult(preview.intent, shadowOf(vidRec).getResultCode(), shadowOf(vidRec).getResultIntent());
    }

    @Test
    public void videosFromAliceOpenInBobsViewers() throws Exception {
        BaseChatActivity chat = (BaseChatActivity) ChatTest.openChatWithBob(Robolectric.buildActivity(MainActivity.class).setup().get());
        shadowOf(BriviRioApplication.getInstance()).grantPermissions(android.Manifest.permission.CAMERA,
                android.Manifest.permission.READ_EXTERNAL_STORAGE, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // eleven videos: one more than the chat info's media shows before its "all" entry
        java.util.ArrayList<android.net.Uri> videos = new java.util.ArrayList<>();
        // Each file holds a two-second recording in the chat's cache directory and is shared as a
        // file URI.
        for (int i = 0; i < 11; i++) {
            File file = new File(chat.getCacheDir(), "video" + i + ".mp4");
            host.media.Recordings.writeVideo(file, 2);
            videos.add(android.net.Uri.fromFile(file));
        }
        // The loop goes first, so the twelve delivered videos are the loop plus the eleven shared
        // ones.
        sendLoop(chat);
        SystemEntryTest.share(new Intent(Intent.ACTION_SEND_MULTIPLE).setType("video/mp4").putParcelableArrayListExtra(Intent.EXTRA_STREAM, videos));
        Accounts.waitFor(() -> delivered(com.brivirio.messenger.common.db.AttachmentType.VIDEO) == 12);

        // Bob taps a video: it downloads, then opens among the chat's media, and plays from there
        assertTrue(sBob.call("open", "VIDEO", "MemberVideoViewHolder").matches("MediaViewerActivity\t\\d+/12"));
        // Opening the page in the viewer must start the video player.
        assertTrue(sBob.call("openPage").startsWith("VideoPlayerActivity\t"));
        // the chat info's media: all its videos
        assertEquals("AttachmentsListActivity\t" + chat.getString(R.string.media_type_videos), sBob.call("chatMedia", chat.getString(R.string.all_videos)));
        // the loop plays in a viewer of its own
        assertTrue(sBob.call("open", "VIDEO", "MemberContinuousVideoViewHolder").startsWith("ContinuousVideoViewerActivity\t"));
    }

    /** The device's camera app, as the chat starts it, records a video and hands it back. */
    private static void recordWithTheCamera(Activity chat) {
        // The caller must have tapped a video button first, so the next started intent is the
        // capture; anything else fails the assert.
        ShadowActivity.IntentForResult capture = shadowOf(chat).getNextStartedActivityForResult();
        assertEquals(android.provider.MediaStore.ACTION_VIDEO_CAPTURE, capture.intent.getAction());
        Activity camera = Robolectric.buildActivity(host.media.VideoCaptureActivity.class, new Intent(capture.intent)).setup().get();
        // The camera's Record button sets its result, which is handed back to the chat, and the
        // chat then starts the next screen.
        ChatTest.findText(camera.getWindow().getDecorView(), "Record").performClick();
        shadowOf(chat).receiveResult(capture.intent, shadowOf(camera).getResultCode(), shadowOf(camera).getResultIntent());
    }

    /** Taps this view of the row of this kind (scrolled back to) every two seconds until the screen starts another. */
    static Intent tapUntilOpened(Activity screen, String holder, int view) throws InterruptedException {
        // One-element arrays hold the state the lambda changes, because captured locals must be
        // effectively final.
        Intent[] started = new Intent[1];
        long[] tapped = {0};
        Accounts.waitFor(() -> {
            // This runs on each check of the wait. With no shown row of that holder class, every
            // list scrolls back half a screen and the wait goes on, because scroll always returns
            // false.
            View row = row(screen.getWindow().getDecorView(), holder);
            if (row == null) {
                return scroll(screen.getWindow().getDecorView(), -1);
            }
            // Taps happen only when the view is shown and at least 2000 ms have passed. tapped
            // starts at 0, so the first shown row is tapped at once, and each later tap waits two
            // seconds.
            if (row.findViewById(view).isShown() && System.currentTimeMillis() - tapped[0] > 2000) {
                row.findViewById(view).performClick();
                tapped[0] = System.currentTimeMillis();
            }
            // The wait ends as soon as the screen has started any activity, and that intent is
            // returned.
            return (started[0] = shadowOf(screen).getNextStartedActivity()) != null;
        });
        return started[0];
    }

    /** The length (ms) in an attachment's payload. */
    private static int length(String payload) {
        // The whole payload is replaced by the digits after "length":, so for example
        // {"type":"RECORD","length":1012} gives 1012. Without that key the text stays as it is,
        // and parseInt throws NumberFormatException.
        return Integer.parseInt(payload.replaceAll(".*\"length\":(\\d+).*", "$1"));
    }

    /** How many of Alice's messages with this attachment type have reached Bob's app. */
    private static long delivered(com.brivirio.messenger.common.db.AttachmentType type) {
        // The statuses are compared as strings, so only RECEIVED and READ count. A null status
        // becomes "null" and matches neither.
        return BriviRioApplication.getInstance().getCoreService().getDaoSession().getMessageDao().queryBuilder()
                .where(com.brivirio.messenger.common.db.dao.MessageDao.Properties.AttachmentType.eq(type.getValue())).list().stream()
                .filter(m -> "RECEIVED".equals(String.valueOf(m.getStatus())) || "READ".equals(String.valueOf(m.getStatus()))).count();
    }

    /** The shown row of a list whose view holder is of this class. */
    static View row(View view, String holder) {
        // The search is depth first. A list's direct children are matched by the simple class name
        // of their view holder and the first shown one wins; because a RecyclerView is also a
        // ViewGroup, its children are searched again below.
        if (view instanceof RecyclerView) {
            RecyclerView list = (RecyclerView) view;
            for (int i = 0; i < list.getChildCount(); i++) {
                View child = list.getChildAt(i);
                if (child.isShown() && list.getChildViewHolder(child).getClass().getSimpleName().equals(holder)) {
                    return child;
                }
            }
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = row(((ViewGroup) view).getChildAt(i), holder);
                if (found != null) {
                    return found;
                }
            }
        }
        // Returns null when no shown row of that holder class is under the view.
        return null;
    }

    /** Scrolls each list under the view by half its size, on (1) or back (-1); false, to go on waiting. */
    static boolean scroll(View view, int direction) {
        // A list scrolls on both axes by half its size times direction. For example, a 1080x1920
        // list with -1 calls scrollBy(-540, -960), and RecyclerView ignores an axis its layout
        // can't scroll. Lists nested inside a list are not reached.
        if (view instanceof RecyclerView) {
            view.scrollBy(direction * view.getWidth() / 2, direction * view.getHeight() / 2);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                scroll(((ViewGroup) view).getChildAt(i), direction);
            }
        }
        return false;
    }

    // Returns the first ViewPager found depth first, in child order, or null if there is none. A
    // pager is returned as it is, without searching inside it.
    static androidx.viewpager.widget.ViewPager pager(View view) {
        if (view instanceof androidx.viewpager.widget.ViewPager) {
            return (androidx.viewpager.widget.ViewPager) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                androidx.viewpager.widget.ViewPager found = pager(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The texts that the view shows. */
    static String texts(View view) {
        // isShown also checks the view's ancestors. A shown TextView, including an EditText or a
        // Button, adds its text and a newline, while a hidden one adds nothing, and view groups
        // join their children's texts in child order.
        if (view instanceof TextView && view.isShown()) {
            return ((TextView) view).getText() + "\n";
        }
        StringBuilder texts = new StringBuilder();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.append(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts.toString();
    }
}
