/*
 * Drives @-mentions in the chat input. It watches typed text and filters the current bubble's
 * members into a popup list. When a member is picked, it replaces the typed query with a coloured
 * MentionSpan that carries the member's name and hash. replaceNameWithHash turns "@Name" into
 * "@<hash>", and replaceHashWithSpan turns 40-hex hashes back into highlighted names. setBubble
 * must run before typing can produce suggestions, and the click listener calls addSpan with the
 * helper that the adapter hands back.
 */
package com.brivirio.messenger.module.chat.mention;

import android.content.Context;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.EditText;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.ButterKnife;

import com.brivirio.messenger.BriviRioApplication;
import com.brivirio.messenger.LoggerProvider;
import com.brivirio.messenger.R;
import com.brivirio.messenger.common.db.Bubble;
import com.brivirio.messenger.common.db.BubbleMember;
import com.brivirio.messenger.common.db.Contact;
import com.brivirio.messenger.core.manager.ContactsManager;
import com.brivirio.messenger.utils.ContactsUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;

public class MentionHelper {

    private final static Logger logger = LoggerProvider.getLogger(MentionHelper.class.getSimpleName());

    /**
     * Holds the bubble whose members are offered. It is null until setBubble runs, and onUserType
     * offers nothing while it is null.
     */
    private Bubble mBubble;
    private MentionAdapter mAdapter;
    /**
     * Container that is shown and hidden as the suggestion popup. It must hold
     * members_recycler_view.
     */
    private View mView;
    private RecyclerView mRecyclerView;
    private Context mContext;

    /**
     * Production implementation: [a-fA-F0-9]{40}
     * Debug implementation: [a-fA-F0-9]{32}
     */
    private static final String HASH_PATTERN_PRODUCTION = "[a-fA-F0-9]{40}";
    /**
     * Only the production pattern and length are used, through getHashPattern and getHashLength.
     */
    private static final String HASH_PATTERN_DEBUG = "[a-fA-F0-9]{32}";
    private static final int HASH_LENGTH_PRODUCTION = 40;
    private static final int HASH_LENGTH_DEBUG = 32;

    private static Pattern MENTION_PATTERN = Pattern.compile(getHashPattern());

