/*
 * Wraps Google Sign-In and Play Games for a host activity: silent and interactive sign-in,
 * sign-out, access revocation, account picking, score submission, achievement unlocks and the
 * leaderboard and achievement screens. Each sign-in call throws away the previous GoogleApiClient,
 * builds a new one with the sign-in and Games APIs, registers connection callbacks on it and
 * connects. The sign-in and account-picker screens report back only when the host forwards its
 * activity results to onActivityResult, which routes them to handleSignIn or onSignInFailed. A
 * built client plus mIsSignedIn gates every game call, and outcomes reach a SignInListener or
 * one-shot callbacks that are cleared once fired.
 */
package com.privotix.unityplugin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;

import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.AccountPicker;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.OptionalPendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.leaderboard.Leaderboards;

public class SocialGooglePlayHelper
{
	private static final String TAG = "SocialGooglePlayHelper";

	/**
	 * Value handed out by getTokenType.
	 */
	public static final String kTokenTypeOAuth2 = "google";
	public static final String kTokenTypePlus = "google+";

	/**
	 * Request codes passed to startActivityForResult; onActivityResult acts only on RC_SIGN_IN, so
	 * results tagged with the two game-screen codes pass through it with nothing but a debug log.
	 */
	private static final int RC_SIGN_IN = 9001;  
	private static final int RC_ACHIEVEMENT_UI = 9003;
	private static final int RC_LEADERBOARD_UI = 9004;

	/**
	 * Set by a cast in the constructor, so the Context given there must be an Activity or
	 * construction throws ClassCastException.
	 */
	private Activity mActivity = null;
	/**
	 * Passed to requestIdToken as the server client ID when each client is built.
	 */
	private String mClientId = "";

	/**
	 * Each of these is held only until it fires once and is then nulled; a second request before
	 * the first completes replaces the stored callback.
	 */
	private ChooseAccountCallback mChooseAccountCallback = null;
	private SignInListener mSignInListener = null;
	private OnCompletedCallback mOnSignOutCompletedCallback = null;
	private OnCompletedCallback mOnRevokeAccessCompletedCallback = null;

	/**
	 * Decides which listener method onSignInSucceeded calls; signInSilently sets it and signIn
	 * clears it.
	 */
	private boolean mIsSignInSilently = false;
	/**
	 * Raised only by onSignInSucceeded; isSignedIn also needs mGoogleApiClient to be non-null.
	 */
	private boolean mIsSignedIn = false;

	private GoogleApiClient mGoogleApiClient = null;
	/**
	 * Filled by handleSignIn with empty strings in place of nulls, then passed to
	 * onSignInSucceeded on the listener.
	 */
	private String mEmail = "";
	private String mId = "";
	private String mIdToken = "";

	/**
	 * True from the start of a connected sign-out until its result arrives; it only appears in
	 * debug logs.
	 */
	private boolean mIsSignOutPending = false;
	/**
	 * Set together by the silent client's suspend and failure handlers; while the flag is up, that
	 * client's onConnected returns at once until ResetCloseReconnectFlag lowers it and zeroes the
	 * counter.
	 */
	private boolean mCloseReconnectFlag = false;
	private int mRetryCounter = 0;
	private int mRetryMAXCounter = 3;

	/**
	 * The context is cast to Activity because it is used to launch screens, run work on the UI
	 * thread and anchor popups.
	 */
	public SocialGooglePlayHelper(Context context, String clientId)
	{
		mActivity = (Activity)context;
		mClientId = clientId;
	}

	public void setSignInListener(SignInListener signInListener)
	{
		mSignInListener = signInListener;
	}

	/**
	 * Same as chooseAccount(callback) with no callback, so the picker's result is dropped.
	 */
	public void chooseAccount()
	{
		chooseAccount(null);
	}

	/**
	 * Clears the default account on a connected client, stores the callback, then opens the system
	 * account picker limited to "com.google" accounts with prompting forced; the chosen name comes
	 * back through onActivityResult.
	 */
	public void chooseAccount(final ChooseAccountCallback callback)
	{
		if(Utile.isDebug()) Utile.LogDebug(TAG,"chooseAccount, isSignOutPending: " + mIsSignOutPending);         

		// Clearing the default account on a live client makes its next connection ask for an
		// account instead of reusing the last one; the cleared sign-in no longer counts.
		if(mGoogleApiClient != null && mGoogleApiClient.isConnected())
		{
			try
			{
				mGoogleApiClient.clearDefaultAccountAndReconnect();
				mIsSignedIn = false;
			}
			catch(Throwable ex)
			{
				if(Utile.isDebug()) Utile.LogWarn(TAG,"chooseAccount, clearDefaultAccountAndReconnect, Throwable: " + ex.toString());
			}
		}

		// Stored before the launch so that a failed launch can still reach it through
		// onChooseCanceled below.
		mChooseAccountCallback = callback;

		try
		{
			Intent intent = AccountPicker.newChooseAccountIntent(
					null,
					null,
					new String[] { "com.google" },
					true,
					null,
					null,
					null,
					null); 

			// request code 38: account picker
			mActivity.startActivityForResult(intent, 38);
		}
		catch(Throwable ex)
		{
			if(Utile.isDebug()) Utile.LogError(TAG,"chooseAccount, Throwable: " + ex.toString());
			onChooseCanceled();
		}
	}
	
