/*
 * Checks the Login screen and the splash routing against the stub server's auth endpoint, which
 * refuses every login. routedFromSplash launches the start screen through StartTest, waits until
 * it finishes and reads which activity it opened. loginWith builds Login, fills both fields and
 * presses the button, and lastMessage reads the newest alert's message. The tests cover the
 * empty-field dialogs, the refusal and its tracker event, the offline message and the
 * forgot-password mail chooser.
 */
package com.tellerel.IPLD;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.EditText;

import com.tellerel.wolterskluwer_lib.R;
import com.tellerel.wolterskluwer_lib.constants.AppProperties;
import com.tellerel.wolterskluwer_lib.helpers.TrackerHelper;
import com.tellerel.wolterskluwer_lib.ui.activity.Login;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;

@RunWith(IPLDTestRunner.class)
public class LoginTest {

    private static SharedPreferences prefs() {
        // The app's preferences file, named by AppProperties, where a login keeps userName and
        // passWord.
        return RuntimeEnvironment.getApplication().getSharedPreferences(AppProperties.getInstance().getPrefsName(), 0);
    }

    private static String routedFromSplash() throws Exception {
        final Activity splash = StartTest.launch().get();
        // The splash finishes once it has chosen where to go, and that choice is read from the
        // application's started list.
        Host.await(splash::isFinishing);
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName();
    }

    private static Login loginWith(String account, String password) {
        // Each call builds a new Login, but alerts from earlier calls remain, so lastMessage reads
        // only the newest one.
        Login login = Robolectric.buildActivity(Login.class).setup().get();
        ((EditText) login.findViewById(R.id.Account)).setText(account);
        ((EditText) login.findViewById(R.id.Password)).setText(password);
        login.findViewById(R.id.Login).performClick();
        return login;
    }

    private static String lastMessage() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Null when no alert has been shown; String.valueOf turns the CharSequence message into
        // text for comparing.
        return dialog == null ? null : String.valueOf(shadowOf(dialog).getMessage());
    }

    @Test
    public void startOnlineIsRefusedByAuthAndOpensLogin() throws Exception {
        // With no stored user, the splash goes to Login.
        assertEquals(Login.class.getName(), routedFromSplash());

        // A user stored by an earlier login is refused now too: the session is cleared.
        prefs().edit().putString("userName", "reader").putString("passWord", "secret").commit();
        assertEquals(Login.class.getName(), routedFromSplash());
        // Both stored fields must be removed, not merely left unused.
        assertFalse(prefs().contains("userName") || prefs().contains("passWord"));
    }

    @Test
    public void emptyFieldsShowTheirDialogs() {
        // Each empty combination gets its own message: both empty, then password empty, then user
        // name empty.
        Login login = loginWith("", "");
        assertEquals(login.getString(R.string.please_enter_a_valid_username_and_password), lastMessage());
        loginWith("reader", "");
        assertEquals(login.getString(R.string.please_enter_a_valid_password), lastMessage());
        loginWith("", "secret");
        assertEquals(login.getString(R.string.please_enter_a_valid_username), lastMessage());
    }

    @Test
    public void filledFieldsAreRefusedByTheAuthServer() throws Exception {
        Login login = loginWith("reader", "secret");
        String refused = login.getString(R.string.authentication_fail);
        // The refusal arrives from background work, so the check repeats until its message is the
        // latest alert.
        Host.await(() -> refused.equals(lastMessage()));
        // After a refusal, Login stays open and stores no user.
        assertFalse(login.isFinishing());
        assertFalse(prefs().contains("userName"));
        List<JSONObject> events = TrackerHelper.getMPTracker(login).events;
        // The last recorded event must be the finished-login event, with a result text built from
        // the user name and the returned code.
        JSONObject finished = events.get(events.size() - 1);
        assertEquals(login.getString(R.string.LoginFinishedEvent), finished.getString("event"));
        assertEquals("Login Failed. Type: Manual; UserName: reader: Code: 22",
                finished.getJSONObject("properties").getString(login.getString(R.string.LoginResultProperty)));
    }

    @Test
    public void offlineShowsNoNetwork() {
        // The network is removed before Login is built, so the press finds the device offline.
        Host.online(false);
        Login login = loginWith("reader", "secret");
        String noNetwork = login.getString(R.string.there_is_no_internet_connection);
        Host.await(() -> noNetwork.equals(lastMessage()));
    }

    @Test
    public void forgotPasswordOffersMailToCustomerService() {
        Login login = Robolectric.buildActivity(Login.class).setup().get();
        login.findViewById(R.id.ForgotPassword).performClick();
        // The button starts a chooser that wraps an ACTION_SEND mail intent.
        Intent chooser = shadowOf(login).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("customerservice@publisher.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
    }
}
