/*
 * Resolves, stores and applies the app's display language, kept in preferences under KEY_LANGUAGE.
 * A stored SYSTEM value resolves to the supported language matching the default locale's language
 * code, or EN if none matches. The resolved short name and description are written into the shared
 * SYSTEM constant itself. allManagersCreated must run before updateEntitiesInDB, which uses the
 * tag manager it fetches. saveLanguageAndRestart stores the choice and relaunches through
 * SplashActivity with a flag asking for database texts to be refreshed.
 */
package com.brivirio.messenger.core.manager;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.LocaleList;

import androidx.annotation.NonNull;

import com.brivirio.messenger.common.db.dao.StatusDao;
import com.brivirio.messenger.common.local.Settings;
import com.brivirio.messenger.common.local.SettingsHelperPref;
import com.brivirio.messenger.core.CoreService;
import com.brivirio.messenger.module.localization.Language;
import com.brivirio.messenger.module.splash.SplashActivity;
import com.brivirio.messenger.module.status.StatusHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class LanguageManager extends BaseManager {

    private Context mContext;
    private SettingsHelperPref mHelperPref;
    private TagManager mTagManager;
    /**
     * Configuration taken from resources once at construction; applyLanguage changes its locale in
     * place.
     */
    private Configuration mConfiguration;


    public LanguageManager(CoreService coreService) {
        super(coreService);
        mContext = coreService.getContext();
        mHelperPref = SettingsHelperPref.newInstance(mContext);
        mConfiguration = mContext.getResources().getConfiguration();
    }

    @Override
    public void allManagersCreated() {
        mTagManager = mCoreService.getTagManager();
    }

    /**
     * List of language accepted by the application
     *
     * @return List of language accepted by the application
     */
    public List<Language> getLanguages() {
        List<Language> languageList = new ArrayList<>();

        // SYSTEM is listed in resolved form. Another language is skipped when its short name
        // equals the one SYSTEM holds at that point, so the resolved language is not listed twice.
        // Example: locale de_DE and a language named de give SYSTEM the name de, and that language
        // is left out, provided SYSTEM comes earlier in values().
        for (Language langItem : Language.values()) {

            if ((langItem.equals(Language.SYSTEM))) {
                languageList.add(getSystemLanguage());
            } else if (!langItem.getShortLocaleName().equals(Language.SYSTEM.getShortLocaleName())) {
                languageList.add(langItem);
            }
        }

        return languageList;
    }

    /**
     * Returns a context whose configuration carries only the given locale. It also sets the
     * process default LocaleList, so later lookups through the default follow it. LocaleList needs
     * API 24.
     */
    @TargetApi(24)
    public static Context wrapContext(Context context, Locale locale) {

        Configuration config = context.getResources().getConfiguration();
        config.setLocale(locale);

        LocaleList localeList = new LocaleList(locale);

        LocaleList.setDefault(localeList);
        config.setLocales(localeList);

        context = context.createConfigurationContext(config);
        return context;
    }

    /**
     * Static form of getCurrentLanguage for callers that hold only a Context; it reads the same
     * KEY_LANGUAGE setting.
     */
    public static Language getCurrentLanguageStatic(Context context) {
        SettingsHelperPref settingsHelperPref = SettingsHelperPref.newInstance(context);
        Language language = settingsHelperPref.getSetting("KEY_LANGUAGE", Settings.DEFAULT_LANGUAGE);
        if (language.equals(Language.SYSTEM)) {
            language =  getSystemLanguage(context);
        }
        return language;
    }

    public Language getCurrentLanguage() {
        Language language = mHelperPref.getSetting("KEY_LANGUAGE", Settings.DEFAULT_LANGUAGE);
        if (language.equals(Language.SYSTEM)) {
            language = getSystemLanguage();
        }

        return language;
    }


    /**
     * Takes the part of Locale.getDefault() before the first underscore, for example en from
     * en_US, and copies the matching language's short name and localized name into SYSTEM, falling
     * back to EN. SYSTEM is an enum constant, so every holder of it sees the change.
     */
    @NonNull
    private Language getSystemLanguage() {
        /*Check available languages*/
        Language language = getLangByShortName(Locale.getDefault().toString().split("_")[0]);

        Language systemLanguage = Language.SYSTEM;
        if (null != language) {
            systemLanguage.setShortLocaleName(language.getShortLocaleName());
            systemLanguage.setDescription(mContext.getString(language.getLangNameResId()));
        } else {
            systemLanguage.setShortLocaleName(Language.EN.getShortLocaleName());
            systemLanguage.setDescription(mContext.getString(Language.EN.getLangNameResId()));
        }
        return systemLanguage;
    }


    /**
     * Same resolution as the instance method, with names read through the given context.
     */
    @NonNull
    private static Language getSystemLanguage(Context context) {
        /*Check available languages*/
        Language language = getLangByShortName(Locale.getDefault().toString().split("_")[0]);

        Language systemLanguage = Language.SYSTEM;
        if (null != language) {
            systemLanguage.setShortLocaleName(language.getShortLocaleName());
            systemLanguage.setDescription(context.getString(language.getLangNameResId()));
        } else {
            systemLanguage.setShortLocaleName(Language.EN.getShortLocaleName());
            systemLanguage.setDescription(context.getString(Language.EN.getLangNameResId()));
        }
        return systemLanguage;
    }


    /**
     * Builds the locale from the short name alone, so any region is dropped, then pushes the
     * configuration into the app resources.
     */
    public void applyLanguage(Language language) {
        mConfiguration.locale = new Locale(language.getShortLocaleName());
        Resources resources = mContext.getResources();
        resources.updateConfiguration(mConfiguration, resources.getDisplayMetrics());
    }

    /**
     * Rewrites stored language-dependent texts of statuses and tags. mTagManager is set only in
     * allManagersCreated, so an earlier call throws a NullPointerException.
     */
    public void updateEntitiesInDB() {
        StatusDao statusDao = mCoreService.getDaoSession().getStatusDao();
        StatusHelper statusHelper = new StatusHelper(mContext, statusDao);
        statusHelper.updateLanguageText();

        mTagManager.updateLanguageText();

    }

    public void saveLanguageAndRestart(Language language, Activity activity) {

        mHelperPref.setSetting("KEY_LANGUAGE", language, true);

        restartApp(activity);
    }

    /**
     * Matches short names case-insensitively and never returns SYSTEM; returns null when nothing
     * matches.
     */
    private static Language getLangByShortName(String shortName) {
        for (Language lang : Language.values()) {
            if (lang.getShortLocaleName().toUpperCase().equals(shortName.toUpperCase())) {

                if (!lang.equals(Language.SYSTEM)) {
                    return lang;
                }
            }
        }
        return null;
    }

    /**
     * Schedules SplashActivity through an RTC alarm 100 ms ahead, then finishes every activity of
     * the task and ends the process, so the alarm is what reopens the app. FLAG_CANCEL_CURRENT
     * replaces any pending intent with the same request code.
     */
    private void restartApp(Activity activity) {
        Intent intent = new Intent(mContext, SplashActivity.class);
        intent.putExtra("need_update_db_entities", true);
        PendingIntent mPendingIntent = PendingIntent.getActivity(mContext, 123456, intent, PendingIntent.FLAG_CANCEL_CURRENT);
        AlarmManager mgr = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
        mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 100, mPendingIntent);
        activity.finishAffinity();
        System.exit(0);
    }
}
