package com.brivirio.messenger.module.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.view.View;
import android.widget.RemoteViews;

import com.brivirio.messenger.BriviRioApplication;
import com.brivirio.messenger.R;
import com.brivirio.messenger.module.splash.SplashActivity;

/**
 * Home-screen widget: the app icon with the number of unread messages; a tap opens the app.
 */
public class BrivirioWidgetProvider extends AppWidgetProvider {

    /**
     * Redraws every placed widget with the current unread count; does nothing when none is placed.
     */
    public static void updateWidget(Context context) {
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        if (appWidgetManager == null) {
            return;
        }
        int[] ids = appWidgetManager.getAppWidgetIds(new ComponentName(context, BrivirioWidgetProvider.class));
        if (ids == null || ids.length == 0) {
            return;
        }
        update(context, appWidgetManager, ids);
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        update(context, appWidgetManager, appWidgetIds);
    }

    private static void update(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        long unread = BriviRioApplication.getInstance().getCoreService().getMessageManager().countTotalUnread();
        Intent intent = new Intent(context, SplashActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        int flags = PendingIntent.FLAG_UPDATE_CURRENT;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            flags |= PendingIntent.FLAG_IMMUTABLE;
        }
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, flags);
        for (int appWidgetId : appWidgetIds) {
            RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.screen_widget);
            views.setTextViewText(R.id.widgetUnreadCount, unread > 99 ? "99+" : String.valueOf(unread));
            views.setViewVisibility(R.id.widgetUnreadCount, unread > 0 ? View.VISIBLE : View.GONE);
            views.setOnClickPendingIntent(R.id.widgetRoot, pendingIntent);
            appWidgetManager.updateAppWidget(appWidgetId, views);
        }
    }
}
