/*
 * Signs the user in through a Google API client with the Plus API for an Activity that also acts
 * as its ConnectionDelegate, then trades the OAuth token and profile for the app's own login. A
 * tap goes through loginWithGoogle and resolveSignInError, which launches the resolution intent
 * stored by onConnectionFailed; processActivityResult then reconnects, and onConnected starts
 * loginGoogleTask. That task fetches a token off the main thread and hands the cached person to
 * loginGoogleUser, which posts to the server and updates ApplicationUser. signInProgress is the
 * shared state: STATE_SIGN_IN means keep resolving failures, and STATE_IN_PROGRESS means a
 * resolution is pending and new failures are ignored.
 */
package com.zenvemex.iyc.service;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.os.AsyncTask;
import android.os.Bundle;

import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.auth.UserRecoverableAuthException;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.plus.Plus;
import com.google.android.gms.plus.model.people.Person;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.zenvemex.iyc.ApplicationController;
import com.zenvemex.iyc.ApplicationUser;
import com.zenvemex.iyc.R;
import com.zenvemex.iyc.model.gson.GsonAuthenticationObject;
import com.zenvemex.iyc.model.gson.GsonOpen010Error;
import com.zenvemex.iyc.service.notification.StorageGCM;
import com.zenvemex.iyc.util.Utils;

import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;

