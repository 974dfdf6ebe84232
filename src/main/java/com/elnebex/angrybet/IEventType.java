/*
 * Holds integer codes shared across the app: two request codes and three event identifiers.
 */
package com.elnebex.angrybet;

public interface IEventType {

    public final static int REQUEST_CODE_IAP = 10001;
    public static final int REQUEST_CODE_WEBVIEW = 10100;

    public final static int EVENT_INAPP_RES = 1;
    public final static int EVENT_INAPP_REQ = 2;
    public final static int EVENT_APK_UPDATE = 3;

}
