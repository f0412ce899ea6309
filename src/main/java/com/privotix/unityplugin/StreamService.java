package com.privotix.unityplugin;

/**
 * The settings of the live stream, set from Unity and read when a stream starts: frames per
 * second, video bitrate (bits per second), seconds between key frames, and the scale of the screen
 * size that is sent (1 = full size).
 */
public class StreamService {
	private static int sFPS = 30;
	private static int sBitrate = 2000000;
	private static int sIFrameInterval = 2;
	private static float sScreenScale = 1.0f;
	
	public static void setFPS(int fps) { sFPS = fps; }
	
	public static void setBitrate(int bitrate) { sBitrate = bitrate; }
	
	public static void setIFrameInterval(int interval) { sIFrameInterval = interval; }
	
	public static void setScreenScale(float scale) { sScreenScale = scale; }
	
	public static int getFPS() { return sFPS; }
	
	public static int getBitrate() { return sBitrate; }
	
	public static int getIFrameInterval() { return sIFrameInterval; }
	
	public static float getScreenScale() { return sScreenScale; }
}
