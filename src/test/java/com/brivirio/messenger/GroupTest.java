/*
 * Drives the app as Alice under Robolectric against two Peer instances, Bob and Carol, which take
 * string commands through call and answer with strings. Each test checks how an action on one side
 * shows up on the other. The peers start once for the whole class and are closed after it. Before
 * every test, Alice signs up afresh, Bob and Carol go into her phone book, and she goes into
 * theirs. Screens are chained by taking the intent a screen started from its shadow and building
 * the next activity from it, and for-result screens get their answers back through receiveResult.
 */
package com.brivirio.messenger;

import android.app.Activity;
import android.content.Intent;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;

import com.google.android.material.textfield.TextInputLayout;

import com.brivirio.messenger.module.broadcast.BroadcastCreateActivity;
import com.brivirio.messenger.module.bubbble.BubbleEditActivity;
import com.brivirio.messenger.core.CoreService;
import com.brivirio.messenger.module.chat.BaseChatActivity;
import com.brivirio.messenger.module.chat.bubble.BubbleChatActivity;
import com.brivirio.messenger.module.chat.business.BusinessChatActivity;
import com.brivirio.messenger.module.broadcast.BusinessBroadcastInfoActivity;
import com.brivirio.messenger.module.contact.BusinessContactInfoInfoActivity;
import com.brivirio.messenger.module.contact.BusinessContactSubGroupInfoActivity;
import com.brivirio.messenger.module.group.BusinessGroupInfoActivity;
import com.brivirio.messenger.module.poll.NewPollActivity;
import com.brivirio.messenger.module.poll.PollActivity;
import com.brivirio.messenger.module.poll.PollsActivity;
import com.brivirio.messenger.module.contact.ContactsActivity;
import com.brivirio.messenger.module.edit.RenameActivity;
import com.brivirio.messenger.module.group.BaseGroupInfoActivity;
import com.brivirio.messenger.module.group.GroupCreateActivity;
import com.brivirio.messenger.module.main.MainActivity;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Groups on the server's PubSub: Alice creates one with Bob and Carol, each running the app ({@link Peer}). */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = HostPlayServices.class)
public class GroupTest {

    private static Peer sBob;
    private static Peer sCarol;

    @BeforeClass
    public static void startBobAndCarol() throws Exception {
        // Bob and Carol outlive every test; only Alice is signed up again for each test, in the
        // @Before method.
        sBob = Peer.start();
        sCarol = Peer.start();
    }

    @AfterClass
    public static void stopBobAndCarol() {
        // The null check covers a start that threw part way. For example, if Bob started but
        // Carol's start failed, sCarol stays null and only Bob is closed.
        for (Peer peer : new Peer[]{sBob, sCarol}) {
            if (peer != null) {
                peer.close();
            }
        }
    }

    @Before
    public void aliceSignsUpWithBobAndCarolInHerPhoneBook() throws Exception {
        // The value from signUpOnce is stored as the number under the contact name. The
        // "Phonebook" names are the texts the tests later look for in pickers and info screens.
        Accounts.addToPhoneBook("Bob Phonebook", sBob.signUpOnce("Bob"));
        Accounts.addToPhoneBook("Carol Phonebook", sCarol.signUpOnce("Carol"));
        // Alice gets a new number from Accounts.newPhone before every test, while Bob and Carol
        // use signUpOnce.
        String phone = Accounts.signUp(Accounts.newPhone(), "Alice");
        // The peers store Alice under a name that includes her number, so her entry changes with
        // every test.
        sBob.call("addToPhoneBook", "Alice " + phone, phone);
        sCarol.call("addToPhoneBook", "Alice " + phone, phone);
    }

