/*
 * Stand-in for the Facebook SDK's FacebookSdk (Facebook's service, not rebuilt here): it keeps the
 * application id that the sign-in, dialogs and app events send along.
 */
package com.facebook;

public class FacebookSdk {
    private static String sApplicationId;

    public static void setApplicationId(String applicationId) {
        sApplicationId = applicationId;
    }

    public static String getApplicationId() {
        return sApplicationId;
    }
}
