package ae.zendavik.dubaiparking;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.support.annotation.NonNull;
import android.support.v4.app.NotificationCompat;
import android.telephony.SmsManager;
import android.util.Log;
import android.widget.Toast;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;

import java.util.Calendar;

/**
 * Handles each scheduled alarm broadcast. It sends one SMS with the "msg" extra, logs an analytics
 * event, and then either updates or clears the ongoing notification, depending on whether an alarm
 * with request code 51 to 55 is still registered.
 */
public class AlarmDXB extends BroadcastReceiver {
    private FirebaseAnalytics mFBA;
    private String[] myDays = {};
    private String[] myAMPM = {};
    String FCM = "";

    @Override
    public void onReceive(Context context, Intent thisIntent) {
        // get the days & ampm
        Resources res = context.getResources();
        myDays = res.getStringArray(R.array.days_array);
        myAMPM = res.getStringArray(R.array.ampm_array);

        // start the wakelock
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        // The partial wake lock keeps the CPU running through the SMS, notifications and cancel
        // below. It is released as the last step of onReceive.
        PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "Dubai Parking");
        wl.acquire();

        // Get extras
        String msg = "";
        Boolean isLast = Boolean.FALSE;
        long startTime = 0;
        long nextTime = 0;
        int remaining = 0;
        final Bundle extras = thisIntent.getExtras();
        // Without extras every value keeps its default shown above, so msg stays empty.
        if (extras != null) {
            msg = extras.getString("msg");
            isLast = extras.getBoolean("isLast");
            startTime = extras.getLong("start");
            nextTime = extras.getLong("next");
            remaining = extras.getInt("remaining");
       }

