/*
 * Plain holder for a common server reply: a numeric Success code, a message and a Date string.
 */
package com.android.tiancity.mobilesecurity.bean;

public class ResCommon {
	public int Success;
	public String ReturnString;
	public String Date;
}
