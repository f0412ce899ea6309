/*
 * Exposes static entry points, called from Unity, for Facebook login, sharing, requests and a
 * Facebook live broadcast pushed through EasyRTMP. Two lazily created singletons hold all the
 * state: a ShareFacebook for account and live-event work and a ShareStream for the outgoing
 * stream. Each method checks the one it needs and logs and returns while it is absent. Live
 * results go back through UnityPlayer.UnitySendMessage to the object named by SetFacebookCallback,
 * where an empty payload means success. The expected order is InitFacebook, InitStream,
 * SetFacebookCallback, CreateLive and then StartLive, followed by PauseLive, ResumeLive and
 * StopLive; the host activity must also forward its results to onActivityResult.
 */
package com.privotix.unityplugin;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Build;

import com.unity3d.player.UnityPlayer;

import java.util.HashMap;
import java.util.Map;

import org.easydarwin.easyrtmp.push.EasyRTMP;
import org.json.JSONObject;

public class FacebookManager  {
    /**
     * Created once by InitFacebook and kept for the process; every Facebook method here returns
     * early while it is null.
     */
    private static ShareFacebook staticFacebook = null;
    /**
     * Created once by InitStream, and only when the native RTMP library is valid and the API level
     * is high enough; StartLive, IsStreaming, StopLive and SetMicrophoneMute depend on it.
     */
    private static ShareStream shareStream =null;

    /**
     * Unity object that receives OnCreateLive, OnStartLive and OnStopLive; while it is null or
     * empty those messages are dropped.
     */
    private static String mGameObjectName;
    /**
     * Becomes STATE_LIVE only after a successful push start and returns to STATE_INVALID on
     * StopLive; GetLiveState reports it.
     */
    private static int mCurrentLiveState = 0;
    public static final int STATE_INVALID = 0;
    public static final int STATE_UPCOMING = 1;
    public static final int STATE_LIVE = 2;

    /**
     * Error strings sent to Unity as the message payload; StartLive sends ERROR_UNINIT when
     * InitStream was not run and ERROR_START_STREAM_FAILED when a push cannot start.
     */
    public static final String ERROR_NO_ACCOUNT 			    = "ERROR_NO_ACCOUNT";
    public static final String ERROR_CONNECT_FAILED 		    = "ERROR_CONNECT_FAILED";
    public static final String ERROR_NO_EVENTDATA 			    = "ERROR_NO_EVENTDATA";
    public static final String ERROR_UNINIT 				    = "ERROR_UNINIT";
    public static final String ERROR_START_STREAM_FAILED 		= "ERROR_START_STREAM_FAILED";

    /**
     * Keys accepted by GetEventDataValue; matching is exact and case-sensitive, so "Title" yields
     * an empty result.
     */
    public static final String EVENT_DATA_KEY_ID 			    = "id";
    public static final String EVENT_DATA_KEY_TITLE 			= "title";
    public static final String EVENT_DATA_KEY_DESCRIPTION 	    = "description";
    public static final String EVENT_DATA_KEY_THUMBURI 		    = "thumbUri";
    public static final String EVENT_DATA_KEY_INGESTIONADDRESS 	= "ingestionAddress";
    public static final String EVENT_DATA_KEY_WATCHURI 		    = "watchUri";

    /**
     * Result codes of InitStream. The low-API code equals the minimum API level itself, so a
     * caller on API 19 gets Build.VERSION_CODES.LOLLIPOP back rather than a small index.
     */
    private static final int INIT_ERROR_NO                      = 0;
    private static final int INIT_ERROR_EASY_RTMP_LIBRARY_SO    = 1;
    private static final int INIT_ERROR_BUILD_VERSION_CODE_LOW  = Build.VERSION_CODES.LOLLIPOP;

    private static final String TAG = "FaceBookManager";

