/*
 * Tests CalebdarPlug's JS methods against the calendar content provider that
 * CalendarProvider.install sets up. Each test gets a new HostActivity with the plug registered. It
 * calls methods through reply, which returns the last object the callback received, and reads
 * Events and Reminders back through the host's ContentResolver. A reply's code is 0 on success and
 * 1 on failure, and insert's reply carries the new event id under calendatId. Permissions are
 * normally granted at application level by grant; only the permission test leaves them out and
 * answers the request itself.
 */
package com.quanovex.calendar;

import static android.Manifest.permission.READ_CALENDAR;
import static android.Manifest.permission.WRITE_CALENDAR;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.provider.CalendarContract;
import android.provider.CalendarContract.Events;
import android.provider.CalendarContract.Reminders;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.taobao.weex.bridge.JSCallback;

import host.HostActivity;
import host.PrintingCallback;
import standin.CalendarProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TimeZone;
import java.util.function.BiConsumer;

@RunWith(RobolectricTestRunner.class)
public class CalebdarPlugTest {
    private HostActivity host;
    private CalebdarPlug plug;
    private ContentResolver cr;

    @Before
    public void setUp() {
        // Installed before the host is built, so the host's resolver already reaches the calendar
        // provider; the event counts in the tests assume that no event is left over from an
        // earlier test.
        CalendarProvider.install();
        host = Robolectric.buildActivity(HostActivity.class).setup().get();
        plug = host.register(new CalebdarPlug());
        cr = host.getContentResolver();
    }

    private static JSONObject opts(Object... kv) {
        JSONObject o = new JSONObject();
        // Keys and values alternate, e.g. opts("a", 1, "b", 2) gives {a:1, b:2}; an odd count
        // throws on the missing value, and a non-String key fails the cast.
        for (int i = 0; i < kv.length; i += 2) o.put((String) kv[i], kv[i + 1]);
        return o;
    }

    private static JSONObject event() {
        // A timed event with every option set, including a five-time daily repeat and reminders 10
        // and 30 minutes ahead.
        return opts("title", "Dentist", "description", "Check-up", "startTime", "2024-05-01 09:30:00",
                "endTime", "2024-05-01 10:00:00", "allday", false, "timeZone", "Asia/Shanghai",
                "location", "Clinic", "hasAlarm", true, "repeat", opts("freq", "DAILY", "count", 5),
                "minutes", new JSONArray(Arrays.asList(10, 30)));
    }

    private JSONObject reply(BiConsumer<JSONObject, JSCallback> method, JSONObject o) {
        PrintingCallback cb = new PrintingCallback("calendar");
        // The plug must call back before returning for the reply to be seen here; with no callback
        // yet, last() gives null.
        method.accept(o, cb);
        return cb.last();
    }

    private void grant() {
        // Grants at application level, so the plug's permission check passes and it never asks.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(READ_CALENDAR, WRITE_CALENDAR);
    }

    private long insert(JSONObject o) {
        grant();
        // Assumes the insert succeeds; a failure reply has no calendatId, and getLongValue then
        // gives 0.
        return reply(plug::insertCalendar, o).getLongValue("calendatId");
    }

    private ContentValues row(long id) {
        // Queries the single-event URI, so null comes back when the id names no row.
        try (Cursor c = cr.query(ContentUris.withAppendedId(Events.CONTENT_URI, id), null, null, null, null)) {
            if (!c.moveToFirst()) return null;
            ContentValues v = new ContentValues();
            DatabaseUtils.cursorRowToContentValues(c, v);
            return v;
        }
    }

    private List<Integer> reminders(long id) {
        List<Integer> minutes = new ArrayList<>();
        try (Cursor c = cr.query(Reminders.CONTENT_URI, new String[]{Reminders.MINUTES, Reminders.METHOD},
                Reminders.EVENT_ID + " = ?", new String[]{"" + id}, Reminders.MINUTES)) {
            while (c.moveToNext()) {
                assertEquals(Reminders.METHOD_ALERT, c.getInt(1));
                minutes.add(c.getInt(0));
            }
        }
        return minutes;
    }

