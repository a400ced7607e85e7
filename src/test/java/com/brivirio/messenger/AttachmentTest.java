package com.brivirio.messenger;

import android.app.Activity;
import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.os.Environment;
import android.provider.ContactsContract;

import com.brivirio.messenger.core.CoreService;
import com.brivirio.messenger.module.attach.ContactAttachActivity;
import com.brivirio.messenger.module.attach.file.FilePickerActivity;
import com.brivirio.messenger.module.chat.BaseChatActivity;
import com.brivirio.messenger.module.main.MainActivity;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Attachments sent from a chat's attach menu reach Bob ({@link Peer}) and open on his side. */
@RunWith(RobolectricTestRunner.class)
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
}