    public static void InitFacebook(Activity activity , String FACEBOOK_APP_ID, String AUDIENCE){
        // Throwables are caught so a setup failure never propagates back into the Unity call; they
        // are logged only when Utile.isDebug() is true.
        try{
            if(Utile.isDebug()){
                Utile.LogDebug(TAG, "InitFacebook, appID: " + FACEBOOK_APP_ID + ", permission: "+ AUDIENCE);
            }

            // A second call is ignored, so the first activity, app id and audience stay in effect
            // for the rest of the process.
            if(staticFacebook == null) {
                staticFacebook = new ShareFacebook(activity);
                staticFacebook.configDeveloperInfo(FACEBOOK_APP_ID, AUDIENCE);
            }else{
                if(Utile.isDebug()){
                    Utile.LogError(TAG, "InitFacebook, error: Twice");
                }
            }
        }catch(Throwable e){
            if(Utile.isDebug()){
                Utile.LogError(TAG, "InitFacebook, error: " + e.toString());
            }
        }
    }

    /**
     * The native library is checked before the API level, so a device failing both reports
     * INIT_ERROR_EASY_RTMP_LIBRARY_SO. On success the ShareStream is made once; repeat calls
     * return INIT_ERROR_NO and keep the first activity.
     */
    public static int InitStream(Activity activity){
        if(!EasyRTMP.isValidate()){
            return INIT_ERROR_EASY_RTMP_LIBRARY_SO;
        }

        if(Build.VERSION.SDK_INT < INIT_ERROR_BUILD_VERSION_CODE_LOW){
            return INIT_ERROR_BUILD_VERSION_CODE_LOW;
        }

        if(shareStream == null) {
            shareStream = new ShareStream(activity);
        }

        return INIT_ERROR_NO;
    }

    /**
     * Passes the key straight to EasyRTMP; nothing here checks it or ties it to InitStream.
     */
    public static void InitEasyRTMP(String key){
        EasyRTMP.setKey(key);
    }

    public static void CreateLive(String title , String description){
        // Without InitFacebook the failure is still reported through onCreateLiveCallback, so
        // Unity receives OnCreateLive with a non-empty message.
        if(staticFacebook == null){
            if(Utile.isDebug()){
                Utile.LogError(TAG, "CreateLive, shareFacebook is null");
            }
            onCreateLiveCallback(false , "not init facebook");
            return;
        }
        staticFacebook.startCreateLiveEvent(title, description );
    }

    /**
     * Sends the create-live result to Unity as OnCreateLive, where the payload string alone
     * carries the outcome.
     */
    public static void onCreateLiveCallback(boolean success, String errorMsg) {
        if (Utile.isDebug()) {
            Utile.LogDebug(TAG, "onCreateLiveCallback, success: " + success + ", errorMsg: " + errorMsg);
        }

        if(mGameObjectName == null || mGameObjectName.isEmpty()){
            if (Utile.isDebug()) {
                Utile.LogError(TAG, "onCreateLiveCallback, mGameObjectName is null ");
            }
            return;
        }

        // Failure must never look like success. success=false with a null or "" message becomes
        // the default undefined-error text, and a null message on success becomes "" so
        // UnitySendMessage always gets a string.
        if (!success && (errorMsg == null || errorMsg.isEmpty()) ) {
            errorMsg = new String("FaceBookManager, onCreateLiveCallback, error: undefined error");
        }
        if (errorMsg == null) {
            errorMsg = "";
        }

        UnityPlayer.UnitySendMessage(mGameObjectName, "OnCreateLive", errorMsg);
    }

    private static void onStartLiveCallback(boolean success, String errorMsg) {
        if (Utile.isDebug()) {
            Utile.LogDebug(TAG, "onStartLiveCallback, success: " + success + ", errorMsg: " + errorMsg);
        }

        // The state is set before the object-name check, so a successful start is recorded even
        // when Unity has no callback object.
        if (success) {
            mCurrentLiveState = STATE_LIVE;
        }

        if(mGameObjectName == null || mGameObjectName.isEmpty()){
            if (Utile.isDebug()) {
                Utile.LogError(TAG, "onStartLiveCallback, mGameObjectName is null ");
            }
            return;
        }

        if (!success && (errorMsg == null || errorMsg.isEmpty()) ) {
            errorMsg = new String("FaceBookManager, onStartLiveCallback, error: undefined error");
        }
        if (errorMsg == null) {
            errorMsg = "";
        }

        UnityPlayer.UnitySendMessage(mGameObjectName, "OnStartLive", errorMsg);
    }

