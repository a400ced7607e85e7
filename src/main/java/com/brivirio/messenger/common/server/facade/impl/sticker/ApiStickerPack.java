/*
 * Holds one shop pack and its stickers, filled through setters. Price and priority are boxed, so
 * they read as null when the shop leaves them out. getStickers replaces a missing list with a new
 * empty one and stores it, so later calls return the same list. toString shows only id, title and
 * price.
 */
package com.brivirio.messenger.common.server.facade.impl.sticker;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A sticker pack as the shop sends it. A null or zero price means the pack is free; productId is
 * the billing product of a paid pack. isViewed comes from the server and is also set locally once
 * the pack has been reported as seen.
 */
public class ApiStickerPack implements Serializable {

    private long id;
    private String title;
    private String description;
    private String iconLink;
    private String bannerIconLink;
    /**
     * Boxed, so a missing price is null; getPrice returns the field as is, so check for null
     * before unboxing.
     */
    private Double price;
    private String productId;
    private String meta;
    /**
     * Boxed like price, so null means no priority was sent; unboxing null throws a
     * NullPointerException, so check before comparing.
     */
    private Integer priority;
    /**
     * The flag fields keep the is prefix while their accessors drop it (isNew, setNew), so field
     * names and bean property names differ.
     */
    private boolean isNew;
    private boolean isFeatured;
    private boolean isViewed;
    /**
     * Returned as stored, not copied, so changes made through getStickers alter this pack.
     */
    private List<ApiSticker> stickers;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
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

    public String getProductId() {
        return productId;
    }

    public void setProductId(String productId) {
        this.productId = productId;
    }

    public String getMeta() {
        return meta;
    }

    public void setMeta(String meta) {
        this.meta = meta;
    }

    public Integer getPriority() {
        return priority;
    }

    public void setPriority(Integer priority) {
        this.priority = priority;
    }

    public boolean isNew() {
        return isNew;
    }

    public void setNew(boolean isNew) {
        this.isNew = isNew;
    }

    public boolean isFeatured() {
        return isFeatured;
    }

    public void setFeatured(boolean isFeatured) {
        this.isFeatured = isFeatured;
    }

    public boolean isViewed() {
        return isViewed;
    }

    public void setViewed(boolean viewed) {
        this.isViewed = viewed;
    }

    /**
     * Never null: a pack sent without stickers has an empty list.
     */
    public List<ApiSticker> getStickers() {
        if (stickers == null) {
            stickers = new ArrayList<>();
        }
        return stickers;
    }

    public void setStickers(List<ApiSticker> stickers) {
        this.stickers = stickers;
    }

    @Override
    public String toString() {
        return "ApiStickerPack{id=" + id + ", title='" + title + "', price=" + price + '}';
    }
}