	/**
	 * Must be called after a suspension or failure of the silent client before its onConnected
	 * will act again.
	 */
	public void ResetCloseReconnectFlag()
	{
		mCloseReconnectFlag = false;
		mRetryCounter = 0;
	}

	/**
	 * Quiet sign-in: connects a new client, asks for a cached sign-in, and falls back to the
	 * interactive signIn when none succeeds.
	 */
	public void signInSilently()
	{
		if(Utile.isDebug()) Utile.LogDebug(TAG,"signInSilently, isSignOutPending: " + mIsSignOutPending);

		// Already signed in: the listener hears onSignInSilently and the existing client is left
		// untouched.
		if(isSignedIn())
		{
			if(mSignInListener != null) mSignInListener.onSignInSilently();
			return;
		}

		// Set before the client is built so a success here is reported through onSignInSilently.
		mIsSignInSilently = true;
		mIsSignedIn = false;
		// The old client is disconnected and dropped, together with the callbacks registered on
		// it.
		if(mGoogleApiClient != null) mGoogleApiClient.disconnect();
		mGoogleApiClient = createGoogleApiClient();

		mGoogleApiClient.registerConnectionCallbacks(new GoogleApiClient.ConnectionCallbacks()
		{
			@Override
			public void onConnected(Bundle connectionHint)
			{
				// Skips work after a suspension or failure until reset, and skips the reconnect
				// that onSignInSucceeded starts after a sign-in.
				if(mCloseReconnectFlag) return;
				if(mRetryCounter >= mRetryMAXCounter) return;
				if(mIsSignedIn) return;
				if(Utile.isDebug()) Utile.LogDebug(TAG,"signInSilently, onConnected");

				try
				{
					// The result may already be done, for example from a cached sign-in, or arrive
					// later through the callback; both paths lead to handleSignIn on success and
					// to signIn otherwise.
					OptionalPendingResult<GoogleSignInResult> pendingResult = Auth.GoogleSignInApi.silentSignIn(mGoogleApiClient);

					if(pendingResult.isDone())
					{
						GoogleSignInResult result = pendingResult.get();

						if(result != null && result.isSuccess())
						{
							handleSignIn(result.getSignInAccount());
						}
						else
						{
							// Hands over to the interactive path, which replaces this client and
							// clears mIsSignInSilently.
							signIn();
						}
					}
					else
					{
						pendingResult.setResultCallback(new ResultCallback<GoogleSignInResult>()
						{
							@Override
							public void onResult(GoogleSignInResult result)
							{
								if(Utile.isDebug()) Utile.LogDebug(TAG,"signInSilently, onResult");

								if(result != null && result.isSuccess())
								{
									handleSignIn(result.getSignInAccount());
								}
								else
								{
									signIn();
								}
							}
						});
					}
				}
				catch(Throwable ex)
				{
					if(Utile.isDebug()) Utile.LogError(TAG,"signInSilently, Throwable: " + ex.toString());

					onSignInFailed("signInSilently, onConnected, Throwable: " + ex.toString());
				}
			}

			@Override
			public void onConnectionSuspended(int cause)
			{
				// Raises the guard so this client's later onConnected calls do nothing until
				// ResetCloseReconnectFlag.
				mCloseReconnectFlag = true;
				mRetryCounter++;
				if(Utile.isDebug()) Utile.LogWarn(TAG,"signInSilently, onConnectionSuspended, cause: " + cause);
				onSignInFailed("signInSilently, onConnectionSuspended, cause: " + cause);
			}
		});

		mGoogleApiClient.registerConnectionFailedListener(new GoogleApiClient.OnConnectionFailedListener()
		{
			@Override
			public void onConnectionFailed(ConnectionResult result)
			{
				mCloseReconnectFlag = true;
				mRetryCounter++;
				if(Utile.isDebug()) Utile.LogWarn(TAG,"signInSilently, onConnectionFailed, result: " + result.toString());

				if(result != null)
				{
					try
					{
						String errorMsg = "";

						// Builds a message such as "signInSilently, onConnectionFailed, ErrorCode:
						// 4, hasResolution: true", with the ErrorMessage part added only when the
						// result has one.
						errorMsg = "signInSilently, onConnectionFailed, ErrorCode: " + result.getErrorCode();

						String detailMsg = result.getErrorMessage();

						if(detailMsg != null && !detailMsg.isEmpty())
						{
							errorMsg += ", ErrorMessage: " + detailMsg;
						}

						errorMsg += ", hasResolution: " + (result.hasResolution() ? "true" : "false");

						onSignInFailed(errorMsg);
					}
					catch(Throwable ex)
					{
						if(Utile.isDebug()) Utile.LogError(TAG,"signInSilently, onConnectionFailed, Throwable: " + ex.toString());
						onSignInFailed("signInSilently, onConnectionFailed, Throwable: " + ex.toString());
					}
				}
				else
				{
					onSignInFailed("signInSilently, onConnectionFailed: result is null");
				}
			}
		});

		// SIGN_IN_MODE_OPTIONAL lets the connection complete without a signed-in account, so
		// onConnected fires and the sign-in API can then be used on this client.
		mGoogleApiClient.disconnect();
		mGoogleApiClient.connect(GoogleApiClient.SIGN_IN_MODE_OPTIONAL);
	}

