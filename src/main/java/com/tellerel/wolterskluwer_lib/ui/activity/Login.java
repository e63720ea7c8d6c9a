/*
 * Runs the login screen: the account and password fields are checked for blanks, and then
 * VerifyAuthentication checks the credentials off the UI thread and returns an integer status
 * code. onPostExecute turns that code into a dialog. Code 25 instead saves the credentials to
 * shared preferences and starts HierarchyCall, which loads the hierarchy and then opens Home.
 * Dialog 4 is shown in VerifyAuthentication.onPreExecute and stays up through both tasks on
 * success, with isShown deciding which task dismisses it. The forgot-password link opens an email
 * chooser instead of contacting the server.
 */
package com.tellerel.wolterskluwer_lib.ui.activity;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.tellerel.wolterskluwer_lib.R;
import com.tellerel.wolterskluwer_lib.constants.AppProperties;
import com.tellerel.wolterskluwer_lib.helpers.TrackerHelper;
import com.tellerel.wolterskluwer_lib.ui.BaseActivity;
import com.tellerel.wolterskluwer_lib.utils.DialogUtils;
import com.tellerel.wolterskluwer_lib.utils.NetworkConnectionUtils;
import com.tellerel.wolterskluwer_lib.utils.ServerUtils;
import com.tellerel.wolterskluwer_lib.utils.SharedOptions;

/**
 * 
 * Login accepts the user credentials and verify it using {@link VerifyAuthentication}.After Successful login user will be navigated to home screen
 *
 */
public class Login extends BaseActivity implements View.OnClickListener

{

    private EditText mPassword;

    private EditText mAccount;

    private Button mLogin;

    private TextView mForgotPassword;

    private HierarchyCall mHierarchyCall;

    /**
     * Set true only on code 25, so VerifyAuthentication.onPostExecute leaves dialog 4 open and
     * HierarchyCall.onPostExecute dismisses it instead.
     */
    private boolean isShown = false;

    /**
     * Kept as a field so VerifyAuthentication.onPostExecute can pass the typed account to the
     * tracker after the background work ends.
     */
    private String account;

