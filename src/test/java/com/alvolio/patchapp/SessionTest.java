/*
 * Tests login, logout, signup and newsletter subscription through LoginLogoutDialog,
 * SignupActivity and SessionManager against the fixture's fake server. Helpers either show the
 * dialog over a throwaway activity and press its login button, or fill every signup field and
 * press done. The tests then wait for a toast or for the screen to finish. Finally they check
 * SessionManager, the stored cookie, broadcasts, and the requests and subscriptions the server
 * recorded.
 */
package com.alvolio.patchapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.alvolio.patchapp.activity.LoginLogoutDialog;
import com.alvolio.patchapp.activity.SignupActivity;
import com.alvolio.patchapp.session.SessionManager;
import com.alvolio.patchapp.util.SettingsManager;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class SessionTest extends AppFixture {

    private LoginLogoutDialog dialog() {
        LoginLogoutDialog dialog = new LoginLogoutDialog(Robolectric.buildActivity(Activity.class).setup().get());
        dialog.show();
        return dialog;
    }

    /**
     * The same button logs out when a session exists, which the first test relies on.
     */
    private void login(LoginLogoutDialog dialog, String email, String password) {
        ((EditText) dialog.findViewById(R.id.editEmailAddress)).setText(email);
        ((EditText) dialog.findViewById(R.id.editPassword)).setText(password);
        dialog.findViewById(R.id.login_logout_btn).performClick();
    }

    /**
     * Returns the started activity so callers can check whether it finished; results that depend
     * on the server arrive later and must be awaited.
     */
    private SignupActivity signup(String name, String email, String password, String confirmation, boolean subscribe) {
        SignupActivity activity = Robolectric.buildActivity(SignupActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.editUserName)).setText(name);
        ((EditText) activity.findViewById(R.id.editEmailAddress)).setText(email);
        ((EditText) activity.findViewById(R.id.editPassword)).setText(password);
        ((EditText) activity.findViewById(R.id.editConfirmPassword)).setText(confirmation);
        ((CheckBox) activity.findViewById(R.id.subscribeCheckBox)).setChecked(subscribe);
        activity.findViewById(R.id.signupDoneBtn).performClick();
        return activity;
    }

    @Test
    public void loginWelcomesTheUserAndLogoutForgetsThem() throws Exception {
        final LoginLogoutDialog dialog = dialog();
        login(dialog, "ann@example.com", "secret1");
        waitForToast(app.getString(R.string.login_successful));
        assertTrue(SessionManager.isLoggedIn());
        // The stored cookie is the server's session cookie, starting with its name.
        assertTrue(SettingsManager.getUserCookie(app, "").startsWith("_patch_session="));
        // The label greets the user by name, not by the e-mail address typed.
        assertEquals("Welcome, Ann Reader!", ((TextView) dialog.findViewById(R.id.userNameLabel)).getText().toString());

        // With a session open, pressing the button again logs out at once, so no wait is needed
        // before the checks.
        dialog.findViewById(R.id.login_logout_btn).performClick();
        assertFalse(SessionManager.isLoggedIn());
        assertEquals("", SettingsManager.getUserCookie(app, ""));
    }

    @Test
    public void aWrongPasswordStaysLoggedOutAndBroadcastsTheFailure() throws Exception {
        final List<Intent> failures = new ArrayList<Intent>();
        // Registered before logging in so the failure broadcast is caught; exactly one must
        // arrive.
        app.registerReceiver(new BroadcastReceiver() {
            public void onReceive(Context context, Intent intent) {
                failures.add(intent);
            }
        }, new IntentFilter(SessionManager.USER_LOGIN_FAILED));
        login(dialog(), "ann@example.com", "wrong");
        waitForToast(app.getString(R.string.login_failed));
        assertFalse(SessionManager.isLoggedIn());
        assertEquals(1, failures.size());
    }

    @Test
    public void aNewUserSignsUpIsLoggedInAndTheScreenCloses() throws Exception {
        final SignupActivity activity = signup("Bo Newman", "bo@example.com", "pw1234", "pw1234", false);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return activity.isFinishing();
            }
        });
        assertTrue(SessionManager.isLoggedIn());
        assertEquals("Bo Newman", SessionManager.getUserName());
    }

    @Test
    public void aTakenEmailShowsTheServersMessageAndStays() throws Exception {
        SignupActivity activity = signup("Ann Again", "ann@example.com", "pw1234", "pw1234", false);
        // The toast carries the server's own error text for the duplicate e-mail.
        waitForToast("has already been taken");
        // The screen stays open after the refusal.
        assertFalse(activity.isFinishing());
    }

    @Test
    public void aSignupThatCannotReachTheServerSaysSo() throws Exception {
        server.stop();
        signup("Bo Newman", "bo@example.com", "pw1234", "pw1234", false);
        waitForToast(app.getString(R.string.no_route_to_server));
        assertFalse(SessionManager.isLoggedIn());
    }

    @Test
    public void eachValidationFailureSendsNothing() throws Exception {
        // Each case breaks one rule in turn: a name of only a space counts as blank, then an empty
        // e-mail, empty passwords and mismatched passwords. Each toast is read right after the
        // click, so validation completes before any request could start.
        signup(" ", "x@example.com", "pw", "pw", false);
        assertEquals(app.getString(R.string.signup_username_blank), ShadowToast.getTextOfLatestToast());
        signup("Bo", "", "pw", "pw", false);
        assertEquals(app.getString(R.string.signup_email_blank), ShadowToast.getTextOfLatestToast());
        signup("Bo", "x@example.com", "", "", false);
        assertEquals(app.getString(R.string.signup_password_blank), ShadowToast.getTextOfLatestToast());
        signup("Bo", "x@example.com", "pw", "pw2", false);
        assertEquals(app.getString(R.string.signup_passwords_different), ShadowToast.getTextOfLatestToast());
        // Gives any stray background request time to reach the server before checking that none
        // arrived.
        Thread.sleep(200);
        assertTrue(server.requests.isEmpty());
    }

    @Test
    public void aTickedBoxSubscribesTheEmailToTheNewsletter() throws Exception {
        chooseTown("maplefalls");
        signup("Cy Reader", "cy@example.com", "pw1234", "pw1234", true);
        waitForToast(app.getString(R.string.subscription_successful));
        // A ticked box makes signup also subscribe; the first recorded subscription must carry the
        // new e-mail and the town's mailing list id.
        assertEquals("cy@example.com", server.subscriptions.get(0).getString("email"));
        assertEquals("8", server.subscriptions.get(0).getString("mailing_list_id"));
    }

    @Test
    public void aFailedSubscriptionSaysSo() throws Exception {
        chooseTown("maplefalls");
        // the town is unknown to the server, which refuses the subscription
        server.publications.clear();
        // Called directly, without signing up, so only the subscription path runs.
        SessionManager.subscribe(app, "cy@example.com");
        waitForToast(app.getString(R.string.no_route_to_server));
        assertTrue(server.subscriptions.isEmpty());

        // the mailing lists cannot be read
        ShadowToast.reset();
        server.stop();
        SessionManager.subscribe(app, "cy@example.com");
        waitForToast(app.getString(R.string.no_route_to_server));
    }
}