    public MentionHelper(View v, OnMentionBubbleMemberClick onMentionBubbleMemberClick) {
        mView = v;
        mContext = v.getContext();
        mRecyclerView = (RecyclerView) ButterKnife.findById(v, R.id.members_recycler_view);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(mContext));
        mAdapter = new MentionAdapter(new ArrayList<BubbleMember>(), this);
        mAdapter.setOnMentionBubbleMemberClick(onMentionBubbleMemberClick);
        mRecyclerView.setAdapter(mAdapter);
    }

    public void setBubble(Bubble bubble) {
        mBubble = bubble;
        // Loads every other member into the list and then hides it, so the popup appears only once
        // the user types '@'.
        updateAdapter("");
        hide();
    }

    public void onUserType(Editable editable) {
        // Stale spans are dropped first, so the hasSpanAt checks below see only intact mentions.
        checkSpans(editable);
        if (mBubble != null && editable != null && editable.length() >= 1) {
            // An '@' at the very start opens the popup unless a mention span lies right after it.
            // Everything after the '@' is the query, so "@jo" filters by "jo".
            if (editable.charAt(0) == '@' && !hasSpanAt(editable, 1)) {
                updateAdapter(String.valueOf(editable.subSequence(1, editable.length())));
                show();
                return;
            }

            // Otherwise only an '@' that follows whitespace counts, and the first one found wins.
            // The query is the rest of the text from that '@'; updateAdapter strips the '@' and
            // shows or hides the list itself, so "hi @an" filters by "an".
            for (int i = 1; i < editable.length(); i++) {
                char prevChar = editable.charAt(i - 1);
                if (editable.charAt(i) == '@' && Character.isWhitespace(prevChar) && !hasSpanAt(editable, i)) {
                    updateAdapter(String.valueOf(editable.subSequence(i, editable.length())));
                    return;
                }
            }
        }

        // Reached when there is no bubble, the text is empty, or no '@' qualifies.
        hide();
    }

    private void checkSpans(Editable editable) {
        if (editable == null) return;

        MentionSpan[] spans = editable.getSpans(0, editable.length(), MentionSpan.class);
        if (spans == null || spans.length == 0) return;

        for (MentionSpan span : spans) {
            int start = editable.getSpanStart(span);
            int end = editable.getSpanEnd(span);

            if (end > editable.length()) {
                logger.debug("it will never happen: end {}, length {}", end, editable.length());
                continue;
            }

            if (span.getName() == null) {
                logger.debug("it will never happen: span name == null");
                continue;
            }

            CharSequence subSequence = editable.subSequence(start, end);
            if (!("@" + span.getName()).trim().equals(String.valueOf(subSequence).trim())) {
                editable.removeSpan(span);
            }
        }
    }

    public void addSpan(EditText editText, BubbleMember bubbleMember) {
        Contact contact = bubbleMember.getContact();
        String userHash = contact.getUserHash();
        Editable editable = editText.getText();
        String name = ContactsUtil.getContactName(contact);
        int start = 0;
        // Walks back from the cursor to the nearest '@'. start lands just after it, or stays 0
        // when no '@' is found.
        for (int i = editText.getSelectionStart() - 1; i >= 0; i--) {
            if (editable.charAt(i) == '@') {
                start = i + 1;
                break;
            }
        }
        // With "hi @jo" and the cursor at 6, the '@' is at 3 and start is 4. Deleting "jo" and
        // inserting "John " gives "hi @John ".
        editable.delete(start, editText.getSelectionStart()); // delete the text typed after "@"
        editable.insert(start, name + " ");
        int color = ContextCompat.getColor(mContext, R.color.user_mark);
        MentionSpan span = new MentionSpan(color);
        span.setUserHash(userHash);
        span.setName(name);
        // Steps back onto the '@' so the span covers "@John" (3 to 8) but not the trailing space.
        // EXCLUSIVE_EXCLUSIVE keeps text typed at either edge outside the span.
        start = start - 1;
        editable.setSpan(span, start, start + name.length() + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        hide();
    }

    public void show() {
        mView.setVisibility(View.VISIBLE);
    }

    public void hide() {
        mView.setVisibility(View.GONE);
    }

    private void updateAdapter(String s) {
        // Every '@' is stripped from the query. A lone space means "@ " was typed, so the popup
        // closes.
        String query = s.replaceAll("@", "");

        if (query.equals(" ")) {
            hide();
            return;
        }

        mAdapter.getData().clear();
        List<BubbleMember> bubbleMemberList = new ArrayList<>(mBubble.getBubbleMemberList());
        List<BubbleMember> includeMembers = new ArrayList<>();
        for (BubbleMember bubbleMember : bubbleMemberList) {
            // Members without a contact, and the local user, are never suggested.
            if (bubbleMember.getContact() == null || bubbleMember.getContact().getIsMe()) {
                includeMembers.add(bubbleMember);
            }
        }
        bubbleMemberList.removeAll(includeMembers);
        if (query.length() == 0) {
            mAdapter.getData().addAll(bubbleMemberList);
        } else {
            for (BubbleMember bubbleMember : bubbleMemberList) {
                String contactDisplayName = ContactsUtil.getContactName(bubbleMember.getContact());
                contactDisplayName = contactDisplayName.toLowerCase();
                // Matches a case-insensitive substring of the display name. Members that don't
                // match join the exclusion list removed below.
                if (!contactDisplayName.contains(query.toLowerCase())) {
                    includeMembers.add(bubbleMember);
                }
            }
            bubbleMemberList.removeAll(includeMembers);
            mAdapter.getData().addAll(bubbleMemberList);
        }
        mAdapter.notifyDataSetChanged();
        // A query that matches nobody closes the popup.
        if (mAdapter.getData().isEmpty()) {
            hide();
        } else {
            show();
        }
    }

    private boolean hasSpanAt(Editable editable, int start) {
        // Finds any MentionSpan overlapping the hash-length window from start, so an '@' belonging
        // to an existing mention does not reopen the popup.
        MentionSpan[] spans = editable.getSpans(start, start + getHashLength(), MentionSpan.class);
        return spans != null && spans.length > 0;
    }

    public static String getContactMention(Contact contact) {
        return "@" + ContactsUtil.getContactName(contact);
    }

    /**
     * Colours only the first occurrence of mention. The mention must occur in message, because
     * indexOf is used directly as the span start.
     */
    public static CharSequence makeColoredMention(String message, String mention, int color) {
        int nameIndex = message.indexOf(mention);
        Spannable spannable = new SpannableString(message);
        spannable.setSpan(new ForegroundColorSpan(color), nameIndex,
                nameIndex + mention.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        return spannable;
    }

    public static CharSequence replaceHashWithSpan(Context context, String in) {
        if (in == null) {
            return null;
        }

        Matcher matcher = MENTION_PATTERN.matcher(in);
        List<String> hashList = new ArrayList<>();
        // Collects every hash occurrence, duplicates included.
        while (matcher.find()) {
            String hash = String.valueOf(in.subSequence(matcher.start(), matcher.end()));
            hashList.add(hash);
        }

        List<String> namesList = new ArrayList<>();
        String result = in;
        if (!hashList.isEmpty()) {
            ContactsManager contactsManager = BriviRioApplication.getInstance().getCoreService().getContactsManager();
            for (String hash : hashList) {
                Contact contact = contactsManager.getContactByHash(hash);
                if (contact == null) {
                    continue;
                }

                // The local user is shown by plain name and others by getContactName. Hashes with
                // no known contact stay as raw text.
                String contactDisplayName = contact.getIsMe() ? contact.getName() : ContactsUtil.getContactName(contact);
                // Replaces every occurrence of the hash. quoteReplacement keeps any '$' or '\' in
                // a name literal.
                result = result.replaceAll(hash, Matcher.quoteReplacement(contactDisplayName));
                namesList.add(contactDisplayName);
            }
        }

        Spannable spannable = new SpannableString(result);

        int color = ContextCompat.getColor(context, R.color.user_mark);

        for (String name : namesList) {
            // Only the first occurrence of each name is coloured. Starting one character earlier
            // takes in the '@': "@Ann hi" has the name at 1, giving a span from 0 to 4.
            int start = result.indexOf(name);
            int end = start + name.length();
            spannable.setSpan(new ForegroundColorSpan(color), start == 0 ? 0 : start - 1,
                    end, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        }
        return spannable;
    }

    public static String replaceNameWithHash(Bubble bubble, String text) {
        if (text == null) {
            return null;
        }

        // Text without an '@' cannot hold a mention, so it is returned unchanged.
        if (!text.contains("@")) {
            return text;
        }

        List<BubbleMember> members = new ArrayList<>(bubble.getBubbleMemberList());
        // Longest names are replaced first, so "@Ann Lee" becomes a hash before the shorter "@Ann"
        // can match its prefix and leave " Lee" behind.
        Collections.sort(members, new Comparator<BubbleMember>() {
            @Override
            public int compare(BubbleMember a, BubbleMember b) {
                return nameLength(b) - nameLength(a);
            }
        });
        for (BubbleMember bubbleMember : members) {
            Contact contact = bubbleMember.getContact();
            if (contact == null) {
                continue;
            }
            String contactDisplayName = ContactsUtil.getContactName(contact);
            // Pattern.quote and quoteReplacement make names containing regex characters match and
            // insert literally.
            text = text.replaceAll(Pattern.quote("@" + contactDisplayName),
                    Matcher.quoteReplacement("@" + contact.getUserHash()));
        }

        return text;
    }

    /**
     * Sort key for the comparator above: the display name's length, or 0 when the contact or name
     * is missing.
     */
    private static int nameLength(BubbleMember bubbleMember) {
        Contact contact = bubbleMember.getContact();
        String name = contact == null ? null : ContactsUtil.getContactName(contact);
        return name == null ? 0 : name.length();
    }

    private static String getHashPattern() {
        return HASH_PATTERN_PRODUCTION;
    }

    private static int getHashLength() {
        return HASH_LENGTH_PRODUCTION;
    }
}
