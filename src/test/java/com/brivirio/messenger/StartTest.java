/*
 * Checks where the launcher route ends, depending on what the core service's settings and token
 * keeper hold before launch: nothing, a phone with a password, or a phone alone. Each test starts
 * StartHarness.launch from the manifest's launcher intent and asserts the class of the last
 * activity it reached. Robolectric gives every test a fresh application, so state stored in one
 * test does not reach the others.
 */
package com.brivirio.messenger;

import android.app.Activity;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.brivirio.messenger.core.CoreService;
import com.brivirio.messenger.module.main.MainActivity;
import com.brivirio.messenger.module.signin.SignInActivity;
import com.brivirio.messenger.module.signin.WelcomeFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.OutputStream;
import java.io.PrintStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The program's start, as scripts/start.sh runs it: the launcher's route on a fresh and a signed-in install. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    private static final PrintStream QUIET = new PrintStream(OutputStream.nullOutputStream());

    @Test
    public void freshInstallRoutesToSignInWelcome() throws Exception {
        Activity activity = StartHarness.launch(StartHarness.launcherIntent(), QUIET);

        assertEquals(SignInActivity.class, activity.getClass());
        Fragment shown = ((FragmentActivity) activity).getSupportFragmentManager().findFragmentById(R.id.fragmentContainer);
        // The fragment is passed as the message, so a failure names what was shown instead.
        assertTrue(String.valueOf(shown), shown instanceof WelcomeFragment);
    }

    @Test
    public void storedPhoneAndPasswordRouteToMain() throws Exception {
        CoreService core = BriviRioApplication.getInstance().getCoreService();
        core.getSettingsHelperPref().setSetting("my_phone", "+4915112345678", true);
        // Main is reached only when both a phone and a password are present. The test below drops
        // the password and stays in sign-in.
        core.getTokenKeeper().setPassword("secret");

        Activity activity = StartHarness.launch(StartHarness.launcherIntent(), QUIET);

        assertEquals(MainActivity.class, activity.getClass());
    }

    @Test
    public void phoneWithoutPasswordStillSignsIn() throws Exception {
        BriviRioApplication.getInstance().getCoreService().getSettingsHelperPref().setSetting("my_phone", "+4915112345678", true);

        assertEquals(SignInActivity.class, StartHarness.launch(StartHarness.launcherIntent(), QUIET).getClass());
    }
}
