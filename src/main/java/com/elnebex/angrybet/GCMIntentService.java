package com.elnebex.angrybet;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.widget.Toast;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class GCMIntentService extends IntentService{

    public static final int NOTIFICATION_ID = 1;
    private static final String TAG = "GCM Test";
    String title = null;
    String msg = null;
    String ticker = null;
    NotificationManager notiManager = null;

    private NotificationManager mNotificationManager = null;

    NotificationCompat.Builder builder = null;
    Iterator<String> iterator = null;
    Map<String, String> mGcmMap = new HashMap<String, String>();

    public GCMIntentService() {
        super("GCMIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Bundle extras = intent.getExtras();
        mGcmMap.clear();
        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);

        // The getMessageType() intent parameter must be the intent you received
        // in your BroadcastReceiver.
        String messageType = gcm.getMessageType(intent);

        Log.i( "Robin Gcm Message Test", messageType );

        if (!extras.isEmpty()) { // has effect of unparcelling Bundle

            /**
             * Filter messages based on message type. Since it is likely that GCM
             * will be extended in the future with new message types, just ignore
             * any message types you're not interested in, or that you don't
             * recognize.
             **/
            if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR
                    .equalsIgnoreCase(messageType)) {
                sendNotification("Send error : " + extras.toString());

            } else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED
                    .equals(messageType)) {
                sendNotification("Deleted Messages on Server : "
                        + extras.toString() );

                /**
                 * Post notification of received message.
                 */
            } else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE
                    .equals(messageType)) {

                Log.i("Gcm Message Test ", extras.toString() );

                if ( !extras.containsKey( "contentTitle" ) &&  !extras.containsKey( "msg" ) )
                    return;

                mGcmMap.put("msg" , extras.getString( "msg" ));

                mGcmMap.put("contentTitle" , extras.getString( "contentTitle" ));

                Log.i(TAG, "Completed work @ " + SystemClock.elapsedRealtime());
                sendNotification("Received : " + extras.toString() );
                Log.i(TAG, "Received : " + extras.toString());
            }
        }

        // Release the wake lock provided by the WakefulBroadcastReceiver.
        GcmBroadcastReceiver.completeWakefulIntent(intent);
    }


    // Put the message into a notification and post it.
    // This is just one simple example of what you might choose to do with
    // a GCM message.
    private void sendNotification(String msg) {


        if( MainActivity.nOnConnet == 1)
        {
            return;
        }
        // A send error or deleted-messages notice has no "msg" of its own: its text is shown.
        if (!mGcmMap.containsKey("msg"))
            mGcmMap.put("msg", msg);
        // Read by MainActivity.onNotification when the app is opened.
        Utils.notiTitle = mGcmMap.get("contentTitle");
        Utils.notiMsg = mGcmMap.get("msg");
        Utils.notificationReceived = true;

        mNotificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);

        Resources res = this.getResources();

        Intent notificationIntent = new Intent( GCMIntentService.this, MainActivity.class);
        notificationIntent.putExtra("Message", mGcmMap.get("msg") );
        PendingIntent intent = PendingIntent.getActivity( this, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);


        Log.i("Robin Send Notification Test", "Notification Setting Ok " + "~ 1");

        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(this)
                        .setContentTitle( mGcmMap.get("contentTitle") )
                        .setContentText( mGcmMap.get("msg") )
                        .setSmallIcon(res.getIdentifier("com.elnebex.angrybet:drawable/app_icon" ,null,null)  )
                        .setDefaults(Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS | Notification.DEFAULT_SOUND)
                        .setAutoCancel(true);

        Toast.makeText(this, "Angrybet Toast Message~!", Toast.LENGTH_SHORT).show();
        mBuilder.setContentIntent(intent);

        mNotificationManager.notify(NOTIFICATION_ID, mBuilder.build());

    }
}
