/*
 * Holds one bubble's stored state and lazily resolves its relations through a greenDAO session: a
 * parent bubble by parentId, child bubbles, member rows and messages. The session and its DAO sit
 * in transient fields, so a freshly built or deserialized instance is detached. Until
 * __setDaoSession gets a non-null session, any relation access that needs a query throws
 * DaoException, and so do delete, update and refresh. The parent is cached against the key it was
 * loaded for, while each list stays cached until its reset method clears it. Writes to these
 * caches take the instance lock.
 */
package com.brivirio.messenger.common.db;

import com.brivirio.messenger.common.db.dao.BubbleDao;
import com.brivirio.messenger.common.db.dao.DaoSession;

import de.greenrobot.dao.DaoException;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

public class Bubble implements Serializable {

    /**
     * Primary key; getChildren, getBubbleMemberList and getMessageList pass it to their queries,
     * so it should be set before any of those lists is first read.
     */
    private Long id;

    private String jid;

    private String archivedJid;

    private Long archivedId;

    private String archivedParentName;

    private String jidCreator;

    private String name;

    private String shortName;

    private Date created;

    private Date archived;

    /**
     * This and the other Boolean and numeric fields are wrappers, so a value never set stays null
     * and unboxing it throws NullPointerException.
     */
    private Boolean isArchived;

    private String avatarUrl;

    private Boolean isLeft;

    private Boolean isMuted;

    private Long lastReceiveTime;

    private Long lastSendTime;

    private Integer unreadCount;

    private String sound;

    private Integer color;

    private Boolean isJoined;

    private Boolean isHidden;

    private Boolean isNeedDecide;

    private Integer position;

    private Integer freePosition;

    private BubbleType type;

    /**
     * Foreign key to another Bubble. getParent compares it with parent__resolvedKey, so changing
     * it through setParentId makes the next getParent load the new parent.
     */
    private Long parentId;

    private Long fixIndex;

    private String wallpaper;

    private Boolean isExcludeMute;

    private String key;

    /**
     * Cached parent object, valid only while parent__resolvedKey equals parentId.
     */
    private Bubble parent;

    /**
     * The parentId value the cached parent belongs to. Null counts as unresolved, so getParent
     * queries whenever this is null.
     */
    private Long parent__resolvedKey;

    /**
     * Lazy cache of bubbles that name this one as their parent, filled by getChildren and cleared
     * by resetChildren.
     */
    private List<Bubble> children;

    /**
     * Lazy cache of member rows keyed by this bubble's id, filled by getBubbleMemberList and
     * cleared by resetBubbleMemberList.
     */
    private List<BubbleMember> bubbleMemberList;

    /**
     * Lazy cache of messages keyed by this bubble's id, filled by getMessageList and cleared by
     * resetMessageList.
     */
    private List<Message> messageList;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getJid() {
        return jid;
    }

    public void setJid(String jid) {
        this.jid = jid;
    }

    public String getArchivedJid() {
        return archivedJid;
    }

    public void setArchivedJid(String archivedJid) {
        this.archivedJid = archivedJid;
    }

    public Long getArchivedId() {
        return archivedId;
    }

    public void setArchivedId(Long archivedId) {
        this.archivedId = archivedId;
    }

    public String getArchivedParentName() {
        return archivedParentName;
    }

    public void setArchivedParentName(String archivedParentName) {
        this.archivedParentName = archivedParentName;
    }

    public String getJidCreator() {
        return jidCreator;
    }