    public static void StartLive(){
        if (Utile.isDebug()) {
            Utile.LogDebug(TAG, "StartLive");
        }

        // Unlike the stream check below, this path sends no OnStartLive message, so Unity gets no
        // reply.
        if(staticFacebook == null){
            if(Utile.isDebug()){
                Utile.LogError(TAG, "StartLive, shareFacebook is null");
            }
            return;
        }

        if(shareStream == null){
            if(Utile.isDebug()){
                Utile.LogError(TAG, "StartLive, shareStream is null");
            }
            onStartLiveCallback(false, ERROR_UNINIT);
            return;
        }

        // Facebook refuses to start while YouTubeStreamManager reports a running stream, answering
        // ERROR_START_STREAM_FAILED.
        if(YouTubeStreamManager.IsStreaming()){
            if(Utile.isDebug()){
                Utile.LogWarn(TAG, "StartLive, youtube is streaming");
            }
            onStartLiveCallback(false, ERROR_START_STREAM_FAILED);
            return;
        }

        // Runs when ShareStream reports whether the push began; the start result reaches Unity
        // from here, not from StartLive itself.
        ShareStream.OnStartPushCallback onStartPushCallback = new ShareStream.OnStartPushCallback() {
            @Override
            public void onStartPush(boolean isStart) {
                if (Utile.isDebug()) {
                    Utile.LogDebug(TAG, "StartLive, start stream: " + isStart);
                }

                if (isStart) {
                    // Clearing the pause flag matters because IsStreaming returns false whenever
                    // it is set, so a pause left over from an earlier session would hide the new
                    // stream.
                    EasyRTMP.bPause = false;
                    onStartLiveCallback(true, "");
                } else {
                    onStartLiveCallback(false, ERROR_START_STREAM_FAILED);
                }
            }
        };

        // The stream id and ingestion address come from the event made by CreateLive, so
        // CreateLive must have completed first.
        shareStream.start(staticFacebook.GetLiveEventData().getId(), staticFacebook.GetLiveEventData().getIngestionAddress(), onStartPushCallback);
    }

   /**
    * Only sets the shared EasyRTMP pause flag; the live state stays as it is, and IsStreaming
    * reports false until ResumeLive or a new start clears the flag.
    */
   public static void PauseLive(){
        if (Utile.isDebug()) {
            Utile.LogDebug(TAG, "PauseLive");
        }

        EasyRTMP.bPause = true;
    }

    /**
     * A paused stream counts as not streaming even while ShareStream may still be connected;
     * otherwise the answer comes from ShareStream, and it is false when InitStream never ran.
     */
    public static boolean IsStreaming(){
        if(EasyRTMP.bPause){
            return false;
        }

        if(shareStream != null){
            return shareStream.isStreaming();
        }

        if(Utile.isDebug()){
            Utile.LogError(TAG, "IsStreaming, shareStream is null");
        }

        return false;
    }

    public static int GetLiveState(){
        return mCurrentLiveState;
    }

    /**
     * Clears the flag set by PauseLive; no callback is sent and nothing checks that a stream
     * exists.
     */
    public static void ResumeLive(){
        if (Utile.isDebug()) {
            Utile.LogDebug(TAG, "ResumeLive");
        }

        EasyRTMP.bPause = false;
    }

    /**
     * Unity is told the stop succeeded before the stream and the live event are shut down. The
     * message is always success with an empty payload, whatever those later calls do.
     */
    public static void StopLive(){
        if (Utile.isDebug()) {
            Utile.LogDebug(TAG, "StopLive");
        }

        mCurrentLiveState = STATE_INVALID;
        onStopLiveCallback(true, "");

        if(shareStream != null) {
            shareStream.stop();
        }else{
            if(Utile.isDebug()){
                Utile.LogError(TAG, "StartLive, shareStream is null");
            }
        }

        // The Facebook live event is ended after the local push is stopped.
        if(staticFacebook != null) {
            staticFacebook.stopLive();
        }
    }

