/*
 * Holds one STICKER_PACK row with its display texts, links, price and flags, and lazily loads the
 * pack's stickers. getStickerList asks StickerDao for the stickers whose pack key equals this
 * row's id, caches that list and hands the same list to later callers until resetStickerList
 * clears it. The query needs the DaoSession a DAO sets through __setDaoSession; without it
 * DaoException is thrown, and since daoSession is transient a deserialized pack starts without
 * one.
 */
package com.brivirio.messenger.common.db;

import com.brivirio.messenger.common.db.dao.DaoSession;
import com.brivirio.messenger.common.db.dao.StickerDao;

import de.greenrobot.dao.DaoException;

import java.io.Serializable;
import java.util.List;

/**
 * Entity mapped to table "STICKER_PACK".
 * A sticker pack known from the server. serverId is the server id of the pack.
 */
public class StickerPack implements Serializable {

    private Long id;
    private Long serverId;
    private String title;
    private String description;
    private String iconLink;
    private String bannerIconLink;
    /**
     * Boxed Double, so a pack may have no price at all; null is distinct from 0.0.
     */
    private Double price;
    private String meta;
    /**
     * The four flags are boxed Booleans and may be null, so unboxing them directly can throw
     * NullPointerException.
     */
    private Boolean isPayed;
    private Boolean isNew;
    private Boolean isFeatured;
    private Boolean isVisible;

    /** Used to resolve relations */
    private transient DaoSession daoSession;

    /**
     * Null until first loaded or after reset; a loaded list is shared, so changes a caller makes
     * to it show for every later caller.
     */
    private List<Sticker> stickerList;

    public StickerPack() {
    }

    public StickerPack(Long id) {
        this.id = id;
    }

    public StickerPack(Long id, Long serverId, String title, String description, String iconLink, String bannerIconLink, Double price, String meta, Boolean isPayed, Boolean isNew, Boolean isFeatured, Boolean isVisible) {
        this.id = id;
        this.serverId = serverId;
        this.title = title;
        this.description = description;
        this.iconLink = iconLink;
        this.bannerIconLink = bannerIconLink;
        this.price = price;
        this.meta = meta;
        this.isPayed = isPayed;
        this.isNew = isNew;
        this.isFeatured = isFeatured;
        this.isVisible = isVisible;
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

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getIconLink() {
        return iconLink;
    }

    public void setIconLink(String iconLink) {
        this.iconLink = iconLink;
    }

    public String getBannerIconLink() {
        return bannerIconLink;
    }

    public void setBannerIconLink(String bannerIconLink) {
        this.bannerIconLink = bannerIconLink;
    }

    public Double getPrice() {
        return price;
    }

    public void setPrice(Double price) {
        this.price = price;
    }

    public String getMeta() {
        return meta;
    }

    public void setMeta(String meta) {
        this.meta = meta;
    }

    public Boolean getIsPayed() {
        return isPayed;
    }

    public void setIsPayed(Boolean isPayed) {
        this.isPayed = isPayed;
    }

    public Boolean getIsNew() {
        return isNew;
    }

    public void setIsNew(Boolean isNew) {
        this.isNew = isNew;
    }

    public Boolean getIsFeatured() {
        return isFeatured;
    }

    public void setIsFeatured(Boolean isFeatured) {
        this.isFeatured = isFeatured;
    }

    public Boolean getIsVisible() {
        return isVisible;
    }

    public void setIsVisible(Boolean isVisible) {
        this.isVisible = isVisible;
    }

    /** To-many relationship, resolved on first access (and after reset). Changes to to-many relations are not persisted, make changes to the target entity. */
    public List<Sticker> getStickerList() {
        if (stickerList == null) {
            final DaoSession daoSession = this.daoSession;
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            StickerDao targetDao = daoSession.getStickerDao();
            // Queries by local id, which Sticker.stickerPackId refers to, not by serverId.
            List<Sticker> stickerListNew = targetDao._queryStickerPack_StickerList(id);
            synchronized (this) {
                // Re-checked under the lock: a second thread that loaded at the same time keeps
                // the first stored list instead of replacing it.
                if(stickerList == null) {
                    stickerList = stickerListNew;
                }
            }
        }
        return stickerList;
    }

    /** Resets a to-many relationship, making the next get call to query for a fresh result. */
    public synchronized void resetStickerList() {
        // Synchronized with the store in getStickerList, so a reset cannot land between its check
        // and its assignment.
        stickerList = null;
    }

}
