/*
 * Bridges Unity scripts to Android push notifications. Static methods pass local-notification
 * requests straight to the PushNotification singleton. InitRemote registers Firebase listeners
 * that relay token refreshes and incoming messages to a named Unity GameObject through
 * UnitySendMessage. The GameObject name is static state shared by both listeners. Until InitRemote
 * sets it to a non-empty name, those callbacks send nothing to Unity.
 */
package com.privotix.unityplugin;

import android.app.Activity;
import android.net.Uri;

import com.google.firebase.messaging.RemoteMessage;
import com.unity3d.player.UnityPlayer;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class PushNotifacationManager {
	/**
	 * Empty until InitRemote runs. Both listeners check it for null or empty before sending, so
	 * events that arrive earlier are dropped.
	 */
	private static String mUnityGameObjectName = "";
	static final String TAG = "PushNotifacationManager";

	public static void InitPushManager(final Activity activity)
	{
		PushNotification.getInstance().init(activity);
	}

	public static void InitRemote(String remoteId, String gameObjectName)
	{
		if (Utile.isDebug())
		{
			Utile.LogDebug(TAG, "InitRemote, remoteId: " + remoteId + ", gameObjectName: " + gameObjectName);
		}

		// Stored before the listeners are added, so a callback that fires right after registration
		// already has a target.
		mUnityGameObjectName = gameObjectName;
		PushNotification.getInstance().initRemote(remoteId);
		MyFirebaseInstanceIdService.addListener(new IFirebaseTokenRefreshedCallback() { 
			@Override
			public void onNotify()
			{
				// The callback carries no token, so the current one is read back from the service.
				String token = MyFirebaseInstanceIdService.getToken();
				if(Utile.isDebug()) Utile.LogDebug(TAG, "InitRemote, onNotify, token:" + token);
				if(PushNotifacationManager.mUnityGameObjectName != null && !PushNotifacationManager.mUnityGameObjectName.isEmpty())
				{
					UnityPlayer.UnitySendMessage(PushNotifacationManager.mUnityGameObjectName, "OnFirebaseTokenRefreshed", token);
				}
			}
		});

		MyFirebaseMessagingService.addListener(new IFirebaseMessageReceivedCallback() { 
			@Override
			public void onNotify(RemoteMessage remoteMessage)
			{
				// Built field by field and then serialized to JSON, so these keys become the field
				// names the Unity side receives.
				Map<String, Object> remoteMessageMap = new HashMap<String, Object>();

				// For a data-only message, getNotification returns null and the first notification
				// call throws. The catch then keeps the top-level fields already added and leaves
				// out the "notification" key.
				try
				{
					remoteMessageMap.put("from", remoteMessage.getFrom());
					remoteMessageMap.put("to", remoteMessage.getTo());
					remoteMessageMap.put("collapseKey", remoteMessage.getCollapseKey());
					remoteMessageMap.put("messageId", remoteMessage.getMessageId());
					remoteMessageMap.put("messageType", remoteMessage.getMessageType());
					remoteMessageMap.put("sentTime", remoteMessage.getSentTime());
					remoteMessageMap.put("ttl", remoteMessage.getTtl());
					// The data payload is a nested map, so it becomes a nested JSON object rather
					// than a flat string.
					remoteMessageMap.put("data", remoteMessage.getData());

					RemoteMessage.Notification notification = remoteMessage.getNotification();
					Map<String, Object> notificationMap = new HashMap<String, Object>();

					notificationMap.put("title", notification.getTitle());
					notificationMap.put("titleLocalizationKey", notification.getTitleLocalizationKey());
					notificationMap.put("titleLocalizationArgs", notification.getTitleLocalizationArgs());
					notificationMap.put("body", notification.getBody());
					notificationMap.put("bodyLocalizationKey", notification.getBodyLocalizationKey());
					notificationMap.put("bodyLocalizationArgs", notification.getBodyLocalizationArgs());
					notificationMap.put("icon", notification.getIcon());
					notificationMap.put("color", notification.getColor());
					notificationMap.put("sound", notification.getSound());
					notificationMap.put("tag", notification.getTag());
					notificationMap.put("clickAction", notification.getClickAction());
					Uri link = notification.getLink();
					// A missing link is sent as an empty string instead of being left out.
					notificationMap.put("link", link != null ? link.toString() : "");

					remoteMessageMap.put("notification", notificationMap);
				}
				catch (Throwable throwable)
				{
					if (Utile.isDebug())
					{
						Utile.LogError(TAG, "InitRemote, onNotify, Throwable:" + throwable.toString());
					}
				}

				if (Utile.isDebug())
				{
					Utile.LogDebug(TAG, "InitRemote, onNotify, remoteMessage:" + remoteMessageMap.toString());
				}

				if(PushNotifacationManager.mUnityGameObjectName != null && !PushNotifacationManager.mUnityGameObjectName.isEmpty())
				{
					// If serialization throws, this empty string is still sent, so Unity gets the
					// event with no payload.
					String remoteMessageJson = "";
					try
					{
						remoteMessageJson = new JSONObject(remoteMessageMap).toString();
					}
					catch (Throwable throwable)
					{
						if (Utile.isDebug())
						{
							Utile.LogError(TAG, "InitRemote, onNotify, Throwable: " + throwable.toString());
						}
					}

					UnityPlayer.UnitySendMessage(PushNotifacationManager.mUnityGameObjectName, "OnFirebaseMessageReceived", remoteMessageJson);
				}
			}
		});
	}

	/**
	 * The map is passed through unchanged; PushNotification decides which keys it reads.
	 */
	public static void AddPush(final HashMap<String, String> data)
	{
		PushNotification.getInstance().createPushNotifacation(data);
	}

	public static void RemovePush(final String ringName)
	{
		PushNotification.getInstance().removePushNotifacation(ringName);
	}

	public static void RemoveAllPush()
	{
		PushNotification.getInstance().removeAllNotifacation();
	}

	public static void RemoveVeryclosedNotifacation(final int removeNumberInTimeClose)
	{
		PushNotification.getInstance().removeTimecloseNotifacation(removeNumberInTimeClose);
	}

	public static String GetLaunchNotification()
	{
		// The returned text and its format come from PushNotification; it is only logged here.
		String mess = PushNotification.getInstance().getLaunchNotification();
		if (Utile.isDebug()) {Utile.LogDebug(TAG, "GetLaunchNotification: " + mess);}
		return mess;
	}

	public static String GetLaunchExtras()
	{
		String extras = PushNotification.getInstance().getLaunchExtras();
		if (Utile.isDebug()) {Utile.LogDebug(TAG, "GetLaunchExtras: " + extras);}
		return extras;
	}

	public static String GetInstanceIdToken()
	{
		// Read on demand from the service, separately from the refresh callback above.
		String instanceIdToken = MyFirebaseInstanceIdService.getToken();
		if (Utile.isDebug()) {Utile.LogDebug(TAG, "GetInstanceIdToken: " + instanceIdToken);}
		return instanceIdToken;
	}
}
