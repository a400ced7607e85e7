/*
 * Keeps user tags and their links to messages in the local greenDAO database. Tags are created
 * either from a resource string array (initDefaults) or from free text (addNew). addTag and
 * removeTagMessage insert and delete TagMessage join rows and then re-count the stored rows to
 * keep each tag's count in step. delete and removeTagMessage reset the affected messages' cached
 * tag lists so they reload from the database. The BubbleManager reference is only set once
 * allManagersCreated has run.
 */
package com.brivirio.messenger.core.manager;

import android.text.TextUtils;

import com.brivirio.messenger.R;
import com.brivirio.messenger.common.db.Message;
import com.brivirio.messenger.common.db.Tag;
import com.brivirio.messenger.common.db.TagMessage;
import com.brivirio.messenger.common.db.dao.DaoSession;
import com.brivirio.messenger.common.db.dao.MessageDao;
import com.brivirio.messenger.common.db.dao.TagDao;
import com.brivirio.messenger.common.db.dao.TagMessageDao;
import com.brivirio.messenger.core.CoreService;

import de.greenrobot.dao.query.QueryBuilder;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

public class TagManager extends BaseManager {

    /**
     * addTag skips any message that already carries this many tags, so a message never gains a
     * fourth tag through it.
     */
    private static final int MAX_TAG_COUNT_PER_MESSAGE = 3;

    private TagDao mTagDao;
    private TagMessageDao mTagMessageDao;

    private BubbleManager mBubbleManager;

    public TagManager(CoreService coreService) {
        super(coreService);
        DaoSession daoSession = getDaoSession();
        mTagDao = daoSession.getTagDao();
        mTagMessageDao = daoSession.getTagMessageDao();
    }

    /**
     * Sibling managers are fetched here rather than in the constructor because they may not exist
     * yet when this manager is built; isBubbleExistsFor fails before this runs.
     */
    @Override
    public void allManagersCreated() {
        mBubbleManager = mCoreService.getBubbleManager();
    }

    /**
     * Each default tag receives its position in the string array as its last constructor argument,
     * while addNew passes -1 there; updateLanguageText reads that value back to find the
     * translated string.
     */
    public void initDefaults() {
        final String[] tags = getContext().getResources().getStringArray(R.array.default_tags);
        for (int i = 0, tagsSize = tags.length; i < tagsSize; i++) {
            mTagDao.insert(new Tag(null, tags[i], 0L, i));
        }
    }

    /**
     * Counts stored tags whose text equals the argument exactly, so it is true when one or more
     * match.
     */
    public boolean hasTag(String tag) {
        return mTagDao.queryBuilder().where(TagDao.Properties.Text.eq(tag)).buildCount().count() != 0;
    }


    public Tag addNew(final String tag) {
        Tag result = new Tag(null, tag, 0L, -1);
        mTagDao.insert(result);
        return result;
    }

    /**
     * After a locale change, re-reads the string array and rewrites the text of every tag whose
     * locale index is not -1. For example, a tag stored with index 2 takes the third string of the
     * new array; tags from addNew keep their typed text.
     */
    public void updateLanguageText() {
        List<Tag> tags = mTagDao.queryBuilder().where(TagDao.Properties.LocaleResId.notEq(-1)).list();
        final String[] tagStrings = getContext().getResources().getStringArray(R.array.default_tags);

        for (Tag tag : tags) {
            if (tag.getLocaleResId() != -1) {
                tag.setText(tagStrings[tag.getLocaleResId()]);
                mTagDao.update(tag);
            }
        }
    }

    /**
     * The join rows are read before anything is deleted, because the loop below still needs them
     * to reach their messages once the rows and the tag are gone.
     */
    public void delete(Tag tag) {
        List<TagMessage> tagMessageList = tag.getTagMessageList();
        mTagMessageDao.deleteInTx(tagMessageList);
        mTagDao.delete(tag);
        for (TagMessage tagMessage : tagMessageList) {
            tagMessage.getMessage().resetTagMessageList();
        }
    }

    public List<Tag> loadTags() {
        return mTagDao.loadAll();
    }

    public boolean noTags() {
        return mTagDao.queryBuilder().buildCount().count() == 0;
    }

    /**
     * Tags each message at most once. A count query on (message, tag) blocks duplicates, and
     * in-memory lists on both sides are updated along with the database.
     */
    public void addTag(List<Message> messages, Tag tag) {
        for (Message message : messages) {
            if (message.getTagMessageList().size() >= MAX_TAG_COUNT_PER_MESSAGE) {
                continue;
            }

            boolean insert = mTagMessageDao.queryBuilder().
                    where(TagMessageDao.Properties.MessageId.eq(message.getId()),
                            TagMessageDao.Properties.TagId.eq(tag.getId())).count()
                    <= 0;
            if (insert) {
                TagMessage tagMessage = new TagMessage();
                tagMessage.setTag(tag);
                tagMessage.setMessage(message);
                message.getTagMessageList().add(tagMessage);
                tag.getTagMessageList().add(tagMessage);
                mTagMessageDao.insert(tagMessage);

                // The count is re-read from the database after each insert instead of being
                // incremented, so it matches the stored rows even if the cached list is stale.
                tag.setCount(mTagMessageDao.queryBuilder().where(TagMessageDao.Properties.TagId.eq(tag.getId())).count());
                mTagDao.update(tag);

            }

        }
    }

    /**
     * A tag linked by several of the rows appears once per row in the list and is simply recounted
     * each time. The counts are computed after deleteInTx, so they reflect only the rows that
     * remain.
     */
    public void removeTagMessage(List<TagMessage> tagMessages) {
        List<Tag> tags = new ArrayList<>();
        for (TagMessage tagMessage : tagMessages) {
            tagMessage.getMessage().resetTagMessageList();
            tags.add(tagMessage.getTag());
        }
        mTagMessageDao.deleteInTx(tagMessages);
        for (Tag tag : tags) {
            tag.setCount(mTagMessageDao.queryBuilder().where(TagMessageDao.Properties.TagId.eq(tag.getId())).count());
        }
        mTagDao.updateInTx(tags);
    }

    public boolean isBubbleExistsFor(long messageId) {
        return mBubbleManager.isExistsBubble(messageId);
    }

    /**
     * Returns the join rows for one tag. A non-empty filter is trimmed and wrapped in SQL LIKE
     * wildcards, so " hi " becomes "%hi%". The query then joins Message on MessageId and matches
     * the filter anywhere in the message text.
     */
    public List<TagMessage> findByTagId(final String filter, Long tagId) {
        QueryBuilder<TagMessage> result = mTagMessageDao.queryBuilder()
                .where(TagMessageDao.Properties.TagId.eq(tagId.longValue()));
        if (!TextUtils.isEmpty(filter)) {
            final String filterBy = MessageFormat.format("%{0}%", filter.trim());
            result.join(TagMessageDao.Properties.MessageId, Message.class).where(MessageDao.Properties.Text.like(filterBy));
        }
        return result.list();
    }


}
