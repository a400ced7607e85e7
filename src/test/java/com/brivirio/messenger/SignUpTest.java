/*
 * Drives one complete sign-up through the sign-in screens under Robolectric, then checks the
 * result in the server's stored vCard, in the profile editor and in the avatars viewer. The
 * screens answer asynchronously, so every click is followed by Accounts.waitFor polling until the
 * expected fragment, toast or stored value appears. The steps depend on each other: each one
 * assumes the screen that the step before it reached, and the avatar checks rely on the avatar
 * uploaded during sign-up. avatarInViewer performs one viewer round trip for the editor. vCard
 * reads the card through the application's core service.
 */
package com.brivirio.messenger;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.Lifecycle;

import com.google.android.material.textfield.TextInputLayout;
import com.yalantis.ucrop.UCrop;

import com.brivirio.messenger.module.contact.ContactsActivity;
import com.brivirio.messenger.module.main.MainActivity;
import com.brivirio.messenger.module.profile.ProfileAvatar;
import com.brivirio.messenger.module.profile.ProfileAvatarAdapter;
import com.brivirio.messenger.module.profile.ProfileAvatarsViewerActivity;
import com.brivirio.messenger.module.profile.ProfileEditActivity;
import com.brivirio.messenger.module.signin.SignInPhoneFragment;
import com.brivirio.messenger.module.signin.SignInProfileFragment;
import com.brivirio.messenger.module.signin.SignInSmsCodeFragment;
import com.brivirio.messenger.module.signin.TermsFragment;
import com.brivirio.messenger.module.tutorial.TutorialActivity;

import org.jivesoftware.smackx.vcardtemp.packet.VCard;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Sign-up by phone and SMS code against the local servers (scripts/servers.sh), through the screens:
 * a wrong number, a wrong code and an empty nickname are refused; the avatar and nickname end up in
 * the server's vCard, which the profile editor (from the chat list's menu) shows; in its avatars viewer another
 * avatar is made the main one and one is deleted, on the server's vCard too.
 */
@RunWith(RobolectricTestRunner.class)
public class SignUpTest {

    /**
     * Swallows the "== activity" lines that StartHarness.launch prints, because nullOutputStream
     * discards every byte.
     */
    private static final PrintStream QUIET = new PrintStream(OutputStream.nullOutputStream());