    private int eventCount() {
        try (Cursor c = cr.query(Events.CONTENT_URI, null, null, null, null)) {
            return c.getCount();
        }
    }

    private static long local(String s) throws Exception {
        // Parses in the JVM's default zone, which is how an all-day start is expected to be
        // stored.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(s).getTime();
    }

    @Test
    public void insertWithPermissionsStoresEventAndAlertReminders() throws Exception {
        grant();
        JSONObject r = reply(plug::insertCalendar, event());
        assertEquals(0, r.getIntValue("code"));
        long id = r.getLongValue("calendatId");
        ContentValues v = row(id);
        assertEquals("Dentist", v.getAsString(Events.TITLE));
        assertEquals("Check-up", v.getAsString(Events.DESCRIPTION));
        SimpleDateFormat shanghai = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        shanghai.setTimeZone(TimeZone.getTimeZone("Asia/Shanghai"));
        // Parsing in Asia/Shanghai shows that the plug reads startTime in the given timeZone, not
        // the device's default.
        assertEquals(shanghai.parse("2024-05-01 09:30:00").getTime(), (long) v.getAsLong(Events.DTSTART));
        assertEquals(0, (int) v.getAsInteger(Events.ALL_DAY));
        assertEquals("Asia/Shanghai", v.getAsString(Events.EVENT_TIMEZONE));
        assertEquals("Clinic", v.getAsString(Events.EVENT_LOCATION));
        assertEquals(1, (int) v.getAsInteger(Events.HAS_ALARM));
        // With these options the owner package is the host's; the defaults test expects none.
        assertEquals(host.getPackageName(), v.getAsString(Events.CUSTOM_APP_PACKAGE));
        // repeat {freq: DAILY, count: 5} becomes the rule FREQ=DAILY;COUNT=5.
        assertEquals("FREQ=DAILY;COUNT=5", v.getAsString(Events.RRULE));
        assertEquals(Arrays.asList(10, 30), reminders(id));
    }

    @Test
    public void insertAllDayWithDatesOnlyAndDefaults() throws Exception {
        // Date-only times, with no timeZone, repeat, alarm or minutes given.
        long id = insert(opts("title", "Holiday", "startTime", "2024-05-01", "endTime", "2024-05-02", "allday", true));
        ContentValues v = row(id);
        // A date-only start is stored as midnight in the default zone.
        assertEquals(local("2024-05-01 00:00:00"), (long) v.getAsLong(Events.DTSTART));
        assertEquals(1, (int) v.getAsInteger(Events.ALL_DAY));
        assertEquals(TimeZone.getDefault().getID(), v.getAsString(Events.EVENT_TIMEZONE));
        assertNull(v.getAsString(Events.RRULE));
        assertNull(v.getAsString(Events.CUSTOM_APP_PACKAGE));
        assertTrue(reminders(id).isEmpty());
    }

    @Test
    public void insertWithoutPermissionAsksAndInsertsOnlyOnceGranted() {
        PrintingCallback cb = new PrintingCallback("insertCalendar");
        plug.insertCalendar(event(), cb);
        // Without permission the plug asks instead of replying, and nothing is written yet.
        assertTrue(cb.received.isEmpty());
        assertEquals(0, eventCount());
        PermissionsRequest req = shadowOf(host).getLastRequestedPermission();
        // Both calendar permissions in one request, read before write.
        assertEquals(Arrays.asList(READ_CALENDAR, WRITE_CALENDAR), Arrays.asList(req.requestedPermissions));

        int denied = PackageManager.PERMISSION_DENIED;
        // The denial reaches the plug through the host, and the plug answers code 1 on the same
        // callback.
        host.onRequestPermissionsResult(req.requestCode, req.requestedPermissions, new int[]{denied, denied});
        assertEquals(1, cb.last().getIntValue("code"));
        assertEquals(0, eventCount());

        // Granting first makes the application-level check agree with the second answer. The same
        // request code then leads to the delayed insert, so the plug kept the first call's options
        // and callback.
        grant();
        int granted = PackageManager.PERMISSION_GRANTED;
        host.onRequestPermissionsResult(req.requestCode, req.requestedPermissions, new int[]{granted, granted});
        assertEquals(0, cb.last().getIntValue("code"));
        assertEquals("Dentist", row(cb.last().getLongValue("calendatId")).getAsString(Events.TITLE));
    }