    @Test
    public void aliceCreatesAGroupEveryMemberSeesItAndItsMessages() throws Exception {
        // setup() takes the activity through create, start and resume, so its options menu exists
        // before an item is selected.
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.onOptionsItemSelected(ChatTest.menuItem(main, R.string.title_group_create));
        // The intent MainActivity started is replayed to build the creation screen, so the screen
        // gets whatever extras the menu action set.
        Activity create = Robolectric.buildActivity(GroupCreateActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        // The nanoTime suffix keeps names apart across tests on the shared peers. For example,
        // 123456789012 % 100000 gives "Team 89012". The suffix is only 0 to 99999, so a repeat is
        // possible.
        String name = "Team " + System.nanoTime() % 100000;
        ((TextInputLayout) create.findViewById(R.id.groupName)).getEditText().setText(name);
        // Continue starts the contact picker for result; pickBobAndCarol takes that pending intent
        // next.
        create.findViewById(R.id.continueButton).performClick();

        pickBobAndCarol(create);

        // Once the picker's result arrives, the creation screen starts the chat, and the intent's
        // component shows which chat class a new group opens in.
        Intent chatIntent = shadowOf(create).getNextStartedActivity();
        assertEquals(BubbleChatActivity.class.getName(), chatIntent.getComponent().getClassName());
        // A peer answers with the chat's type as a string. Both members must list the new group
        // under its name.
        assertEquals("GROUP", sBob.call("chatNamed", name));
        assertEquals("GROUP", sCarol.call("chatNamed", name));

        Activity chat = Robolectric.buildActivity(BubbleChatActivity.class, chatIntent).setup().get();
        ((EditText) chat.findViewById(R.id.chatMessage)).setText("Hi team");
        chat.findViewById(R.id.chatMessageSentButton).performClick();
        // Both members are asked about the text Alice just sent, so this passes only once it has
        // reached each of them.
        sBob.call("message", "Hi team");
        sCarol.call("message", "Hi team");

        // Bob sends from inside the group chat, so he opens it by name first and closes it after
        // his message has arrived.
        sBob.call("openChatNamed", name);
        sBob.call("send", "Hi from Bob");
        sCarol.call("message", "Hi from Bob");
        // Alice's own store, reached through the application's CoreService, must hold Bob's
        // message before her chat view is checked.
        Accounts.waitFor(() -> ChatTest.message(BriviRioApplication.getInstance().getCoreService(), "Hi from Bob") != null);
        sBob.call("closeChat");

        // Alice's chat shows both, with no contact bars of a 1:1 chat; her input keeps its height as she types and sends
        int inputHeight = chat.findViewById(R.id.chatInputLayout).getHeight();
        ((EditText) chat.findViewById(R.id.chatMessage)).setText("Hi Bob");
        // The height read just above, before typing, is compared with the height after sending in
        // the last assertions.
        chat.findViewById(R.id.chatMessageSentButton).performClick();
        // The newest message is waited for first, so that the older two are already rendered when
        // the loop looks for them.
        Accounts.waitFor(() -> ChatTest.findText(chat.findViewById(R.id.viewPager), "Hi Bob") != null);
        for (String text : new String[]{"Hi team", "Hi from Bob"}) {
            assertTrue(text, ChatTest.findText(chat.findViewById(R.id.viewPager), text) != null);
        }
        assertEquals(inputHeight, chat.findViewById(R.id.chatInputLayout).getHeight());
        // isShown is false when the view or any ancestor is not visible, so both bars must be
        // hidden.
        assertTrue(!chat.findViewById(R.id.contactActionsLayout).isShown() && !chat.findViewById(R.id.unblockButtonContainer).isShown());
    }

    @Test
    public void groupRenamedInItsInfoForEveryoneAndBobLeaves() throws Exception {
        // The same CoreService is read before and after Bob leaves.
        CoreService core = BriviRioApplication.getInstance().getCoreService();
        String name = "Band " + System.nanoTime() % 100000;
        // createGroupWithBobAndCarol returns the creation screen, whose started chat intent is
        // taken here.
        Activity create = createGroupWithBobAndCarol(name);
        Activity chat = Robolectric.buildActivity(BubbleChatActivity.class, shadowOf(create).getNextStartedActivity()).setup().get();
        // The answer is ignored here; Bob's side is checked later under the new name.
        sBob.call("chatNamed", name);

        // the group's info from the chat's title; renamed from its menu
        BaseGroupInfoActivity info = (BaseGroupInfoActivity) openInfo(chat).get();
        // rename() starts RenameActivity for result, and the next line takes that request.
        info.rename();
        ShadowActivity.IntentForResult rename = shadowOf(info).getNextStartedActivityForResult();
        Activity renameScreen = Robolectric.buildActivity(RenameActivity.class, rename.intent).setup().get();
        ((EditText) ChatTest.findText(renameScreen.getWindow().getDecorView(), name)).setText(name + " renamed");
        // OK is found by its string resource's text, and the clickable view holding it gets the
        // click.
        ChatTest.clickable(ChatTest.findText(renameScreen.getWindow().getDecorView(), renameScreen.getString(R.string.button_ok))).performClick();
        // Robolectric does not pass one built activity's result to another, so the rename screen's
        // code and data are handed to the info screen here.
        shadowOf(info).receiveResult(rename.intent, shadowOf(renameScreen).getResultCode(), shadowOf(renameScreen).getResultIntent());
        assertEquals("GROUP", sBob.call("chatNamed", name + " renamed"));
        assertEquals("GROUP", sCarol.call("chatNamed", name + " renamed"));

        // Bob leaves from his info screen: Alice's group loses him
        long members = core.getBubbleManager().loadContacts(BaseChatActivity.class.cast(chat).getCurrentBubble().getId(), false).size();
        // With Alice, Bob and Carol, the count read just above is 3 (the removal test expects 2
        // once one member is gone), so the wait below looks for 2.
        sBob.call("leaveGroup", name + " renamed");
        Accounts.waitFor(() -> core.getBubbleManager().loadContacts(BaseChatActivity.class.cast(chat).getCurrentBubble().getId(), false).size() == members - 1);
    }

    @Test
    public void carolOnANewPhoneFindsHerGroupsOnTheServer() throws Exception {
        String name = "Club " + System.nanoTime() % 100000;
        Activity create = createGroupWithBobAndCarol(name);
        // Carol's old phone has to see the group before it is replaced.
        sCarol.call("chatNamed", name);

        // her number now signs in there, so the old phone is out: the new one stands for Carol from now on
        Peer carolsNewPhone = Peer.start();
        Peer oldPhone = sCarol;
        // The field is switched before the old phone closes, so @AfterClass and any later test use
        // the new phone.
        sCarol = carolsNewPhone;
        oldPhone.close();
        // signUpOnce on the old peer returns the number it already used. substring(3) drops its
        // first three characters before the new phone signs up with it.
        carolsNewPhone.signUp(oldPhone.signUpOnce("Carol").substring(3), "Carol");
        assertEquals("GROUP", carolsNewPhone.call("chatNamed", name));
        // Besides the chat existing, the new phone's group list must contain the name.
        assertTrue(carolsNewPhone.call("myGroups").contains(name));
    }

    @Test
    public void aBroadcastReachesEachRecipientAsTheir1to1Chat() throws Exception {
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.onOptionsItemSelected(ChatTest.menuItem(main, R.string.title_broadcast_create));
        Activity create = Robolectric.buildActivity(BroadcastCreateActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        ((TextInputLayout) create.findViewById(R.id.broadcastName)).getEditText().setText("News");
        create.findViewById(R.id.continueButton).performClick();
        pickBobAndCarol(create);

        Intent chatIntent = shadowOf(create).getNextStartedActivity();
        // Here the chat activity comes from Peer.launch given the started intent, not from
        // Robolectric.buildActivity as in the group tests.
        Activity chat = Peer.launch(chatIntent);
        ((EditText) chat.findViewById(R.id.chatMessage)).setText("News for all");
        chat.findViewById(R.id.chatMessageSentButton).performClick();
        sBob.call("message", "News for all");
        sCarol.call("message", "News for all");
        // Each recipient finds the broadcast text in a chat of type SINGLE, not in a group.
        assertEquals("SINGLE", sBob.call("chatOf", "News for all"));
        assertEquals("SINGLE", sCarol.call("chatOf", "News for all"));
        // an attachment, too, goes out to each of them
        AttachmentTest.sendLocation((BaseChatActivity) chat);
        // Only Bob's copy of the LOCATION attachment is checked, by a substring of his answer.
        assertTrue(sBob.call("attachment", "LOCATION").contains("52.51627"));
    }

    @Test
    public void theBusinessDesignOpensTheBusinessInfoOfAChatATopicAGroupAndABroadcast() throws Exception {
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Settings is opened from the main menu, and its design screen from the settingsDesign
        // entry; each PinLockTest.open call returns the screen it opened.
        Activity design = PinLockTest.open(PinLockTest.open(main, PinLockTest.menuItem(main, R.string.title_settings)), R.id.settingsDesign);
        // After the business design is chosen, the 1:1 chat with Bob is opened as
        // BusinessChatActivity.
        design.findViewById(R.id.settingsDesignBusiness).performClick();
        BaseChatActivity chat = (BaseChatActivity) ChatTest.openChatWithBob(PinLockTest.started(design), BusinessChatActivity.class);
        // The 1:1 chat's business info must show Bob under his phone book name.
        assertInfo(chat, BusinessContactInfoInfoActivity.class, "Bob Phonebook");

        // a topic of the 1:1 chat, made in the chat's edit screen
        Activity edit = Robolectric.buildActivity(BubbleEditActivity.class,
                BubbleEditActivity.prepareFor(chat, chat.getCurrentBubble().getId())).setup().get();
        String topic = "Plans " + System.nanoTime() % 100000;
        ((EditText) edit.findViewById(R.id.topicName)).setText(topic);
        // OK makes the topic. Bob is asked for it by name, and Alice's database is then searched
        // for the row with that name.
        edit.findViewById(R.id.okButton).performClick();
        sBob.call("chatNamed", topic);
        // unique() expects at most one bubble with this name, which the nanoTime suffix is there
        // to make likely.
        com.brivirio.messenger.common.db.Bubble sub = BriviRioApplication.getInstance().getCoreService().getDaoSession().getBubbleDao()
                .queryBuilder().where(com.brivirio.messenger.common.db.dao.BubbleDao.Properties.Name.eq(topic)).unique();
        // The topic chat is built from its parent's id and its own id; its business info is the
        // subgroup screen showing the topic name.
        assertInfo(Robolectric.buildActivity(BusinessChatActivity.class, BaseChatActivity.prepareFor(chat, sub.getParentId(), sub.getId())).setup().get(),
                BusinessContactSubGroupInfoActivity.class, topic);

        String name = "Firm " + System.nanoTime() % 100000;
        Activity create = createGroupWithBobAndCarol(name);
        // Built as BusinessChatActivity from the creation screen's intent, whatever class that
        // intent names.
        Activity group = Robolectric.buildActivity(BusinessChatActivity.class, shadowOf(create).getNextStartedActivity()).setup().get();
        assertInfo(group, BusinessGroupInfoActivity.class, name, "Bob Phonebook", "Carol Phonebook");

        // A fresh MainActivity starts the broadcast flow, since the earlier one has already
        // started other screens.
        Activity list = Robolectric.buildActivity(MainActivity.class).setup().get();
        list.onOptionsItemSelected(ChatTest.menuItem(list, R.string.title_broadcast_create));
        Activity broadcast = Robolectric.buildActivity(BroadcastCreateActivity.class, shadowOf(list).getNextStartedActivity()).setup().get();
        ((TextInputLayout) broadcast.findViewById(R.id.broadcastName)).getEditText().setText("Memo");
        broadcast.findViewById(R.id.continueButton).performClick();
        pickBobAndCarol(broadcast);
        // The broadcast's business info must show its name and both recipients.
        assertInfo(Robolectric.buildActivity(BusinessChatActivity.class, shadowOf(broadcast).getNextStartedActivity()).setup().get(),
                BusinessBroadcastInfoActivity.class, "Memo", "Bob Phonebook", "Carol Phonebook");
    }

    /** The business chat's info action opens the screen of this class, showing these texts. */
    private static void assertInfo(Activity chat, Class<? extends Activity> screen, String... texts) throws Exception {
        // The business info item is clicked on the chat's shadow, which starts the info screen
        // without a real menu tap.
        shadowOf(chat).clickMenuItem(R.id.chat_business_info);
        Intent intent = shadowOf(chat).getNextStartedActivity();
        // The started screen's class is checked before the screen is built from the intent.
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        Activity info = Robolectric.buildActivity(screen, intent).setup().get();
        for (String text : texts) {
            // Each text is waited for on its own, so the order in which they appear does not
            // matter.
            Accounts.waitFor(() -> ChatTest.findText(info.getWindow().getDecorView(), text) != null);
        }
    }

    @Test
    public void pollInAGroupVotedByBobListedWithItsResultThenAnAnswerDeletedAndThePollStopped() throws Exception {
        CoreService core = BriviRioApplication.getInstance().getCoreService();
        String name = "Lunch " + System.nanoTime() % 100000;
        Activity create = createGroupWithBobAndCarol(name);
        // get() is generic, so the assignment fixes the type to BaseChatActivity for
        // onVoteViewClick below.
        BaseChatActivity chat = Robolectric.buildActivity(BubbleChatActivity.class, shadowOf(create).getNextStartedActivity()).setup().get();
        sBob.call("chatNamed", name);

        // the chat's attach menu: a new poll; a question left empty is refused
        chat.onVoteViewClick();
        // onVoteViewClick started the new poll screen, which is built from that intent.
        Activity newPoll = Robolectric.buildActivity(NewPollActivity.class, shadowOf(chat).getNextStartedActivity()).setup().get();
        // The first two children of the options list are the answer fields. The question is left
        // blank on the first try.
        ViewGroup options = newPoll.findViewById(R.id.newPollOptions);
        ((EditText) options.getChildAt(0)).setText("Pizza");
        ((EditText) options.getChildAt(1)).setText("Salad");
        // Done with an empty question must raise the fill_empty_options toast and keep the screen
        // open.
        newPoll.onOptionsItemSelected(((androidx.appcompat.widget.Toolbar) newPoll.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_done));
        assertEquals(newPoll.getString(R.string.fill_empty_options), ShadowToast.getTextOfLatestToast());
        ((EditText) newPoll.findViewById(R.id.newPollQuestion)).setText("Where to eat?");
        newPoll.onOptionsItemSelected(((androidx.appcompat.widget.Toolbar) newPoll.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_done));
        // After the question is filled in, done makes the poll and the screen finishes.
        Accounts.waitFor(newPoll::isFinishing);

        sBob.call("openChatNamed", name);
        // Bob votes for Pizza from inside the group chat and then closes it.
        sBob.call("vote", "Where to eat?", "Pizza");
        sBob.call("closeChat");

        // the chat's polls with the result
        com.brivirio.messenger.common.db.Poll poll = core.getPollManager().getAllVisiblePolls().get(0);
        // get(0) takes the first visible poll, and the test relies on it being the one just made.
        // findBubbleForPoll gives the chat the polls list is opened for.
        PollsActivity.startFor(chat, core.getPollManager().findBubbleForPoll(poll));
        Activity polls = Robolectric.buildActivity(PollsActivity.class, shadowOf(chat).getNextStartedActivity()).setup().get();
        Accounts.waitFor(() -> ChatTest.findText(polls.getWindow().getDecorView(), "Where to eat?") != null);
        // refresh reloads each answer from the database, so a count written after the answer was
        // loaded is seen. The wait ends when Pizza has exactly one vote, Bob's.
        Accounts.waitFor(() -> {
            for (com.brivirio.messenger.common.db.PollAnswer answer : core.getPollManager().getAnswers(poll)) {
                core.getDaoSession().getPollAnswerDao().refresh(answer);
                // Integer.valueOf(1).equals(...) gives false instead of throwing when the count is
                // still null.
                if (answer.getAnswer().equals("Pizza") && Integer.valueOf(1).equals(answer.getTotalVoteCount())) {
                    return true;
                }
            }
            return false;
        });

        // on the poll's screen Alice, who made it, deletes an answer, then stops the poll
        PollActivity.startFor(chat, poll);
        Activity pollScreen = Robolectric.buildActivity(PollActivity.class, shadowOf(chat).getNextStartedActivity()).setup().get();
        Accounts.waitFor(() -> ChatTest.findText(pollScreen.getWindow().getDecorView(), "Salad") != null);
        // A long click on the Salad row opens a dialog, and dialogButton2 confirms the deletion.
        ChatTest.clickable(ChatTest.findText(pollScreen.getWindow().getDecorView(), "Salad")).performLongClick();
        ((android.view.View) ChatTest.findDialogView(pollScreen, R.id.dialogButton2)).performClick();
        // The deletion is done once no answer named Salad is left in Alice's store.
        Accounts.waitFor(() -> core.getPollManager().getAnswers(poll).stream().noneMatch(a -> a.getAnswer().equals("Salad")));
        pollScreen.findViewById(R.id.stopVote).performClick();
        ((android.view.View) ChatTest.findDialogView(pollScreen, R.id.dialogButton2)).performClick();
        Accounts.waitFor(() -> {
            // The poll row is reloaded before isFinished reads it, since the stop is written after
            // the poll was loaded.
            core.getDaoSession().getPollDao().refresh(poll);
            return core.getPollManager().isFinished(poll);
        });
    }

    @Test
    public void carolRemovedFromTheGroupInItsInfoThenAddedBack() throws Exception {
        CoreService core = BriviRioApplication.getInstance().getCoreService();
        String name = "Crew " + System.nanoTime() % 100000;
        Activity create = createGroupWithBobAndCarol(name);
        BaseChatActivity chat = Robolectric.buildActivity(BubbleChatActivity.class, shadowOf(create).getNextStartedActivity()).setup().get();
        // The group's id is kept for the member counts below.
        long group = chat.getCurrentBubble().getId();
        sCarol.call("chatNamed", name);

        // the member's row in the info screen, then its menu's delete
        org.robolectric.android.controller.ActivityController<? extends Activity> infoScreen = openInfo(chat);
        BaseGroupInfoActivity info = (BaseGroupInfoActivity) infoScreen.get();
        Accounts.waitFor(() -> ChatTest.findText(info.getWindow().getDecorView(), "Carol Phonebook") != null);
        // Tapping the member's row opens a dialog whose menuGroupMemberDelete entry removes her.
        ChatTest.clickable(ChatTest.findText(info.getWindow().getDecorView(), "Carol Phonebook")).performClick();
        ((android.view.View) ChatTest.findDialogView(info, R.id.menuGroupMemberDelete)).performClick();
        // Three members (Alice, Bob, Carol) become 2 once Carol is removed.
        Accounts.waitFor(() -> core.getBubbleManager().loadContacts(group, false).size() == 2);
        // Carol's peer answers "2" when asked about the group with "left"; the same query with
        // "member" must give "3" after she is added back.
        assertEquals("2", sCarol.call("groupState", name, "left"));
        // The info screen must also drop her row, not just the store.
        Accounts.waitFor(() -> ChatTest.findText(info.getWindow().getDecorView(), "Carol Phonebook") == null);

        // the add row of the members list picks her again
        ChatTest.clickable(ChatTest.findText(info.getWindow().getDecorView(), info.getString(R.string.label_add_member))).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(info).getNextStartedActivityForResult();
        // The info screen is paused and stopped while the picker is in front, and is restarted
        // after the result, as it would be when another activity covers it.
        infoScreen.pause().stop();
        Activity contacts = Robolectric.buildActivity(ContactsActivity.class, pick.intent).setup().get();
        Accounts.waitFor(() -> ChatTest.findText(contacts.getWindow().getDecorView(), "Carol Phonebook") != null);
        ChatTest.clickable(ChatTest.findText(contacts.getWindow().getDecorView(), "Carol Phonebook")).performClick();
        // A single tap on a row finishes this picker at once, unlike the checkbox-and-done picking
        // in pickBobAndCarol.
        assertTrue(contacts.isFinishing());
        shadowOf(info).receiveResult(pick.intent, shadowOf(contacts).getResultCode(), shadowOf(contacts).getResultIntent());
        infoScreen.restart().start().resume();
        // The count goes back to 3 once Carol has been re-added.
        Accounts.waitFor(() -> core.getBubbleManager().loadContacts(group, false).size() == 3);
        assertEquals("3", sCarol.call("groupState", name, "member"));
    }

    @Test
    public void groupPictureSetAtCreationAndChangedInItsInfoReachesBob() throws Exception {
        // Both permissions are granted on the application's shadow before any screen is built.
        shadowOf(BriviRioApplication.getInstance()).grantPermissions(android.Manifest.permission.READ_EXTERNAL_STORAGE, android.Manifest.permission.CAMERA);
        String name = "Gallery " + System.nanoTime() % 100000;
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.onOptionsItemSelected(ChatTest.menuItem(main, R.string.title_group_create));
        Activity create = Robolectric.buildActivity(GroupCreateActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        ((TextInputLayout) create.findViewById(R.id.groupName)).getEditText().setText(name);
        // Tapping the group image opens the chooser that pickPicture answers.
        create.findViewById(R.id.groupImage).performClick();
        pickPicture(create, android.graphics.Color.RED);
        // Continue is pressed only after the progress bar over the image is hidden.
        Accounts.waitFor(() -> !create.findViewById(R.id.imageProgressBar).isShown());
        create.findViewById(R.id.continueButton).performClick();
        pickBobAndCarol(create);
        Activity chat = Robolectric.buildActivity(BubbleChatActivity.class, shadowOf(create).getNextStartedActivity()).setup().get();
        // The second argument is "" here and the first picture below, where the changed picture is
        // asked for.
        String picture = sBob.call("groupPicture", name, "");
        assertTrue(picture, picture.startsWith("https://api.messenger.example/"));

        // the picture in the group's info tapped: another one
        Activity info = openInfo(chat).get();
        // Tapping the picture on the info screen opens the chooser again, this time answered with
        // green.
        info.findViewById(R.id.image).performClick();
        pickPicture(info, android.graphics.Color.GREEN);
        assertTrue(sBob.call("groupPicture", name, picture).startsWith("https://api.messenger.example/"));
    }

    @Test
    public void topicOfTheGroupForBobChattedInThenCarolAddedThroughTheSubgroupPicker() throws Exception {
        CoreService core = BriviRioApplication.getInstance().getCoreService();
        String name = "Office " + System.nanoTime() % 100000;
        Activity create = createGroupWithBobAndCarol(name);
        BaseChatActivity chat = Robolectric.buildActivity(BubbleChatActivity.class, shadowOf(create).getNextStartedActivity()).setup().get();
        sBob.call("chatNamed", name);

        // the group's edit screen, as its "new topic" action opens it: the topic's name, then Bob as its member
        Activity edit = Robolectric.buildActivity(BubbleEditActivity.class,
                BubbleEditActivity.prepareFor(chat, chat.getCurrentBubble().getId())).setup().get();
        String topic = "Budget " + System.nanoTime() % 100000;
        ((EditText) edit.findViewById(R.id.topicName)).setText(topic);
        // OK on the topic's name starts the contact picker for result, and the next line takes
        // that request.
        edit.findViewById(R.id.okButton).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(edit).getNextStartedActivityForResult();
        Activity contacts = Robolectric.buildActivity(ContactsActivity.class, pick.intent).setup().get();
        Accounts.waitFor(() -> ChatTest.findText(contacts.getWindow().getDecorView(), "Bob Phonebook") != null);
        ((CheckBox) ChatTest.rowOf(ChatTest.findText(contacts.getWindow().getDecorView(), "Bob Phonebook")).findViewById(R.id.checkbox)).performClick();
        // Only Bob is checked, so the topic is made with him alone.
        contacts.onOptionsItemSelected(((androidx.appcompat.widget.Toolbar) contacts.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_done));
        shadowOf(edit).receiveResult(pick.intent, shadowOf(contacts).getResultCode(), shadowOf(contacts).getResultIntent());
        assertEquals("GROUP", sBob.call("chatNamed", topic));

        // chatted in; its info from the topic chat's title lists its members
        com.brivirio.messenger.common.db.Bubble[] sub = new com.brivirio.messenger.common.db.Bubble[1];
        // A one-element array lets the lambda keep the row it found. The wait ends once the topic
        // exists in Alice's database.
        Accounts.waitFor(() -> (sub[0] = core.getDaoSession().getBubbleDao().queryBuilder()
                .where(com.brivirio.messenger.common.db.dao.BubbleDao.Properties.Name.eq(topic)).unique()) != null);
        Activity topicChat = Robolectric.buildActivity(BubbleChatActivity.class,
                BaseChatActivity.prepareFor(chat, sub[0].getParentId(), sub[0].getId())).setup().get();
        ((EditText) topicChat.findViewById(R.id.chatMessage)).setText("Numbers by Friday");
        topicChat.findViewById(R.id.chatMessageSentButton).performClick();
        sBob.call("message", "Numbers by Friday");
        // Bob's peer names the chat holding the message, which must be the topic and not the
        // group.
        assertEquals(topic, sBob.call("chatNameOf", "Numbers by Friday"));
        Activity topicInfo = openInfo(topicChat).get();
        // The topic chat's title opens the subgroup info, as its title shows.
        assertEquals(topicInfo.getString(R.string.title_subgroup_info), topicInfo.getTitle().toString());
        Accounts.waitFor(() -> ChatTest.findText(topicInfo.getWindow().getDecorView(), "Bob Phonebook") != null);
        // Carol is absent because the topic was made with Bob only.
        assertTrue(ChatTest.findText(topicInfo.getWindow().getDecorView(), "Carol Phonebook") == null);

        // Carol, picked in the group info's add row, is offered the topic she is not in
        org.robolectric.android.controller.ActivityController<? extends Activity> infoScreen = openInfo(chat);
        Activity info = infoScreen.get();
        // The add row is waited for because the members list fills in after the screen is built.
        Accounts.waitFor(() -> ChatTest.findText(info.getWindow().getDecorView(), info.getString(R.string.label_add_member)) != null);
        ChatTest.clickable(ChatTest.findText(info.getWindow().getDecorView(), info.getString(R.string.label_add_member))).performClick();
        ShadowActivity.IntentForResult add = shadowOf(info).getNextStartedActivityForResult();
        infoScreen.pause().stop();
        Activity picker = Robolectric.buildActivity(ContactsActivity.class, add.intent).setup().get();
        Accounts.waitFor(() -> ChatTest.findText(picker.getWindow().getDecorView(), "Carol Phonebook") != null);
        ChatTest.clickable(ChatTest.findText(picker.getWindow().getDecorView(), "Carol Phonebook")).performClick();
        shadowOf(info).receiveResult(add.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        // After Carol is picked, the info screen starts SubgroupPickerActivity for result to offer
        // the topics she is not in.
        ShadowActivity.IntentForResult topics = shadowOf(info).getNextStartedActivityForResult();
        Activity subgroups = Robolectric.buildActivity(com.brivirio.messenger.module.group.subgroup.SubgroupPickerActivity.class, topics.intent).setup().get();
        Accounts.waitFor(() -> ChatTest.findText(subgroups.getWindow().getDecorView(), topic) != null);
        ChatTest.clickable(ChatTest.findText(subgroups.getWindow().getDecorView(), topic)).performClick();
        // Tapping the topic selects it, and the pick action returns the selection.
        shadowOf(subgroups).clickMenuItem(R.id.action_subgroups_pick);
        shadowOf(info).receiveResult(topics.intent, shadowOf(subgroups).getResultCode(), shadowOf(subgroups).getResultIntent());
        // The info screen is resumed only after both results are delivered.
        infoScreen.restart().start().resume();
        assertEquals("GROUP", sCarol.call("chatNamed", topic));
    }

    @Test
    public void carolMentionedByAliceIsMarkedWithHerNameInBobsChat() throws Exception {
        String name = "Desk " + System.nanoTime() % 100000;
        Activity create = createGroupWithBobAndCarol(name);
        Activity chat = Robolectric.buildActivity(BubbleChatActivity.class, shadowOf(create).getNextStartedActivity()).setup().get();
        sBob.call("chatNamed", name);

        // '@' and the start of her name open the members list; her row puts the mention in the text
        EditText input = chat.findViewById(R.id.chatMessage);
        input.setText("@Car");
        // "@Car" is 4 characters, so the cursor sits at the end of the typed name, where the
        // members list is matched.
        input.setSelection(4);
        Accounts.waitFor(() -> ChatTest.findText(chat.findViewById(R.id.members_recycler_view), "Carol Phonebook") != null);
        ChatTest.clickable(ChatTest.findText(chat.findViewById(R.id.members_recycler_view), "Carol Phonebook")).performClick();
        // The rest of the text is appended after the mention that the row's click put in.
        input.append("see the plan");
        chat.findViewById(R.id.chatMessageSentButton).performClick();

        sBob.call("openChatNamed", name);
        // Bob's peer returns the marked part of the message, which must start with "@" and contain
        // Carol's name.
        String marked = sBob.call("marked", "see the plan");
        sBob.call("closeChat");
        assertTrue(marked, marked.startsWith("@") && marked.contains("Carol"));
    }

    /** In the image chooser that the screen opened: a picture of this colour from the gallery, then the crop screen's square as it is. */
    private static void pickPicture(Activity screen, int color) throws Exception {
        // The chooser request the screen started is taken before any answer is given.
        ShadowActivity.IntentForResult chooser = shadowOf(screen).getNextStartedActivityForResult();
        // The colour goes into the file name, so each colour gets its own file; for example,
        // Color.RED is -65536, giving "picture-65536.png".
        java.io.File file = new java.io.File(screen.getCacheDir(), "picture" + color + ".png");
        android.graphics.Bitmap bitmap = android.graphics.Bitmap.createBitmap(64, 64, android.graphics.Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        // try-with-resources closes the stream, so the PNG is complete on disk before its Uri is
        // handed back.
        try (java.io.FileOutputStream out = new java.io.FileOutputStream(file)) {
            bitmap.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
        }
        // The chooser's answer is RESULT_OK, with the file's Uri as the intent data.
        shadowOf(screen).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(android.net.Uri.fromFile(file)));
        ShadowActivity.IntentForResult[] crop = new ShadowActivity.IntentForResult[1];
        // The crop request is started after the chooser's result is handled. The loop polls
        // started-for-result intents until one carries the output Uri extra, and
        // getNextStartedActivityForResult removes each intent it returns, so intents without that
        // extra are dropped.
        Accounts.waitFor(() -> (crop[0] = shadowOf(screen).getNextStartedActivityForResult()) != null
                && crop[0].intent.hasExtra("com.yalantis.ucrop.OutputUri"));
        android.net.Uri output = crop[0].intent.getParcelableExtra("com.yalantis.ucrop.OutputUri");
        // The uncropped file is copied to the crop's output path, so the result is the 64x64
        // square as drawn.
        java.nio.file.Files.copy(file.toPath(), new java.io.File(output.getPath()).toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        // The crop is answered with RESULT_OK and the same output Uri extra it was given.
        shadowOf(screen).receiveResult(crop[0].intent, Activity.RESULT_OK, new Intent().putExtra("com.yalantis.ucrop.OutputUri", output));
    }

    /** The group's info screen, as the chat's title opens it. */
    private static org.robolectric.android.controller.ActivityController<? extends Activity> openInfo(Activity chat) throws Exception {
        // The chat's title opens the info screen, whose class depends on the chat.
        chat.findViewById(R.id.chatName).performClick();
        Intent intent = shadowOf(chat).getNextStartedActivity();
        // The class is loaded from the started intent's component, and the controller is returned
        // so that callers can pause, stop and resume the screen.
        return Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup();
    }

    /** The chat list's menu, then the new group's name and Bob and Carol as its members; answers the creation screen. */
    private static Activity createGroupWithBobAndCarol(String name) throws Exception {
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The chat list's group creation item starts GroupCreateActivity, which is built from that
        // intent.
        main.onOptionsItemSelected(ChatTest.menuItem(main, R.string.title_group_create));
        Activity create = Robolectric.buildActivity(GroupCreateActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        ((TextInputLayout) create.findViewById(R.id.groupName)).getEditText().setText(name);
        create.findViewById(R.id.continueButton).performClick();
        // The caller takes the chat intent that the creation screen started after this.
        pickBobAndCarol(create);
        return create;
    }

    /** In the contact picker that the screen opened: Bob and Carol checked, then done. */
    private static void pickBobAndCarol(Activity opener) throws Exception {
        // The picker request must be the next started-for-result of the opener.
        ShadowActivity.IntentForResult pick = shadowOf(opener).getNextStartedActivityForResult();
        Activity contacts = Robolectric.buildActivity(ContactsActivity.class, pick.intent).setup().get();
        for (String member : new String[]{"Bob Phonebook", "Carol Phonebook"}) {
            // Each row is waited for on its own, because the contacts list loads after the screen
            // is built.
            Accounts.waitFor(() -> ChatTest.findText(contacts.getWindow().getDecorView(), member) != null);
            ((CheckBox) ChatTest.rowOf(ChatTest.findText(contacts.getWindow().getDecorView(), member)).findViewById(R.id.checkbox)).performClick();
        }
        // The menu is rebuilt and the main looper run, so the done item's visibility reflects the
        // two checks.
        contacts.invalidateOptionsMenu();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        MenuItem done = ((androidx.appcompat.widget.Toolbar) contacts.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_done);
        // Done must be visible once members are checked, before it is selected.
        assertTrue(done.isVisible());
        contacts.onOptionsItemSelected(done);
        // The picker's result code and data are handed to the opener, which then starts the next
        // screen.
        shadowOf(opener).receiveResult(pick.intent, shadowOf(contacts).getResultCode(), shadowOf(contacts).getResultIntent());
    }
}