	/**
	 * Interactive sign-in: connects a new client and, once connected, opens the Google sign-in
	 * screen, whose result must come back through onActivityResult.
	 */
	public void signIn()
	{
		if(Utile.isDebug()) Utile.LogDebug(TAG,"signIn, isSignOutPending: " + mIsSignOutPending);

		// Short-circuits only when the current sign-in was not silent; after a silent sign-in this
		// rebuilds the client and shows the sign-in screen anyway.
		if(isSignedIn() && !mIsSignInSilently)
		{  
			onSignInSucceeded();
			return;
		}

		// Cleared so a success reports onSignInSucceeded on the listener with email, id and token.
		mIsSignInSilently = false;
		mIsSignedIn = false;
		if(mGoogleApiClient != null) mGoogleApiClient.disconnect();
		mGoogleApiClient = createGoogleApiClient();

		mGoogleApiClient.registerConnectionCallbacks(new GoogleApiClient.ConnectionCallbacks()
		{
			@Override
			public void onConnected(Bundle connectionHint)
			{
				if(Utile.isDebug()) Utile.LogDebug(TAG,"signIn, onConnected");
				// A reconnect after the sign-in (to bring up the Games API) must not open the
				// sign-in screen again.
				if(mIsSignedIn) return;

				try
				{
					Intent signInIntent = Auth.GoogleSignInApi.getSignInIntent(mGoogleApiClient);
					// The outcome arrives in the host activity under RC_SIGN_IN and is handled in
					// onActivityResult.
					mActivity.startActivityForResult(signInIntent, RC_SIGN_IN);
				}
				catch(Throwable ex)
				{
					if(Utile.isDebug()) Utile.LogError(TAG,"signIn, startActivityForResult, Throwable: " + ex.toString());
					onSignInFailed("signIn, onConnected, Throwable: " + ex.toString());
				}
			}

			@Override
			public void onConnectionSuspended(int cause)
			{
				if(Utile.isDebug()) Utile.LogWarn(TAG,"signIn, onConnectionSuspended, cause: " + cause);
				// Any suspension counts as a failed sign-in and clears mIsSignedIn through
				// onSignInFailed.
				onSignInFailed("signIn, onConnectionSuspended, cause: " + cause);
			}
		});

		mGoogleApiClient.registerConnectionFailedListener(new GoogleApiClient.OnConnectionFailedListener()
		{
			@Override
			public void onConnectionFailed(ConnectionResult result)
			{
				if(Utile.isDebug()) Utile.LogWarn(TAG,"signIn, onConnectionFailed, result: " + result.toString());

				if(result != null)
				{
					try
					{
						String errorMsg = "";

						// Same message layout as the silent path's failure handler, prefixed with
						// "signIn".
						errorMsg = "signIn, onConnectionFailed, ErrorCode: " + result.getErrorCode();

						String detailMsg = result.getErrorMessage();

						if(detailMsg != null && !detailMsg.isEmpty())
						{
							errorMsg += ", ErrorMessage: " + detailMsg;
						}

						errorMsg += ", hasResolution: " + (result.hasResolution() ? "true" : "false");

						onSignInFailed(errorMsg);
					}
					catch(Throwable ex)
					{
						if(Utile.isDebug()) Utile.LogError(TAG,"signIn, onConnectionFailed, Throwable: " + ex.toString());
						onSignInFailed("signIn, onConnectionFailed, Throwable: " + ex.toString());
					}
				}
				else
				{
					onSignInFailed("signIn, onConnectionFailed: result is null");
				}
			}
		});

		mGoogleApiClient.disconnect();
		mGoogleApiClient.connect(GoogleApiClient.SIGN_IN_MODE_OPTIONAL);
	}

