/*
 * Exercises the emoji and sticker keyboard, the sticker shop, pack settings and Play billing in a
 * chat between two signed-up accounts. The peer is started once per class, while Alice signs up
 * again before each test, and each side gets the other in its phone book. The peer's side is
 * driven and checked through string calls that it answers. The helpers locate the keyboard popup
 * window, search view trees by type and predicate, send real touch events, move to started
 * activities, and feed Play's purchase answers back to the screen that asked.
 */
package com.brivirio.messenger;

import android.app.Activity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.PopupWindow;

import androidx.fragment.app.FragmentActivity;

import com.brivirio.messenger.common.db.Sticker;
import com.brivirio.messenger.core.CoreService;
import com.brivirio.messenger.module.contact.ContactsActivity;
import com.brivirio.messenger.module.main.MainActivity;
import com.brivirio.messenger.module.stickershop.StickerShopActivity;
import com.brivirio.messenger.module.stickershop.pack.preview.PaymentErrorDialog;
import com.brivirio.messenger.module.stickershop.pack.preview.StickerPackPreviewActivity;
import com.brivirio.messenger.module.stickershop.settings.StickerPackSettingsActivity;
import com.google.android.material.tabs.TabLayout;
import com.vanniktech.emoji.emoji.Emoji;
import com.vanniktech.emoji.recent.RecentEmojiGridView;
import com.vanniktech.emoji.ui.EmojiGridView;
import com.vanniktech.emoji.ui.StickerGridView;

import host.billing.PlayBillingService;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;


import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Emoji and stickers between two accounts on the local servers: Alice (this JVM) and Bob ({@link Peer}),
 * who has Alice in his phone book, so each can open a chat with the other.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = HostSoftKeyboard.class)
public class StickerTest {

    /**
     * Shared by all tests: created once before the class and closed after it.
     */
    private static Peer sBob;
    /**
     * Alice's own hash from settings, which the peer needs to open the chat with her. It is read
     * again after every sign-up.
     */
    private String mAliceHash;
    /**
     * The last purchase request that was already answered. It is kept so purchaseScreen waits for
     * a new request instead of answering the old one twice.
     */
    private static org.robolectric.shadows.ShadowActivity.IntentSenderRequest sLastPurchase;

    @BeforeClass
    public static void startBob() throws Exception {
        sBob = Peer.start();
    }

    @Before
    public void aliceSignsUpWithBobInHerPhoneBook() throws Exception {
        // Stored before Alice signs up, under the name that the contact picker is later searched
        // for.
        Accounts.addToPhoneBook("Bob Phonebook", sBob.signUpOnce("Bob"));
        String alicePhone = Accounts.signUp(Accounts.newPhone(), "Alice");
        mAliceHash = BriviRioApplication.getInstance().getCoreService().getSettingsHelperPref().getSetting("my_hash", "");
        // The peer stores Alice's number too, so that chats can be opened from both sides.
        sBob.call("addToPhoneBook", "Alice " + alicePhone, alicePhone);
    }

    @AfterClass
    public static void stopBob() {
        // Null when Peer.start failed, in which case there is nothing to close.
        if (sBob != null) {
            sBob.close();
        }
    }

