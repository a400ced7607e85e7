/*
 * Plain value holder for one STATUS row, with no relations and no DAO session, so it can be built
 * and serialized without database access.
 */
package com.brivirio.messenger.common.db;


import java.io.Serializable;

/**
 * Entity mapped to table "STATUS".
 * A status text the user can pick. localeResId is the index of a default text in the
 * default_statuses array, or -1 for a text the user entered.
 */
public class Status implements Serializable {

    private Long id;
    private String text;
    /**
     * Boxed, so null can occur besides an index or -1; check for null before unboxing.
     */
    private Integer localeResId;

    public Status() {
    }

    public Status(Long id) {
        this.id = id;
    }

    public Status(Long id, String text, Integer localeResId) {
        this.id = id;
        this.text = text;
        this.localeResId = localeResId;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public Integer getLocaleResId() {
        return localeResId;
    }

    public void setLocaleResId(Integer localeResId) {
        this.localeResId = localeResId;
    }

}