        // Send the message to 7275
        SmsManager smsManager = SmsManager.getDefault();
        // From API 22 the default manager's subscription is queried first. If that call throws,
        // the manager for subscription id 1 is used instead.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1){
            Log.e("Alert","Checking SubscriptionId");
            try {
                Log.e("Alert","SubscriptionId is "+smsManager.getSubscriptionId());
            } catch(Exception e){
                Log.e("Alert",e.getMessage());
                Log.e("Alert","Fixed SubscriptionId to 1");
                smsManager = SmsManager.getSmsManagerForSubscriptionId(1);
            }
        }
        smsManager.sendTextMessage("7275", null, msg, null, null);

        // Sending Analytics event
        mFBA = FirebaseAnalytics.getInstance(context);
        FirebaseInstanceId.getInstance().getInstanceId().addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {
            @Override
            public void onComplete(@NonNull Task<InstanceIdResult> task) {
                if (task.isSuccessful()) {
                    FCM = task.getResult().getToken();
                }
            }
        });
        String[] message = msg.split(" ");
        Bundle params = new Bundle();
        // A first word of one letter and 1 to 8 digits is logged as code and plate, so "A12345"
        // gives code "A" and plate "12345". Any other first word is logged as a nickname with code
        // "Registered".
        if(message[0].matches("^[A-Za-z][0-9]{1,8}$")) {
            params.putString("code", message[0].substring(0, 1));
            params.putString("plate", message[0].substring(1));
        } else {
            params.putString("code", "Registered");
            params.putString("nickName", message[0]);
        }
        // The second word of the message is logged as the zone.
        params.putString("zone", message[1]);
        params.putString("hours", "1");
        params.putString("from", "Service");
        // Analytics string parameters are length-limited, so the token is logged in two halves. A
        // length of 11 splits into 5 and 6 characters, and an empty token gives two empty strings.
        params.putString("FCM1", FCM.substring(0, FCM.length() / 2));
        params.putString("FCM2", FCM.substring(FCM.length() / 2));
        mFBA.logEvent("sms_sent", params);

        // Function to show a short status message
        Toast.makeText(context, R.string.msgsent, Toast.LENGTH_LONG).show();
        // Function to show a persistent status message in the notification bar that will be automatically changed when a message is sent
        showNot(2,"Dubai Parking",context.getString(R.string.msgsent),0, Boolean.FALSE, context);

        // Check if there are any other alarms set
        Boolean moreAlarms = Boolean.FALSE;

        // Stops at the first request code still registered. These checks run before this alarm's
        // own pending intent is cancelled, so the alarm being handled still counts if its id is
        // between 51 and 55.
        if(!moreAlarms){
            moreAlarms = isAlarm(51, context);
        }
        if(!moreAlarms){
            moreAlarms = isAlarm(52, context);
        }
        if(!moreAlarms){
            moreAlarms = isAlarm(53, context);
        }
        if(!moreAlarms){
            moreAlarms = isAlarm(54, context);
        }
        if(!moreAlarms){
            moreAlarms = isAlarm(55, context);
        }

        // If the current message in not last and there is more alarms then show the next one in notification bar, otherwise stop the sound and clear the notification
        if(isLast || !moreAlarms) {
            // Function to hide the status bar notification
            hideNot(1, context);
            // Function to stop the sound
            context.sendBroadcast(new Intent("SP_STOP"));
        } else {
            // Notification 1 stays ongoing and shows the next send time, with remaining as its
            // number.
            showNot(1,"Dubai Parking",getMyTime(nextTime, context), remaining, Boolean.TRUE, context);
        }

        // Cancel the pending intent of this alarm
        Context context2 = context.getApplicationContext();
        Intent myIntent = new Intent(context2, AlarmDXB.class);
        // This matches the intent isAlarm probes: same receiver class, with the request code from
        // the "id" extra. Cancelling it makes later isAlarm calls for that code return false.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context2, extras.getInt("id"), myIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        pendingIntent.cancel();
        // Function to show a persistent status message in the notification bar that will be automatically changed when a message is sent
        showNot(2,"Dubai Parking",context.getString(R.string.msgsent),0, Boolean.FALSE, context);

        // Release the wakelock
        wl.release();
    }

    // Function to show a persistent status message in the notification bar that will be automatically changed when a message is sent
    public void showNot(int id, String title, String msg, int number, boolean ongoing, Context context){
        RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        long[] pattern = {0,200};
        // Build the notification
        NotificationCompat.Builder mBuilder2;
        NotificationManager mNotificationManager;
        Intent notificationIntent = new Intent(context, MainActivity.class);
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0,notificationIntent, 0);
        mBuilder2 = new NotificationCompat.Builder(context);
        // Id 1 is the ongoing next-time notification and gets the second icon; every other id gets
        // the first.
        if(id == 1) {
            // Set the notification icon
            mBuilder2.setSmallIcon(R.mipmap.ic_silhouette2);
        } else {
            mBuilder2.setSmallIcon(R.mipmap.ic_silhouette1);
        }
        // Set the notification color
        mBuilder2.setColor(Color.parseColor("#EF3125"));
        mBuilder2.setContentTitle(title);
        mBuilder2.setContentText(msg);
        mBuilder2.setNumber(number);
        mBuilder2.setVibrate(pattern);
        mBuilder2.setOngoing(ongoing);
        mBuilder2.setContentIntent(contentIntent);
        mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Posting with an id that is already shown replaces that notification. This is how ids 1
        // and 2 are updated in place.
        mNotificationManager.notify(id, mBuilder2.build());

    }

    // Function to hide the status bar notification
    public void hideNot(int id, Context context) {
        NotificationManager mNotificationManager;
        mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        mNotificationManager.cancel(id);
    }

    // Function to get the text for the next alarm time shown in the notification bar
    public String getMyTime(Long milliseconds, Context context) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(milliseconds);
        // DAY_OF_WEEK runs from 1 (Sunday) to 7, so days_array needs an unused entry at index 0
        // followed by seven days. myDays is filled only in onReceive.
        String myDay = myDays[calendar.get(Calendar.DAY_OF_WEEK)];
        // HOUR runs 0 to 11; 0 is shown as 12.
        String myHour = calendar.get(Calendar.HOUR)+":";
        if(calendar.get(Calendar.HOUR) == 0) {
            myHour = "12:";
        }
        // The minute carries a trailing space, so a single digit has length 2 and "5 " becomes "05
        // ".
        String myMin = calendar.get(Calendar.MINUTE)+" ";
        if(myMin.length() == 2){
            myMin = "0"+myMin;
        }
        // AM_PM is 0 for AM and 1 for PM, which index into ampm_array.
        String myAM = myAMPM[calendar.get(Calendar.AM_PM)];

        return context.getString(R.string.msgNext1)+ myDay + context.getString(R.string.msgNext2) + myHour +myMin + myAM;

    }

    //  Function to check if an alarm exists in Android's Alarm Service
    public Boolean isAlarm(int AlarmId, Context context) {
        Intent intent2 = new Intent(context, AlarmDXB.class);
        // FLAG_NO_CREATE returns null instead of creating an intent. Extras are not part of the
        // match, so only the class and request code decide the result.
        PendingIntent pendingIntent2 = PendingIntent.getBroadcast(context, AlarmId, intent2, PendingIntent.FLAG_NO_CREATE);
        if(pendingIntent2 != null){
            return Boolean.TRUE;
        } else {
            return Boolean.FALSE;
        }
    }
}