	public void signOut()
	{
		signOut(null);
	}

	/**
	 * The callback receives false when nobody is signed in or the sign-out request throws, and
	 * true once local state is cleared after a result or when the client is not connected.
	 */
	public void signOut(final OnCompletedCallback callback)
	{
		if(Utile.isDebug()) Utile.LogDebug(TAG,"signOut, isSignOutPending: " + mIsSignOutPending);         

		mOnSignOutCompletedCallback = callback;

		if(!isSignedIn())
		{
			if(Utile.isDebug()) Utile.LogDebug(TAG,"signOut, isSignedIn: false");

			if(mOnSignOutCompletedCallback != null)
			{
				mOnSignOutCompletedCallback.onNofity(false);
				mOnSignOutCompletedCallback = null;
			}
			return;
		}

		// From here the callback is notified on every path below, and each path also clears
		// mIsSignOutPending and mIsSignedIn.
		mIsSignOutPending = true;
		if(mGoogleApiClient != null && mGoogleApiClient.isConnected())
		{
			try
			{
				// Runs asynchronously; the status is only logged, so any result counts as a
				// completed sign-out.
				Auth.GoogleSignInApi.signOut(mGoogleApiClient).setResultCallback(new ResultCallback<Status>()
				{
					@Override
					public void onResult(Status status)
					{
						if(Utile.isDebug()) Utile.LogDebug(TAG,"signOut, onResult, status: " + status.toString());

						try
						{
							mGoogleApiClient.clearDefaultAccountAndReconnect();
						}
						catch(Throwable ex)
						{
							if(Utile.isDebug()) Utile.LogWarn(TAG,"signOut, clearDefaultAccountAndReconnect, Throwable: " + ex.toString());
						}

						// Disconnects after the default account is cleared, which also stops the
						// reconnect that the clear begins.
						mGoogleApiClient.disconnect();

						mIsSignOutPending = false;
						mIsSignedIn = false;

						if(mOnSignOutCompletedCallback != null)
						{
							mOnSignOutCompletedCallback.onNofity(true);
							mOnSignOutCompletedCallback = null;
						}

						if(Utile.isDebug()) Utile.LogDebug(TAG,"signOut, onResult, completed");
					}
				});
			}
			catch(Throwable ex)
			{
				if(Utile.isDebug()) Utile.LogError(TAG,"signOut, Throwable: " + ex.toString());

				mIsSignOutPending = false;
				mIsSignedIn = false;

				if(mOnSignOutCompletedCallback != null)
				{
					mOnSignOutCompletedCallback.onNofity(false);
					mOnSignOutCompletedCallback = null;
				}

				if(Utile.isDebug()) Utile.LogDebug(TAG,"signOut, completed");
			}
		}
		else
		{
			// A client that is not connected gets no server request; only local state is cleared,
			// and this still reports true.
			mIsSignOutPending = false;
			mIsSignedIn = false;

			if(mOnSignOutCompletedCallback != null)
			{
				mOnSignOutCompletedCallback.onNofity(true);
				mOnSignOutCompletedCallback = null;
			}

			if(Utile.isDebug()) Utile.LogDebug(TAG,"signOut, completed");
		}
	}

	public void revokeAccess()
	{
		revokeAccess(null);
	}

	/**
	 * The callback hears true as soon as local sign-in state is cleared, before the revoke request
	 * is sent; the request's outcome and any exception are only logged.
	 */
	public void revokeAccess(final OnCompletedCallback callback)
	{
		mOnRevokeAccessCompletedCallback = callback;

		if(!isSignedIn())
		{
			if(Utile.isDebug()) Utile.LogDebug(TAG,"revokeAccess, isSignedIn: false");  			

			if(mOnRevokeAccessCompletedCallback != null)
			{
				mOnRevokeAccessCompletedCallback.onNofity(false);
				mOnRevokeAccessCompletedCallback = null;
			}
			return;
		}

		// Cleared before the request, so game calls stop at once whether or not the revoke
		// succeeds.
		mIsSignedIn = false;

		if(mOnRevokeAccessCompletedCallback != null)
		{
			mOnRevokeAccessCompletedCallback.onNofity(true);
			mOnRevokeAccessCompletedCallback = null;
		}

		try
		{
			Auth.GoogleSignInApi.revokeAccess(mGoogleApiClient).setResultCallback(new ResultCallback<Status>()
			{
				@Override
				public void onResult(Status status)
				{
					if(Utile.isDebug()) Utile.LogDebug(TAG,"revokeAccess, onResult, status: " + status.toString());
				}
			});
		}
		catch(Throwable ex)
		{
			if(Utile.isDebug()) Utile.LogError(TAG,"revokeAccess, Throwable: " + ex.toString());
		}
	}

