package com.privotix.unityplugin;

/**
 * A Facebook live video as created through the Graph API: its id, the texts it was created with,
 * the address the stream is pushed to and the page where it is watched. Every value is "" when
 * not known.
 */
public class FbEventData {
	private final String mId, mTitle, mDescription, mThumbUrl, mIngestionAddress, mWatchUrl;
	
	public FbEventData() {
		this("", "", "", "", "", "");
	}
	
	public FbEventData(String id, String title, String description, String thumbUrl, String ingestionAddress, String watchUrl) {
		mId = id == null ? "" : id;
		mTitle = title == null ? "" : title;
		mDescription = description == null ? "" : description;
		mThumbUrl = thumbUrl == null ? "" : thumbUrl;
		mIngestionAddress = ingestionAddress == null ? "" : ingestionAddress;
		mWatchUrl = watchUrl == null ? "" : watchUrl;
	}
	
	public String getId() { return mId; }
	
	public String getTitle() { return mTitle; }
	
	public String getDescription() { return mDescription; }
	
	public String getThumbUrl() { return mThumbUrl; }
	
	public String getIngestionAddress() { return mIngestionAddress; }
	
	public String getWatchUrl() { return mWatchUrl; }
}