    /**
     * Its only caller, StopLive, passes success with "", so in practice the OnStopLive payload is
     * always empty.
     */
    private static void onStopLiveCallback(boolean success, String errorMsg) {
        if(mGameObjectName == null || mGameObjectName.isEmpty()){
            return;
        }

        if (!success && (errorMsg == null || errorMsg.isEmpty()) ) {
            errorMsg = new String("FaceBookManager, onStopLiveCallback, error: undefined error");
        }

        if (Utile.isDebug()) {
            Utile.LogDebug(TAG, "onStopLiveCallback, success: " + success + ", errorMsg: " + errorMsg);
        }

        UnityPlayer.UnitySendMessage(mGameObjectName, "OnStopLive", errorMsg);
    }

    /**
     * Silently ignored before InitStream.
     */
    public static void SetMicrophoneMute(boolean isMute){
        if( shareStream != null ){
            shareStream.setMicrophoneMute(isMute);
        }
    }

    /**
     * Returns "" for a null or empty key, a missing ShareFacebook, no current event or an unknown
     * key. The do-while(false) lets each check break straight to the single return. For example,
     * "watchUri" returns getWatchUrl() of the event made by CreateLive.
     */
    public static String GetEventDataValue(String key){
        if (Utile.isDebug()) {
            Utile.LogDebug(TAG, "GetEventDataValue, key: " + key);
        }

        String result="";

        do {
            if (key == null || key.isEmpty()) {
                break;
            }

            if( staticFacebook == null ){
                if (Utile.isDebug()) {
                    Utile.LogError(TAG, "GetEventDataValue, key: " + key+", shareFacebook is null");
                }
                break;
            }

            FbEventData fbEventData = staticFacebook.GetLiveEventData();

            if( fbEventData == null ){
                if (Utile.isDebug()) {
                    Utile.LogError(TAG, "GetEventDataValue, key: " + key+", current live event is null");
                }
                break;
            }

            // contentEquals compares characters exactly, so the key "ID" falls through to the
            // not-defined branch and leaves the result "".
            if( key.contentEquals(EVENT_DATA_KEY_ID) ){
                result = fbEventData.getId();
            }else if( key.contentEquals(EVENT_DATA_KEY_TITLE) ){
                result = fbEventData.getTitle();
            }else if( key.contentEquals(EVENT_DATA_KEY_DESCRIPTION) ){
                result = fbEventData.getDescription();
            }else if( key.contentEquals(EVENT_DATA_KEY_THUMBURI) ){
                result = fbEventData.getThumbUrl();
            }else if( key.contentEquals(EVENT_DATA_KEY_INGESTIONADDRESS) ){
                result = fbEventData.getIngestionAddress();
            }else if( key.contentEquals(EVENT_DATA_KEY_WATCHURI) ){
                result = fbEventData.getWatchUrl();
            }else if (Utile.isDebug()) {
                Utile.LogError(TAG, "GetEventDataValue, key: " + key+", not defined");
            }
        }while(false);

        return result;
    }

    public static void SetCdnFormat(String format){
    }

    /**
     * This setter and the three below it forward to static StreamService settings and do not
     * require InitStream.
     */
    public static void setFPS(int fps){
        if(Utile.isDebug()){
            Utile.LogDebug(TAG, "setFPS: " + fps );
        }
        StreamService.setFPS(fps);
    }

    public static void setBitrate(int bitrate){
        if(Utile.isDebug()){
            Utile.LogDebug(TAG, "setBitrate: " + bitrate  );
        }
        StreamService.setBitrate(bitrate);
    }

    public static void setIFrameInterval(int interval){
        if(Utile.isDebug()){
            Utile.LogDebug(TAG, "setIFrameInterval: " + interval  );
        }
        StreamService.setIFrameInterval(interval);
    }

    public static void setScreenScale(float scale){
        if(Utile.isDebug()){
            Utile.LogDebug(TAG, "setScreenScale: " + scale  );
        }
        StreamService.setScreenScale(scale);
    }