	/**
	 * Signed in needs both a built client and a successful sign-in; sign-out, revoke, a cleared
	 * account (chooseAccount) and any failure clear the flag.
	 */
	public boolean isSignedIn()
	{
		if(mGoogleApiClient == null) return false;
		if(!mIsSignedIn) return false;

		return true;
	}

	/**
	 * Work runs later on the UI thread; this returns before anything is sent, and the caller gets
	 * no result.
	 */
	public void submitScore(final String leaderboardID, final String score)
	{
		if(!isSignedIn())
		{
			if(Utile.isDebug()) Utile.LogDebug(TAG,"submitScore, isSignedIn: false");
			return;
		}

		try
		{
			mActivity.runOnUiThread(new Runnable(){
			   public void run()
			   {
					boolean hasConnectedGames = false;
					try 
					{ 
						 hasConnectedGames = mGoogleApiClient.hasConnectedApi(Games.API);
					}
					catch(Throwable ex)
					{
						if(Utile.isDebug()) Utile.LogError(TAG,"submitScore, Throwable: " + ex.toString());						
					}

					try 
					{
						if(Utile.isDebug()) Utile.LogDebug(TAG,"submitScore, leaderboardID: " + leaderboardID + ", score: " + score + ", hasConnectedGames: " + hasConnectedGames);

						// Loads the player's current score first (the two zeros are the span and
						// collection arguments), and submits only when that load reports status
						// code 0; the score string is parsed as a long at that point.
						Games.Leaderboards.loadCurrentPlayerLeaderboardScore(mGoogleApiClient, leaderboardID, 0, 0).setResultCallback(new ResultCallback<Leaderboards.LoadPlayerScoreResult>()
						{
							@Override
							public void onResult(Leaderboards.LoadPlayerScoreResult result)
							{
								if(result != null && result.getStatus().getStatusCode() == 0)
								{
									Games.Leaderboards.submitScore(mGoogleApiClient, leaderboardID, Long.parseLong(score));
								}
							}
						});
					} 
					catch(Throwable ex) 
					{
						if(Utile.isDebug()) Utile.LogError(TAG,"submitScore, Throwable: " + ex.toString());
					}
			   }
			});
		}
		catch(Throwable ex)
		{
			if(Utile.isDebug()) Utile.LogError(TAG,"submitScore, Throwable: " + ex.toString());
		}
	}

	/**
	 * A null or empty ID opens the list of all leaderboards, otherwise that single leaderboard.
	 */
	public void showLeaderboard(final String leaderboardID)
	{
		if(!isSignedIn())
		{
			if(Utile.isDebug()) Utile.LogDebug(TAG,"showLeaderboard, isSignedIn: false");
			return;
		}

		try
		{
			mActivity.runOnUiThread(new Runnable(){
			   public void run()
			   {
					boolean hasConnectedGames = false;
					try 
					{ 
						 hasConnectedGames = mGoogleApiClient.hasConnectedApi(Games.API);
					}
					catch(Throwable ex)
					{
						if(Utile.isDebug()) Utile.LogError(TAG,"showLeaderboard, Throwable: " + ex.toString());						
					}
		
					try 
					{
						if(Utile.isDebug()) Utile.LogDebug(TAG,"showLeaderboard, leaderboardID: " + leaderboardID + ", hasConnectedGames: " + hasConnectedGames);
		
						if(hasConnectedGames)
						{
							Intent intent = null;

							if(leaderboardID != null && !leaderboardID.isEmpty())
							{
								intent = Games.Leaderboards.getLeaderboardIntent(mGoogleApiClient, leaderboardID);
							}
							else
							{
								intent = Games.Leaderboards.getAllLeaderboardsIntent(mGoogleApiClient);
							}
		
							try
							{
								mActivity.startActivityForResult(intent, RC_LEADERBOARD_UI);
							}
							catch(Throwable ex)
							{
								if(Utile.isDebug()) Utile.LogError(TAG,"showLeaderboard, startActivityForResult, Throwable: " + ex.toString());
							}
						}
						else
						{
							// When Games is not connected, reconnects the shared client and
							// retries from onConnected; the sign-in callbacks still registered on
							// this client also fire then but return because mIsSignedIn is set.
							mGoogleApiClient.registerConnectionCallbacks(new GoogleApiClient.ConnectionCallbacks()
							{
								@Override
								public void onConnected(Bundle connectionHint)
								{
									// One show per reconnect: this callback is not kept for later ones.
									mGoogleApiClient.unregisterConnectionCallbacks(this);
									boolean hasConnectedGames = false;
									try 
									{ 
										hasConnectedGames = mGoogleApiClient.hasConnectedApi(Games.API);
									}
									catch(Throwable ex)
									{
										if(Utile.isDebug()) Utile.LogError(TAG,"showLeaderboard, onConnected, Throwable: " + ex.toString());						
									}

									if(Utile.isDebug()) Utile.LogDebug(TAG,"showLeaderboard, onConnected, hasConnectedGames: " + hasConnectedGames);
									
									if(hasConnectedGames)
									{
										// Re-enters through the public method, so the signed-in
										// check and the Games check are repeated before the screen
										// opens.
										showLeaderboard(leaderboardID);
									}
								}

								@Override
								public void onConnectionSuspended(int cause)
								{
									if(Utile.isDebug()) Utile.LogDebug(TAG,"showLeaderboard, onConnectionSuspended, cause: " + cause);
								}
							});

							// A failed reconnect is only logged; the caller is not told and no
							// retry follows.
							mGoogleApiClient.registerConnectionFailedListener(new GoogleApiClient.OnConnectionFailedListener()
							{
								@Override
								public void onConnectionFailed(ConnectionResult result)
								{
									if(Utile.isDebug()) Utile.LogDebug(TAG,"showLeaderboard, onConnectionFailed, result: " + result.toString());
								}
							});

							mGoogleApiClient.disconnect();
							mGoogleApiClient.connect(GoogleApiClient.SIGN_IN_MODE_OPTIONAL);
						}
					} 
					catch(Throwable ex) 
					{
						if(Utile.isDebug()) Utile.LogError(TAG,"showLeaderboard, Throwable: " + ex.toString());
					} 
			   }
			});
		}
		catch(Throwable ex)
		{
			if(Utile.isDebug()) Utile.LogError(TAG,"showLeaderboard, Throwable: " + ex.toString());
		}
	}

