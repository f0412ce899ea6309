/*
 * Stand-in for the native screen recorder's RecordScreenListener (cn.uc.librendr, not here): how
 * the recorder reports to its caller.
 */
package cn.uc.librendr.lib.screencap;

public interface RecordScreenListener {

    void onInit();

    void onProgressUpdate(long timeMillis);

    void onFinish(String filePath);

    void onError(String msg);
}
