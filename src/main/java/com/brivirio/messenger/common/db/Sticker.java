/*
 * Holds one STICKER row, with its links, meta text, version and priority, plus a lazily resolved
 * StickerPack. getStickerPack reloads whenever stickerPackId differs from the key it last
 * resolved, and needs the session a DAO sets by __setDaoSession, failing with DaoException
 * otherwise. setStickerPack keeps object, id and resolved key in step. daoSession is transient, so
 * a deserialized sticker cannot resolve its pack until attached again.
 */
package com.brivirio.messenger.common.db;

import com.brivirio.messenger.common.db.dao.DaoSession;
import com.brivirio.messenger.common.db.dao.StickerPackDao;

import de.greenrobot.dao.DaoException;

import java.io.Serializable;

/**
 * Entity mapped to table "STICKER".
 * One sticker of a pack. serverId is the server id; stickerPackId refers to the local row
 * id of the pack.
 */
public class Sticker implements Serializable {

    private Long id;
    private Long serverId;
    private Long stickerPackId;
    private String iconLink;
    private String audioLink;
    private String meta;
    private Integer version;
    private Integer priority;

    /** Used to resolve relations */
    private transient DaoSession daoSession;

    /**
     * Cached pack and the stickerPackId it was loaded for; the pair decides whether getStickerPack
     * must query.
     */
    private StickerPack stickerPack;
    private Long stickerPack__resolvedKey;

    public Sticker() {
    }

    public Sticker(Long id) {
        this.id = id;
    }

    public Sticker(Long id, Long serverId, Long stickerPackId, String iconLink, String audioLink, String meta, Integer version, Integer priority) {
        this.id = id;
        this.serverId = serverId;
        this.stickerPackId = stickerPackId;
        this.iconLink = iconLink;
        this.audioLink = audioLink;
        this.meta = meta;
        this.version = version;
        this.priority = priority;
    }

    /** called by internal mechanisms, do not call yourself. */
    public void __setDaoSession(DaoSession daoSession) {
        this.daoSession = daoSession;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getServerId() {
        return serverId;
    }

    public void setServerId(Long serverId) {
        this.serverId = serverId;
    }

    public Long getStickerPackId() {
        return stickerPackId;
    }

    public void setStickerPackId(Long stickerPackId) {
        this.stickerPackId = stickerPackId;
    }

    public String getIconLink() {
        return iconLink;
    }

    public void setIconLink(String iconLink) {
        this.iconLink = iconLink;
    }

    public String getAudioLink() {
        return audioLink;
    }

    public void setAudioLink(String audioLink) {
        this.audioLink = audioLink;
    }

    public String getMeta() {
        return meta;
    }

    public void setMeta(String meta) {
        this.meta = meta;
    }

    public Integer getVersion() {
        return version;
    }

    public void setVersion(Integer version) {
        this.version = version;
    }

    public Integer getPriority() {
        return priority;
    }

    public void setPriority(Integer priority) {
        this.priority = priority;
    }

    /** To-one relationship, resolved on first access. */
    public StickerPack getStickerPack() {
        Long __key = this.stickerPackId;
        // Example: resolved for pack 2, then setStickerPackId(4) leaves 2 unequal to 4, so the
        // next call loads pack 4; a null resolved key always forces the lookup.
        if (stickerPack__resolvedKey == null || !stickerPack__resolvedKey.equals(__key)) {
            final DaoSession daoSession = this.daoSession;
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            StickerPackDao targetDao = daoSession.getStickerPackDao();
            // Loaded outside the lock so the database call does not hold up setStickerPack; only
            // the two-field store is synchronized.
            StickerPack stickerPackNew = targetDao.load(__key);
            synchronized (this) {
                stickerPack = stickerPackNew;
                stickerPack__resolvedKey = __key;
            }
        }
        return stickerPack;
    }

    public void setStickerPack(StickerPack stickerPack) {
        synchronized (this) {
            this.stickerPack = stickerPack;
            // Uses the pack's local id, not its serverId; passing null clears both key fields.
            stickerPackId = stickerPack == null ? null : stickerPack.getId();
            stickerPack__resolvedKey = stickerPackId;
        }
    }

}