	/**
	 * Same flow as showLeaderboard: opens the achievements screen if Games is connected, otherwise
	 * reconnects and retries once the connection comes up.
	 */
	public void showAchievements()
	{
		if(!isSignedIn())
		{
			if(Utile.isDebug()) Utile.LogDebug(TAG,"showAchievements, isSignedIn: false");
			return;
		}

		try
		{
			mActivity.runOnUiThread(new Runnable(){
				public void run()
				{
					boolean hasConnectedGames = false;
					try 
					{ 
						 hasConnectedGames = mGoogleApiClient.hasConnectedApi(Games.API);
					}
					catch(Throwable ex)
					{
						if(Utile.isDebug()) Utile.LogError(TAG,"showAchievements, Throwable: " + ex.toString());						
					}
		
					try 
					{
						if(Utile.isDebug()) Utile.LogDebug(TAG,"showAchievements, hasConnectedGames: " + hasConnectedGames);
		
						if(hasConnectedGames)
						{
							Intent intent = Games.Achievements.getAchievementsIntent(mGoogleApiClient);
		
							try
							{
								mActivity.startActivityForResult(intent, RC_ACHIEVEMENT_UI);
							}
							catch(Throwable ex)
							{
								if(Utile.isDebug()) Utile.LogError(TAG,"showAchievements, startActivityForResult, Throwable: " + ex.toString());
							}
						}
						else
						{
							mGoogleApiClient.registerConnectionCallbacks(new GoogleApiClient.ConnectionCallbacks()
							{
								@Override
								public void onConnected(Bundle connectionHint)
								{
									// One show per reconnect: this callback is not kept for later ones.
									mGoogleApiClient.unregisterConnectionCallbacks(this);
									boolean hasConnectedGames = false;
									try 
									{ 
										hasConnectedGames = mGoogleApiClient.hasConnectedApi(Games.API);
									}
									catch(Throwable ex)
									{
										if(Utile.isDebug()) Utile.LogError(TAG,"showAchievements, onConnected, Throwable: " + ex.toString());						
									}

									if(Utile.isDebug()) Utile.LogDebug(TAG,"showAchievements, onConnected, hasConnectedGames: " + hasConnectedGames);
									
									if(hasConnectedGames)
									{
										showAchievements();
									}
								}

								@Override
								public void onConnectionSuspended(int cause)
								{
									if(Utile.isDebug()) Utile.LogDebug(TAG,"showAchievements, onConnectionSuspended, cause: " + cause);
								}
							});

							mGoogleApiClient.registerConnectionFailedListener(new GoogleApiClient.OnConnectionFailedListener()
							{
								@Override
								public void onConnectionFailed(ConnectionResult result)
								{
									if(Utile.isDebug()) Utile.LogDebug(TAG,"showAchievements, onConnectionFailed, result: " + result.toString());
								}
							});
							
							mGoogleApiClient.disconnect();
							mGoogleApiClient.connect(GoogleApiClient.SIGN_IN_MODE_OPTIONAL);
						}
					} 
					catch(Throwable ex) 
					{
						if(Utile.isDebug()) Utile.LogError(TAG,"showAchievements, Throwable: " + ex.toString());
					}
				}
		   });
		}
		catch(Throwable ex)
		{
			if(Utile.isDebug()) Utile.LogError(TAG,"showAchievements, Throwable: " + ex.toString());
		}
	}

