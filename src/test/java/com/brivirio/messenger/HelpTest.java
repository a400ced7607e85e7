/*
 * Drives the app's help screens end to end under Robolectric in one test: the terms page from the
 * welcome screen, the tutorial after signing up, the settings screen's first hint, the about
 * screen with its license page, and the iOS beta screen. Clicks only record the intent they start.
 * The test then builds each screen itself from that intent, so extras reach it as the app sent
 * them. menu clicks a toolbar entry of the main screen by title and returns the started intent.
 * webPageOf builds a web-page screen and returns the URL its web view loaded, and asset reads that
 * URL back from the app's assets.
 */
package com.brivirio.messenger;

import android.app.Activity;
import android.content.Intent;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;

import com.brivirio.messenger.module.about.AboutActivity;
import com.brivirio.messenger.module.beta.IosBetaActivity;
import com.brivirio.messenger.module.faq.FaqActivity;
import com.brivirio.messenger.module.faq.FaqElement;
import com.brivirio.messenger.module.home.LicenseActivity;
import com.brivirio.messenger.module.main.MainActivity;
import com.brivirio.messenger.module.settings.SettingsActivity;
import com.brivirio.messenger.module.signin.TermsActivity;
import com.brivirio.messenger.module.tutorial.TutorialActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The help screens, each from where the app opens it, show their assets and texts. */
@RunWith(RobolectricTestRunner.class)
public class HelpTest {

    @Test
    public void termsTutorialFaqAboutLicenseAndBetaShowTheirContent() throws Exception {
        // the welcome screen's terms link, before signing up
        FragmentActivity welcome = (FragmentActivity) StartHarness.launch(StartHarness.launcherIntent(), Accounts.QUIET);
        // Under Robolectric the click starts nothing; it only records the intent, which webPageOf
        // then builds into the screen.
        welcome.findViewById(R.id.terms).performClick();
        // Passes only if the intent names TermsActivity, its web view loaded an asset URL, and
        // that asset's text holds an opening html tag.
        assertTrue(asset(webPageOf(shadowOf(welcome).getNextStartedActivity(), TermsActivity.class)).contains("<html"));

        // Signs up with a fresh number before the tutorial and main screens are built, after the
        // terms link was checked on the welcome screen.
        Accounts.signUp(Accounts.newPhone(), "Alice");
        Activity tutorial = Robolectric.buildActivity(TutorialActivity.class).setup().get();
        ViewPager pages = tutorial.findViewById(R.id.viewPager);
        // The pager must hold exactly six pages, so adding or removing a tutorial page changes
        // this count.
        assertEquals(6, pages.getAdapter().getCount());
        // findText searches the whole decor view, so the first page's title only has to be shown
        // somewhere in the window.
        assertNotNull(ChatTest.findText(tutorial.getWindow().getDecorView(), tutorial.getString(R.string.tutorial_1_title)));

        // the settings screen's first hint
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Settings is built from the very intent the menu click started, so any extras it carries
        // reach the screen.
        ActivityController<SettingsActivity> settings = Robolectric.buildActivity(SettingsActivity.class, menu(main, R.string.title_settings)).setup();
        // The hint is looked for only after the window gains focus, and the next started activity
        // is read right after.
        settings.windowFocusChanged(true);
        Intent faq = shadowOf(settings.get()).getNextStartedActivity();
        assertEquals(FaqActivity.class.getName(), faq.getComponent().getClassName());
        // The extra's key is FaqActivity's simple name plus a suffix, so renaming that class
        // changes the key read here; the cast is unchecked because the extra comes back as a plain
        // serializable.
        @SuppressWarnings("unchecked")
        List<FaqElement> hints = (List<FaqElement>) faq.getSerializableExtra(FaqActivity.class.getSimpleName() + ".ARG_KEY_FAQ_ELEMENTS");
        // The first hint in the list must be the settings design text.
        assertEquals(settings.get().getString(R.string.faq_settings_design), hints.get(0).getText());
        Activity hint = Robolectric.buildActivity(FaqActivity.class, faq).setup().get();
        hint.findViewById(R.id.faqView).performClick();
        // Clicking the FAQ view ends the hint screen with a result whose tag names the settings
        // design hint.
        assertEquals("faq_tag_settings_design", shadowOf(hint).getResultIntent().getStringExtra(FaqActivity.ARG_KEY_TAG));
        settings.windowFocusChanged(true);
        // Focus given a second time must start no further screen.
        assertEquals(null, shadowOf(settings.get()).getNextStartedActivity());

        Activity about = Robolectric.buildActivity(AboutActivity.class, menu(main, R.string.title_about)).setup().get();
        // The about screen's version text must contain the version string expected here.
        assertTrue(((TextView) about.findViewById(R.id.appVersion)).getText().toString().contains("1.4.358"));
        about.findViewById(R.id.license).performClick();
        assertTrue(asset(webPageOf(shadowOf(about).getNextStartedActivity(), LicenseActivity.class)).contains("<html"));

        Intent betaIntent = menu(main, R.string.ios_beta_phase);
        // The beta entry's intent must name IosBetaActivity before that screen is built from it.
        assertEquals(IosBetaActivity.class.getName(), betaIntent.getComponent().getClassName());
        Activity beta = Robolectric.buildActivity(IosBetaActivity.class, betaIntent).setup().get();
        // The copyable text must equal the string that also titles the menu entry.
        assertEquals(beta.getString(R.string.ios_beta_phase), ((TextView) beta.findViewById(R.id.copyableText)).getText().toString());
    }

    /** Clicks the chat list's menu entry with this title; the intent of the screen it opens. */
    static Intent menu(Activity main, int title) {
        // Runs pending main-looper work first, so the toolbar's menu is filled before it is read.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        Menu menu = ((androidx.appcompat.widget.Toolbar) main.findViewById(R.id.toolbar)).getMenu();
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            // Entries are matched by their shown title against the resolved string, not by id, so
            // the first entry with that text is clicked.
            if (item.getTitle().toString().equals(main.getString(title))) {
                shadowOf(main).clickMenuItem(item.getItemId());
                return shadowOf(main).getNextStartedActivity();
            }
        }
        // A missing entry fails the test here instead of returning null to the caller.
        throw new AssertionError("no menu entry " + main.getString(title));
    }

    /** Opens the screen of the intent; the page its web view loads. */
    private static String webPageOf(Intent intent, Class<? extends Activity> screen) {
        // Fails at once if the intent names a screen other than the one expected.
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        Activity shown = Robolectric.buildActivity(screen, intent).setup().get();
        // Only the last URL the web view loaded counts; earlier loads are ignored.
        return shadowOf((WebView) shown.findViewById(R.id.webView)).getLastLoadedUrl();
    }

    private static String asset(String url) throws Exception {
        String prefix = "file:///android_asset/";
        // The assertion message is the URL itself, so a failure shows what was loaded instead.
        assertTrue(url, url.startsWith(prefix));
        try (InputStream in = BriviRioApplication.getInstance().getAssets().open(url.substring(prefix.length()))) {
            // Reads the whole asset and decodes it as UTF-8.
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