    public void setJidCreator(String jidCreator) {
        this.jidCreator = jidCreator;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getShortName() {
        return shortName;
    }

    public void setShortName(String shortName) {
        this.shortName = shortName;
    }

    public Date getCreated() {
        return created;
    }

    public void setCreated(Date created) {
        this.created = created;
    }

    public Date getArchived() {
        return archived;
    }

    public void setArchived(Date archived) {
        this.archived = archived;
    }

    public Boolean getIsArchived() {
        return isArchived;
    }

    public void setIsArchived(Boolean isArchived) {
        this.isArchived = isArchived;
    }

    public String getAvatarUrl() {
        return avatarUrl;
    }

    public void setAvatarUrl(String avatarUrl) {
        this.avatarUrl = avatarUrl;
    }

    public Boolean getIsLeft() {
        return isLeft;
    }

    public void setIsLeft(Boolean isLeft) {
        this.isLeft = isLeft;
    }

    public Boolean getIsMuted() {
        return isMuted;
    }

    public void setIsMuted(Boolean isMuted) {
        this.isMuted = isMuted;
    }

    public Long getLastReceiveTime() {
        return lastReceiveTime;
    }

    public void setLastReceiveTime(Long lastReceiveTime) {
        this.lastReceiveTime = lastReceiveTime;
    }

    public Long getLastSendTime() {
        return lastSendTime;
    }

    public void setLastSendTime(Long lastSendTime) {
        this.lastSendTime = lastSendTime;
    }

    public Integer getUnreadCount() {
        return unreadCount;
    }

    public void setUnreadCount(Integer unreadCount) {
        this.unreadCount = unreadCount;
    }

    public String getSound() {
        return sound;
    }

    public void setSound(String sound) {
        this.sound = sound;
    }

    public Integer getColor() {
        return color;
    }

    public void setColor(Integer color) {
        this.color = color;
    }

    public Boolean getIsJoined() {
        return isJoined;
    }

    public void setIsJoined(Boolean isJoined) {
        this.isJoined = isJoined;
    }

    public Boolean getIsHidden() {
        return isHidden;
    }

    public void setIsHidden(Boolean isHidden) {
        this.isHidden = isHidden;
    }

    public Boolean getIsNeedDecide() {
        return isNeedDecide;
    }

    public void setIsNeedDecide(Boolean isNeedDecide) {
        this.isNeedDecide = isNeedDecide;
    }

    public Integer getPosition() {
        return position;
    }

    public void setPosition(Integer position) {
        this.position = position;
    }

    public Integer getFreePosition() {
        return freePosition;
    }

    public void setFreePosition(Integer freePosition) {
        this.freePosition = freePosition;
    }

    public BubbleType getType() {
        return type;
    }

    public void setType(BubbleType type) {
        this.type = type;
    }

    public Long getParentId() {
        return parentId;
    }

    public void setParentId(Long parentId) {
        this.parentId = parentId;
    }

    public Long getFixIndex() {
        return fixIndex;
    }

    public void setFixIndex(Long fixIndex) {
        this.fixIndex = fixIndex;
    }

    public String getWallpaper() {
        return wallpaper;
    }

    public void setWallpaper(String wallpaper) {
        this.wallpaper = wallpaper;
    }

    public Boolean getIsExcludeMute() {
        return isExcludeMute;
    }

    public void setIsExcludeMute(Boolean isExcludeMute) {
        this.isExcludeMute = isExcludeMute;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    /**
     * Transient, so serialization drops the session and a deserialized Bubble must be reattached.
     * The relation caches above are not transient, so they are serialized with whatever they hold
     * at that moment.
     */
    private transient DaoSession daoSession;

    /**
     * Derived from daoSession in __setDaoSession. Null means detached, which delete, update and
     * refresh check before acting.
     */
    private transient BubbleDao myDao;

    /**
     * Sets every column field but leaves the session and relation caches empty, so the instance
     * starts detached and the first relation read queries. Arguments are positional, so reordering
     * parameters would silently swap same-typed fields such as the many Boolean flags.
     */
    public Bubble(Long id, String jid, String archivedJid, Long archivedId, String archivedParentName, String jidCreator,
            String name, String shortName, Date created, Date archived, Boolean isArchived, String avatarUrl,
            Boolean isLeft, Boolean isMuted, Long lastReceiveTime, Long lastSendTime, Integer unreadCount, String sound,
            Integer color, Boolean isJoined, Boolean isHidden, Boolean isNeedDecide, Integer position,
            Integer freePosition, BubbleType type, Long parentId, Long fixIndex, String wallpaper,
            Boolean isExcludeMute, String key) {
        this.id = id;
        this.jid = jid;
        this.archivedJid = archivedJid;
        this.archivedId = archivedId;
        this.archivedParentName = archivedParentName;
        this.jidCreator = jidCreator;
        this.name = name;
        this.shortName = shortName;
        this.created = created;
        this.archived = archived;
        this.isArchived = isArchived;
        this.avatarUrl = avatarUrl;
        this.isLeft = isLeft;
        this.isMuted = isMuted;
        this.lastReceiveTime = lastReceiveTime;
        this.lastSendTime = lastSendTime;
        this.unreadCount = unreadCount;
        this.sound = sound;
        this.color = color;
        this.isJoined = isJoined;
        this.isHidden = isHidden;
        this.isNeedDecide = isNeedDecide;
        this.position = position;
        this.freePosition = freePosition;
        this.type = type;
        this.parentId = parentId;
        this.fixIndex = fixIndex;
        this.wallpaper = wallpaper;
        this.isExcludeMute = isExcludeMute;
        this.key = key;
    }

    /**
     * Leaves every field null, including id, so the to-many queries would run with a null key
     * until an id is set.
     */
    public Bubble() {
    }

    public Bubble(Long id) {
        this.id = id;
    }

    /**
     * Attaches this entity to a DAO session, or detaches it when the session is null.
     */
    public void __setDaoSession(DaoSession daoSession) {
        this.daoSession = daoSession;
        // The DAO always follows the session, so passing null both detaches the relation lookups
        // and disables delete, update and refresh.
        myDao = daoSession != null ? daoSession.getBubbleDao() : null;
    }

    /**
     * To-one relationship, resolved on first access.
     */
    public Bubble getParent() {
        // parentId is read once, so the cache check, the load and the stored key all use the same
        // value even if the field changes meanwhile.
        Long __key = this.parentId;
        // Queries only on a miss. Example: with the parent loaded for key 5, setting parentId to 8
        // makes 5 differ from 8, so parent 8 is loaded. A resolved key of null also forces a
        // query.
        if (parent__resolvedKey == null || !parent__resolvedKey.equals(__key)) {
            final DaoSession daoSession = this.daoSession;
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            BubbleDao targetDao = daoSession.getBubbleDao();
            // The load runs outside the lock, so a slow query does not block setParent or the
            // reset methods.
            Bubble parentNew = targetDao.load(__key);
            // The object and its key are assigned in one locked step, the same lock setParent
            // takes, so the pair changes together.
            synchronized (this) {
                parent = parentNew;
                parent__resolvedKey = __key;
            }
        }
        return parent;
    }

    public void setParent(Bubble parent) {
        synchronized (this) {
            this.parent = parent;
            // Keeps parentId and the resolved key equal, so a following getParent returns this
            // object without a query. For example, setParent(b) with b.getId() equal to 7 gives
            // parentId 7 and resolved key 7. A parent with no id yet leaves parentId null.
            parentId = parent == null ? null : parent.getId();
            parent__resolvedKey = parentId;
        }
    }

    /**
     * To-many relationship, resolved on first access (and after reset).
     * Changes to to-many relations are not persisted, make changes to the target entity.
     */
    public List<Bubble> getChildren() {
        if (children == null) {
            final DaoSession daoSession = this.daoSession;
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            BubbleDao targetDao = daoSession.getBubbleDao();
            // The children are looked up by this bubble's id through BubbleDao, outside the lock,
            // so two threads may both run the query.
            List<Bubble> childrenNew = targetDao._queryBubble_Children(id);
            synchronized (this) {
                // The second check keeps whichever list was stored first, and both callers then
                // return that same list.
                if (children == null) {
                    children = childrenNew;
                }
            }
        }
        return children;
    }

    /**
     * Resets a to-many relationship, making the next get call to query for a fresh result.
     */
    public synchronized void resetChildren() {
        // The next getChildren queries again, so the session must still be attached by then.
        children = null;
    }

    /**
     * To-many relationship, resolved on first access (and after reset).
     * Changes to to-many relations are not persisted, make changes to the target entity.
     */
    public List<BubbleMember> getBubbleMemberList() {
        if (bubbleMemberList == null) {
            final DaoSession daoSession = this.daoSession;
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            // The member rows come from the member DAO keyed by this bubble's id, and the same
            // double check below keeps the first stored list.
            List<BubbleMember> bubbleMemberListNew = daoSession.getBubbleMemberDao()._queryBubble_BubbleMemberList(id);
            synchronized (this) {
                if (bubbleMemberList == null) {
                    bubbleMemberList = bubbleMemberListNew;
                }
            }
        }
        return bubbleMemberList;
    }

    /**
     * Resets a to-many relationship, making the next get call to query for a fresh result.
     */
    public synchronized void resetBubbleMemberList() {
        bubbleMemberList = null;
    }

    /**
     * To-many relationship, resolved on first access (and after reset).
     * Changes to to-many relations are not persisted, make changes to the target entity.
     */
    public List<Message> getMessageList() {
        if (messageList == null) {
            final DaoSession daoSession = this.daoSession;
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            // The messages come from the message DAO keyed by this bubble's id and are cached like
            // the other lists.
            List<Message> messageListNew = daoSession.getMessageDao()._queryBubble_MessageList(id);
            synchronized (this) {
                if (messageList == null) {
                    messageList = messageListNew;
                }
            }
        }
        return messageList;
    }

    /**
     * Resets a to-many relationship, making the next get call to query for a fresh result.
     */
    public synchronized void resetMessageList() {
        messageList = null;
    }

    /**
     * Convenient call for {@link AbstractDao#delete(Object)}.
     * Entity must attached to an entity context.
     */
    public void delete() {
        // delete, update and refresh all act through myDao and share this detached check, so
        // __setDaoSession must have been called with a non-null session first.
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }
        myDao.delete(this);
    }

    /**
     * Convenient call for {@link AbstractDao#update(Object)}.
     * Entity must attached to an entity context.
     */
    public void update() {
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }
        myDao.update(this);
    }

    /**
     * Convenient call for {@link AbstractDao#refresh(Object)}.
     * Entity must attached to an entity context.
     */
    public void refresh() {
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }
        myDao.refresh(this);
    }

}