    /**
     * Several screens share the id continueButton. Waiting for the next fragment before each
     * activity-level findViewById makes the click reach the button of the screen that is currently
     * shown.
     */
    @Test
    public void newUserSignsUpWithSmsCode() throws Exception {
        // Granted up front so that permission checks made during the flow already report this
        // permission as granted.
        shadowOf(BriviRioApplication.getInstance()).grantPermissions(Manifest.permission.READ_CONTACTS);
        // On a fresh install the launcher route ends on the sign-in activity, which is a
        // FragmentActivity; that is why the cast holds.
        FragmentActivity activity = (FragmentActivity) StartHarness.launch(StartHarness.launcherIntent(), QUIET);

        activity.findViewById(R.id.continueButton).performClick();
        Accounts.waitFor(() -> Accounts.shown(activity) instanceof TermsFragment);
        activity.findViewById(R.id.acceptButton).performClick();
        Accounts.waitFor(() -> Accounts.shown(activity) instanceof SignInPhoneFragment);

        ((EditText) activity.findViewById(R.id.code)).setText("49");
        ((EditText) activity.findViewById(R.id.phone)).setText("123");
        // A three-digit number is refused: the warning toast appears and the phone screen stays.
        activity.findViewById(R.id.continueButton).performClick();
        assertEquals(activity.getString(R.string.please_check_you_number), ShadowToast.getTextOfLatestToast());
        assertTrue(Accounts.shown(activity) instanceof SignInPhoneFragment);

        // The millis remainder lies in 0..99999999, and adding 100000000 makes it nine digits. For
        // example, a remainder of 12345678 gives "15112345678". Every run therefore signs up a
        // fresh number.
        String phone = "15" + (System.currentTimeMillis() % 100000000L + 100000000L);
        ((EditText) activity.findViewById(R.id.phone)).setText(phone);
        // Runs the work that the text change posted on the main looper before the click reads the
        // field.
        shadowOf(Looper.getMainLooper()).idle();
        activity.findViewById(R.id.continueButton).performClick();
        Accounts.waitFor(() -> Accounts.shown(activity) instanceof SignInSmsCodeFragment);

        // Asks for the code with the full number, which is the country code typed above followed
        // by the phone.
        String code = Accounts.smsCodeFor("49" + phone);
        EditText smsCode = ((TextInputLayout) activity.findViewById(R.id.smsCode)).getEditText();
        // Picks a wrong code that surely differs from the real one: "111111" if the real code is
        // "000000", otherwise "000000".
        smsCode.setText(code.equals("000000") ? "111111" : "000000");
        activity.findViewById(R.id.continueButton).performClick();
        // The first toast was the refusal of the bad number, so a second toast means the wrong
        // code has been answered.
        Accounts.waitFor(() -> ShadowToast.shownToastCount() > 1);
        assertTrue(Accounts.shown(activity) instanceof SignInSmsCodeFragment);

        // paused and resumed (another app's dialog in front for a moment), the screen still moves on
        Fragment codeScreen = Accounts.shown(activity);
        // Capping the fragment at STARTED pauses it. commitNow applies the change at once, so the
        // pause has happened before the next line.
        activity.getSupportFragmentManager().beginTransaction().setMaxLifecycle(codeScreen, Lifecycle.State.STARTED).commitNow();
        // Raising the cap back to RESUMED resumes the code screen before the real code is typed.
        activity.getSupportFragmentManager().beginTransaction().setMaxLifecycle(codeScreen, Lifecycle.State.RESUMED).commitNow();
        smsCode.setText(code);
        activity.findViewById(R.id.continueButton).performClick();
        Accounts.waitFor(() -> Accounts.shown(activity) instanceof SignInProfileFragment);

        // The cache directory is used as the crop output location. The same file is overwritten
        // later for the second avatar.
        File avatar = new File(activity.getCacheDir(), "avatar.png");
        Bitmap picture = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.BLUE);
        try (FileOutputStream out = new FileOutputStream(avatar)) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // This is the result the cropper would deliver. Handing it straight to the profile
        // fragment skips the cropping screen.
        Intent cropped = new Intent().putExtra("com.yalantis.ucrop.OutputUri", Uri.fromFile(avatar));
        Accounts.shown(activity).onActivityResult(UCrop.REQUEST_CROP, Activity.RESULT_OK, cropped);
        // The avatar URL appears on the own profile only after the upload has finished.
        Accounts.waitFor(() -> BriviRioApplication.getInstance().getCoreService().getProfileManager().getMyProfile().getAvatarUrl() != null);

        // Taken from the fragment's own view and kept, so both clicks below hit the profile
        // screen's button.
        View continueButton = Accounts.shown(activity).getView().findViewById(R.id.continueButton);
        continueButton.performClick();
        // With the nickname still empty, continuing is refused with this toast.
        assertEquals(activity.getString(R.string.profile_name_required), ShadowToast.getTextOfLatestToast());

        ((TextInputLayout) activity.findViewById(R.id.profileName)).getEditText().setText("Alice");
        shadowOf(Looper.getMainLooper()).idle();
        continueButton.performClick();
        // A one-element array, because the lambda below cannot assign a local variable.
        ShadowActivity.IntentForResult[] invite = new ShadowActivity.IntentForResult[1];
        Accounts.waitFor(() -> {
            // Each call removes one started activity from the queue. Activities other than the
            // contacts screen are skipped until the invite appears.
            ShadowActivity.IntentForResult next = shadowOf(activity).getNextStartedActivityForResult();
            if (next != null && next.intent.getComponent() != null
                    && next.intent.getComponent().getClassName().equals(ContactsActivity.class.getName())) {
                invite[0] = next;
            }
            return invite[0] != null;
        });
        assertEquals(ContactsActivity.class.getName(), invite[0].intent.getComponent().getClassName());

