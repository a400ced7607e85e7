/*
 * Shows all avatars of one contact, loaded by the id in the start intent, in a RecyclerView, and
 * opens a viewer when one is tapped. While started, it listens on the event bus. An update for the
 * same contact refreshes the contact and rebuilds the list. A tap passes on the contact id, the
 * URL hash used as the thumbnail's transition name, the avatar and the tapped view.
 */
package com.brivirio.messenger.module.contact.avatar;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.brivirio.messenger.R;
import com.brivirio.messenger.common.db.Contact;
import com.brivirio.messenger.common.ui.base.BaseActivity;
import com.brivirio.messenger.core.event.contact.ContactUpdateEvent;
import com.brivirio.messenger.module.profile.ProfileAvatar;
import com.brivirio.messenger.utils.AvatarUtils;

import java.util.List;

public class ContactAvatarsActivity extends BaseActivity implements OnContactAvatarClick {

  private static final String ARG_KEY_CONTACT_ID = "arg_key_contact_id";

  /**
   * Stores the contact id under the key that onCreate reads back.
   */
  public static Intent prepareFor(Context context, long contactId) {
    Intent intent = new Intent(context, ContactAvatarsActivity.class);
    intent.putExtra(ARG_KEY_CONTACT_ID, contactId);
    return intent;
  }

  @Bind(R.id.recyclerView) protected RecyclerView mRecyclerView;

  private Contact mContact;

  public void onEventMainThread(ContactUpdateEvent event) {
    // Only updates for the shown contact matter. The refresh runs before init so the rebuilt list
    // reflects the refreshed contact.
    if (event.getData().getId().equals(mContact.getId())) {
      getCoreService().getContactsManager().refresh(mContact);
      init();
    }
  }

  @Override protected void onCreate(@Nullable Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_contact_avatars);
    ButterKnife.bind(this);
    initActionBar(true);
    setTitle(R.string.profile_gallery);
    // If the extra is missing, the id falls back to 0.
    long contactId = getIntent().getLongExtra(ARG_KEY_CONTACT_ID, 0);
    mContact = getCoreService().getContactsManager().load(contactId);
    init();
  }

  /**
   * Each call sets a new adapter in place of the old one and attaches this activity as its tap
   * listener again.
   */
  private void init() {
    List<ProfileAvatar> profileAvatars = AvatarUtils.getAvatars(mContact);
    ContactAvatarAdapter adapter = new ContactAvatarAdapter(profileAvatars);
    adapter.setOnContactAvatarClick(this);
    mRecyclerView.setAdapter(adapter);
  }

  /**
   * Registering in onStart and unregistering in onStop limits contact updates to the time the
   * activity is started.
   */
  @Override public void onStart() {
    super.onStart();
    getCoreService().getEventBus().register(this);
  }

  @Override protected void onStop() {
    getCoreService().getEventBus().unregister(this);
    super.onStop();
  }

  @Override public void onContactAvatarClick(ProfileAvatar item, List<View> views) {
    // The hash is recomputed from the same URL, so it matches the thumbnail's transition name.
    ContactAvatarsViewerActivity.startFor(this, mContact.getId(), item.getAvatarUrl().hashCode(), item, views);
  }
}