    @Test
    public void emojiPickedFromTheKeyboardReachesBob() throws Exception {
        Activity chat = ChatTest.openChatWithBob(Robolectric.buildActivity(MainActivity.class).setup().get());
        // Installed before the keyboard opens, so its visibility changes relayout the window.
        softKeyboard(chat);
        // a tap on the message field: it takes the window's focus
        EditText field = chat.findViewById(R.id.chatMessage);
        field.requestFocus();
        shadowOf(chat).setCurrentFocus(field);
        chat.findViewById(R.id.chatKeyboardSwitch).performClick();
        View keyboard = keyboard();

        // the emoji page: the recent tab and one tab per category of the provider
        ((TabLayout) find(keyboard, TabLayout.class, v -> ((TabLayout) v).getTabCount() == 2)).getTabAt(0).getCustomView().performClick();
        // The category strip is the strip without an id, which tells it apart from the page
        // switcher.
        TabLayout tabs = (TabLayout) find(keyboard, TabLayout.class, v -> v.getId() == View.NO_ID);
        // One tab for each provider category, plus the recent tab.
        assertEquals(new com.vanniktech.emoji.ios.IosEmojiProvider().getCategories().length + 1, tabs.getTabCount());
        tabs.getTabAt(1).getCustomView().performClick();
        // Of the emoji grids, the predicate keeps the visible one that is not the recent grid,
        // which is the first category's page.
        EmojiGridView grid = (EmojiGridView) find(keyboard, EmojiGridView.class, v -> !(v instanceof RecentEmojiGridView) && v.isShown());
        Accounts.waitFor(() -> grid.getChildCount() > 0);
        Emoji emoji = (Emoji) grid.getItemAtPosition(0);
        field.setText("Hi ");
        // With the caret at the end, the picked emoji is appended after "Hi ".
        field.setSelection(field.length());
        grid.getChildAt(0).performClick();
        assertEquals("Hi " + emoji.getUnicode(), field.getText().toString());

        // the recent tab now holds it
        tabs.getTabAt(0).getCustomView().performClick();
        RecentEmojiGridView recent = (RecentEmojiGridView) find(keyboard, RecentEmojiGridView.class, View::isShown);
        // Exactly one entry, because the freshly signed-up account had no recent emoji before.
        Accounts.waitFor(() -> recent.getCount() == 1 && emoji.equals(recent.getItemAtPosition(0)));

        chat.findViewById(R.id.chatMessageSentButton).performClick();
        sBob.call("openChatWith", mAliceHash);
        // The peer checks that the text arrived unchanged, emoji included.
        sBob.call("shown", "Hi " + emoji.getUnicode());
        sBob.call("closeChat");
    }

    @Test
    public void stickerFromTheKeyboardShowsAsAStickerForBob() throws Exception {
        CoreService core = BriviRioApplication.getInstance().getCoreService();
        Activity chat = ChatTest.openChatWithBob(Robolectric.buildActivity(MainActivity.class).setup().get());
        // the sticker page: the recent tab and one tab per pack of the account (the free ones of the catalogue)
        View keyboard = stickerPage(chat);
        TabLayout pages = (TabLayout) find(keyboard, TabLayout.class, v -> ((TabLayout) v).getTabCount() == 2);
        // The account holds the catalogue's two free packs once the sticker manager has loaded
        // them.
        Accounts.waitFor(() -> core.getStickerManager().getPayedAndVisibleStickerPacks().size() == 2);
        TabLayout[] packs = new TabLayout[1];
        // The pack strip may carry the same id as the page switcher, so the switcher is excluded.
        // Three tabs means the recent tab plus two packs. The array exists because the lambda
        // cannot assign a local.
        Accounts.waitFor(() -> (packs[0] = (TabLayout) find(keyboard, TabLayout.class, v -> v.getId() == R.id.emojis_tab && v != pages)) != null
                && packs[0].getTabCount() == 3);
        packs[0].getTabAt(1).getCustomView().performClick();
        StickerGridView[] found = new StickerGridView[1];
        Accounts.waitFor(() -> (found[0] = (StickerGridView) find(keyboard, StickerGridView.class, v -> ((StickerGridView) v).getCount() > 0)) != null
                && found[0].getChildCount() > 0 && found[0].getChildAt(0).getHeight() > 0);
        StickerGridView grid = found[0];
        Sticker sticker = (Sticker) grid.getItemAtPosition(0);
        // A touch down and up at the child's centre, instead of performClick.
        tap(grid, grid.getChildAt(0));

        String payload = sBob.call("stickerShown");
        // The payload the peer shows must carry the sticker's server id.
        assertTrue(payload, payload.contains(String.valueOf(sticker.getServerId())));
    }