    /** 設定接收回呼的Unity物件名稱 */
    public static void SetFacebookCallback( String gameObjectName ){
        // The name is stored before the null check, so this class's live callbacks work even
        // before InitFacebook. ShareFacebook only receives the name when it already exists, and
        // InitFacebook does not pass it on, so call InitFacebook first.
        try {
            if(Utile.isDebug()){
                Utile.LogDebug(TAG, "SetFacebookCallback, gameObjectName: " + gameObjectName );
            }
            mGameObjectName = gameObjectName;
            if(staticFacebook == null){
                if(Utile.isDebug()){
                    Utile.LogError(TAG, "SetFacebookCallback, error: staticFacebook is null" );
                }
                return;
            }

            staticFacebook.setGameObjectName( gameObjectName );
        }catch(Throwable e){
            if(Utile.isDebug()){
                Utile.LogError(TAG, "SetFacebookCallback, error: " + e.toString() );
            }
        }

    }

    /**
     * Returns "" when not initialised or on any Throwable, so Unity never gets null from those
     * paths; otherwise it returns whatever ShareFacebook.getValue gives for the key.
     */
    public static String GetFaceBookValue( String key ){
        try{
            if(Utile.isDebug()){
                Utile.LogDebug(TAG, "GetFaceBookValue, key: " + key );
            }

            if(staticFacebook == null){
                if(Utile.isDebug()){
                    Utile.LogError(TAG, "GetFaceBookValue, error: staticFacebook is null" );
                }
                return "";
            }
            return staticFacebook.getValue( key );
        }catch(Throwable e){
            if(Utile.isDebug()){
                Utile.LogError(TAG, "GetFaceBookValue, error: " + e.toString() );
            }
            return "";
        }
    }

    /** 當Activity有回呼時使用 */
    public static void onActivityResult(int requestCode, int resultCode, Intent data) {
        // ShareFacebook and ShareStream both receive every forwarded result, in that order, and a
        // throw from either is caught and only logged.
        try {
            if(Utile.isDebug()){
                Utile.LogDebug(TAG, "onActivityResult, requestCode: " + requestCode + ", resultCode: " + resultCode);
            }

            if (staticFacebook != null) {
                staticFacebook.onActivityResult(requestCode, resultCode, data);
            }

            if( shareStream != null ){
                shareStream.onActivityResult(requestCode, resultCode, data);
            }
        }catch(Throwable e){
            if(Utile.isDebug()){
                Utile.LogError(TAG, "onActivityResult, error: " + e.toString() );
            }
        }
    }

    /** 進入Facebook登入畫面 */
    public static void FacebookLogin(){
        // When login throws, the exception text is passed to sendLoginFailed, so the failure is
        // reported and not only logged.
        try {
            if(Utile.isDebug()){
                Utile.LogDebug(TAG, "FacebookLogin" );
            }

            if(staticFacebook == null){
                if(Utile.isDebug()){
                    Utile.LogError(TAG, "FacebookLogin, error: staticFacebook is null" );
                }
                return;
            }
            staticFacebook.login();
        }catch(Throwable e){
            if(Utile.isDebug()){
                Utile.LogError(TAG, "FacebookLogin, error: " + e.toString() );
            }

            if(staticFacebook != null) {
                staticFacebook.sendLoginFailed(e.toString());
            }
        }
    }

    /**
     * Logs and does nothing when InitFacebook has not run; any Throwable thrown by logout is
     * caught.
     */
    public static void FacebookLogout(){
        try {
            if(Utile.isDebug()){
                Utile.LogDebug(TAG, "FacebookLogout" );
            }
            if(staticFacebook == null) {
                if(Utile.isDebug()){
                    Utile.LogError(TAG, "FacebookLogout, error: staticFacebook is null" );
                }
                return;
            }

            staticFacebook.logout();
        }catch(Throwable e){
            if(Utile.isDebug()){
                Utile.LogError(TAG, "FacebookLogout, error: " + e.toString() );
            }
        }
    }

