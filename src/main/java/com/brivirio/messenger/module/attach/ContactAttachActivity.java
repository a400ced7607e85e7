/*
 * Lets the user choose which emails and phones of a device contact to send as a message
 * attachment. A caller launches it through prepareFor with a contact URI. onCreate resolves that
 * URI to a ContactForAttach through the contacts manager, and displayContact renders it, with each
 * checkbox writing its state straight into that contact's values. A local avatar is uploaded in
 * the background so the contact can carry a remote URL. Choosing the attach menu action returns
 * the contact in the result intent, which the caller reads with getFrom.
 */
package com.brivirio.messenger.module.attach;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.brivirio.messenger.BriviRioApplication;
import com.brivirio.messenger.R;
import com.brivirio.messenger.common.local.ContactForAttach;
import com.brivirio.messenger.common.local.ContactValueSelection;
import com.brivirio.messenger.common.server.facade.FacadeCallback;
import com.brivirio.messenger.common.server.facade.impl.StringValueResponse;
import com.brivirio.messenger.common.ui.base.BaseActivity;
import com.brivirio.messenger.utils.DrawableUtils;
import com.brivirio.messenger.utils.StringUtils;
import com.brivirio.messenger.utils.StyleUtils;

public class ContactAttachActivity extends BaseActivity {

    /**
     * Extra key for the incoming contact URI.
     */
    private static final String EXTRA_CONTACT_DATA = "extra_contact_data";

    /**
     * Extra key for the returned contact, shared by onOptionsItemSelected and getFrom.
     */
    private static final String EXTRA_CONTACT_FOR_ATTACH = "extra_contact_for_attach";

    @Bind(R.id.avatar)
    protected ImageView mAvatar;

    @Bind(R.id.name)
    protected TextView mName;

    @Bind(R.id.contacts)
    protected LinearLayout mContactsView;

    private LayoutInflater mLayoutInflater;

    /**
     * The checkbox listeners and the avatar upload callback both modify this object, and the same
     * object is returned as the result.
     */
    private ContactForAttach mContact;

    public static Intent prepareFor(Context context, Uri contactUri) {
        Intent intent = new Intent(context, ContactAttachActivity.class);
        intent.putExtra(EXTRA_CONTACT_DATA, contactUri);
        return intent;
    }

    /**
     * Reads the contact that this activity put in its result intent; it returns null when the
     * extra is absent.
     */
    public static ContactForAttach getFrom(Intent data) {
        return (ContactForAttach)data.getSerializableExtra(EXTRA_CONTACT_FOR_ATTACH);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_attach_contact);
        ButterKnife.bind(this);
        initActionBar(true);
        setTitle(R.string.title_send_contact);

        mLayoutInflater = getLayoutInflater();
        Uri contactUri = getIntent().getParcelableExtra(EXTRA_CONTACT_DATA);
        mContact = getCoreService().getContactsManager().getContactByUri(contactUri);
        // displayContact uses mLayoutInflater, so the inflater must be assigned before this call.
        displayContact(mContact);
    }

    private void displayContact(final ContactForAttach contact) {
        mName.setText(contact.getName());
        // Clearing the container first keeps rows from being duplicated if the contact is
        // displayed again.
        mContactsView.removeAllViews();
        String avatarUrl = contact.getAvatar();
        if(StringUtils.isNotBlank(avatarUrl)) {
            BriviRioApplication.getImageLoader().displayImage(avatarUrl, mAvatar);
            // Any avatar that does not begin with "http" is treated as local and uploaded, and a
            // successful upload replaces the avatar with the returned value. A failed upload is
            // only logged, so the avatar stays local and is later dropped in
            // onOptionsItemSelected.
            if(!avatarUrl.startsWith("http")) {
                getCoreService().getContactsManager()
                        .uploadContactAvatar(avatarUrl, new FacadeCallback<StringValueResponse>() {
                            @Override
                            public void onSuccess(StringValueResponse response) {
                                contact.setAvatar(response.getValue());
                            }

                            @Override
                            public void onError(Throwable t) {
                                logger.error("Error while upload contact avatar before send contact " +
                                        "info as message attach", t);
                            }
                        });
            }
        }
        // Each value gets its own row; the checkbox starts at the value's current selection, and
        // toggling it updates that value inside mContact.
        for (final ContactValueSelection contactValue : contact.getContacts()) {
            View v = mLayoutInflater
                    .inflate(R.layout.list_item_contact_check_value, mContactsView, false);
            ImageView contactTypeIcon = (ImageView)v.findViewById(R.id.contactTypeIcon);
            TextView contactValueView = (TextView)v.findViewById(R.id.contactValue);
            CheckBox checkBox = (CheckBox)v.findViewById(R.id.contactValueCheck);
            checkBox.setChecked(contactValue.isSelected());
            checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    contactValue.setIsSelected(isChecked);
                }
            });
            // A type other than EMAIL or PHONE still gets a row and a checkbox, but no icon or
            // text is set.
            switch (contactValue.getType()) {
                case EMAIL:
                    contactTypeIcon.setImageResource(R.drawable.ic_email_normal_vector);
                    contactValueView.setText(contactValue.getValue());
                    break;
                case PHONE:
                    contactTypeIcon.setImageResource(R.drawable.ic_phone_normal_vector);
                    contactValueView.setText(contactValue.getValue());
                    break;
                default:
                    break;
            }
            mContactsView.addView(v);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_attach_contact, menu);

        Drawable drawable = menu.findItem(R.id.action_contact_attach).getIcon();
        // The menu icon is tinted with the menu colour for the current design type.
        DrawableUtils.tint(this, drawable, StyleUtils.getMenuColorRes(getDesignType()));

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_contact_attach:
                String avatarUrl = mContact.getAvatar();
                // If the upload has not finished or has failed, the avatar still does not begin
                // with "http", so it is set to null. A blank avatar is also cleared, so only a
                // remote URL or no avatar is sent.
                if(StringUtils.isBlank(avatarUrl) || !avatarUrl.startsWith("http")) {
                    mContact.setAvatar(null);
                }
                Intent data = new Intent();
                data.putExtra(EXTRA_CONTACT_FOR_ATTACH, mContact);
                // The result carries mContact with its selection flags as the user left them.
                setResult(Activity.RESULT_OK, data);
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