    @Test
    public void shopShowsTheCatalogueAndSettingsTakeAPackOutOfTheKeyboard() throws Exception {
        Activity chat = ChatTest.openChatWithBob(Robolectric.buildActivity(MainActivity.class).setup().get());
        View keyboard = stickerPage(chat);
        TabLayout pages = (TabLayout) find(keyboard, TabLayout.class, v -> ((TabLayout) v).getTabCount() == 2);
        java.util.function.IntSupplier packTabs = () -> {
            TabLayout packs = (TabLayout) find(keyboard, TabLayout.class, v -> v.getId() == R.id.emojis_tab && v != pages);
            // Pack tabs without the recent tab, or -1 while the strip is not there yet.
            return packs == null ? -1 : packs.getTabCount() - 1;
        };
        Accounts.waitFor(() -> packTabs.getAsInt() == 2);

        // the keyboard's plus: the shop, its categories from the server and the packs of the first
        keyboard.findViewById(R.id.addPlus).performClick();
        // Fails unless the next activity that the chat started is the shop.
        Activity shop = started(chat, StickerShopActivity.class);
        TabLayout categories = shop.findViewById(R.id.tabs);
        Accounts.waitFor(() -> categories.getTabCount() == 2);
        assertEquals("Animals", categories.getTabAt(0).getText().toString());
        assertEquals("Shapes", categories.getTabAt(1).getText().toString());
        View shopView = shop.getWindow().getDecorView();
        Accounts.waitFor(() -> ChatTest.findText(shopView, "Cats at home") != null && ChatTest.findText(shopView, "Garden birds") != null);
        // A free pack shows the free label in its row's price, while the paid one below shows its
        // price with the currency.
        assertEquals(shop.getString(R.string.free), ((android.widget.TextView) ChatTest.rowOf(ChatTest.findText(shopView, "Garden birds")).findViewById(R.id.price)).getText().toString());
        assertEquals("0.99 EUR", ((android.widget.TextView) ChatTest.rowOf(ChatTest.findText(shopView, "Cats at home")).findViewById(R.id.price)).getText().toString());

        // a free pack's preview: its stickers, nothing to buy
        ChatTest.clickable(ChatTest.findText(shopView, "Garden birds")).performClick();
        Activity preview = started(shop, StickerPackPreviewActivity.class);
        androidx.recyclerview.widget.RecyclerView stickers = preview.findViewById(R.id.recyclerView);
        // The free pack's three stickers. Both purchase buttons stay gone because there is nothing
        // to buy.
        Accounts.waitFor(() -> stickers.getAdapter() != null && stickers.getAdapter().getItemCount() == 3);
        assertEquals(View.GONE, preview.findViewById(R.id.right_button).getVisibility());
        assertEquals(View.GONE, preview.findViewById(R.id.left_button).getVisibility());

        // the shop's settings: a pack unchecked leaves the keyboard, checked again it comes back
        shadowOf(shop).clickMenuItem(R.id.actionSettings);
        Activity settings = started(shop, StickerPackSettingsActivity.class);
        View plainShapes = ChatTest.rowOf(ChatTest.findText(settings.getWindow().getDecorView(), "Plain shapes"));
        plainShapes.performClick();
        // Unchecking the pack drops one tab from the open keyboard. Checking it again adds the tab
        // back.
        Accounts.waitFor(() -> packTabs.getAsInt() == 1);
        plainShapes.performClick();
        Accounts.waitFor(() -> packTabs.getAsInt() == 2);
    }

    @Test
    public void paidPackStaysLockedWhilePlayOrTheServerSayUnpaid() throws Exception {
        CoreService core = BriviRioApplication.getInstance().getCoreService();
        Activity chat = ChatTest.openChatWithBob(Robolectric.buildActivity(MainActivity.class).setup().get());
        stickerPage(chat).findViewById(R.id.addPlus).performClick();
        Activity shop = started(chat, StickerShopActivity.class);
        Accounts.waitFor(() -> ChatTest.findText(shop.getWindow().getDecorView(), "Cats at home") != null);
        ChatTest.clickable(ChatTest.findText(shop.getWindow().getDecorView(), "Cats at home")).performClick();
        Activity preview = started(shop, StickerPackPreviewActivity.class);
        android.widget.Button buy = preview.findViewById(R.id.right_button);
        // MessageFormat formats 0.99 in the default locale, just as the button label is expected
        // to read.
        String price = java.text.MessageFormat.format(preview.getString(R.string.get_for_template), 0.99);
        assertEquals(price, buy.getText().toString());

        // Play's purchase screen answers unpaid: the pack stays locked
        buy.performClick();
        purchaseScreen(preview);
        // Server id 102 is the paid pack. It is absent from the sticker manager, so the pack stays
        // locked.
        assertNull(core.getStickerManager().getStickerPackByServerId(102L));
        assertEquals(price, buy.getText().toString());

        // paid on Play by the test's own call
        PlayBillingService.setPaid("sticker_pack_102");
        buy.performClick();
        purchaseScreen(preview);
        // the billing library takes Play's purchase only with the signature the app's licence key checks
        assertNull(core.getStickerManager().getStickerPackByServerId(102L));
        // No fragment is attached to the preview, so no dialog came up after the purchase.
        assertTrue(((FragmentActivity) preview).getSupportFragmentManager().getFragments().isEmpty());

        // a gift for Bob: the server says he has no such pack; Play has it owned already, so the app asks the
        // server to confirm the payment, which it does not
        preview.findViewById(R.id.left_button).performClick();
        org.robolectric.shadows.ShadowActivity.IntentForResult pick = shadowOf(preview).getNextStartedActivityForResult();
        Activity contacts = Robolectric.buildActivity(ContactsActivity.class, pick.intent).setup().get();
        Accounts.waitFor(() -> ChatTest.findText(contacts.getWindow().getDecorView(), "Bob Phonebook") != null);
        ChatTest.clickable(ChatTest.findText(contacts.getWindow().getDecorView(), "Bob Phonebook")).performClick();
        // Passes the chosen contact back to the preview, as the system would after the picker
        // finishes.
        shadowOf(preview).receiveResult(pick.intent, shadowOf(contacts).getResultCode(), shadowOf(contacts).getResultIntent());
        // Lets the main looper run 200 ms of posted work before polling for the error dialog.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(200));
        Accounts.waitFor(() -> ((FragmentActivity) preview).getSupportFragmentManager().getFragments().stream().anyMatch(f -> f instanceof PaymentErrorDialog));
        // The failed confirmation leaves the pack missing from the sticker manager as well.
        assertNull(core.getStickerManager().getStickerPackByServerId(102L));
    }

