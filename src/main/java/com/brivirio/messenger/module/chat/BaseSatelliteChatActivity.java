package com.brivirio.messenger.module.chat;

import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.view.View;
import android.widget.ImageButton;

import androidx.annotation.ColorInt;
import androidx.annotation.DrawableRes;
import androidx.core.content.ContextCompat;

import com.brivirio.messenger.R;
import com.brivirio.messenger.common.db.Bubble;

import java.util.List;

public abstract class BaseSatelliteChatActivity extends BaseChatActivity {

    private boolean mIsArrowsNeeded;

    @Override
    public void onWindowFocusChanged( boolean hasFocus ) {
        super.onWindowFocusChanged( hasFocus );

        updateArrows();
    }

    protected void updateArrows() {
        float firstTabWidth = getFirstTabWidth();
        int tabsContainerWidth = getTabsContainerWidth();
        int tabScrollX = getTabScrollX();
        float scrollAreaSize = getScrollAreaSize();

        //right arrow logic
        if ( scrollAreaSize - tabScrollX <= tabsContainerWidth ) {
            getRightSatelliteButton().setVisibility( View.GONE );
        } else if ( isNextUnread() ) {
            getRightSatelliteButton().setVisibility( View.VISIBLE );
            paintRightArrowIfNeed();
        }

        //left arrow logic
        if ( firstTabWidth == 0 ) {
            return;
        }
        if ( tabScrollX < firstTabWidth / 4 || !isPrevUnread() ) {
            getLeftSatelliteButton().setVisibility( View.GONE );
        } else {
            getLeftSatelliteButton().setVisibility( View.VISIBLE );
            paintLeftArrowIfNeed();
        }
    }

    private Drawable createColoredArrowDrawable( @DrawableRes int drawable, @ColorInt int color ) {
        Drawable arrow = ContextCompat.getDrawable( this, drawable );
        if ( arrow instanceof GradientDrawable ) {
            ( (GradientDrawable) arrow ).setColor( color );
        } else {
            logger.error( "error, drawable is {}", arrow );
        }
        return arrow;
    }

    private void paintRightArrow( @ColorInt int color ) {
        StateListDrawable stateDrawable = new StateListDrawable();
        stateDrawable.addState( new int[]{ android.R.attr.state_pressed }, createColoredArrowDrawable( R.drawable.ic_dot, color ) );
        stateDrawable.addState( new int[]{ }, createColoredArrowDrawable( R.drawable.ic_dot, color ) );
        getRightSatelliteButton().setImageDrawable( stateDrawable );
    }

    private void paintLeftArrow( @ColorInt int color ) {
        StateListDrawable stateDrawable = new StateListDrawable();
        stateDrawable.addState( new int[]{ android.R.attr.state_pressed }, createColoredArrowDrawable( R.drawable.ic_dot, color ) );
        stateDrawable.addState( new int[]{ }, createColoredArrowDrawable( R.drawable.ic_dot, color ) );
        getLeftSatelliteButton().setImageDrawable( stateDrawable );
    }

    private void paintLeftArrowIfNeed() {
        if ( isPrevUnread() ) {
            paintLeftArrow( mColor );
        } else {
            paintLeftArrow( ContextCompat.getColor( this, R.color.chat_tab_normal ) );
        }
    }

    private void paintRightArrowIfNeed() {
        if ( isNextUnread() ) {
            paintRightArrow( mColor );
        } else {
            paintRightArrow( ContextCompat.getColor( this, R.color.chat_tab_normal ) );
        }
    }

    private boolean isPrevUnread() {
        boolean isPrevUnread = false;
        for ( int i = 0; i <= getFirstVisibleSatelliteIndex(); i++ ) {
            List<Bubble> visibleBubbles = getVisibleBubbles( mMainBubble );
            if ( i < visibleBubbles.size() ) {
                isPrevUnread = visibleBubbles.get( i ).getUnreadCount() > 0;
                if ( isPrevUnread ) {
                    return isPrevUnread;
                }
            }

        }
        return isPrevUnread;
    }

    private boolean isNextUnread() {
        boolean isNextUnread = false;
        int startIndex = getLastVisibleSatelliteIndex();
        for ( int i = startIndex; i < getVisibleBubbles( mMainBubble ).size(); i++ ) {
            List<Bubble> visibleBubbles = getVisibleBubbles( mMainBubble );
            if ( i < visibleBubbles.size() ) {
                isNextUnread = visibleBubbles.get( i ).getUnreadCount() > 0;
                if ( isNextUnread ) {
                    return isNextUnread;
                }
            }

        }
        return isNextUnread;
    }

    protected boolean isArrowsNeeded() {
        return mIsArrowsNeeded;
    }

    protected void initArrows() {

    }

    protected abstract int getFirstVisibleSatelliteIndex();
    protected abstract int getLastVisibleSatelliteIndex();

    protected abstract List<Bubble> getVisibleBubbles( Bubble mainBubble );

    protected abstract int getTabsContainerWidth();

    protected abstract float getScrollAreaSize();

    protected abstract int getTabScrollX();

    protected abstract float getFirstTabWidth();

    protected abstract ImageButton getRightSatelliteButton();

    protected abstract ImageButton getLeftSatelliteButton();

}
