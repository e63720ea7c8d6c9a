/*
 * Builds dialogs from integer ids: plain information dialogs with one OK button, two blocking
 * progress dialogs, and a topics notice read from shared preferences. BuildDialog only creates the
 * dialog; showing it is up to the caller. Any id without a matching case gives null, so callers
 * must check for that. The information dialogs go through createInformDialog, whose one-argument
 * form leaves the title blank.
 */
package com.tellerel.wolterskluwer_lib.utils;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;

import com.tellerel.wolterskluwer_lib.R;
import com.tellerel.wolterskluwer_lib.constants.AppProperties;

public class DialogUtils {

	/**
	 * The ids are not consecutive. Only the values listed in the switch below produce a dialog, so
	 * a new id needs its own case there.
	 */
	public static final int NO_NETWORK_DIALOG = 1;
	public static final int FORGOT_PASSWORD_DIALOG = 2;
	public static final int LOGIN_FAILED_DIALOG = 3;
	public static final int AUTHEN_USER_DIALOG = 4;
	public static final int NO_RESULT_DIALOG = 5;
	public static final int NO_SESSIONINFO_DIALOG = 6;
	public static final int NO_USERNAME_DIALOG = 7;
	public static final int NO_PASSWORD_DIALOG = 8;
	public static final int INVALID_USER_DIALOG = 9;
	public static final int NO_TOPICS_DIALOG = 13;
	public static final int MAX_TOPICS_DIALOG = 14;
	public static final int UNKNOWN_ERROR = 16;
	public static final int ACTIVE_SUBSCRIPTION = 17;
	public static final int DOUMENT_ASSEMBLY = 18;
	public static final int SUBSCRIPTION_FAIL = 19;
	public static final int USER_ASSEMBLY = 20;
	public static final int GENERAL_AUTHENTICATION = 21;
	public static final int AUTHENTICATION_FAIL = 22;
    public static final int DOCUMENT_ASSEMBLY_FAIL = 23;
	public static final int ON_MORE_AUTHENTICATION = 24;

	public static final int INCORRECT_DATE_AUTHENTICATION = 40;

	public static final int PDF_DIALOG = 29;

	public static final int HOME_TOPICS_DIALOG = 30;

	public static final int INVALID_USERNAME = 27;
	public static final int INVALID_PASSWORD = 28;

	public static final int DATE_DIALOG = 33;
	public static final int DATE_DIALOG_VALIDATION = 34;

	/**
	 * Title id that createInformDialog treats as "no title". It sets an empty title and skips the
	 * getString lookup.
	 */
	private static final int EMPTY_STRING_ID = -1;