	/**
	 * hasConnectedGames is only logged here; the unlock is attempted either way and any exception
	 * is only logged.
	 */
	public void unlockAchievement(final String achieveID)
	{
		if(!isSignedIn())
		{
			if(Utile.isDebug()) Utile.LogDebug(TAG,"unlockAchievement, isSignedIn: false");
			return;
		}
		
		try
		{
			mActivity.runOnUiThread(new Runnable(){
				public void run()
				{
					boolean hasConnectedGames = false;
					try 
					{ 
						 hasConnectedGames = mGoogleApiClient.hasConnectedApi(Games.API);
					}
					catch(Throwable ex)
					{
						if(Utile.isDebug()) Utile.LogError(TAG,"unlockAchievement, Throwable: " + ex.toString());						
					}

					try 
					{
						if(Utile.isDebug()) Utile.LogDebug(TAG,"unlockAchievement, achieveID: " + achieveID + ", hasConnectedGames: " + hasConnectedGames);

						Games.Achievements.unlock(mGoogleApiClient,achieveID);
					} 
					catch(Throwable ex) 
					{
						if(Utile.isDebug()) Utile.LogError(TAG,"unlockAchievement, Throwable: " + ex.toString());
					} 
				}
		   });
		}
		catch(Throwable ex)
		{
			if(Utile.isDebug()) Utile.LogError(TAG,"unlockAchievement, Throwable: " + ex.toString());
		}
	}

