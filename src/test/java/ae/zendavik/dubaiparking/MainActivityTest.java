/*
 * Drives MainActivity under Robolectric the way a user would. Helpers type into fields, pick radio
 * or spinner items, tap start and confirm its dialog, then read back the sent SMS, the newest
 * analytics log line, snackbars, notifications and scheduled alarms. Each test launches the screen
 * through Start.launch, and most steps idle the main looper again so that posted work has run
 * before anything is asserted. The SMS provider is registered before each test, so car-list tests
 * can insert texts first and the activity finds them on launch. Tests cover sending at once, the
 * input checks, scheduled SMS, the two forms kept in step, the car list and the form kept across a
 * restart.
 */
package ae.zendavik.dubaiparking;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.telephony.SmsManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Before
    public void smsStore() {
        Robolectric.setupContentProvider(SmsProvider.class, "sms");
    }

    /**
     * Runs the tasks due on the main looper. Without it, posted work such as dialogs, selection
     * callbacks and snackbars would not have run yet when a test asserts.
     */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * setText fires the field's text watchers, so a value typed here is also copied into the
     * matching field of the other form.
     */
    static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * A RadioGroup gets a click on its child at that index, and anything else is treated as a
     * Spinner. Idling afterwards lets posted selection callbacks run.
     */
    static void pick(Activity activity, int id, int position) {
        View view = activity.findViewById(id);
        if (view instanceof RadioGroup) {
            ((RadioGroup) view).getChildAt(position).performClick();
        } else {
            ((Spinner) view).setSelection(position);
        }
        idle();
    }

    /**
     * If an input check stops at a snackbar, no dialog is shown, getLatestAlertDialog returns null
     * and this helper throws a NullPointerException.
     */
    static void tapStartAndConfirm(Activity activity) {
        activity.findViewById(R.id.fabStart).performClick();
        idle();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    static String lastSms() {
        // Reads the last text sent through the SmsManager for subscription 1.
        // getLastSentTextMessageParams is null when nothing was sent, so call this only after a
        // send.
        return shadowOf(SmsManager.getSmsManagerForSubscriptionId(1)).getLastSentTextMessageParams().getText();
    }

    static String lastEvent() {
        // Returns "" when nothing is logged, so the startsWith and contains checks fail instead of
        // throwing.
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("FirebaseAnalytics");
        return logs.isEmpty() ? "" : logs.get(logs.size() - 1).msg;
    }

    // Reads the snackbar as it is added, then waits until it is gone, so the next one shows at once.
    static String snackbar(Activity activity) {
        idle();
        // Takes the last child of fabStart's parent as the newest snackbar. If that child has no
        // snackbar_text view, the helper returns null.
        ViewGroup screen = (ViewGroup) activity.findViewById(R.id.fabStart).getParent();
        View last = screen.getChildAt(screen.getChildCount() - 1);
        TextView text = last.findViewById(android.support.design.R.id.snackbar_text);
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(5));
        return text == null ? null : text.getText().toString();
    }

    /**
     * In these tests, id 1 carries the number of SMS still scheduled and is gone once none remain.
     * Id 2 appears once a scheduled SMS goes out.
     */
    static Notification notification(int id) {
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(manager).getNotification(id);
    }

    static ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE));
    }

    @Test
    public void opensWithThreeTabsAndTheSavedForm() {
        // The saved values must show up after launch in both forms: plate1 from oldPlate, zone2
        // from oldZone, and code2 at position 3 from oldCode.
        RuntimeEnvironment.getApplication().getSharedPreferences("ShjParking", 0).edit()
                .putString("oldPlate", "12345").putString("oldZone", "321B").putInt("oldCode", 3).commit();
        Activity activity = Start.launch();
        TabLayout tabs = activity.findViewById(R.id.tab_layout);
        assertEquals(3, tabs.getTabCount());
        assertEquals(3, ((ViewPager) activity.findViewById(R.id.pager)).getAdapter().getCount());
        assertEquals("12345", text(activity, R.id.plate1));
        assertEquals("321B", text(activity, R.id.zone2));
        assertEquals(3, ((Spinner) activity.findViewById(R.id.code2)).getSelectedItemPosition());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.fabStart).getVisibility());
    }

    @Test
    public void parkNowTextsPlateOrNicknameTo7275() {
        Activity activity = Start.launch();
        // With code1 left at position 0 the text starts with A, so plate 12345, zone 123A and
        // hours position 1 give "A12345 123A 1".
        type(activity, R.id.plate1, "12345");
        type(activity, R.id.zone1, "123A");
        pick(activity, R.id.hours1, 1);
        tapStartAndConfirm(activity);
        assertEquals("A12345 123A 1", lastSms());
        assertTrue(lastEvent().startsWith("sms_sent"));
        assertTrue(lastEvent().contains("plate=12345"));
        assertEquals("Parking SMS sent", ShadowToast.getTextOfLatestToast());

        // Spinner position 26 is the nickname form: the text then starts with the nickname instead
        // of code and plate, and hours position 2 sends 2.
        pick(activity, R.id.code1, 26);
        type(activity, R.id.nickName1, "Home");
        pick(activity, R.id.hours1, 2);
        tapStartAndConfirm(activity);
        assertEquals("Home 123A 2", lastSms());
        assertTrue(lastEvent().contains("nickName=Home"));
    }

    @Test
    public void checkStopsAtItsSnackbarAndSendsNothing() {
        Activity activity = Start.launch();
        type(activity, R.id.zone1, "123A");
        // Zone 123A with an empty plate: the plate check is the one that fails.
        activity.findViewById(R.id.fabStart).performClick();
        assertEquals("Enter the plate number", snackbar(activity));

        type(activity, R.id.plate1, "12345");
        // "12A" has only two digits, so the zone check fails.
        type(activity, R.id.zone1, "12A");
        activity.findViewById(R.id.fabStart).performClick();
        assertEquals("A zone is three digits and a letter, e.g. 123A", snackbar(activity));
        // A plate containing a letter gets the same message as an empty plate.
        type(activity, R.id.plate1, "12A45");
        type(activity, R.id.zone1, "123A");
        activity.findViewById(R.id.fabStart).performClick();
        assertEquals("Enter the plate number", snackbar(activity));

        type(activity, R.id.plate1, "12345");
        // Hours position 0 is the half hour, which zone 123B may not use because it does not end
        // in A.
        type(activity, R.id.zone1, "123B");
        pick(activity, R.id.hours1, 0);
        activity.findViewById(R.id.fabStart).performClick();
        assertEquals("Half an hour is only for zones ending in A", snackbar(activity));

        // The nickname form with an empty nickname.
        pick(activity, R.id.code1, 26);
        activity.findViewById(R.id.fabStart).performClick();
        assertEquals("Enter the nickname of your registered car", snackbar(activity));
        // None of the failed checks opened the confirm dialog or sent an SMS.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertNull(shadowOf(SmsManager.getSmsManagerForSubscriptionId(1)).getLastSentTextMessageParams());

        ((TabLayout) activity.findViewById(R.id.tab_layout)).getTabAt(1).select();
        type(activity, R.id.nickName2, "Home");
        // The second form runs the same zone check: "1234" has four digits and no letter.
        type(activity, R.id.zone2, "1234");
        activity.findViewById(R.id.fabStart).performClick();
        assertEquals("A zone is three digits and a letter, e.g. 123A", snackbar(activity));

        ((TabLayout) activity.findViewById(R.id.tab_layout)).getTabAt(0).select();
        // A lowercase zone letter is accepted. With Home already copied from nickName2 into
        // nickName1, every check passes and the confirm dialog opens.
        type(activity, R.id.zone1, "123a");
        activity.findViewById(R.id.fabStart).performClick();
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }

    /**
     * Fills the second tab for plate 12345 in zone 456C. Hours2 position count - 1 sets how many
     * SMS are scheduled: count 3 picks position 2, and the notification later shows 3. start picks
     * a position in start2.
     */
    static Activity scheduleAt(int start, int count) {
        Activity activity = Start.launch();
        ((TabLayout) activity.findViewById(R.id.tab_layout)).getTabAt(1).select();
        type(activity, R.id.plate2, "12345");
        type(activity, R.id.zone2, "456C");
        pick(activity, R.id.hours2, count - 1);
        pick(activity, R.id.start2, start);
        return activity;
    }

    /**
     * Sorted, so the assertions do not depend on the order in which the alarms were set.
     */
    static long[] alarmTimes() {
        long[] times = new long[alarms().getScheduledAlarms().size()];
        for (int i = 0; i < times.length; i++) {
            times[i] = alarms().getScheduledAlarms().get(i).getTriggerAtMs();
        }
        java.util.Arrays.sort(times);
        return times;
    }

    /**
     * The next occurrence of hour:minute: today, or tomorrow once that time has passed. These are
     * the first-alarm times the schedule tests expect.
     */
    static long today(int hour, int minute) {
        Calendar time = Calendar.getInstance();
        time.set(Calendar.HOUR_OF_DAY, hour);
        time.set(Calendar.MINUTE, minute);
        time.set(Calendar.SECOND, 0);
        time.set(Calendar.MILLISECOND, 0);
        if (time.before(Calendar.getInstance())) time.add(Calendar.DATE, 1);
        return time.getTimeInMillis();
    }

    @Test
    public void scheduleSetsAlarms62MinutesApartAndLocksTheForm() {
        // Start position 2 gives a first alarm at 17:00 in this test.
        Activity activity = scheduleAt(2, 3);
        tapStartAndConfirm(activity);
        long five = today(17, 0);
        // Alarms are 3,720,005 ms apart, which is 62 minutes (3,720,000 ms) plus 5 ms, so three
        // SMS from 17:00 fall at 17:00, 18:02 and 19:04, plus those milliseconds.
        assertEquals(java.util.Arrays.toString(new long[]{five, five + 3720005L, five + 2 * 3720005L}),
                java.util.Arrays.toString(alarmTimes()));
        // Notification 1 counts the 3 SMS still to go, is flagged as an ongoing event, and its
        // text ends with the first send time.
        Notification next = notification(1);
        assertEquals(3, next.number);
        assertTrue((next.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        assertTrue(next.extras.getCharSequence(Notification.EXTRA_TEXT).toString().endsWith(" at 5:00 PM"));
        assertEquals("Parking SMS scheduled", ShadowToast.getTextOfLatestToast());
        // While a schedule is set, the form is disabled and fabStop shows. A fresh launch still
        // shows the form locked.
        assertFalse(activity.findViewById(R.id.plate2).isEnabled());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.fabStop).getVisibility());
        Activity reopened = Start.launch();
        assertFalse(reopened.findViewById(R.id.zone1).isEnabled());
        assertEquals(View.VISIBLE, reopened.findViewById(R.id.fabStop).getVisibility());
    }

    @Test
    public void stopCancelsAPickedTimeSchedule() {
        Activity activity = scheduleAt(3, 2);
        // Tapping txtTime opens a TimePickerDialog. The 12:30 chosen there replaces the start
        // picked in start2, and the label shows it in 12-hour form.
        activity.findViewById(R.id.txtTime).performClick();
        android.app.TimePickerDialog picker = (android.app.TimePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateTime(12, 30);
        picker.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals("12:30 PM", text(activity, R.id.txtTime));
        tapStartAndConfirm(activity);
        long halfPastNoon = today(12, 30);
        // Two SMS: 12:30, then 13:32 plus 5 ms.
        assertEquals(java.util.Arrays.toString(new long[]{halfPastNoon, halfPastNoon + 3720005L}),
                java.util.Arrays.toString(alarmTimes()));

        // Stop cancels every alarm, removes notification 1 and unlocks the form.
        activity.findViewById(R.id.fabStop).performClick();
        assertEquals(0, alarms().getScheduledAlarms().size());
        assertNull(notification(1));
        assertTrue(activity.findViewById(R.id.plate2).isEnabled());
        assertEquals(View.GONE, activity.findViewById(R.id.fabStop).getVisibility());
    }

    @Test
    public void scheduledSmsGoOutInTurnAndTheLastUnlocks() {
        Activity activity = scheduleAt(0, 3);
        tapStartAndConfirm(activity);
        // Each round fires the earliest alarm still set. remaining is the number of SMS due after
        // that one.
        for (int remaining = 2; remaining >= 0; remaining--) {
            alarms().fireAlarm(java.util.Collections.min(alarms().getScheduledAlarms()));
            idle();
            // Scheduled texts hold the code, plate and zone but no hours.
            assertEquals("A12345 456C", lastSms());
            assertTrue(lastEvent().contains("from=Service"));
            assertTrue(notification(2) != null);
            // After the last SMS, remaining is 0, so the checks that notification 1 is gone and
            // the form is enabled run after the loop.
            if (remaining > 0) {
                assertEquals(remaining, notification(1).number);
                assertFalse(activity.findViewById(R.id.plate2).isEnabled());
            }
        }
        assertNull(notification(1));
        assertTrue(activity.findViewById(R.id.plate2).isEnabled());
    }

    @Test
    public void formsKeepInStep() {
        // Edits in either form appear in the other.
        Activity activity = Start.launch();
        type(activity, R.id.zone1, "123A");
        type(activity, R.id.plate2, "777");
        assertEquals("123A", text(activity, R.id.zone2));
        assertEquals("777", text(activity, R.id.plate1));
        // Position 26 picked on either spinner selects the same on the other, shows the nickname
        // fields and hides the plate fields. Position 4 brings the plate fields back.
        pick(activity, R.id.code2, 26);
        type(activity, R.id.nickName2, "Work");
        assertEquals(26, ((Spinner) activity.findViewById(R.id.code1)).getSelectedItemPosition());
        assertEquals("Work", text(activity, R.id.nickName1));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.nickName1).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.plate2).getVisibility());
        pick(activity, R.id.code1, 4);
        assertEquals(4, ((Spinner) activity.findViewById(R.id.code2)).getSelectedItemPosition());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.plate2).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.nickName2).getVisibility());
    }

    /**
     * Type 1 and 2 are the inbox and sent values of Android's SMS provider, and 3 is a draft. The
     * car list reads received confirmations and sent nickname texts.
     */
    static void sms(String body, int type) {
        ContentValues values = new ContentValues();
        values.put("address", "7275");
        values.put("body", body);
        values.put("type", type);
        RuntimeEnvironment.getApplication().getContentResolver().insert(Uri.parse("content://sms"), values);
    }

    /**
     * One "label xcount; " per row, with the label from cursor column 2 and the count from column
     * 1.
     */
    static String cars(Activity activity) {
        ListView list = activity.findViewById(R.id.list);
        StringBuilder cars = new StringBuilder();
        for (int i = 0; i < list.getCount(); i++) {
            android.database.Cursor row = (android.database.Cursor) list.getItemAtPosition(i);
            cars.append(row.getString(2)).append(" x").append(row.getInt(1)).append("; ");
        }
        return cars.toString();
    }

    @Test
    public void myCarsCountsEachCarAndATapFillsFormOne() {
        sms("Parking Confirmation\nPlate-A12345 Zone-123A until 10:00 AM", 1);
        sms("Parking Confirmation\nPlate-A12345 Zone-321B until 11:00 AM", 1);
        sms("Home 123A 2", 2);
        Activity activity = Start.launch();
        ((TabLayout) activity.findViewById(R.id.tab_layout)).getTabAt(1).select();
        ((TabLayout) activity.findViewById(R.id.tab_layout)).getTabAt(2).select();
        // Selecting tab 1 and then tab 2 brings up the car list. Two confirmations for plate
        // A12345 in different zones count as one car seen twice, and the sent "Home 123A 2" adds
        // Home once.
        assertEquals("A - 12345 x2; Nickname - Home x1; ", cars(activity));
        ListView list = activity.findViewById(R.id.list);
        // Tapping row 1 (Home) fills nickName1, sets code1 to the nickname position 26 and leaves
        // tab 1 selected.
        list.performItemClick(null, 1, 1);
        idle();
        assertEquals("Home", text(activity, R.id.nickName1));
        assertEquals(26, ((Spinner) activity.findViewById(R.id.code1)).getSelectedItemPosition());
        assertEquals(1, ((TabLayout) activity.findViewById(R.id.tab_layout)).getSelectedTabPosition());
        // Row 0 (A - 12345) puts 12345 into plate1 and sets code1 back to position 0.
        list.performItemClick(null, 0, 0);
        assertEquals("12345", text(activity, R.id.plate1));
        assertEquals(0, ((Spinner) activity.findViewById(R.id.code1)).getSelectedItemPosition());
    }

    @Test
    public void myCarsSkipsTextsThatAreNoConfirmationOrNickname() {
        sms("Confirmation\nPlate-A1", 1);
        sms("Parking Confirmation\nPlate-A12345", 1);
        sms("Parking Confirmation\nPlate-12345 Zone-123A", 1);
        sms("Parking receipt for Plate-A12345 Zone-123A", 1);
        sms("Extension\nParking Plate-B777 Zone-123A", 1);
        sms("A12345 123A 1", 2);
        sms("Home 123A", 2);
        sms("Home 123A 24 please", 2);
        sms("Work 123A 1", 3);
        // Of these nine texts, only plate B777 and the nickname Home are listed, each once. The
        // sent code-and-plate text, the confirmations lacking a zone or a plate letter, and the
        // draft Work add nothing.
        assertEquals("B - 777 x1; Nickname - Home x1; ", cars(Start.launch()));
    }

    @Test
    public void formIsKeptWhenTheScreenStopsAndComesBack() {
        // Builds the activity directly rather than through Start.launch, so the test keeps the
        // controller and can stop and destroy this instance.
        org.robolectric.android.controller.ActivityController<MainActivity> screen =
                Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        Activity activity = screen.get();
        type(activity, R.id.plate1, "4321");
        type(activity, R.id.zone1, "555D");
        pick(activity, R.id.code1, 7);
        pick(activity, R.id.hours1, 3);
        pick(activity, R.id.hours2, 4);
        ((TabLayout) activity.findViewById(R.id.tab_layout)).getTabAt(1).select();
        // The next launch is a new activity, so the plate, zone, code, both hours choices and the
        // open tab must all be saved by the time the activity is destroyed.
        screen.pause().stop().destroy();

        activity = Start.launch();
        assertEquals("4321", text(activity, R.id.plate2));
        assertEquals("555D", text(activity, R.id.zone1));
        assertEquals(7, ((Spinner) activity.findViewById(R.id.code1)).getSelectedItemPosition());
        RadioGroup hours1 = activity.findViewById(R.id.hours1);
        RadioGroup hours2 = activity.findViewById(R.id.hours2);
        // indexOfChild of the checked button gives back the picked position: 3 for hours1 and 4
        // for hours2.
        assertEquals(3, hours1.indexOfChild(activity.findViewById(hours1.getCheckedRadioButtonId())));
        assertEquals(4, hours2.indexOfChild(activity.findViewById(hours2.getCheckedRadioButtonId())));
        assertEquals(1, ((TabLayout) activity.findViewById(R.id.tab_layout)).getSelectedTabPosition());
    }

    @Test
    public void aPassedStartTimeMovesToTomorrow() {
        MainActivity activity = (MainActivity) Start.launch();
        Calendar passed = Calendar.getInstance();
        passed.add(Calendar.MINUTE, -1);
        activity.starth = passed.get(Calendar.HOUR_OF_DAY);
        activity.startm = passed.get(Calendar.MINUTE);
        // With the start set one minute in the past, getStarttime(3) must lie tomorrow: more than
        // 23 × 3,600,000 ms and at most 24 × 3,600,000 ms away. getStarttime(0) must be at most
        // 5000 ms away.
        long wait = activity.getStarttime(3).getTimeInMillis() - System.currentTimeMillis();
        assertTrue(wait > 23 * 3600000L && wait <= 24 * 3600000L);
        assertTrue(activity.getStarttime(0).getTimeInMillis() - System.currentTimeMillis() <= 5000);
    }

    @Test
    public void anAlarmWithNoneLeftRemovesTheScheduleEvenIfNotLast() {
        Activity activity = scheduleAt(0, 2);
        tapStartAndConfirm(activity);
        ((MainActivity) activity).stopAlarm(51);
        ((MainActivity) activity).stopAlarm(52);
        android.content.Intent alarm = new android.content.Intent(activity, AlarmDXB.class)
                .putExtra("msg", "Home 456C").putExtra("isLast", false).putExtra("id", 52);
        // Even with isLast false, this broadcast must send its msg extra, remove notification 1
        // and unlock the form, because no alarm is left.
        activity.sendBroadcast(alarm);
        idle();
        assertEquals("Home 456C", lastSms());
        assertTrue(lastEvent().contains("nickName=Home"));
        assertNull(notification(1));
        assertTrue(activity.findViewById(R.id.plate2).isEnabled());
    }
}
