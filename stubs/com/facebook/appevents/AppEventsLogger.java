/*
 * Stand-in for the Facebook SDK's AppEventsLogger (app events). Each event goes to Facebook as a
 * Graph API POST to "<app id>/activities" (through the GraphRequest stand-in) holding the event's
 * name and parameters in "custom_events"; a failed send is logged and the event is lost.
 */
package com.facebook.appevents;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.facebook.AccessToken;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.HttpMethod;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppEventsLogger {
    private AppEventsLogger() {
    }

    public static AppEventsLogger newLogger(Context context) {
        return new AppEventsLogger();
    }

    public void logEvent(String eventName, Bundle parameters) {
        try {
            JSONObject event = new JSONObject();
            event.put("_eventName", eventName);
            if (parameters != null) {
                for (String key : parameters.keySet()) {
                    event.put(key, String.valueOf(parameters.get(key)));
                }
            }
            Bundle request = new Bundle();
            request.putString("event", "CUSTOM_APP_EVENTS");
            request.putString("custom_events", new JSONArray().put(event).toString());
            new GraphRequest(AccessToken.getCurrentAccessToken(), FacebookSdk.getApplicationId() + "/activities", request, HttpMethod.POST,
                    new GraphRequest.Callback() {
                        @Override
                        public void onCompleted(GraphResponse response) {
                            if (response.getError() != null) {
                                Log.w("AppEventsLogger", "event not sent: " + response.getError().getErrorMessage());
                            }
                        }
                    }).executeAsync();
        } catch (JSONException e) {
            Log.w("AppEventsLogger", "event not sent: " + e);
        }
    }
}
