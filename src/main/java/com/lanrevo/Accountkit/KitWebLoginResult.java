package com.lanrevo.Accountkit;

/**
 * The result of a login that is sent to the caller.
 */
public class KitWebLoginResult {
	
	public String  pagename;
	public String userid;
	public int resultcode;
	public String usersession;
	
}
