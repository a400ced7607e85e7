/*
 * Fluent builder that assembles a Bubble in place: initDefault creates the instance and fills in
 * defaults, each with method sets one or a few fields and returns the builder, and build hands
 * back that same instance. initDefault must run first, because every other method writes through
 * the field it creates, so a with call made before it throws NullPointerException. Later calls
 * overwrite earlier ones, so the order of calls decides which value wins.
 */
package com.brivirio.messenger.core.builder;

import com.brivirio.messenger.common.db.Bubble;
import com.brivirio.messenger.common.db.BubbleType;

import java.util.Date;

public class BubbleBuilder {
    private Bubble mBubble;

    /**
     * Starts a fresh Bubble and discards any one built before. The creation date is the current
     * time; times, ids, counters and positions start at zero, and every flag starts false.
     */
    public BubbleBuilder initDefault(){
        mBubble = new Bubble();

        mBubble.setIsArchived(false);
        mBubble.setCreated(new Date());
        mBubble.setLastReceiveTime(0l);
        mBubble.setArchivedId(0l);
        mBubble.setLastSendTime(0L);
        mBubble.setIsMuted(false);
        mBubble.setUnreadCount(0);
        mBubble.setIsJoined(false);
        mBubble.setIsHidden(false);
        mBubble.setIsLeft(false);
        mBubble.setIsNeedDecide(false);
        mBubble.setPosition(0);
        mBubble.setFreePosition(0);
        mBubble.setFixIndex(0l);
        mBubble.setIsExcludeMute(false);
        return this;
    }

    public BubbleBuilder withJid(String jid){
        mBubble.setJid(jid);
        return  this;
    }

    public BubbleBuilder withName(String name){
        mBubble.setName(name);
        return  this;
    }

    public BubbleBuilder withType(BubbleType type){
        mBubble.setType(type);
        return  this;
    }

    public BubbleBuilder withColor(Integer color){
        mBubble.setColor(color);
        return  this;
    }

    public BubbleBuilder withParent(Bubble parent){
        mBubble.setParent(parent);
        return  this;
    }

    public BubbleBuilder withJoined(Boolean joined){
        mBubble.setIsJoined(joined);
        return  this;
    }

    public BubbleBuilder withLastReceiveTime(long time){
        mBubble.setLastReceiveTime(time);
        return  this;
    }

    public BubbleBuilder withLastSendTime(long time){
        mBubble.setLastSendTime(time);
        return  this;
    }

    public BubbleBuilder withPosition(int position){
        mBubble.setPosition(position);
        return  this;
    }

    public BubbleBuilder withFreePosition(int position){
        mBubble.setFreePosition(position);
        return  this;
    }

    public BubbleBuilder withAvatar(String avatarUrl){
        mBubble.setAvatarUrl(avatarUrl);
        return  this;
    }

    public BubbleBuilder withIsArchive(boolean isArchive){
        mBubble.setIsArchived(isArchive);
        return  this;
    }

    public BubbleBuilder withArchived(Date date){
        mBubble.setArchived(date);
        return this;
    }

    /**
     * Copies only the name, color, type, last receive time and avatar URL from source; the jid,
     * parent, positions, send time and archive fields keep whatever this builder already holds.
     */
    public BubbleBuilder withCopy(Bubble source){
        mBubble.setName(source.getName());
        mBubble.setColor(source.getColor());
        mBubble.setType(source.getType());
        mBubble.setLastReceiveTime(source.getLastReceiveTime());
        mBubble.setAvatarUrl(source.getAvatarUrl());

        return this;
    }

    public BubbleBuilder withArchivedJid(String jid){
        mBubble.setArchivedJid(jid);
        return this;
    }
    
    public BubbleBuilder withArchivedId(long id){
        mBubble.setArchivedId(id);
        return this;
    }

    public BubbleBuilder withArchivedParentName(String name){
        mBubble.setArchivedParentName(name);
        return this;
    }

    public BubbleBuilder withHidden(boolean isHidden){
        mBubble.setIsHidden(isHidden);
        return this;
    }

    /**
     * Returns the builder's own instance, not a copy, so with calls made after build still change
     * the returned Bubble.
     */
    public Bubble build(){
        return mBubble;
    }
}
