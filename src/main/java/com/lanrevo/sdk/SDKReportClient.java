/*
 * Queues launch and error log lines and ships each one to a report server over TCP on a background
 * thread. Init reads the server address, port, version, channel and debug flag from the first
 * "root" element of an XML stream, and records the start time for elapsed-time stamps. SendLogLite
 * and SendError both go through SendReport, which appends an item under the lock and starts a
 * sender thread if none is running. That thread waits for device information, then drains the
 * queue four times, sending each item over its own socket. Call Init first, because SendLogLite
 * reads mSharedPreferences.
 */
package com.lanrevo.sdk;

import android.content.SharedPreferences;
import android.util.Log;
import android.util.Xml;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

import org.xmlpull.v1.XmlPullParser;

public class SDKReportClient {

	/**
	 * One queued report: the text, the count passed in as the log index, and the milliseconds
	 * since Init at which it was queued.
	 */
	public static class SDKReportClientItem {
		/**
		 * 上报内容
		 */
		public String mLogItem;
		/**
		 * 次数
		 */
		public int mLogIndex;

		/**
		 * 停留时长时间
		 */
		public long mCurrentTime;

	}

	private static String mReportIP = "report.sdk.example";
	private static int mReportPort = 30071;
	private static String mToken = "JavaActivity";
	private static String mClientVersion = "13884161";
	private static String mChannel = "nil";
	public static boolean mIsDebugMode;

	private static ReentrantLock mThreadLock = new ReentrantLock();
	private static boolean mThreadIsRunging = false;
	/**
	 * Shared queue that SendReport fills and the sender thread empties; both touch it only while
	 * holding mThreadLock.
	 */
	private static List<SDKReportClientItem> mWaitSendList = new ArrayList<SDKReportClientItem>();
	private static SendReportThread mSendReportThread = null;
	private static long mCurrentStartTime = 0;
	private static SharedPreferences mSharedPreferences = null;

