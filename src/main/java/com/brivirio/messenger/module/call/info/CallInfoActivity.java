/*
 * Shows the call history of the contact from a CallPair: a header with the contact's name and
 * avatar, then a list of calls grouped under date headings. startFor passes the CallPair in the
 * intent. onCreate reads the pair's main call and its duplicates, sorts them newest first, and
 * inserts CallHeader items wherever DateTimeUtils.checkTimestampInRange reports a start outside
 * the previous call's range. It then gives the mixed list to CallInfoAdapter. The headset button
 * starts a new call to the same contact, and the message menu action opens a chat with that
 * contact.
 */
package com.brivirio.messenger.module.call.info;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.brivirio.messenger.BriviRioApplication;
import com.brivirio.messenger.R;
import com.brivirio.messenger.common.db.Call;
import com.brivirio.messenger.common.db.Contact;
import com.brivirio.messenger.common.ext.ImageLoadingListenerAdapter;
import com.brivirio.messenger.common.ext.ImageSize;
import com.brivirio.messenger.common.ui.BrivirioImageView;
import com.brivirio.messenger.common.ui.base.BaseActivity;
import com.brivirio.messenger.core.CallPair;
import com.brivirio.messenger.module.chat.BaseChatActivity;
import com.brivirio.messenger.utils.AvatarUtils;
import com.brivirio.messenger.utils.ContactsUtil;
import com.brivirio.messenger.utils.DateTimeUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

public class CallInfoActivity extends BaseActivity {

    private static final String ARG_KEY_CALL_PAIR = "ARG_KEY_CALL_PAIR";

    @Bind(R.id.recyclerView)
    RecyclerView mRecyclerView;

    @Bind(R.id.avatar)
    BrivirioImageView mAvatar;

    @Bind(R.id.contactShortName)
    TextView mContactShortName;

    @Bind(R.id.name)
    TextView mName;

    private CallPair mCallPair;
    private Contact mContact;
    private CallInfoAdapter mAdapter;

    /**
     * The CallPair travels as a Serializable extra and is read back under the same key in
     * onCreate.
     */
    public static void startFor(Context context, CallPair callPair) {
        Intent intent = new Intent(context, CallInfoActivity.class);
        intent.putExtra(ARG_KEY_CALL_PAIR, callPair);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_call_info);
        ButterKnife.bind(this);

        initActionBar(true);
        setTitle(R.string.call_info);

        // Reads the extra set by startFor. The contact that is shown, called and messaged
        // everywhere below comes from the pair's main call.
        mCallPair = (CallPair) getIntent().getSerializableExtra(ARG_KEY_CALL_PAIR);
        mContact = mCallPair.getCall().getContact();

        String avatarUrl = AvatarUtils.getCurrentAvatarUrl(mContact);
        mName.setText(ContactsUtil.getContactName(mContact));
        // The placeholder color and the initials show first. The image loader later hides the
        // initials on success, or restores the color and shows the initials on failure.
        mAvatar.setImageResource(R.color.colorPrimaryDark);
        mContactShortName.setText(ContactsUtil.extractAvatarName(mContact));

        if (avatarUrl != null) {
            BriviRioApplication.getImageLoader()
                    .displayImage(avatarUrl, mAvatar, false, new ImageLoadingListenerAdapter() {
                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                    super.onLoadingComplete(imageUri, view, loadedImage);
                    mContactShortName.setVisibility(View.GONE);
                }

                @Override
                public void onLoadingFailed(String imageUri, View view) {
                    super.onLoadingFailed(imageUri, view);
                    mAvatar.setImageResource(R.color.colorPrimaryDark);
                    mContactShortName.setVisibility(View.VISIBLE);
                    logger.debug("loading failed {}", mContact.getName());
                }
            }, new ImageSize(128, 128));
        } else {
            // Without an avatar URL, the initials stay visible over the placeholder color.
            mContactShortName.setVisibility(View.VISIBLE);
        }

        mAdapter = new CallInfoAdapter(new ArrayList<>());
        mRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        mRecyclerView.setAdapter(mAdapter);

        // The main call and all its duplicates go into one list so that they sort and group
        // together.
        List<Call> callList = new ArrayList<>();
        callList.add(mCallPair.getCall());
        callList.addAll(mCallPair.getDuplicates());

        // newest calls first
        Collections.sort(callList, new Comparator<Call>() {
            @Override
            public int compare(Call lhs, Call rhs) {
                if (rhs.getStart() == null) return 0;
                // Comparing rhs to lhs gives descending start times; for example, starts at 10 s
                // and 20 s are ordered 20 s, then 10 s.
                return rhs.getStart().compareTo(lhs.getStart());
            }
        });

        // Holds the previous call's start in seconds; it is 0 before the first call.
        long lastSectionTimestamp = 0;

        List<Object> items = new ArrayList<>();

        for (Call call : callList) {
            // Milliseconds are reduced to whole seconds; for example, 90,500 ms becomes 90.
            long currTimestamp = call.getStart().getTime() / 1000;

            // A heading goes in before a call whenever its start is out of range of the previous
            // call's start, so calls within the same range share one heading.
            if (!DateTimeUtils.checkTimestampInRange(lastSectionTimestamp, currTimestamp)) {
                Date date = call.getStart();
                // Today and yesterday get their own labels; older dates use a day, full month name
                // and year pattern.
                String formatDate = DateTimeUtils.isToday(date) ? getString(R.string.today) :
                        DateTimeUtils.isYesterday(date) ? getString(R.string.yesterday) :
                                DateTimeUtils.dateToString(date, "d. MMMM yyyy");

                items.add(new CallHeader(formatDate));
            }

            items.add(call);
            lastSectionTimestamp = currTimestamp;
        }

        // Headings and calls reach the adapter as one mixed list, and the adapter tells them apart
        // by class.
        mAdapter.clearAndAddItems(items);
    }

    @OnClick(R.id.headset)
    protected void headSetClick() {
        // Starts a new call to the same contact through the call manager.
        getCoreService().getCallManager().startCallActivityFor(this, mContact);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_call_info, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_message:
                // Opens a chat with the shown contact, built with the application context.
                startActivity(BaseChatActivity.prepareFor(BriviRioApplication.getInstance(), mContact));
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