        // Cancelling the invite lets the flow go on. The tutorial must be started before the main
        // screen, and the queue order asserted below checks this.
        shadowOf(activity).receiveResult(invite[0].intent, Activity.RESULT_CANCELED, null);
        assertEquals(TutorialActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        VCard stored = vCard();
        assertEquals("Alice", stored.getNickName());
        // The assertion message is the stored field itself, so a failure shows the actual URL.
        assertTrue(stored.getField("AVATAR"), stored.getField("AVATAR").startsWith("https://api.messenger.example/"));

        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Returns the intent fired by the chat list menu entry with this title.
        Intent profile = HelpTest.menu(main, R.string.edit_profile_activity_title);
        assertEquals(ProfileEditActivity.class.getName(), profile.getComponent().getClassName());
        ProfileEditActivity edit = Robolectric.buildActivity(ProfileEditActivity.class, profile).setup().get();
        // The editor is prefilled with the nickname that the server stored.
        assertEquals("Alice", ((TextInputLayout) edit.findViewById(R.id.name)).getEditText().getText().toString());

        // a second picture added to the gallery is made the main one in the avatars viewer; then the first is deleted
        shadowOf(BriviRioApplication.getInstance()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        edit.findViewById(R.id.avatarAdd).performClick();
        // The same file is rewritten in green and the same cropped intent is reused, so the second
        // avatar differs from the first in content only.
        picture.eraseColor(Color.GREEN);
        try (FileOutputStream out = new FileOutputStream(avatar)) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        edit.onActivityResult(UCrop.REQUEST_CROP, Activity.RESULT_OK, cropped);
        // The strip holds both avatars only once the second upload has been added.
        Accounts.waitFor(() -> ((ProfileAvatarAdapter) ((androidx.recyclerview.widget.RecyclerView) edit.findViewById(R.id.avatarsRecyclerView)).getAdapter()).getItemCount() == 2);
        // Still the sign-up avatar, because this vCard was loaded before the second picture was
        // added.
        String first = stored.getField("AVATAR");
        String second = avatarInViewer(edit, 1, R.string.screens_avatar_make_main);
        // Making an avatar the main one swaps the AVATAR field but keeps the former main avatar in
        // AVATAR_LIST.
        Accounts.waitFor(() -> second.equals(vCard().getField("AVATAR")) && vCard().getField("AVATAR_LIST").contains(first));
        avatarInViewer(edit, 0, R.string.screens_avatar_delete);
        // After the delete, the main avatar stays as it was and the first URL is gone from the
        // list.
        Accounts.waitFor(() -> second.equals(vCard().getField("AVATAR")) && !vCard().getField("AVATAR_LIST").contains(first));

        ((TextInputLayout) edit.findViewById(R.id.name)).getEditText().setText("Alice B");
        // Saving finishes the editor; the wait below holds until the nickname has been stored.
        shadowOf(edit).clickMenuItem(R.id.action_profile_edit);
        Accounts.waitFor(edit::isFinishing);
        assertEquals("Alice B", vCard().getNickName());

        // the next start of the program: the screens of this one are left behind
        while (shadowOf(edit).getNextStartedActivity() != null) {
        }
        // Now that credentials are stored, the launcher route ends on the main screen.
        assertEquals(MainActivity.class, StartHarness.launch(StartHarness.launcherIntent(), QUIET).getClass());
        assertTrue(BriviRioApplication.getInstance().getCoreService().getConnectionManager().isConnected());
    }

    /** The editor's avatar at this place of its strip opened in the avatars viewer, this menu entry picked; the avatar's URL. */
    private static String avatarInViewer(ProfileEditActivity edit, int position, int action) throws Exception {
        androidx.recyclerview.widget.RecyclerView strip = edit.findViewById(R.id.avatarsRecyclerView);
        // Scrolling first, so the view holder at that position gets bound; otherwise
        // findViewHolderForAdapterPosition returns null.
        strip.scrollToPosition(position);
        Accounts.waitFor(() -> strip.findViewHolderForAdapterPosition(position) != null);
        strip.findViewHolderForAdapterPosition(position).itemView.performClick();
        // The item click opens the viewer for a result; its intent is used to build the viewer
        // here.
        ShadowActivity.IntentForResult open = shadowOf(edit).getNextStartedActivityForResult();
        Activity viewer = Robolectric.buildActivity(ProfileAvatarsViewerActivity.class, open.intent).setup().get();
        // PinLockTest.menuItem builds the menu item with this title. The viewer must report it as
        // handled.
        assertTrue(viewer.onOptionsItemSelected(PinLockTest.menuItem(viewer, action)));
        // Passes the viewer's result code and intent back to the editor, as the system would after
        // the viewer finishes.
        shadowOf(edit).receiveResult(open.intent, shadowOf(viewer).getResultCode(), shadowOf(viewer).getResultIntent());
        // The URL comes from the avatar extra that the editor put on the viewer intent.
        return ((ProfileAvatar) open.intent.getSerializableExtra(ProfileAvatarsViewerActivity.ARG_KEY_SELECTED_PROFILE_AVATAR)).getAvatarUrl();
    }

    /**
     * Rethrows any load failure as an AssertionError, so the call can be used inside waitFor
     * lambdas and still fails the test.
     */
    private static VCard vCard() {
        try {
            return BriviRioApplication.getInstance().getCoreService().getXmppClient().getVCardManager().loadVCard();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