	/**
	 * Picks the resources or builds the dialog for one id in the switch. Unknown ids skip every
	 * case, so dialog stays null and null is returned.
	 */
	public static Dialog BuildDialog(Context context, int id) {

		Dialog dialog = null;

		switch (id) {
		case NO_NETWORK_DIALOG:
			dialog = createInformDialog(context, R.string.no_network,
					R.string.there_is_no_internet_connection);
			break;

		case NO_TOPICS_DIALOG:
			dialog = createInformDialog(context, R.string.note,
					R.string.no_topic_is_selected_please_turn_on_some_topics);
			break;

		case MAX_TOPICS_DIALOG:
			dialog = createInformDialog(context,
					R.string.note,
					R.string.twenty_topic_maximum_reached_please_turn_off_some_topics);
			break;

		case FORGOT_PASSWORD_DIALOG:
			dialog = createInformDialog(
					context,
					R.string.please_visit_intelliconnect_cch_com_and_click_the_Forgot_Your_Password_link);
			break;

		case LOGIN_FAILED_DIALOG:
			dialog = createInformDialog(context,
					R.string.unable_to_login_Connection_failed,
					R.string.please_try_again);
			break;

		case AUTHEN_USER_DIALOG:

			// An indeterminate, non-cancelable progress dialog blocks the back button during
			// authentication, so the caller must dismiss it once the login attempt ends.
			ProgressDialog progressDialog = new ProgressDialog(context);
			dialog = progressDialog;
			progressDialog.setTitle(context.getString(R.string.authenticating));
			progressDialog.setMessage(context.getString(R.string.please_wait));
			progressDialog.setIndeterminate(true);
			progressDialog.setCancelable(false);
			break;

		case NO_RESULT_DIALOG:
			dialog = createInformDialog(context, R.string.search,
					R.string.no_results_were_found);
			break;

		case NO_SESSIONINFO_DIALOG:
			dialog = createInformDialog(context,
					R.string.please_enter_a_valid_username_and_password);
			break;

		// Both ids fall through to the same message-only dialog.
		case NO_USERNAME_DIALOG:
		case INVALID_USERNAME:
			dialog = createInformDialog(context,
					R.string.please_enter_a_valid_username);
			break;

		case NO_PASSWORD_DIALOG:
			dialog = createInformDialog(context,
					R.string.please_enter_a_valid_password);
			break;

		case INVALID_PASSWORD:
			dialog = createInformDialog(context,
					R.string.password_is_invalid,
					R.string.please_try_again);
			break;

		case INVALID_USER_DIALOG:
			dialog = createInformDialog(context, R.string.user_does_not_exist,
					R.string.please_try_again);
			break;

		case UNKNOWN_ERROR:
			dialog = createInformDialog(context, R.string.unknown_error,
					R.string.unknown_error_desc);
			break;

		case INCORRECT_DATE_AUTHENTICATION:
			dialog = createInformDialog(context, R.string.error,
					R.string.incorrect_data_auth_error);
			break;
		case ACTIVE_SUBSCRIPTION:
			dialog = createInformDialog(context, R.string.error,
					R.string.active_subscription);

			break;
		case DOUMENT_ASSEMBLY:
			dialog = createInformDialog(context, R.string.error,
					R.string.doc_assembly);
			break;

		case SUBSCRIPTION_FAIL:
			dialog = createInformDialog(context, R.string.error,
					R.string.subscription_fail);

			break;
		case USER_ASSEMBLY:
			dialog = createInformDialog(context, R.string.error,
					R.string.future_dates);
			break;
		case GENERAL_AUTHENTICATION:
			dialog = createInformDialog(context, R.string.error,
					R.string.general_authentication);
			break;
		case AUTHENTICATION_FAIL:
			dialog = createInformDialog(context, R.string.error,
					R.string.authentication_fail);
			break;
        case DOCUMENT_ASSEMBLY_FAIL:
            dialog = createInformDialog(context, R.string.error,
                    R.string.document_assembly);
            break;
		case ON_MORE_AUTHENTICATION:
			dialog = createInformDialog(context, R.string.error,
					R.string.onemore_authentication);
			break;
		case PDF_DIALOG:
			ProgressDialog progressPdfDialog = new ProgressDialog(context);
			// Unlike the other dialogs, this title is literal text rather than a string resource,
			// so it is not localised.
			progressPdfDialog.setTitle("Loading...");
			progressPdfDialog.setMessage(context.getString(R.string.please_wait));
			progressPdfDialog.setIndeterminate(true);
			progressPdfDialog.setCancelable(false);
			dialog = progressPdfDialog;
			break;
		case HOME_TOPICS_DIALOG:
			// Reads the preference file named by AppProperties. If "topicname" was never stored,
			// the message shows no topic list between the colon and the final period.
			SharedPreferences sp = context.getSharedPreferences(AppProperties
					.getInstance().getPrefsName(), Context.MODE_PRIVATE);

			String topic_message = "Articles temporarily unavailable for the following topics: "
					+ sp.getString("topicname", "") + ".";

			dialog = new AlertDialog.Builder(context)
					.setTitle("Topics")
					.setMessage(topic_message)
					.setPositiveButton("Ok",
							new DialogInterface.OnClickListener() {
								// The listener is empty because the button's click already closes
								// the dialog, and nothing else needs to happen.
								public void onClick(DialogInterface dialog,
										int whichButton) {
								}
							}).create();
			break;
		case DATE_DIALOG:
			dialog = createInformDialog(context, R.string.error,
					R.string.start_date_enter);
			break;
		case DATE_DIALOG_VALIDATION:
			dialog = createInformDialog(context, R.string.filter_title_text,
					R.string.start_date_validation);
			break;

		}

		return dialog;
	}

	/**
	 * Delegates with the sentinel title id, so the dialog has a message and OK button but a blank
	 * title.
	 */
	private static Dialog createInformDialog(Context context, int messageId) {
		return createInformDialog(context, EMPTY_STRING_ID, messageId);
	}

	/**
	 * Both ids are string resources looked up through the given context, except a title of -1. The
	 * OK button's listener is empty, so tapping it only closes the dialog.
	 */
	public static Dialog createInformDialog(Context context, int titleId,
			int messageId) {

		return new AlertDialog.Builder(context)
				.setTitle(titleId == EMPTY_STRING_ID ? "" : context
						.getString(titleId))
				.setMessage(context.getString(messageId))
				.setPositiveButton(context.getString(R.string.ok),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
							}
						}).create();
	}

}