    @Test
    public void insertRejectedByProviderRepliesFailure() {
        grant();
        // With every calendar removed the event has nowhere to go, so the provider's refusal must
        // come back as code 1 with no event written.
        cr.delete(CalendarContract.Calendars.CONTENT_URI, null, null); // no calendar account
        JSONObject r = reply(plug::insertCalendar, event());
        assertEquals(1, r.getIntValue("code"));
        assertEquals(0, eventCount());
    }

    @Test
    public void queryCalendarFindsExistingEventOnly() {
        long id = insert(event());
        JSONObject r = reply(plug::queryCalendar, opts("calendatId", id));
        assertEquals(0, r.getIntValue("code"));
        assertEquals("Dentist", r.getString("title"));
        // Only one event exists, so id + 1 names none and the query fails.
        assertEquals(1, reply(plug::queryCalendar, opts("calendatId", id + 1)).getIntValue("code"));
    }

    @Test
    public void updateCalendarChangesGivenFieldsOnly() throws Exception {
        long id = insert(event());
        JSONObject r = reply(plug::updateCalendar, opts("calendatId", id, "title", "Doctor", "location", "Hospital",
                "repeat", opts("freq", "WEEKLY")));
        assertEquals(0, r.getIntValue("code"));
        ContentValues v = row(id);
        assertEquals("Doctor", v.getAsString(Events.TITLE));
        assertEquals("Hospital", v.getAsString(Events.EVENT_LOCATION));
        // Fields left out of the update keep their inserted values.
        assertEquals("Check-up", v.getAsString(Events.DESCRIPTION));
        assertEquals("FREQ=WEEKLY", v.getAsString(Events.RRULE));
        // An id with no event fails instead of creating one.
        assertEquals(1, reply(plug::updateCalendar, opts("calendatId", id + 1, "title", "X")).getIntValue("code"));
    }

    @Test
    public void deleteCalendarRemovesRowOrFails() {
        long id = insert(event());
        assertEquals(0, reply(plug::deleteCalendar, opts("calendatId", id)).getIntValue("code"));
        assertNull(row(id));
        // Deleting the same id again finds no row and fails.
        assertEquals(1, reply(plug::deleteCalendar, opts("calendatId", id)).getIntValue("code"));
    }

    @Test
    public void updateReminderReplacesRemindersAndFailsWithoutMinutes() {
        long id = insert(event());
        // The reminders 10 and 30 from event() are replaced rather than added to, which leaves
        // only 5.
        JSONObject r = reply(plug::updateReminder, opts("calendatId", id, "minutes", new JSONArray(Arrays.asList(5))));
        assertEquals(0, r.getIntValue("code"));
        assertEquals(Arrays.asList(5), reminders(id));
        // An empty minutes array and a missing one both fail.
        assertEquals(1, reply(plug::updateReminder, opts("calendatId", id, "minutes", new JSONArray())).getIntValue("code"));
        assertEquals(1, reply(plug::updateReminder, opts("calendatId", id)).getIntValue("code"));
    }

    @Test
    public void deleteReminderRemovesRemindersOrFailsWhenNone() {
        long id = insert(event());
        assertEquals(0, reply(plug::deleteReminder, opts("calendatId", id)).getIntValue("code"));
        assertTrue(reminders(id).isEmpty());
        // With the reminders gone, a second delete fails.
        assertEquals(1, reply(plug::deleteReminder, opts("calendatId", id)).getIntValue("code"));
    }
}