    /** Play's purchase screen that the screen opened last, and its answer handed back to the screen. */
    static void purchaseScreen(Activity activity) throws Exception {
        org.robolectric.shadows.ShadowActivity.IntentSenderRequest[] request = new org.robolectric.shadows.ShadowActivity.IntentSenderRequest[1];
        // Compared by identity with the last answered request, so an old request is never answered
        // again.
        Accounts.waitFor(() -> (request[0] = shadowOf(activity).getLastIntentSenderRequest()) != null && request[0] != sLastPurchase);
        sLastPurchase = request[0];
        android.app.Instrumentation.ActivityResult answer = PlayBillingService.purchase();
        // Delivered under the request's own code, so the billing flow takes it as its answer.
        shadowOf(activity).callOnActivityResult(request[0].requestCode, answer.getResultCode(), answer.getResultData());
        // Runs the work that the answer posted before the caller asserts anything.
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    /** The activity of this class that the screen started last. */
    static Activity started(Activity from, Class<? extends Activity> type) throws Exception {
        // Removes the next started intent from the queue, so the assertion fails if something else
        // was started first.
        android.content.Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** A finger's tap on the child of the view. */
    static void tap(View view, View child) {
        // Child left and top are in the view's coordinates. For example, left 100 and width 80
        // give x = 140.
        float x = child.getLeft() + child.getWidth() / 2f;
        float y = child.getTop() + child.getHeight() / 2f;
        long now = android.os.SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        // The up event follows the down event 50 ms later, at the same point.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        // Idles past the double-tap timeout, so a tap handled only once that window ends has
        // already run.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(android.view.ViewConfiguration.getDoubleTapTimeout() + 50));
    }

    /** A tap on the message field, the keyboard switch, then the keyboard's sticker page. */
    static View stickerPage(Activity chat) throws Exception {
        EditText field = chat.findViewById(R.id.chatMessage);
        field.requestFocus();
        // The shadow's current focus is set as well, matching what requestFocus does on a device.
        shadowOf(chat).setCurrentFocus(field);
        softKeyboard(chat);
        chat.findViewById(R.id.chatKeyboardSwitch).performClick();
        View keyboard = keyboard();
        ((TabLayout) find(keyboard, TabLayout.class, v -> ((TabLayout) v).getTabCount() == 2)).getTabAt(1).getCustomView().performClick();
        return keyboard;
    }

    /** The window lays itself out again when the soft keyboard shows or hides, as on a device. */
    static void softKeyboard(Activity activity) {
        InputMethodManager input = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
        // The handler runs on every show or hide and requests a layout of the whole decor view.
        shadowOf(input).setSoftInputVisibilityHandler(visible -> activity.getWindow().getDecorView().requestLayout());
    }

    /** The emoji and sticker keyboard, once it shows. */
    static View keyboard() throws Exception {
        PopupWindow[] popup = new PopupWindow[1];
        // Polls the application's latest popup window until it exists and is showing; its content
        // view is the keyboard.
        Accounts.waitFor(() -> (popup[0] = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow()) != null
                && popup[0].isShowing());
        return popup[0].getContentView();
    }

    /**
     * A depth-first search that checks a parent before its children. It returns the first view of
     * the type that passes the test, or null when none does.
     */
    static View find(View view, Class<?> type, java.util.function.Predicate<View> test) {
        if (type.isInstance(view) && test.test(view)) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), type, test);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