	/**
	 * The host must forward its activity results here; only the account-picker code and RC_SIGN_IN
	 * are acted on.
	 */
	public void onActivityResult(int requestCode, int responseCode, Intent data)
	{
		if(Utile.isDebug()) Utile.LogDebug(TAG,"onActivityResult, requestCode: " + requestCode + ", responseCode: " + responseCode + ", data: " + data);

		// request code 38: account picker
		if(requestCode == 38)
		{
			if(responseCode == Activity.RESULT_OK && data != null && data.getExtras() != null)
			{
				// "authAccount" is the account-name extra; a missing name becomes an empty string
				// so onChoose never receives null.
				String accountName = data.getExtras().getString("authAccount");

				if(accountName != null)
				{
					if(Utile.isDebug()) Utile.LogDebug("onActivityResult, requestCode: REQUEST_GOOGLEPLAY_ACCOUNT_PICKER, accountName: " + accountName);
				}
				else
				{
					if(Utile.isDebug()) Utile.LogError("onActivityResult, requestCode: REQUEST_GOOGLEPLAY_ACCOUNT_PICKER, accountName: null");
					accountName = "";
				}

				onChooseAccount(accountName);
			}
			else
			{
				// Covers a cancelled picker and a result without data or extras.
				onChooseCanceled();
			}
		}
		else if (requestCode == RC_SIGN_IN)
		{
			// Turns the sign-in screen's returned intent into a result; success stores the account
			// through handleSignIn.
			GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);

			if(result != null && result.isSuccess())
			{
				handleSignIn(result.getSignInAccount());
			}
			else
			{
				// With no result or no status the listener gets this fallback text, otherwise
				// "status: <code>, statusMessage: <message>".
				String errorMsg = "Unkhown Error";
				if(result != null)
				{
					Status status = result.getStatus();
					if(status != null)
					{
						errorMsg = "status: " + status.getStatusCode() + ", statusMessage: " + status.getStatusMessage();
					}
				}
				onSignInFailed(errorMsg);
			}
		}
	}

	/**
	 * Builds an unconnected client that asks for email, user ID, an ID token for mClientId and the
	 * Games scope, with popups anchored top-centre on the activity's content view.
	 */
	private GoogleApiClient createGoogleApiClient()
	{
		GoogleSignInOptions.Builder gsoBuilder = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN);
		gsoBuilder.requestEmail().requestId().requestIdToken(mClientId).requestScopes(Games.SCOPE_GAMES);
		GoogleSignInOptions gso = gsoBuilder.build();

		GoogleApiClient.Builder builder = new GoogleApiClient.Builder(mActivity);
		builder.addApi(Auth.GOOGLE_SIGN_IN_API, gso);
		builder.addApi(Games.API);
		builder.addScope(Games.SCOPE_GAMES);

		try
		{
			builder.setViewForPopups(mActivity.getWindow().getDecorView().findViewById(android.R.id.content));
			builder.setGravityForPopups(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
		}
		catch(Throwable ex)
		{
			// A failure in popup setup is logged and the client is still built without it.
			if(Utile.isDebug()) Utile.LogError(TAG,"createGoogleApiClient, Throwable: " + ex.toString());
			
		}

		if(Utile.isDebug()) Utile.LogDebug(TAG,"createGoogleApiClient, builder: " + builder.toString());

		return builder.build();
	}
	
	/**
	 * Fires the stored picker callback at most once, then drops it.
	 */
	private void onChooseAccount(String accountName)
	{
		if(mChooseAccountCallback != null)
		{
			mChooseAccountCallback.onChoose(accountName);
			mChooseAccountCallback = null;
		}
	}

	private void onChooseCanceled()
	{
		if(mChooseAccountCallback != null)
		{
			mChooseAccountCallback.onCancel();
			mChooseAccountCallback = null;
		}
	}

	/**
	 * Copies email, ID and ID token with nulls turned into empty strings, so the listener never
	 * receives null; any exception here, such as a null account, becomes a sign-in failure.
	 */
	private void handleSignIn(GoogleSignInAccount account)
	{
		try
		{
			mEmail = account.getEmail();
			if(mEmail == null) mEmail = "";

			mId = account.getId();
			if(mId == null) mId = "";

			mIdToken = account.getIdToken();
			if(mIdToken == null) mIdToken = "";

			if(Utile.isDebug()) Utile.LogDebug(TAG,"handleSignIn, email: " + mEmail + ", id: " + mId + ", hasIdToken: " + !mIdToken.isEmpty());  			

			onSignInSucceeded();
		}
		catch(Throwable ex)
		{
			if(Utile.isDebug()) Utile.LogError(TAG,"handleSignIn, Throwable: " + ex.toString());
			onSignInFailed(ex.toString());
		}
	}

	/**
	 * Marks the user signed in, notifies the listener, and reconnects if the Games API is not yet
	 * up.
	 */
	private void onSignInSucceeded()
	{
		boolean hasConnectedGames = false;
		try 
		{ 
			 hasConnectedGames = mGoogleApiClient.hasConnectedApi(Games.API);
		}
		catch(Throwable ex)
		{
			if(Utile.isDebug()) Utile.LogError(TAG,"onSignInSucceeded, Throwable: " + ex.toString());
		}

		if(Utile.isDebug()) Utile.LogDebug(TAG,"onSignInSucceeded, isSignInSilently: " + mIsSignInSilently + ", hasConnectedGames: " + hasConnectedGames);  			

		// Set before the listener runs, so game calls made from inside the listener pass the
		// isSignedIn check.
		mIsSignedIn = true;

		if(mSignInListener != null)
		{
			if(mIsSignInSilently)
			{
				mSignInListener.onSignInSilently();
			}
			else
			{
				mSignInListener.onSignInSucceeded(mEmail, mId, mIdToken);
			}
		}

		// The connection callbacks registered by signIn or signInSilently stay on this client; on
		// this reconnect, which brings up the Games API, they see mIsSignedIn and do nothing.
		if(!hasConnectedGames)
		{
			mGoogleApiClient.disconnect();
			mGoogleApiClient.connect(GoogleApiClient.SIGN_IN_MODE_OPTIONAL);
		}
	}


	/**
	 * A null message becomes the fallback text; every failure clears mIsSignedIn before the
	 * listener hears it.
	 */
	private void onSignInFailed(String errorMsg)
	{
		if(errorMsg == null) errorMsg = "Unkhown Error";

		if(Utile.isDebug()) Utile.LogDebug(TAG,"onSignInFailed, errorMsg: " + errorMsg);

		mIsSignedIn = false;

		if(mSignInListener != null)
		{
			mSignInListener.onSignInFailed(errorMsg);
		}
	}

	/**
	 * Returns kTokenTypeOAuth2 on every call.
	 */
	public String getTokenType()
	{
		return kTokenTypeOAuth2;
	}

	/**
	 * Result of chooseAccount: onChoose receives the picked name, or an empty string if none came
	 * back, and onCancel covers a cancelled or failed picker.
	 */
	public interface ChooseAccountCallback
	{
		public void onChoose(String accountName);
		public void onCancel();
	}

	/**
	 * onSignInSucceeded follows an interactive sign-in and onSignInSilently follows a quiet one,
	 * and each failure goes to onSignInFailed with a message.
	 */
	public interface SignInListener 
	{
		public void onSignInSucceeded(String email, String id, String idToken);
		public void onSignInFailed(String errorMsg);
		public void onSignInSilently();
	}

	public interface OnCompletedCallback
	{
		/**
		 * isCompleted is true when the operation went through and false when the user was not
		 * signed in or the request threw.
		 */
		public void onNofity(boolean isCompleted);
	}
}