    /**
     * A null or empty picture is ignored without a log.
     */
    @SuppressLint("LongLogTag")
    public static void SetFacebookPicture(String picture){
        try {
            if(Utile.isDebug()){
                Utile.LogDebug(TAG, "SetFacebookPicture" );
            }

            if(staticFacebook == null){
                if(Utile.isDebug()){
                    Utile.LogError(TAG, "FacebookLogout, error: staticFacebook is null" );
                }
                return;
            }

            if(picture != null && !picture.isEmpty()) {
                staticFacebook.setPicture(picture);
            }
        }catch(Throwable e){
            if(Utile.isDebug()){
                Utile.LogError(TAG, "SetFacebookPicture, error: " + e.toString() );
            }
        }
    }

    /**
     * Passes title, content and url unchanged to ShareFacebook.Like.
     */
    public static void FacebookLike(String title, String content , String url){
        try {
            if(Utile.isDebug()){
                Utile.LogDebug(TAG, "FacebookLike, title: " + title  + ", content: " + content + ", url: " + url);
            }

            if(staticFacebook == null) {
                if(Utile.isDebug()){
                    Utile.LogError(TAG, "FacebookLike, error: staticFacebook is null" );
                }
                return;
            }
            staticFacebook.Like(title, content, url);
        }catch(Throwable e){
            if(Utile.isDebug()){
                Utile.LogError(TAG, "FacebookLike, error: " + e.toString() );
            }
        }
    }
    /** 傳送GraphRequest */
    public static void SendGraphRequest(String httpMethod, String action, HashMap<String,String> metaData) {
        // httpMethod, action and metaData go to doGraphRequest unchanged; any Throwable, including
        // one raised while building the debug log, is caught and logged.
        try {
            if (Utile.isDebug()) {
                Utile.LogDebug(TAG, "SendGraphRequest, httpMethod: " + httpMethod + ", action: " + action + ", metaData: " + metaData.toString());
            }

            if (staticFacebook == null) {
                if (Utile.isDebug()) {
                    Utile.LogError(TAG, "SendGraphRequest, error: staticFacebook is null");
                }
                return;
            }
            staticFacebook.doGraphRequest(httpMethod, action, metaData);
        }catch(Throwable e){
            if(Utile.isDebug()){
                Utile.LogError(TAG, "SendGraphRequest, error: " + e.toString() );
            }
        }
    }

    public static void SendGameRequest(HashMap<String, String> metaData){
        try {
            if(Utile.isDebug()){
                Utile.LogDebug(TAG, "SendGameRequest, metaData: " + metaData.toString() );
            }

            if(staticFacebook == null) {
                if(Utile.isDebug()){
                    Utile.LogError(TAG, "SendGameRequest, error: staticFacebook is null" );
                }
                return;
            }

            // Each map entry becomes a top-level JSON field with a string value. Each key appears
            // once because it comes from a map, and an empty map gives {}.
            JSONObject parameters = new JSONObject( );
            for(Map.Entry<String, String> entry : metaData.entrySet()) {
                parameters.put(entry.getKey(), entry.getValue());
            }
            staticFacebook.sendGameRequest(parameters);
        }catch(Throwable e){
            if(Utile.isDebug()){
                Utile.LogError(TAG, "SendGameRequest, error: " + e.toString() );
            }
        }
    }

    /**
     * Forwards the app link and preview image to the two-argument Invite.
     */
    @SuppressLint("LongLogTag")
    public static void InviteFriends(String appLinkUrl, String previewImageUrl){
        try {
            if(Utile.isDebug()){
                Utile.LogDebug(TAG, "InviteFriends, appLinkUrl: " + appLinkUrl  + ", previewImageUrl: " + previewImageUrl);
            }

            if(staticFacebook == null) {
                if(Utile.isDebug()){
                    Utile.LogError(TAG, "InviteFriends, error: staticFacebook is null" );
                }
                return;
            }
            staticFacebook.Invite(appLinkUrl, previewImageUrl);
        }catch(Throwable e){
            if(Utile.isDebug()){
                Utile.LogError(TAG, "InviteFriends, error: " + e.toString() );
            }
        }
    }