public class GoogleLoginService implements
		GoogleApiClient.ConnectionCallbacks,
		GoogleApiClient.OnConnectionFailedListener {

	/**
	 * STATE_DEFAULT only stores connection failures; STATE_SIGN_IN resolves them as they arrive;
	 * STATE_IN_PROGRESS ignores them while a resolution activity or reconnect is under way.
	 */
	public final static int STATE_DEFAULT = 0;
	public final static int STATE_SIGN_IN = 1;
	public final static int STATE_IN_PROGRESS = 2;

	// Bool to track the user clicking the sign-in button
	private boolean mSignInClicked;

	// Tracks the intention to sign in or resolve an error
	private int signInProgress = STATE_DEFAULT;
	// The sign-in intent to resolve connection failures
	private PendingIntent mSignInIntent;
	/**
	 * Error code from the latest onConnectionFailed that was not ignored, used by
	 * resolveSignInError when there is no resolution intent.
	 */
	private int mSignInError;

	public int getSignInProgress() {
		return signInProgress;
	}

	public void setSignInProgress(int signInProgress) {
		this.signInProgress = signInProgress;
	}

	// The core Google+ client.
	private GoogleApiClient mGoogleApiClient;

	/**
	 * Used both to build the client and to start activities for a result, so it must be an
	 * Activity.
	 */
	private Activity mContext;
	/**
	 * The same object as mContext, cast in the constructor, which throws ClassCastException if the
	 * Activity does not implement ConnectionDelegate.
	 */
	private ConnectionDelegate mDelegate;
	/**
	 * Written on the background thread of loginGoogleTask, then read by loginGoogleUser and by its
	 * error handler to invalidate the token.
	 */
	private String accessToken;
	/**
	 * Cached by onConnected and refetched in onPostExecute only when still null.
	 */
	private Person person;

	public interface ConnectionDelegate {
		void onLoginSuccessful();

		void showWaitDialog();

		void dismissDialog();
	}

	public GoogleLoginService(Activity context) {
		mContext = context;
		mDelegate = (ConnectionDelegate) context;
		mGoogleApiClient = buildGoogleApiClient();
	}

	/**
	 * The client reports back to this object through both callback interfaces and requests the
	 * profile and login scopes.
	 */
	private GoogleApiClient buildGoogleApiClient() {
		return new GoogleApiClient.Builder(mContext)
				.addConnectionCallbacks(this)
				.addOnConnectionFailedListener(this).addApi(Plus.API)
				.addScope(Plus.SCOPE_PLUS_PROFILE)
				.addScope(Plus.SCOPE_PLUS_LOGIN).build();
	}

	// Identifies requests sent to Google+ from this app.
	public final static int RC_SIGN_IN = 0;
	/**
	 * Request code for the consent activity launched when the token fetch throws
	 * UserRecoverableAuthException.
	 */
	public final static int REQUEST_AUTHORIZATION = 60;
	public final static String SAVED_PROGRESS = "sign_in_progress";

	/**
	 * Handles the result of a sign-in resolution and reconnects the client.
	 */
	public void processActivityResult(int resultCode) {
		// After a successful resolution, STATE_SIGN_IN lets onConnectionFailed resolve the next
		// failure at once; after a cancel, STATE_DEFAULT only stores it.
		if (resultCode == Activity.RESULT_OK) {
			signInProgress = STATE_SIGN_IN;
		} else {
			signInProgress = STATE_DEFAULT;
		}
		// The guard avoids starting a second connect while one is already in flight.
		if (!mGoogleApiClient.isConnecting()) {
			mGoogleApiClient.connect();
		}
	}

	public void loginWithGoogle() {

		// Stored login data is cleared before any attempt, so a failed attempt leaves the user
		// logged out.
		ApplicationUser.deleteLoginData();
		// onPostExecute checks this flag, so a connection that succeeds without a tap never
		// reaches the server login.
		mSignInClicked = true;
		// When the client is not connecting, the failure stored by the last onConnectionFailed is
		// resolved. While it is connecting, the wait dialog shows until that connection reports:
		// onConnected fetches the token, and SIGN_IN makes onConnectionFailed resolve a failure.
		if (!mGoogleApiClient.isConnecting()) {
			resolveSignInError();
		} else {
			mDelegate.showWaitDialog();
			signInProgress = STATE_SIGN_IN;
		}
	}

	private void loginGoogleTask() {
		new AsyncTask<Void, Void, String>() {

			@Override
			protected String doInBackground(Void... params) {
				// Reset first so a failed fetch returns null rather than a token left over from an
				// earlier run.
				accessToken = null;
				try {
					accessToken = GoogleAuthUtil
							.getToken(
									mContext.getApplicationContext(),
									Plus.AccountApi.getAccountName(mGoogleApiClient),
									"oauth2:https://www.googleapis.com/auth/userinfo.email https://www.googleapis.com/auth/plus.login profile");

				} catch (UserRecoverableAuthException e) {
					// The consent screen is started with REQUEST_AUTHORIZATION, and null is
					// returned, so onPostExecute only dismisses the dialog.
					Intent recover = e.getIntent();
					recover.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					recover.addFlags(Intent.FLAG_FROM_BACKGROUND);
					mContext.startActivityForResult(recover,
							REQUEST_AUTHORIZATION);
				} catch (Exception e) {
					// Any other failure also leaves the token null.
					e.printStackTrace();
				}

				return accessToken;
			}

			@Override
			protected void onPostExecute(String result) {
				super.onPostExecute(result);
				if (result != null) {
					if (person == null) {
						person = Plus.PeopleApi
								.getCurrentPerson(mGoogleApiClient);
					}
					// With a token but no person or no tap, the wait dialog is closed and nothing
					// is sent.
					if (person != null && mSignInClicked) {
						loginGoogleUser(person);
					} else {
						mDelegate.dismissDialog();
					}
				} else {
					mDelegate.dismissDialog();
				}
			}
		}.execute();

	}

	public void connect() {
		mGoogleApiClient.connect();

	}

	public void disconnect() {
		if (mGoogleApiClient.isConnected()) {
			mGoogleApiClient.disconnect();
		}

	}

	/**
	 * Builds the form parameters from the token and profile, adding optional fields only when the
	 * profile has them.
	 */
	private void loginGoogleUser(Person currentPerson) {

		String updateURL = Open010Service.getLoginGoogleURL();

		HashMap<String, String> requestParameters = new HashMap<String, String>();

		requestParameters.put("google_token", accessToken);
		requestParameters.put("user_id", currentPerson.getId());
		// The account name is sent lowercased, and only while the client is connected.
		if (mGoogleApiClient.isConnected()) {
			requestParameters
					.put("username",
							Plus.AccountApi.getAccountName(mGoogleApiClient)
									.toLowerCase());
		}
		requestParameters.put("app_key", ApplicationController
				.getDefaultData().getApi_key());
		if (currentPerson.getName() != null) {
			if (currentPerson.getName().getGivenName() != null) {
				requestParameters.put("first_name", currentPerson.getName()
						.getGivenName());
			}
			if (currentPerson.getName().getFamilyName() != null) {
				requestParameters.put("last_name", currentPerson.getName()
						.getFamilyName());
			}

		}
		if (currentPerson.getImage().getUrl() != null) {
			requestParameters.put("avatar", currentPerson.getImage().getUrl());
		}

		requestParameters.put("device_id", JurisdictionService.getDeviceID());
		Context context = ApplicationController.getApplication()
				.getBaseContext();
		String regid = StorageGCM.getRegistrationId(context);
		// The push registration id and device_type are sent together, and only when the id is not
		// blank.
		if (regid != null && !regid.trim().isEmpty()) {
			requestParameters.put("notification_account_code", regid);
			requestParameters.put("device_type", "android");
		}
		requestParameters.put("client_id", "YOUR_CLIENT_ID");

		ServiceUtils.performConnection(updateURL, requestParameters, false,
				"POST", new ServiceUtils.ConnectionCompletionHandler() {

					@Override
					public void call(Object data, HttpURLConnection connection,
							Exception ex) {
						GsonOpen010Error possibleError = null;
						GsonAuthenticationObject possibleSuccess = null;
						try {
							String JSONString = (String) data;

							Gson gson = new GsonBuilder().setDateFormat(
									"yyyy-MM-dd'T'HH:mm:ssZ").create();

							// A 2xx status with a non-empty body is parsed as a
							// GsonAuthenticationObject; a 4xx is parsed as an error list, keeping
							// the first entry. Any other status, such as 500, leaves both null, so
							// only the dialog is dismissed.
							if ((connection.getResponseCode() >= 200)
									&& (connection.getResponseCode() < 300)
									&& (!JSONString.isEmpty())) {

								Type type = new TypeToken<GsonAuthenticationObject>() {
								}.getType();
								possibleSuccess = gson.fromJson(JSONString,
										type);
								ApplicationController
										.setRequestsUpdateDates(true);
								ApplicationUser
										.updateLoginData(possibleSuccess);
							} else if ((connection.getResponseCode() >= 400)
									&& (connection.getResponseCode() < 500)) {
								Type listType = new TypeToken<ArrayList<GsonOpen010Error>>() {
								}.getType();
								ArrayList<GsonOpen010Error> open010Errors = gson
										.fromJson(JSONString, listType);
								if (open010Errors.size() > 0) {
									possibleError = open010Errors.get(0);
								}

							}

						} catch (Exception e) {
							// A null body or a parse failure ends here, keeping whatever was
							// already assigned.
							e.printStackTrace();

						}
						// Dismissed before any branch, so every response closes the wait dialog.
						mDelegate.dismissDialog();
						if (possibleError != null
								|| possibleSuccess != null) {
							boolean requestError = possibleError != null;
							if (requestError) {

								// A description containing invalid_grant shows a fixed message;
								// one mentioning google_token silently invalidates the cached
								// token; other descriptions are shown as is; a null description
								// shows a generic Google error.
								if (possibleError.getDescription(
										mContext.getResources()) != null) {
									if (possibleError.getDescription(
											mContext.getResources()).contains(
											"invalid_grant")) {
										Utils.toast(
												mContext,
												mContext.getString(R.string.error_user_invalid_grant))
												.show();
									} else {
										if (possibleError.getDescription(
												mContext.getResources()).contains(
												"google_token")
												&& accessToken != null) {
											GoogleAuthUtil.invalidateToken(
													mContext, accessToken);
										} else {
											Utils.toast(
													mContext,
													possibleError
															.getDescription(mContext
																	.getResources()))
													.show();

										}

									}
								} else {
									Utils.toast(
											mContext,
											mContext.getString(R.string.error_user_google_authentication))
											.show();
								}

							} else {
								// A server answer with an access_token completes the login,
								// clearing the default account and disconnecting before the
								// delegate is notified.
								if (possibleSuccess.access_token != null) {

									ApplicationUser
											.updateLoginData(possibleSuccess);
									if (mGoogleApiClient.isConnected()) {
										Plus.AccountApi
												.clearDefaultAccount(mGoogleApiClient);
									}
									mGoogleApiClient.disconnect();
									mDelegate.onLoginSuccessful();

								} else {
									// Without an access_token, the default account is cleared and
									// the client reconnects fresh, and the tap flag, state and
									// login data are reset before the error toast.
									if (mGoogleApiClient.isConnected()) {
										Plus.AccountApi
												.clearDefaultAccount(mGoogleApiClient);
									}
									mGoogleApiClient.disconnect();
									mGoogleApiClient.connect();
									mSignInClicked = false;
									signInProgress = STATE_DEFAULT;
									ApplicationUser.deleteLoginData();
									Utils.toast(
											mContext,
											mContext.getString(R.string.error_user_login_invalid))
											.show();

									
								}
							}
						}
					}
				});
	}

	/**
	 * A null current person triggers a reconnect with STATE_IN_PROGRESS, so failures during that
	 * reconnect are not stored or resolved.
	 */
	@Override
	public void onConnected(Bundle connectionHint) {

		person = Plus.PeopleApi.getCurrentPerson(mGoogleApiClient);
		if (person != null) {
			loginGoogleTask();
			signInProgress = STATE_DEFAULT;
		} else {
			mGoogleApiClient.disconnect();
			mGoogleApiClient.connect();
			signInProgress = STATE_IN_PROGRESS;
		}

	}

	@Override
	public void onConnectionFailed(ConnectionResult result) {
		// Refer to the javadoc for ConnectionResult to see what error codes
		// might
		// be returned in onConnectionFailed.

		mDelegate.dismissDialog();
		// While a resolution is pending, the failure is dropped, so the stored intent and code
		// still describe the earlier failure.
		if (signInProgress != STATE_IN_PROGRESS) {
			mSignInIntent = result.getResolution();
			mSignInError = result.getErrorCode();

			if (signInProgress == STATE_SIGN_IN) {
				// STATE_SIGN_IN indicates the user already clicked the sign
				// in button
				// so we should continue processing errors until the user is
				// signed in
				// or they click cancel.
				resolveSignInError();
			}
		}

	}

	/**
	 * Without a stored intent, a recoverable error code gets the Play services dialog, and any
	 * other code gets an alert whose OK button clears the account and reconnects.
	 */
	private void resolveSignInError() {
		if (mSignInIntent != null) {
			// We have an intent which will allow our user to sign in or
			// resolve an error. For example if the user needs to
			// select an account to sign in with, or if they need to consent
			// to the permissions your app is requesting.

			try {
				// Set before launching, so failures reported while the resolution activity is open
				// are ignored; the result returns through processActivityResult.
				signInProgress = STATE_IN_PROGRESS;
				
				// Send the pending intent that we stored on the most recent
				// OnConnectionFailed callback. This will allow the user
				// to resolve the error currently preventing our connection to
				// Google+.
				mDelegate.showWaitDialog();
				mContext.startIntentSenderForResult(mSignInIntent
						.getIntentSender(), RC_SIGN_IN, null, 0, 0, 0);
			} catch (IntentSender.SendIntentException e) {
				// The intent was canceled before it was sent.
				// Attempt to connect to get an updated ConnectionResult.
				signInProgress = STATE_SIGN_IN;
				mGoogleApiClient.connect();
			}
		} else {
			mDelegate.dismissDialog();
			if (GooglePlayServicesUtil.isUserRecoverableError(mSignInError)) {
				Dialog dialog = GooglePlayServicesUtil.getErrorDialog(
						mSignInError, mContext, RC_SIGN_IN,
						new DialogInterface.OnCancelListener() {

							@Override
							public void onCancel(DialogInterface dialog) {
								// Cancelling the Play services dialog returns to only storing
								// failures.
								signInProgress = STATE_DEFAULT;

							}
						});
				dialog.show();

			} else {
				Dialog dialog = new AlertDialog.Builder(mContext)
						.setMessage(R.string.error_google_auth)
						.setPositiveButton(R.string.ok,
								new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										if (mGoogleApiClient.isConnected()) {
											Plus.AccountApi
													.clearDefaultAccount(mGoogleApiClient);
										}
										mGoogleApiClient.disconnect();
										mGoogleApiClient.connect();
										signInProgress = STATE_DEFAULT;

									}
								}).create();
				dialog.show();

			}

		}

	}

	@Override
	public void onConnectionSuspended(int cause) {
		// Reconnects immediately whatever the suspension cause.
		mGoogleApiClient.connect();

	}

}
