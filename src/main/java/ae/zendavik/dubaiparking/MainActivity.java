/*
 * Drives a parking-by-SMS screen with three tabbed pages: the first sends one SMS at once, the
 * second schedules a series of SMS through AlarmManager broadcasts to AlarmDXB, and the third
 * lists cars found in past messages with the number 7275. Form values are saved to the
 * "ShjParking" preferences in onStop and put back by start(), which onStart posts to the pager.
 * While a series is scheduled, ui(0) locks the form and shows the stop button. ui(1) unlocks it,
 * either from stop() or when another component broadcasts "SP_STOP". Scheduled alarms use request
 * codes from 51 upward, and isAlarm checks codes 51 to 55 to tell whether a series is still
 * running.
 */
package ae.zendavik.dubaiparking;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.TimePickerDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Color;
import android.graphics.Rect;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SimpleCursorAdapter;
import android.support.v7.app.AppCompatActivity;
import android.support.v4.app.NotificationCompat;
import android.support.v7.widget.Toolbar;
import android.telephony.SmsManager;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MainActivity extends AppCompatActivity {
    EditText plate1, plate2, zone1, zone2, nickName1, nickName2;
    Spinner code1, code2, start2;
    RadioGroup hours1, hours2;
    TabLayout tabLayout;
    ViewPager viewPager;
    LinearLayout frag1, frag2, frag3;
    FloatingActionButton fabStart, fabStop;
    TextView txtTime;
    /**
     * Text of the SMS last built by send, reused for every alarm in a scheduled series.
     */
    String msgStr;
    /**
     * Gap in milliseconds between consecutive scheduled alarms; set in send before the loop that
     * uses it.
     */
    Long interval;
    ListView listView;
    /**
     * Index i holds the letter for spinner position i. The last entry, "Registered", is at index
     * 26, and check, send, setcar and changeColor treat position 26 as nickname mode instead of
     * plate mode.
     */
    private final String[] myCode = new String[]{"A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K",
            "L", "M", "N", "O", "P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z", "Registered"};
    /**
     * Indexed by the position of the checked button inside hours1, so index 0 ("0.5") is the first
     * radio button.
     */
    private final String[] myHours = new String[]{"0.5", "1", "2", "3", "4", "5", "24"};
    /**
     * Empty until onCreate loads the resource array; getMyTime indexes it by Calendar.DAY_OF_WEEK.
     */
    private String[] myDays = new String[0];
    private String[] myAMPM = new String[0];
    /**
     * starth and startm hold the custom start time from setTime in 24-hour form, used by
     * getStarttime position 3. backTab remembers the last page that is not the list page, so
     * setcar can return there.
     */
    int starth = 8, startm = 0, backTab = 0;
    BroadcastReceiver broadcastReceiver;
    private FirebaseAnalytics mFBA;
    /**
     * Stays empty if the instance id task fails; send splits it into two analytics parameters.
     */
    String FCM = "";


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Resources resource = getResources();
        // Loaded before anything else because myTime and getMyTime index these arrays.
        myDays = resource.getStringArray(R.array.days_array);
        myAMPM = resource.getStringArray(R.array.ampm_array);

        setContentView(R.layout.activity_main);
        // Lets an outside broadcast named "SP_STOP" unlock the form. It is registered for the
        // activity's lifetime and removed in onDestroy.
        broadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                ui(1);
            }
        };
        registerReceiver(broadcastReceiver, new IntentFilter("SP_STOP"));

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        tabLayout = findViewById(R.id.tab_layout);
        tabLayout.addTab(tabLayout.newTab().setText(R.string.Tab1).setIcon(R.drawable.tab1_36dp));
        tabLayout.addTab(tabLayout.newTab().setText(R.string.Tab2).setIcon(R.drawable.tab2_36dp));
        tabLayout.addTab(tabLayout.newTab().setText(R.string.Tab3).setIcon(R.drawable.tab3_36dp));
        tabLayout.setTabGravity(TabLayout.GRAVITY_FILL);

        viewPager = findViewById(R.id.pager);
        // With three pages and a limit of 3, every page stays created, so findViewById on the
        // activity can reach fields on pages that are not shown.
        viewPager.setOffscreenPageLimit(3);

        final PagerAdapter adapter = new PagerAdapter
                (getSupportFragmentManager(), tabLayout.getTabCount());
        viewPager.setAdapter(adapter);
        viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));
        tabLayout.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                viewPager.setCurrentItem(tab.getPosition());
                // The list page (index 2) is never stored as backTab, and the start button is
                // hidden there because there is nothing to send.
                if (tab.getPosition() != 2) {
                    backTab = tab.getPosition();
                }
                if (tab.getPosition() == 2) {
                    fabStart.setVisibility(View.GONE);
                } else {
                    fabStart.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });
        fabStart = findViewById(R.id.fabStart);
        fabStart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                check(view);
            }
        });
        fabStop = findViewById(R.id.fabStop);
        fabStop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                stop(view);
            }
        });

        // FBA
        mFBA = FirebaseAnalytics.getInstance(this);
        mFBA.setMinimumSessionDuration(2000);

        // The token arrives asynchronously; a send made before it arrives logs an empty token.
        FirebaseInstanceId.getInstance().getInstanceId()
                .addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {
                    @Override
                    public void onComplete(@NonNull Task<InstanceIdResult> task) {
                        if (task.isSuccessful()) {
                            FCM = task.getResult().getToken();
                        }
                    }
                });
    }


    // Map Result
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 1 matches openZone. The zone is stored in preferences, not written to the
        // field, because start() later reloads zone1 from "oldZone". Since onStop already saved
        // the typed zone when the map opened, this commit overwrites it with the map's zone.
        if (requestCode == 1 && resultCode == RESULT_OK) {
            Log.e("zone", data.getStringExtra("zone"));
            SharedPreferences settings = getSharedPreferences("ShjParking", MODE_PRIVATE);
            SharedPreferences.Editor editor = settings.edit();
            editor.putString("oldZone", data.getStringExtra("zone"));
            editor.commit();
        }
    }


    @Override
    protected void onStart() {
        super.onStart();
        // The pages' fields exist once the pager has laid out, so the form is restored after that,
        // and after a zone comes back from the map.
        viewPager.post(new Runnable() {
            @Override
            public void run() {
                start();
            }
        });
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The fields are looked up again because a page may not have existed when they were last
        // assigned.
        plate1 = findViewById(R.id.plate1);
        zone1 = findViewById(R.id.zone1);
        nickName1 = findViewById(R.id.nickName1);

        code1 = findViewById(R.id.code1);
        hours1 = findViewById(R.id.hours1);

        hours2 = findViewById(R.id.hours2);
        start2 = findViewById(R.id.start2);
        txtTime = findViewById(R.id.txtTime);

        tabLayout = findViewById(R.id.tab_layout);

        // If the pages were never created there is nothing to save, and the values from the
        // previous session are kept.
        if (plate1 == null)
            return;

        SharedPreferences settings = getSharedPreferences("ShjParking", MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("oldPlate", plate1.getText().toString());
        editor.putString("oldZone", zone1.getText().toString());
        editor.putString("oldNickName", nickName1.getText().toString());
        editor.putInt("oldCode", code1.getSelectedItemPosition());
        // With no radio button checked, findViewById(-1) gives null and indexOfChild gives -1,
        // which is what gets stored.
        editor.putInt("oldHours1", hours1.indexOfChild(findViewById(hours1.getCheckedRadioButtonId())));
        editor.putInt("oldHours2", hours2.indexOfChild(findViewById(hours2.getCheckedRadioButtonId())));
        editor.putInt("oldStart", start2.getSelectedItemPosition());
        editor.putString("oldtxtTime", txtTime.getText().toString());
        editor.putInt("oldStarth", starth);
        editor.putInt("oldStartm", startm);
        // Restored last in start(), so the app reopens on the same page.
        editor.putInt("starttab", tabLayout.getSelectedTabPosition());
        editor.apply();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(broadcastReceiver);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // Tapping anywhere outside the focused text field clears its focus and hides the keyboard.
        // The event is still passed on, so the tapped view reacts as usual.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            View v = getCurrentFocus();
            if (v instanceof EditText) {
                Rect outRect = new Rect();
                v.getGlobalVisibleRect(outRect);
                if (!outRect.contains((int) event.getRawX(), (int) event.getRawY())) {
                    v.clearFocus();
                    InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                }
            }
        }
        return super.dispatchTouchEvent(event);
    }

    // Set Time
    public String myTime(int h, int m) {
        // Turns a 24-hour time into a 12-hour label. For example, 14 and 5 give "2:05 " followed
        // by the second AM/PM entry, 12 and 30 give "12:30 " followed by the second, and 0 and 30
        // give "12:30 " followed by the first.
        String tmpHour = "" + h;
        String tmpMinute = "" + m;
        String tmpAmPm = myAMPM[0];
        if (h == 0) tmpHour = "12";
        else if (h > 12) {
            tmpHour = "" + (h - 12);
        }
        if (h >= 12) tmpAmPm = myAMPM[1];
        if (m < 10)
            tmpMinute = "0" + m;
        return tmpHour + ":" + tmpMinute + " " + tmpAmPm;
    }

    /**
     * Opens a 12-hour picker that starts at the current starth/startm. The chosen time updates
     * both the label and the fields that getStarttime position 3 reads.
     */
    public void setTime(View v) {
        final TextView txtTime = findViewById(R.id.txtTime);
        new TimePickerDialog(this, new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker view, int h, int m) {
                starth = h;
                startm = m;
                txtTime.setText(myTime(h, m));
            }
        }, starth, startm, false).show();
    }

    // Start Snd ui
    public void start() {
        // The car list is rebuilt first, so new confirmation messages show up each time the
        // activity starts.
        listCars();
        // Any pending alarm with codes 51 to 55 means a scheduled series is still running, so the
        // form opens locked.
        if (isAlarm(51) || isAlarm(52) || isAlarm(53) || isAlarm(54) || isAlarm(55)) {
            ui(0);
        } else {
            ui(1);
        }
        SharedPreferences settings = getSharedPreferences("ShjParking", MODE_PRIVATE);
        String oldPlate = settings.getString("oldPlate", "");
        String oldZone = settings.getString("oldZone", "");
        String oldNickName = settings.getString("oldNickName", "");
        int oldCode = settings.getInt("oldCode", 0);
        int oldHours1 = settings.getInt("oldHours1", 0);
        int oldHours2 = settings.getInt("oldHours2", 0);
        int oldStart = settings.getInt("oldStart", 0);
        // This default is the same label myTime(8, 0) would produce, so it matches the default
        // starth and startm.
        String oldtxtTime = settings.getString("oldtxtTime", "8:00 " + myAMPM[0]);
        starth = settings.getInt("oldStarth", 8);
        startm = settings.getInt("oldStartm", 0);
        int starttab = settings.getInt("starttab", 0);

        plate1 = findViewById(R.id.plate1);
        zone1 = findViewById(R.id.zone1);
        nickName1 = findViewById(R.id.nickName1);

        code1 = findViewById(R.id.code1);
        hours1 = findViewById(R.id.hours1);

        hours2 = findViewById(R.id.hours2);
        start2 = findViewById(R.id.start2);
        txtTime = findViewById(R.id.txtTime);

        tabLayout = findViewById(R.id.tab_layout);

        plate1.setText(oldPlate);
        zone1.setText(oldZone);
        nickName1.setText(oldNickName);

        code1.setSelection(oldCode);
        hours1.check(hours1.getChildAt(oldHours1).getId());
        // A stored -1 (nothing checked) is mapped to the first button.
        hours2.check(hours2.getChildAt(oldHours2 >= 0 ? oldHours2 : 0).getId());
        start2.setSelection(oldStart);
        txtTime.setText(oldtxtTime);
        // Selecting the tab fires the tab listener, which sets backTab and the start button's
        // visibility for that page.
        tabLayout.getTabAt(starttab).select();
    }

    /**
     * All five codes are cancelled whatever the length of the current series. Notification 1 is
     * the ongoing one posted when the series was scheduled.
     */
    public void stop(View view) {
        ui(1);
        stopAlarm(51);
        stopAlarm(52);
        stopAlarm(53);
        stopAlarm(54);
        stopAlarm(55);
        hideNot(1);
    }

    // Check & Send
    public void check(final View view) {
        // Only pages 0 and 1 are validated; any other page goes straight to the dialog, and send
        // answers page 2 with an error snackbar.
        switch (viewPager.getCurrentItem()) {
            case 0:
                code1 = findViewById(R.id.code1);
                // Position 26 is the "Registered" entry, which needs a nickname instead of a
                // plate.
                if (code1.getSelectedItemPosition() == 26) { // Nick Name
                    nickName1 = findViewById(R.id.nickName1);
                    if (nickName1.getText().toString().equals("")) {
                        Snackbar.make(view, R.string.msgnickname, Snackbar.LENGTH_LONG)
                                .setAction("Action", null).show();
                        return;
                    }
                } else { // Plate
                    plate1 = findViewById(R.id.plate1);
                    // The plate must be non-empty and contain only digits. ".*\\D.*" matches any
                    // text with a non-digit in it, so "12a34" is rejected.
                    if (plate1.getText().toString().equals("") || plate1.getText().toString().matches(".*\\D.*")) {
                        Snackbar.make(view, R.string.msgplate, Snackbar.LENGTH_LONG)
                                .setAction("Action", null).show();
                        return;
                    }
                }
                zone1 = findViewById(R.id.zone1);
                // Three digits followed by exactly one letter, for example "365C".
                if (!zone1.getText().toString().matches("^[0-9]{3}[A-Za-z]{1}$")) {
                    Snackbar.make(view, R.string.msgzone, Snackbar.LENGTH_LONG)
                            .setAction("Action", null).show();
                    return;
                }
                // The half-hour option (first hours1 button, "0.5" in myHours) is allowed only for
                // zones ending in A or a. So "123B" with half an hour is rejected, while "123A"
                // passes.
                if (!zone1.getText().toString().substring(3).equals("A") &&
                        !zone1.getText().toString().substring(3).equals("a") &&
                        hours1.indexOfChild(findViewById(hours1.getCheckedRadioButtonId())) == 0) {
                    Snackbar.make(view, R.string.msghalf, Snackbar.LENGTH_LONG)
                            .setAction("Action", null).show();
                    return;
                }
                break;
            // Hours are not checked here; send turns the hours2 choice into a count of messages.
            case 1:
                code2 = findViewById(R.id.code2);
                if (code2.getSelectedItemPosition() == 26) { // Nick Name
                    nickName2 = findViewById(R.id.nickName2);
                    if (nickName2.getText().toString().equals("")) {
                        Snackbar.make(view, R.string.msgnickname, Snackbar.LENGTH_LONG)
                                .setAction("Action", null).show();
                        return;
                    }
                } else { // Plate
                    plate2 = findViewById(R.id.plate2);
                    if (plate2.getText().toString().equals("") || plate2.getText().toString().matches(".*\\D.*")) {
                        Snackbar.make(view, R.string.msgplate, Snackbar.LENGTH_LONG)
                                .setAction("Action", null).show();
                        return;
                    }
                }
                zone2 = findViewById(R.id.zone2);
                if (!zone2.getText().toString().matches("^[0-9]{3}[A-Za-z]{1}$")) {
                    Snackbar.make(view, R.string.msgzone, Snackbar.LENGTH_LONG)
                            .setAction("Action", null).show();
                    return;
                }
                break;
            default:
                break;
        }

        // Nothing is sent unless the user confirms.
        new AlertDialog.Builder(this)
                .setTitle(R.string.app_name)
                .setMessage(R.string.msgsure)
                .setIcon(R.mipmap.ic_launcher)
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        send(view);
                    }
                })
                .setNegativeButton(android.R.string.no, null)
                .show();
    }

    public void send(View view) {
        switch (viewPager.getCurrentItem()) {
            case 0:
                // Page 0 sends synchronously, so the form is locked only until ui(1) runs at the
                // end of this case.
                ui(0);
                plate1 = findViewById(R.id.plate1);
                zone1 = findViewById(R.id.zone1);
                nickName1 = findViewById(R.id.nickName1);

                code1 = findViewById(R.id.code1);
                hours1 = findViewById(R.id.hours1);
                // The message is either nickname or code letter plus plate, then zone, then hours.
                // For example, code "D", plate "12345", zone "365C" and the second hours button
                // give "D12345 365C 1".
                if (code1.getSelectedItemId() == 26) {
                    msgStr = nickName1.getText().toString() + " " +
                            zone1.getText().toString() + " " + myHours[hours1.indexOfChild(findViewById(hours1.getCheckedRadioButtonId()))];
                } else {
                    msgStr = myCode[(int) code1.getSelectedItemId()] + plate1.getText().toString() + " " +
                            zone1.getText().toString() + " " + myHours[hours1.indexOfChild(findViewById(hours1.getCheckedRadioButtonId()))];
                }
                SmsManager smsManager = SmsManager.getDefault();
                // HandleSubscriptionId
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
                    Log.e("Alert", "Checking SubscriptionId");
                    try {
                        Log.e("Alert", "SubscriptionId is " + smsManager.getSubscriptionId());
                    } catch (Exception e) {
                        Log.e("Alert", e.getMessage());
                        Log.e("Alert", "Fixed SubscriptionId to 1");
                        smsManager = SmsManager.getSmsManagerForSubscriptionId(1);
                    }
                }
                // No sent or delivery intents are passed, so the toast below only confirms that
                // the message was handed to the system, not that it arrived.
                smsManager.sendTextMessage("7275", null, msgStr, null, null);
                //FBA Event
                Bundle bundle1 = new Bundle();
                bundle1.putString("code", myCode[(int) code1.getSelectedItemId()]);
                bundle1.putString("plate", plate1.getText().toString());
                bundle1.putString("nickName", nickName1.getText().toString());
                bundle1.putString("zone", zone1.getText().toString());
                bundle1.putString("hours", myHours[hours1.indexOfChild(findViewById(hours1.getCheckedRadioButtonId()))]);
                bundle1.putString("from", "Main");
                // The token is split at half its length: a 10-character token gives characters 0
                // to 4 and 5 to 9, and an empty token gives two empty strings.
                bundle1.putString("FCM1", FCM.substring(0, FCM.length() / 2));
                bundle1.putString("FCM2", FCM.substring(FCM.length() / 2));
                mFBA.logEvent("sms_sent", bundle1);

                Toast.makeText(this, R.string.msgsent, Toast.LENGTH_LONG).show();
                ui(1);
                break;
            case 1:
                // Unlike page 0, the form stays locked after this case until stop() or an
                // "SP_STOP" broadcast calls ui(1).
                ui(0);
                plate2 = findViewById(R.id.plate2);
                zone2 = findViewById(R.id.zone2);
                nickName2 = findViewById(R.id.nickName2);
                code2 = findViewById(R.id.code2);
                hours2 = findViewById(R.id.hours2);
                start2 = findViewById(R.id.start2);
                if (code2.getSelectedItemId() == 26) {
                    // Scheduled messages carry no hours part, only identity and zone.
                    msgStr = nickName2.getText().toString() + " " + zone2.getText().toString();
                } else {
                    msgStr = myCode[(int) code2.getSelectedItemId()] + plate2.getText() + " " + zone2.getText();
                }
                interval = 3720005L;
                Calendar startTime = getStarttime(start2.getSelectedItemPosition());
                // The count is the checked button's index plus one, so the third hours2 button
                // schedules three messages.
                int sms = hours2.indexOfChild(findViewById(hours2.getCheckedRadioButtonId())) + 1;
                // Alarm r fires at start + interval × r, carries the next alarm's time, the number
                // left after it and request code 51 + r, and only the final one is marked last.
                // With three messages: codes 51, 52 and 53 fire at start, start + 3720005 and
                // start + 7440010, with 2, 1 and 0 remaining.
                for (int r = 0; r < sms; r++) {
                    startAlarm(msgStr, (r + 1 == sms), startTime.getTimeInMillis() + interval * r,
                            startTime.getTimeInMillis() + interval * (r + 1), sms - r - 1, r + 51);
                }
                Toast.makeText(this, R.string.msgScheduled, Toast.LENGTH_LONG).show();
                // An ongoing notification with id 1 shows the first send time and the message
                // count; stop() removes it.
                showNot(1, "Dubai Parking", getMyTime(startTime.getTimeInMillis()), sms, true);
                break;
            case 2:
                Snackbar.make(view, "Error!", Snackbar.LENGTH_LONG)
                        .setAction("Action", null).show();
                break;
        }
    }

    // Alarm operations
    public void startAlarm(String msg, Boolean isLast, Long start, Long next, int remaining, int id) {
        // The request code id is what tells alarms apart. FLAG_UPDATE_CURRENT makes a second call
        // with the same id replace the extras of the pending one instead of adding another.
        Context context = getApplicationContext();
        Intent alarm = new Intent(context, AlarmDXB.class);
        alarm.putExtra("msg", msg).
                putExtra("isLast", isLast).
                putExtra("start", start).
                putExtra("next", next).
                putExtra("remaining", remaining).
                putExtra("id", id);
        PendingIntent pintent = PendingIntent.getBroadcast(context, id, alarm, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // From API 21 the alarm is set as an alarm clock, which fires at the exact time even when
        // the device is idle; earlier versions use a wake-up RTC alarm.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            alarms.setAlarmClock(new AlarmManager.AlarmClockInfo(start, pintent), pintent);
        } else {
            alarms.set(AlarmManager.RTC_WAKEUP, start, pintent);
        }
    }

    public void stopAlarm(int id) {
        Context context = getApplicationContext();
        // The Intent only has to match the one built in startAlarm by component and request code.
        // Extras are not compared, so this bare Intent finds the scheduled one.
        PendingIntent pintent = PendingIntent.getBroadcast(context, id,
                new Intent(context, AlarmDXB.class), PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // Cancelling the PendingIntent as well as the alarm is what makes isAlarm's lookup return
        // null afterwards.
        alarms.cancel(pintent);
        pintent.cancel();
    }

    // Alert
    public void hideNot(int id) {
        NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        mNotificationManager.cancel(id);
    }

    /**
     * Tapping the notification reopens this activity. Id 1 gets its own small icon, the count is
     * shown as the notification number, and an ongoing notification cannot be swiped away.
     */
    public void showNot(int id, String title, String msg, int remaining, boolean ongoing) {
        // Sound
        Uri alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        // No delay, then a 200 ms vibration.
        long[] pattern = {0, 200};
        // Intent
        Intent intent = new Intent(this, MainActivity.class);
        PendingIntent pintent = PendingIntent.getActivity(this, 0, intent, 0);
        // Icons
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this);
        if (id == 1) {
            mBuilder.setSmallIcon(R.mipmap.ic_silhouette2);
        } else {
            mBuilder.setSmallIcon(R.mipmap.ic_silhouette1);
        }
        mBuilder.setColor(Color.parseColor("#EF3125"));
        mBuilder.setContentTitle(title);
        mBuilder.setContentText(msg);
        mBuilder.setNumber(remaining);
        mBuilder.setVibrate(pattern);
        mBuilder.setOngoing(ongoing);
        mBuilder.setContentIntent(pintent);
        // Notification
        NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        mNotificationManager.notify(id, mBuilder.build());
    }

    /**
     * FLAG_NO_CREATE returns null when no matching PendingIntent exists, so this checks for a
     * pending alarm without creating one. Extras are not part of the match.
     */
    public Boolean isAlarm(int id) {
        return PendingIntent.getBroadcast(getApplicationContext(), id,
                new Intent(getApplicationContext(), AlarmDXB.class),
                PendingIntent.FLAG_NO_CREATE) != null;
    }

    /**
     * Positions 0 to 3 mean now plus five seconds, 08:00, 17:00, or the picked starth:startm. A
     * time already past moves to the next day, so choosing 08:00 at 18:30 gives 08:00 tomorrow.
     */
    public Calendar getStarttime(int position) {
        Calendar startTime = Calendar.getInstance();
        switch (position) {
            case 0:
                startTime.add(Calendar.SECOND, 5); // Now
                break;
            case 1:
                startTime.set(Calendar.HOUR_OF_DAY, 8);
                startTime.set(Calendar.MINUTE, 0);
                startTime.set(Calendar.SECOND, 0);
                startTime.set(Calendar.MILLISECOND, 0);
                break;
            case 2:
                startTime.set(Calendar.HOUR_OF_DAY, 17);
                startTime.set(Calendar.MINUTE, 0);
                startTime.set(Calendar.SECOND, 0);
                startTime.set(Calendar.MILLISECOND, 0);
                break;
            case 3:
                startTime.set(Calendar.HOUR_OF_DAY, starth);
                startTime.set(Calendar.MINUTE, startm);
                startTime.set(Calendar.SECOND, 0);
                startTime.set(Calendar.MILLISECOND, 0);
                break;
        }
        if (startTime.before(Calendar.getInstance())) {
            startTime.add(Calendar.DATE, 1);
        }
        return startTime;
    }

    // List of Cars
    public void listCars() {
        Uri uri = Uri.parse("content://sms");
        String[] projection = new String[]{"_id", "address", "body", "type"};
        Cursor cursor = getContentResolver().query(uri, projection, "address=7275", null, null);
        // Each entry starts with one digit for the message type (1 received, 2 sent), followed by
        // the body.
        String[] inputs = cursor == null ? new String[0] : cursorToArray(cursor);
        String plate, plateCode;
        ArrayList<String> cars = new ArrayList<>();
        ArrayList<Integer> qty = new ArrayList<>();
        if (cursor != null) {
            cursor.close();
        }
        for (String str : inputs) {
            int type = Integer.parseInt(str.substring(0, 1));
            str = str.substring(1);

            switch (type) {
                case 1: // Inbox
                    // Only received bodies of at least 25 characters that contain "Confirmation\n"
                    // or "Extension\n" count. The plate is the text after "Plate-" up to the next
                    // space, and it must be one letter followed by digits, so "Plate-D12345 ..."
                    // becomes "D - 12345".
                    if (str.length() < 25 ||
                            (!str.contains("Confirmation\n") && !str.contains("Extension\n"))) {
                        continue;
                    }
                    try {
                        if (str.contains("Plate-")) {
                            str = str.substring(str.indexOf("Plate-") + 6);
                            if (str.contains(" ")) {
                                str = str.substring(0, str.indexOf(" "));
                                if (str.matches("^[A-Za-z]{1}[0-9]*$")) {
                                    plateCode = str.substring(0, 1);
                                    plate = str.substring(1);
                                    // cars and qty are parallel lists: a label and its count share
                                    // the same index.
                                    if (cars.contains(plateCode + " - " + plate)) {
                                        qty.set(cars.indexOf(plateCode + " - " + plate),
                                                qty.get(cars.indexOf(plateCode + " - " + plate)) + 1);
                                    } else {
                                        cars.add(plateCode + " - " + plate);
                                        qty.add(1);
                                    }
                                }
                            }
                        }
                    } catch (Exception e) {
                        Log.e("SMS Error", e.toString());
                    }
                    break;
                case 2: // Sent
                    str = str.trim();
                    // Accepts sent texts that start with two letters (nickname messages) followed
                    // by a zone and optional hours, such as "MyCar 365C 2", which is counted as
                    // "Nickname - MyCar". Plate messages such as "D12345 365C" start with only one
                    // letter and do not match.
                    if (str.matches("^[A-Za-z]{2}[A-Za-z0-9]*[ ][0-9]{3}[A-Za-z]$") ||
                            str.matches("^[A-Za-z]{2}[A-Za-z0-9]*[ ][0-9]{3}[A-Za-z][ ][0-9]{1,2}$")) {
                        try {
                            str = str.substring(0, str.indexOf(" "));
                            if (cars.contains("Nickname - " + str)) {
                                qty.set(cars.indexOf("Nickname - " + str),
                                        qty.get(cars.indexOf("Nickname - " + str)) + 1);
                            } else {
                                cars.add("Nickname - " + str);
                                qty.add(1);
                            }
                        } catch (Exception e) {
                            Log.e("SMS Error", e.toString());
                        }
                    }
                    break;
            }
        }
        String[] from = new String[]{"_id", "qty", "car"};
        // CursorAdapter needs an "_id" column, so the row index is used for it.
        MatrixCursor matrix = new MatrixCursor(from);
        int ii = 0;
        for (String car : cars) {
            matrix.addRow(new Object[]{ii, qty.get(ii), car});
            ii++;
        }
        String[] from2 = new String[]{"car", "qty"};
        int[] to = new int[]{R.id.text1, R.id.text2};
        //noinspection deprecation
        SimpleCursorAdapter adapter = new SimpleCursorAdapter(this, R.layout.carrow, matrix, from2, to, 0);
        matrix.close();

        listView = findViewById(R.id.list);

        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> listView, View view, int position, long id) {
                // The item is the cursor moved to the clicked row; column 2 holds the car label.
                MatrixCursor cursor = (MatrixCursor) listView.getItemAtPosition(position);
                setcar(cursor.getString(2));
            }
        });
    }

    /**
     * Parses a list label back into the page-0 form, then returns to backTab. Problems are logged,
     * not thrown.
     */
    public void setcar(String input) {
        try {
            if (input.contains("Nickname - ")) { // Nickname
                // "Nickname - " is 11 characters long, so at least one more character is needed
                // for a name.
                if (input.length() < 12) return;
                code1 = findViewById(R.id.code1);
                nickName1 = findViewById(R.id.nickName1);
                input = input.substring(input.indexOf("-") + 2);
                if (input.length() < 1) return;
                nickName1.setText(input);
                code1.setSelection(26);
            } else { // Plate
                // "D - 1" is the shortest usable plate label, at 5 characters.
                if (input.length() < 5) return;
                code1 = findViewById(R.id.code1);
                plate1 = findViewById(R.id.plate1);
                String plate = input.substring(input.indexOf("-") + 2);
                if (plate.length() < 1) return;
                plate1.setText(plate);
                // The code is the text before " - ", for example "D" in "D - 12345"; it is looked
                // up in myCode to find the spinner position.
                int index = Arrays.asList(myCode).indexOf(input.substring(0, input.indexOf("-") - 1));
                if (index < 0) return;
                code1.setSelection(index);
            }
            tabLayout = findViewById(R.id.tab_layout);
            tabLayout.getTabAt(backTab).select();
        } catch (Exception e) {
            Log.e("set car Error", e.toString());
        }
    }

    /**
     * Builds the next-send text from two resource strings plus a 12-hour time. For example, 17:05
     * gives "5:05 " followed by myAMPM[1].
     */
    public String getMyTime(Long timestamp) {
        Calendar myTime = Calendar.getInstance();
        myTime.setTimeInMillis(timestamp);
        // DAY_OF_WEEK runs from 1 (Sunday) to 7 and is used directly as the index, so days_array
        // is read from index 1 to 7.
        String dayStr = myDays[myTime.get(Calendar.DAY_OF_WEEK)];
        String hourStr = myTime.get(Calendar.HOUR) + ":";
        if (myTime.get(Calendar.HOUR) == 0) {
            hourStr = "12:";
        }
        // The trailing space is part of the string, so a length of 2 means a single-digit minute:
        // 5 becomes "05 ".
        String minuteStr = myTime.get(Calendar.MINUTE) + " ";
        if (minuteStr.length() == 2) {
            minuteStr = "0" + minuteStr;
        }
        String apmStr = myAMPM[myTime.get(Calendar.AM_PM)];
        return getString(R.string.msgNext1) + dayStr + getString(R.string.msgNext2) + hourStr + minuteStr + apmStr;
    }

    /**
     * Mode 0 disables every view on all three pages and shows only the stop button. Mode 1
     * re-enables them and shows the start button unless the list page is selected. The location
     * icons change with the mode.
     */
    public void ui(int mode) {
        frag1 = findViewById(R.id.frag1);
        frag2 = findViewById(R.id.frag2);
        frag3 = findViewById(R.id.frag3);
        ImageView locImg1 = findViewById(R.id.locImg1);
        ImageView locImg2 = findViewById(R.id.locImg2);
        switch (mode) {
            case 0:
                setViewAndChildrenEnabled(frag1, false);
                setViewAndChildrenEnabled(frag2, false);
                setViewAndChildrenEnabled(frag3, false);
                fabStart.setVisibility(View.GONE);
                fabStop.setVisibility(View.VISIBLE);
                locImg1.setImageResource(R.drawable.locoff_36dp);
                locImg2.setImageResource(R.drawable.locoff_36dp);
                break;
            case 1:
                setViewAndChildrenEnabled(frag1, true);
                setViewAndChildrenEnabled(frag2, true);
                setViewAndChildrenEnabled(frag3, true);
                if (tabLayout.getSelectedTabPosition() == 2) {
                    fabStart.setVisibility(View.GONE);
                } else {
                    fabStart.setVisibility(View.VISIBLE);
                }
                fabStop.setVisibility(View.GONE);
                locImg1.setImageResource(R.drawable.loc_36dp);
                locImg2.setImageResource(R.drawable.loc_36dp);
                break;
        }
    }

    /**
     * Setting enabled on a layout does not disable its children, so this walks the whole view
     * tree.
     */
    private static void setViewAndChildrenEnabled(View view, boolean enabled) {
        view.setEnabled(enabled);
        if (view instanceof ViewGroup) {
            ViewGroup viewGroup = (ViewGroup) view;
            for (int idx = 0; idx < viewGroup.getChildCount(); idx++) {
                setViewAndChildrenEnabled(viewGroup.getChildAt(idx), enabled);
            }
        }
    }

    /**
     * Keeps only received (1) and sent (2) messages, each prefixed with its type digit. An empty
     * cursor gives an empty array because isAfterLast is already true after moveToFirst.
     */
    public String[] cursorToArray(Cursor cur) {
        cur.moveToFirst();
        ArrayList<String> bodies = new ArrayList<>();
        while (!cur.isAfterLast()) {
            int type = cur.getInt(cur.getColumnIndex("type"));
            if (type == 1 || type == 2) {
                bodies.add(type + cur.getString(cur.getColumnIndex("body")));
            }
            cur.moveToNext();
        }
        return bodies.toArray(new String[bodies.size()]);
    }

    /**
     * Position 26 switches both pages to nickname entry; any other position shows the plate fields
     * instead.
     */
    public void changeColor(int position) {
        if (position != 26) {
            findViewById(R.id.nickName1).setVisibility(View.GONE);
            findViewById(R.id.nickName2).setVisibility(View.GONE);
            findViewById(R.id.plate1).setVisibility(View.VISIBLE);
            findViewById(R.id.plate2).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.nickName1).setVisibility(View.VISIBLE);
            findViewById(R.id.nickName2).setVisibility(View.VISIBLE);
            findViewById(R.id.plate1).setVisibility(View.GONE);
            findViewById(R.id.plate2).setVisibility(View.GONE);
        }
    }

    /**
     * Returns the index where the first regex match starts, or -1 if there is none; ("ab12",
     * "[0-9]") gives 2.
     */
    public int indexOfPattern(String testStr, String pat) {
        Pattern r = Pattern.compile(pat);
        Matcher m = r.matcher(testStr);
        if (m.find()) {
            return m.start();
        } else {
            return -1;
        }
    }

    public void openZone(View view) {
        // Request code 1 is the one onActivityResult accepts for a zone result.
        startActivityForResult(new Intent(this, MapsActivity.class), 1);
    }

}