    /**
     * Like InviteFriends, but adds the promotion text and code through the four-argument Invite.
     */
    @SuppressLint("LongLogTag")
    public static void InviteFriendsWithPromotionDetails(String appLinkUrl, String previewImageUrl, String promotionText, String promotionCode){
        try {
            if(Utile.isDebug()){
                Utile.LogDebug(TAG, "InviteFriendsWithPromotionDetails, appLinkUrl: " + appLinkUrl  + ", previewImageUrl: " + previewImageUrl + ", promotionText: " + promotionText + ", promotionCode: " + promotionCode);
            }

            if(staticFacebook == null) {
                if(Utile.isDebug()){
                    Utile.LogError(TAG, "InviteFriendsWithPromotionDetails, error: staticFacebook is null" );
                }
                return;
            }
            staticFacebook.Invite(appLinkUrl, previewImageUrl, promotionText, promotionCode);
        }catch(Throwable e){
            if(Utile.isDebug()){
                Utile.LogError(TAG, "InviteFriendsWithPromotionDetails, error: " + e.toString() );
            }
        }
    }
    /**
     * Forwards to ShareFacebook.AskHelp with the same link and image arguments.
     */
    @SuppressLint("LongLogTag")
    public static void AskHelp(String appLinkUrl, String previewImageUrl){
        try {
            if(Utile.isDebug()){
                Utile.LogDebug(TAG, "AskHelp, appLinkUrl: " + appLinkUrl  + ", previewImageUrl: " + previewImageUrl );
            }

            if(staticFacebook == null) {
                if(Utile.isDebug()){
                    Utile.LogError(TAG, "AskHelp, error: staticFacebook is null" );
                }
                return;
            }
            staticFacebook.AskHelp(appLinkUrl, previewImageUrl);
        }catch(Throwable e){
            if(Utile.isDebug()){
                Utile.LogError(TAG, "AskHelp, error: " + e.toString() );
            }
        }
    }

    /**
     * The map is passed as is to ShareFacebook.share; its keys are not checked here.
     */
    public static void Share(HashMap<String,String> shareParams){
        try {
            if(Utile.isDebug()){
                Utile.LogDebug(TAG, "Share, shareParams: " + shareParams.toString() );
            }

            if(staticFacebook == null) {
                if(Utile.isDebug()){
                    Utile.LogError(TAG, "Share, error: staticFacebook is null" );
                }
                return;
            }
            staticFacebook.share(shareParams);
        }catch(Throwable e){
            if(Utile.isDebug()){
                Utile.LogError(TAG, "Share, error: " + e.toString() );
            }
        }
    }

    /**
     * Event parameters go unchanged to ShareFacebook.logEvent, and nothing is sent before
     * InitFacebook.
     */
    public static void LogEvent(HashMap<String,String> eventParams){
        try {
            if(Utile.isDebug()){
                Utile.LogDebug(TAG, "LogEvent, eventParams: " + eventParams.toString() );
            }

            if(staticFacebook == null) {
                if(Utile.isDebug()){
                    Utile.LogError(TAG, "LogEvent, error: staticFacebook is null" );
                }
                return;
            }
            staticFacebook.logEvent(eventParams);
        }catch(Throwable e){
            if(Utile.isDebug()){
                Utile.LogError(TAG, "LogEvent, error: " + e.toString() );
            }
        }
    }
    /**
     * Message parameters go unchanged to ShareFacebook.SendToMessage.
     */
    public static void SendToMessage(HashMap<String,String> messageParams){
        try {
            if(Utile.isDebug()){
                Utile.LogDebug(TAG, "SendToMessage, messageParams: " + messageParams.toString() );
            }

            if(staticFacebook == null) {
                if(Utile.isDebug()){
                    Utile.LogError(TAG, "SendToMessage, error: staticFacebook is null" );
                }
                return;
            }
            staticFacebook.SendToMessage( messageParams );
        }catch(Throwable e){
            if(Utile.isDebug()){
                Utile.LogError(TAG, "SendToMessage, error: " + e.toString() );
            }
        }
    }
}