	public static void Init(SharedPreferences sharedPreferences, InputStream inputStream, String token) {
		mCurrentStartTime = System.currentTimeMillis();
		mSharedPreferences = sharedPreferences;
		mToken = token;

		XmlPullParser parser = Xml.newPullParser();
		try {
			parser.setInput(inputStream, "UTF-8");
			int eventType = parser.getEventType();
			while (eventType != XmlPullParser.END_DOCUMENT) {
				switch (eventType) {
				case XmlPullParser.START_TAG:
					// Only the first "root" element is read, and returning here skips the rest of
					// the document. If an attribute is missing, a call below throws; the exception
					// is caught and printed, and the fields not yet set keep their defaults.
					if (parser.getName().equals("root")) {
						mReportIP = parser.getAttributeValue(null, "reportip");
						mReportPort = Integer.valueOf(parser.getAttributeValue(null, "reportport"));
						mClientVersion = parser.getAttributeValue(null, "version");
						// Dots are stripped, so a version of "1.2.3" becomes "123".
						mClientVersion = mClientVersion.replace(".", "");
						String adjust = parser.getAttributeValue(null, "adjust");
						if (adjust.equals("sand")) {
							mIsDebugMode = true;
							Log.d("Native", adjust);
						} else {
							Log.d("Native", "X" + adjust);
						}
						mChannel = parser.getAttributeValue(null, "channel");

						inputStream.close();

						return;
					}
					break;
				default:
					break;
				}
				eventType = parser.next();
			}

			inputStream.close();

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 只上报一次的日志（次数保存在 SharedPreferences 中）
	 * 
	 * @param str
	 */
	public static void SendLogLite(String str) {
		// The count is keyed by the message text itself. Once 1 is stored for a text, later calls
		// with that text return early, so each distinct text is queued at most once.
		int index = mSharedPreferences.getInt(str, 0);
		if (index >= 1) {
			return;
		}
		SharedPreferences.Editor editor = mSharedPreferences.edit();
		editor.putInt(str, index + 1);
		editor.commit();

		// "|nil" fills the error slot, the mirror of SendError, which puts "nil" in the message
		// slot.
		SendReport(str + "|nil", index + 1);
	}

	/**
	 * 上报错误
	 * 
	 * @param str
	 */
	public static void SendError(String str) {
		SendReport("nil|" + str, 0);
	}

	private static void SendReport(String str, int index) {
		mThreadLock.lock();
		SDKReportClientItem item = new SDKReportClientItem();
		item.mLogIndex = index;
		item.mLogItem = str;
		// For example, Init at 1000 ms and this call at 4500 ms gives 3500.
		item.mCurrentTime = System.currentTimeMillis() - mCurrentStartTime;
		mWaitSendList.add(item);
		if (!mThreadIsRunging) {
			mThreadIsRunging = true;
			mSendReportThread = new SendReportThread();
			mSendReportThread.start();
		}
		mThreadLock.unlock();
	}

	private static class SendReportThread extends Thread {
		/**
		 * Builds a pipe-separated record: fixed fields, device values fetched at send time, token
		 * and channel joined with "&", and the caller's text last.
		 */
		protected String WrapLog(String str, int index, long time) {

			String sdk_version = "1";
			String app_version = mClientVersion;
			String log_index = index + "";
			String time_flow = time + "";
			String action_name = "unity2017_launch_log";
			String adid = DeviceInformation.GetParams("gps_adid");
			String mac = DeviceInformation.GetParams("mac_md5");
			String android_id = DeviceInformation.GetParams("android_id");
			String channel_code = mToken + "&" + mChannel;
			String cpu = DeviceInformation.GetParams("cpu_type");
			String device = DeviceInformation.GetParams("device_name") + "&" + DeviceInformation.GetParams("device_manufacturer");

			return sdk_version + "|" + app_version + "|" + log_index + "|" + time_flow + "|" + action_name + "|" + adid + "|" + mac + "|" + android_id
					+ "|" + channel_code + "|" + cpu + "|" + device + "|" + str;
		}

		private byte[] WrapBuffer(String str) {
			// Layout: byte 2, then "<content length>,", then the content, followed by 10 zero bytes
			byte[] conent = str.getBytes();
			int conentLength = conent.length;

			String temp = Integer.toString(conentLength) + ',';
			byte[] zerohead = temp.getBytes();
			int zeroheadLength = zerohead.length;

			// For example, 25 bytes of content give the header "25," (3 bytes), so the buffer is
			// 1+3+25+10=39 bytes. The last 10 bytes stay zero because Java zero-fills new arrays.
			byte[] buffer = new byte[zeroheadLength + 1 + conentLength + 10];
			int next = 0;
			buffer[next] = 2;
			next += 1;
			System.arraycopy(zerohead, 0, buffer, next, zeroheadLength);
			next += zeroheadLength;
			System.arraycopy(conent, 0, buffer, next, conentLength);
			return buffer;
		}

		@Override
		public void run() {
			// Wait up to about 10 seconds for device information; an interrupt ends the wait
			try {
				// At most 11 checks (0 to 10), with one second of sleep between them.
				for (int waitLoop = 0; waitLoop <= 10; waitLoop++) {
					if (DeviceInformation.IsFinished()) {
						break;
					}
					Thread.sleep(1000);
				}
			} catch (InterruptedException e) {
				e.printStackTrace();
			}

			// Four passes (0 to 3), half a second apart; an item queued while a pass is sending is
			// picked up by the next pass.
			for (int loop = 0; loop <= 3; loop++) {
				List<SDKReportClientItem> sendList = new ArrayList<SDKReportClientItem>();
				mThreadLock.lock();
				// The queue is copied and cleared under the lock so that sending runs without it,
				// and SendReport callers never wait on network I/O.
				for (int index = 0; index < mWaitSendList.size(); index++) {
					sendList.add(mWaitSendList.get(index));
				}
				mWaitSendList.clear();
				mThreadLock.unlock();

				for (int i = 0; i < sendList.size(); i++) {
					try {
						{
							// This constructor connects before returning, so the polling below
							// passes on its first check. A failed connect throws, and that item is
							// dropped.
							Socket socket = new Socket(mReportIP, mReportPort);
							socket.setKeepAlive(true);
							socket.setTcpNoDelay(true);
							socket.setSoTimeout(1000);

							for (int waitConnect = 0; waitConnect <= 10; waitConnect++) {
								if (socket.isConnected()) {
									break;
								}
								Thread.sleep(1000);
							}

							if (socket.isConnected()) {
								SDKReportClientItem item = sendList.get(i);
								String strContent = WrapLog(item.mLogItem, item.mLogIndex, item.mCurrentTime);
								byte[] buffer = WrapBuffer(strContent);
								try {
									OutputStream os = socket.getOutputStream();
									os.write(buffer);

									LanrevoLog.debug(strContent);

									os.flush();
								} finally {
									socket.close();
								}
							} else {
								socket.close();
							}
						}
					} catch (Throwable e) {
						e.printStackTrace();
					}
				}
				try {
					Thread.sleep(500);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			// The flag is cleared after the last pass, so a later SendReport starts a new thread.
			mThreadIsRunging = false;
		}
	}
}
