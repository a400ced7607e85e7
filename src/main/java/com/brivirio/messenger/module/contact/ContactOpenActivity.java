/*
 * Screen with no UI that opens a chat from a device contacts entry. It reads a phone number from
 * the row the intent's data URI points to. It then looks up the messenger contact with that number
 * and starts a chat with it. The activity finishes on every path.
 */
package com.brivirio.messenger.module.contact;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;

import androidx.annotation.Nullable;

import com.brivirio.messenger.common.db.Contact;
import com.brivirio.messenger.common.ui.base.BaseActivity;
import com.brivirio.messenger.module.chat.BaseChatActivity;

public class ContactOpenActivity extends BaseActivity {

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final Intent intent = getIntent();

        if (intent != null) {
            final Uri data = intent.getData();
            // A null projection returns every column of the row. Only the first row is read, and
            // the cursor is closed whether or not it had a row.
            final Cursor cursor = getContentResolver().query(data, null, null, null, null);

            String phoneNumber = null;
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    phoneNumber = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                }
                cursor.close();
            }

            // No number found, or no messenger contact with that number, means nothing is started
            // and the screen just closes.
            if (phoneNumber != null) {
                final Contact contact = getCoreService().getContactsManager().findByPhone(phoneNumber);

                if (contact != null) {
                    final Intent intentForStart = BaseChatActivity.prepareFor(this, contact);
                    startActivity(intentForStart);
                }
            }
        }

        // Runs on every path, including a missing intent, so this activity never stays on the back
        // stack.
        finish();

    }

}