    @Override
    public void onStart() {
        super.onStart();
        TrackerHelper.trackLoginScreenReached(this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // Window features must be requested before content is added, so this comes before
        // super.onCreate and setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.login);
        mPassword = (EditText) findViewById(R.id.Password);
        mAccount = (EditText) findViewById(R.id.Account);
        mLogin = (Button) findViewById(R.id.Login);
        mLogin.setOnClickListener(this);
        mForgotPassword = (TextView) findViewById(R.id.ForgotPassword);
        // The string resource is parsed as HTML, so any markup in it shows as styled link text.
        mForgotPassword.setText(Html.fromHtml(getString(R.string.forgot_password)));
        mForgotPassword.setClickable(true);
        mForgotPassword.setOnClickListener(this);
    }

    @Override
    public void onClick(View v)

    {

        if (v == mLogin)
        {
            TrackerHelper.trackLoginStarted(Login.this, TrackerHelper.LoginType.MANUAL_LOGIN);
            account = mAccount.getText().toString();
            String password = mPassword.getText().toString();
            // Both-empty is checked first so one dialog covers it. For example, account "" with
            // password "x" skips this and shows dialog 7. Only a zero-length string counts as
            // empty, so spaces pass the checks.
            if (account.compareTo("") == 0 && password.compareTo("") == 0)
            {

                showDialog(6);
            }
            else if (account.compareTo("") == 0)
            {

                showDialog(7);
            }
            else if (password.compareTo("") == 0)
            {

                showDialog(8);
            }
            else
            {
                // The order matters because doInBackground reads the account as params[0] and the
                // password as params[1].
                new VerifyAuthentication().execute(account, password);
            }
        }
        else if (v == mForgotPassword)
        {
            // Reports whatever is typed in the account field at tap time, which may be empty.
            TrackerHelper.trackForgotPassword(Login.this, mAccount.getText().toString());
            Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
            String[] recipients = { "customerservice@publisher.example", "" };
            emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, recipients);
            emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Forgot Password for "
                    + getString(R.string.login_title));
            emailIntent.putExtra(android.content.Intent.EXTRA_TEXT,
                    "Please tell us the username and email address you are using and someone will get back with you shortly.");
            emailIntent.setType("text/plain");
            // The chooser lets the user pick any app that handles a plain-text ACTION_SEND.
            startActivity(Intent.createChooser(emailIntent, "Choose an Email Application"));
        }

    }

    /**
     * Reads the fields again at call time rather than using the values sent to the task. Mode 0 is
     * MODE_PRIVATE, and commit writes synchronously before the hierarchy load starts.
     */
    private void insertSessionPreference()
    {
        SharedPreferences session = getSharedPreferences(AppProperties.getInstance().getPrefsName(), 0);
        SharedPreferences.Editor editor = session.edit();
        editor.putString("userName", mAccount.getText().toString());
        editor.putString("passWord", mPassword.getText().toString());
        editor.commit();
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        // All numeric dialog ids shown by this activity, such as 4, 6 to 9 and the server codes,
        // are built by DialogUtils.BuildDialog.
        return DialogUtils.BuildDialog(this, id);
    }

    private class VerifyAuthentication extends AsyncTask<String, Void, Integer>
    {

        @Override
        protected void onPreExecute()
        {
            // progress dialog shown while verifying
            showDialog(4);
        }

        @Override
        protected Integer doInBackground(String... params)
        {
            // With no network the server is never called and 26 is returned, which onPostExecute
            // maps to dialog 1.
            if (NetworkConnectionUtils.isNetworkAvailable(getApplicationContext()))
            {
                return ServerUtils.getLoginResponseCode(params[0], params[1]);
            }
            else
            {
                return 26;

            }

        }

        @Override
        protected void onPostExecute(Integer authStatus)
        {
            TrackerHelper.trackLoginFinished(Login.this, TrackerHelper.LoginType.MANUAL_LOGIN, authStatus, account);
            // Most codes show the dialog with the same id. The exceptions are 26, which shows 1,
            // and 27, which shows 9. Any unlisted code shows nothing but still dismisses the
            // progress dialog below.
            switch (authStatus)
            {
                case 16:
                    showDialog(16);
                    break;
                case 17:
                    showDialog(17);
                    break;
                case 18:
                    showDialog(18);
                    break;
                case 19:
                    showDialog(19);
                    break;
                case 20:
                    showDialog(20);
                    break;
                case 21:
                    showDialog(21);
                    break;
                case 22:
                    showDialog(22);
                    break;
                case 23:
                    showDialog(23);
                    break;
                case 24:
                    showDialog(24);
                    break;
                case 25:
                    // successful login
                    isShown = true;
                    // Credentials are stored before the hierarchy task starts, so they are saved
                    // even if Home is never reached.
                    insertSessionPreference();
                    mHierarchyCall = new HierarchyCall();
                    mHierarchyCall.execute();
                    break;
                case 26:
                    // no network connection
                    showDialog(1);
                    break;
                case 27:
                    showDialog(9);
                    break;
                case 28:
                    showDialog(28);
                    break;
                case 40:
                    showDialog(40);
                    break;
                default:
                    break;
            }
            // On failure the progress dialog closes here. On success it stays open to cover
            // HierarchyCall.
            if (!isShown)
                dismissDialog(4);
        }
    }

    /**
     * 
     * HierarchyCall will perform background task for login
     *
     */
    private class HierarchyCall extends AsyncTask<Void, Void, Void>
    { // to cover hierarchy call as well in the dialog.

        @Override
        protected Void doInBackground(Void... params)
        {
            // Runs on a background thread because it follows a successful login and must finish
            // before Home opens.
            SharedOptions.insertHierarchy(getApplicationContext());
            return null;
        }

        @Override
        protected void onPostExecute(Void result)
        {
            super.onPostExecute(result);
            // Closes the dialog 4 that VerifyAuthentication.onPreExecute opened.
            dismissDialog(4);
            Intent intent = new Intent(Login.this, Home.class);
            intent.setAction("com.tellerel.wolterskluwer_lib.ui.activity.Home.REFRESH_ACTION");
            startActivity(intent);
            // Finishing removes Login from the back stack, so Back from Home does not return here.
            finish();
        }

    }
}
