/*
 * An Application subclass whose static fields carry notification data; MainActivity checks
 * notificationReceived and shows notiTitle and notiMsg in a dialog.
 */
package com.elnebex.angrybet;

import android.app.Application;

public class Utils extends Application{
	
	public static boolean notificationReceived = false;
	public static String GCMSenderId = "YOUR_GCM_SENDER_ID";
	public static String notiTitle = "";
	public static String notiType = "";
	public static String notiMsg = "";
	public static String notiUrl = "";
	public static String registrationId = "";
	

}
