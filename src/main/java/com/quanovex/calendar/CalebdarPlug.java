/*
 * Connects a Weex JavaScript page to the Android calendar provider. It inserts, updates, queries
 * and deletes events, and adds, replaces or removes their alert reminders, all through
 * CalendarContract and the app's ContentResolver. insertCalendar first checks calendar
 * permissions. If they are missing, it stores its options and callback in fields and asks for
 * them, and onRequestPermissionsResult later runs insert() with those stored values. Both insert
 * and updateCalendar turn time strings into epoch millis through parseDateTime, which reads the
 * zone from the shared dataOpt field. The JS methods reply with a JSON object whose "code" is 0 on
 * success or 1 on failure, plus a "msg". Later calls find an event by "calendatId", the event row
 * id that a successful insert returns.
 */
package com.quanovex.calendar;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CalendarContract;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.taobao.weex.annotation.JSMethod;
import com.taobao.weex.bridge.JSCallback;
import com.taobao.weex.common.WXModule;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class CalebdarPlug extends WXModule {

    /**
     * Kept in a field because insert() may run later, from onRequestPermissionsResult, after
     * insertCalendar has already returned.
     */
    private JSCallback calendarCallback; // 全局变量，用于在权限对话框回调时调用

    /**
     * Options of the most recent insertCalendar or updateCalendar call. parseDateTime and insert()
     * read it, so a later call replaces what an earlier one stored.
     */
    private JSONObject dataOpt;

    /**
     * Sent with the permission request; onRequestPermissionsResult acts only when the returned
     * code equals this value.
     */
    private int PERMISSION_REQUEST_CODE = 10010;



    /***
     * 插入标题 内容 开始时间 结束时间 地点 是否全天
     */
    @JSMethod(uiThread = false)
    public void insertCalendar(JSONObject dataOpt, JSCallback calendarCallback) {

        // Both fields are set before the permission check, so a deferred insert after the grant
        // dialog still sees this call's options and callback.
        this.calendarCallback = calendarCallback;
        this.dataOpt = dataOpt;

        // When either permission is missing, permission() starts the system request and returns
        // false, and nothing is inserted here.
        if (permission()) {
            insert();
        }


    }

    /**
     * Returns epoch milliseconds for a "yyyy-MM-dd HH:mm:ss" or "yyyy-MM-dd" string. dateString
     * must not be null, because indexOf is called on it first. A string that neither pattern can
     * parse raises a RuntimeException wrapping the ParseException, and that exception leaves the
     * calling JS method with no callback reply.
     */
    private long parseDateTime(String dateString) {

        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        // A value with no ':' is read as a date alone, which parses to midnight. Either pattern
        // parses in the event's timeZone option, or the device's default zone without one.
        if (dateString.indexOf(":") < 0) {
            sdf = new SimpleDateFormat("yyyy-MM-dd");
        }
        if (!TextUtils.isEmpty(dataOpt.getString("timeZone"))) {
            sdf.setTimeZone(TimeZone.getTimeZone(dataOpt.getString("timeZone")));
        }
        long millis = 0;
        try {
            Date date = sdf.parse(dateString);
            millis = date.getTime();
        } catch (ParseException e) {
            throw new RuntimeException(e);
        }
        return millis;

    }

    private void insert() {

        // Uses the first calendar the provider lists, or -1 when it lists none.
        long calID = getCalendarId(mWXSDKInstance.getContext());

        ContentResolver cr = mWXSDKInstance.getContext().getContentResolver();

        ContentValues values = new ContentValues();

        //将Event加入到本地日历表
        long start = parseDateTime(dataOpt.getString("startTime"));

        // startTime and endTime must both be present, since parseDateTime needs a non-null string.
        long end = parseDateTime(dataOpt.getString("endTime"));

        // 设置事件的标题
        values.put(CalendarContract.Events.DTSTART, start);
        values.put(CalendarContract.Events.DTEND, end);
        // Title and description are put even when absent, in which case the provider receives null
        // for them.
        values.put(CalendarContract.Events.TITLE, dataOpt.getString("title"));

        values.put(CalendarContract.Events.DESCRIPTION, dataOpt.getString("description"));

        values.put(CalendarContract.Events.CALENDAR_ID, calID);

        // fastjson's getBooleanValue gives false for a missing key, so ALL_DAY is set only when
        // "allday" is explicitly true.
        if (dataOpt.getBooleanValue("allday")) {
            //是否全天事件
            values.put(CalendarContract.Events.ALL_DAY, 1);
        }

        // Stores the same zone that parseDateTime used to read the start and end, so the saved
        // instants and the saved zone agree.
        if (!TextUtils.isEmpty(dataOpt.getString("timeZone"))) {
            values.put(CalendarContract.Events.EVENT_TIMEZONE, dataOpt.getString("timeZone"));
        } else {
            values.put(CalendarContract.Events.EVENT_TIMEZONE, TimeZone.getDefault().getID());
        }

        if (!TextUtils.isEmpty(dataOpt.getString("location"))) {
            //事件位置
            values.put(CalendarContract.Events.EVENT_LOCATION, dataOpt.getString("location"));
        }

        // With hasAlarm, the event is also tagged with this app's package name and a content URI
        // built from that name.
        if (dataOpt.getBooleanValue("hasAlarm")) {
            //事件所属包名
            values.put(CalendarContract.Events.HAS_ALARM, 1);
            values.put(CalendarContract.Events.CUSTOM_APP_PACKAGE, mWXSDKInstance.getContext().getPackageName());
            //CUSTOM_APP_URI 设置为apk的相对资源路径
            values.put(CalendarContract.Events.CUSTOM_APP_URI, "content://" + mWXSDKInstance.getContext().getPackageName() + "/");
        }


        // An absent "repeat" object leaves the event non-recurring.
        JSONObject repeatOpt = dataOpt.getJSONObject("repeat");
        if (repeatOpt != null) {
            // Builds an iCalendar recurrence rule: freq "DAILY" with count 5 gives
            // "FREQ=DAILY;COUNT=5". Without a count the rule has no COUNT and repeats for ever.
            String rule = "FREQ=" + repeatOpt.getString("freq")
                    + (repeatOpt.getIntValue("count") > 0 ? ";COUNT=" + repeatOpt.getIntValue("count") : "");
            values.put(CalendarContract.Events.RRULE, rule);
        }

        //将其插入到表中并取得返回结果
        Uri event = cr.insert(CalendarContract.Events.CONTENT_URI, values);

        // The new event id is the last path segment of the URI the provider returns. Reminders
        // below need it, so it is read before they are inserted; a rejected insert gives no URI.
        long eventId = event == null ? -1 : Long.parseLong(event.getLastPathSegment());

        // Each entry is the number of minutes before the start at which an alert fires; for
        // example [10, 30] gives two reminders.
        JSONArray minutes = dataOpt.getJSONArray("minutes");

        JSONArray reminderIdList = new JSONArray();

        // With no "minutes" array, or no event, no reminders are inserted.
        if (minutes != null && event != null) {

            for (int i = 0; i < minutes.size(); i++) {

                ContentValues reminderValues = new ContentValues();
                reminderValues.put(CalendarContract.Reminders.EVENT_ID, eventId);
                reminderValues.put(CalendarContract.Reminders.MINUTES, minutes.getIntValue(i));
                reminderValues.put(CalendarContract.Reminders.METHOD, CalendarContract.Reminders.METHOD_ALERT);
                // A reminder the provider rejects is skipped, and the rest of the loop still runs.
                Uri reminder = cr.insert(CalendarContract.Reminders.CONTENT_URI, reminderValues);

                if (reminder != null) {
                    //将reminderId放到JSONArray中
                    reminderIdList.add(Long.parseLong(reminder.getLastPathSegment()));
                }
            }
        }

        // The event id is returned under "calendatId", the key that deleteCalendar, queryCalendar,
        // deleteReminder, updateReminder and updateCalendar read.
        if (event != null) {
            if (calendarCallback != null) {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("code", 0);
                jsonObject.put("msg", "插入日程成功");
                jsonObject.put("calendatId", Long.parseLong(event.getLastPathSegment()));



                // invokeAndKeepAlive leaves the callback usable, so the same JS callback can
                // receive further replies.
                calendarCallback.invokeAndKeepAlive(jsonObject);
            }

        } else {
            // Reached when the provider returned no URI for the event, so no reminders were
            // attempted.
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("code", 1);
            jsonObject.put("msg", "插入日程失败");
            calendarCallback.invokeAndKeepAlive(jsonObject);

        }



    }


    /**
     * Queries the Calendars table with no selection and no sort order, so the chosen calendar is
     * whichever row the provider returns first.
     */
    private long getCalendarId(Context context) {
        // 查询日历表中的日历账户
        Cursor cursor = context.getContentResolver().
                query(CalendarContract.Calendars.CONTENT_URI, new String[]{CalendarContract.Calendars._ID, CalendarContract.Calendars.CALENDAR_DISPLAY_NAME}, null, null, null);
        long calendarId = -1;
        if (cursor != null) {
            // The break means only the first row is read; an empty cursor leaves calendarId at -1.
            while (cursor.moveToNext()) {
                calendarId = cursor.getLong(cursor.getColumnIndex(CalendarContract.Calendars._ID));
                break;
            }
            cursor.close();
        }
        return calendarId;
    }


    /**
     * Deletes a single event by its row id. A missing "calendatId" reads as 0 through
     * getLongValue. Success means the provider reported at least one deleted row.
     */
    @JSMethod(uiThread = false)
    public void deleteCalendar(JSONObject opt, JSCallback jsCallback) {

        long eventId = opt.getLongValue("calendatId");

        ContentResolver cr = mWXSDKInstance.getContext().getContentResolver();

        // The id is appended to the Events URI, so the delete targets that one row and needs no
        // selection clause.
        Uri eventUri = ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, eventId);

        int rows = cr.delete(eventUri, null, null);

        JSONObject jsonObject = new JSONObject();

        if (rows > 0) {

            jsonObject.put("code", 0);
            jsonObject.put("msg", "删除日历成功");
            jsCallback.invoke(jsonObject);

        } else {
            jsonObject.put("code", 1);
            jsonObject.put("msg", "删除日历失败");
            jsCallback.invoke(jsonObject);
        }



    }


    /**
     * Looks up one event by id and replies with its title when a row exists. Existence comes from
     * the cursor's row count.
     */
    @JSMethod(uiThread = false)
    public void queryCalendar(JSONObject opt, JSCallback jsCallback) {
        String eventTitle = "";
        long eventId = opt.getLongValue("calendatId");

        boolean eventExists = false;

        ContentResolver cr = mWXSDKInstance.getContext().getContentResolver();
        Uri eventUri = ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, eventId);
        String[] projection = new String[]{CalendarContract.Events._ID, CalendarContract.Events.TITLE};
        Cursor cursor = cr.query(eventUri, projection, null, null, null);

        // Judged before the cursor is read, so the reply below depends on the row count and not on
        // whether a title was found.
        if (cursor != null && cursor.getCount() > 0) {
            eventExists = true;
        }

        // Any exception while reading the title closes the cursor and sends the same "not found"
        // reply as a missing event, then returns early.
        try {
            if (cursor != null) {
                cursor.moveToFirst();
                eventTitle = cursor.getString(cursor.getColumnIndex(CalendarContract.Events.TITLE));
                cursor.close();
            }
        } catch (Exception e) {

            cursor.close();
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("code", 1);
            jsonObject.put("msg", "未找到对象。它可能已被删除");
            jsCallback.invoke(jsonObject);
            return;

        }

        // Reached only when reading the cursor did not throw; eventExists alone decides between
        // code 0 and code 1.
        JSONObject jsonObject = new JSONObject();
        if (eventExists) {
            jsonObject.put("code", 0);
            jsonObject.put("msg", "当前日程存在");
            jsonObject.put("title", eventTitle);
            jsCallback.invoke(jsonObject);

        } else {
            jsonObject.put("code", 1);
            jsonObject.put("msg", "未找到对象。它可能已被删除");
            jsCallback.invoke(jsonObject);

        }



    }

    /**
     * Removes every reminder row whose EVENT_ID matches the given id. An event that has no
     * reminders therefore deletes zero rows and reports failure.
     */
    @JSMethod(uiThread = false)
    public void deleteReminder(JSONObject opt, JSCallback jsCallback) {

        long eventId = opt.getLongValue("calendatId");

        // The id is bound through selection args rather than joined into the clause text.
        String selectionClause = CalendarContract.Reminders.EVENT_ID + " = ?";

        Context context = mWXSDKInstance.getContext();

        ContentResolver contentResolver = context.getContentResolver();

        Uri remindersUri = CalendarContract.Reminders.CONTENT_URI;

        int rowsDeleted = contentResolver.delete(remindersUri, selectionClause, new String[]{String.valueOf(eventId)});

        JSONObject jsonObject = new JSONObject();

        if (rowsDeleted > 0) {
            jsonObject.put("code", 0);
            jsonObject.put("msg", "删除提醒成功");
            jsCallback.invoke(jsonObject);

        } else {
            jsonObject.put("code", 1);
            jsonObject.put("msg", "删除提醒失败");
            jsCallback.invoke(jsonObject);
        }


    }


    /**
     * Replaces an event's reminders with the given "minutes" list, each entry becoming one alert
     * reminder. Old rows are deleted only when the list is non-empty.
     */
    @JSMethod(uiThread = false)
    public void updateReminder(JSONObject opt, JSCallback jsCallback) {


        long eventId = opt.getLongValue("calendatId");

        JSONArray minutes = opt.getJSONArray("minutes");

        String selectionClause = CalendarContract.Reminders.EVENT_ID + " = ?";

        Context context = mWXSDKInstance.getContext();

        ContentResolver contentResolver = context.getContentResolver();

        Uri remindersUri = CalendarContract.Reminders.CONTENT_URI;

        // Every reminder of the event is removed before the new ones are added, so the final list
        // is exactly "minutes". An empty or missing "minutes" array keeps the old reminders.
        if (minutes != null && !minutes.isEmpty()) {
            contentResolver.delete(remindersUri, selectionClause, new String[]{String.valueOf(eventId)});
        }

        // Holds the URI of the most recent insert, so after the loop it reflects only the final
        // entry.
        Uri reminderUri = null;
        try {

            // Inserts run one per entry in list order. For example, [5, 15] inserts a 5-minute
            // reminder and then a 15-minute one.
            for (int i = 0; i < minutes.size(); i++) {

                ContentValues values = new ContentValues();
                values.put(CalendarContract.Reminders.EVENT_ID, eventId);
                values.put(CalendarContract.Reminders.MINUTES, minutes.getIntValue(i));  // 新提醒时间（分钟）
                values.put(CalendarContract.Reminders.METHOD, CalendarContract.Reminders.METHOD_ALERT);  // 提醒方式（通知栏提醒）

                reminderUri = contentResolver.insert(CalendarContract.Reminders.CONTENT_URI, values);

            }

            JSONObject jsonObject = new JSONObject();

            // Success is judged from the last insert only. An empty "minutes" array leaves this
            // null and reports failure. A missing "minutes" array throws in the loop and takes the
            // catch branch.
            if (reminderUri != null) {
                jsonObject.put("code", 0);
                jsonObject.put("msg", "更新提醒成功");
                jsCallback.invoke(jsonObject);
            } else {
                jsonObject.put("code", 1);
                jsonObject.put("msg", "更新提醒失败");
                jsCallback.invoke(jsonObject);
            }


        } catch (Exception e) {



            // This reply adds an "error" field alongside the usual code and msg.
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("code", 1);
            jsonObject.put("msg", "更新提醒失败");
            jsonObject.put("error", "未找到对象。它可能已被删除");
            jsCallback.invoke(jsonObject);


        }


    }


    /**
     * Partial update of one event. Only the keys present and non-empty in opt are written, so
     * every other column keeps its stored value. An empty string counts as absent, so this method
     * cannot clear a title, description, location or time zone.
     */
    @JSMethod(uiThread = false)
    public void updateCalendar(JSONObject opt, JSCallback jsCallback) {

        long eventId = opt.getLongValue("calendatId");

        // Must come before the parseDateTime calls below, which take their time zone from this
        // field.
        this.dataOpt = opt;

        Context context = mWXSDKInstance.getContext();

        ContentResolver contentResolver = context.getContentResolver();

        ContentValues values = new ContentValues();

        // Without a "timeZone" in opt, times are parsed in the device zone even though the event's
        // stored zone is left unchanged.
        if (!TextUtils.isEmpty(this.dataOpt.getString("startTime"))) {
            long start = parseDateTime(this.dataOpt.getString("startTime"));
            values.put(CalendarContract.Events.DTSTART, start);
        }
        if (!TextUtils.isEmpty(this.dataOpt.getString("endTime"))) {
            long end = parseDateTime(this.dataOpt.getString("endTime"));
            values.put(CalendarContract.Events.DTEND, end);

        }
        if (!TextUtils.isEmpty(this.dataOpt.getString("title"))) {
            values.put(CalendarContract.Events.TITLE, this.dataOpt.getString("title"));
        }
        if (!TextUtils.isEmpty(this.dataOpt.getString("description"))) {
            values.put(CalendarContract.Events.DESCRIPTION, this.dataOpt.getString("description"));
        }

        // A false or missing flag leaves the stored ALL_DAY value as it was; this method can only
        // turn it on.
        if (this.dataOpt.getBooleanValue("allday")) {
            //是否全天事件
            values.put(CalendarContract.Events.ALL_DAY, 1);
        }
        if (!TextUtils.isEmpty(this.dataOpt.getString("timeZone"))) {
            values.put(CalendarContract.Events.EVENT_TIMEZONE, this.dataOpt.getString("timeZone"));
        }
        //事件位置
        if (!TextUtils.isEmpty(this.dataOpt.getString("location"))) {
            values.put(CalendarContract.Events.EVENT_LOCATION, this.dataOpt.getString("location"));
        }

        // As with allday, hasAlarm can only be switched on here, not off.
        if (this.dataOpt.getBooleanValue("hasAlarm")) {
            //事件所属包名
            values.put(CalendarContract.Events.HAS_ALARM, 1);
            values.put(CalendarContract.Events.CUSTOM_APP_PACKAGE, mWXSDKInstance.getContext().getPackageName());
            //CUSTOM_APP_URI 设置为apk的相对资源路径
            values.put(CalendarContract.Events.CUSTOM_APP_URI, "content://" + mWXSDKInstance.getContext().getPackageName() + "/");
        }


        // Uses the same rule format as insert(); a "repeat" object with no count replaces any
        // stored rule with one that has no end.
        JSONObject repeatOpt = this.dataOpt.getJSONObject("repeat");
        if (repeatOpt != null) {
            String rule = "FREQ=" + repeatOpt.getString("freq")
                    + (repeatOpt.getIntValue("count") > 0 ? ";COUNT=" + repeatOpt.getIntValue("count") : "");
            values.put(CalendarContract.Events.RRULE, rule);
        }


        Uri uri = ContentUris.withAppendedId(
                CalendarContract.Events.CONTENT_URI,
                eventId);

        // The reply depends only on whether at least one row changed.
        int rows = contentResolver.update(uri, values, null, null);

        if (rows > 0) {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("code", 0);
            jsonObject.put("msg", "更新日程成功");
            jsCallback.invoke(jsonObject);
        } else {

            JSONObject jsonObject = new JSONObject();
            jsonObject.put("code", 1);
            jsonObject.put("msg", "更新日程失败");
            jsCallback.invoke(jsonObject);
        }


    }

    /**
     * Writes every reminder in the provider, across all events, to the log. Nothing is returned or
     * sent to JS.
     */
    private void readRemindersData() {
        Cursor cursor = mWXSDKInstance.getContext().getContentResolver()
                .query(CalendarContract.Reminders.CONTENT_URI,
                        new String[]{
                                CalendarContract.Reminders._ID,
                                CalendarContract.Reminders.EVENT_ID,
                                CalendarContract.Reminders.MINUTES,
                                CalendarContract.Reminders.METHOD
                        },
                        null, null, null);

        // moveToFirst is false for an empty cursor, and that case logs that no data was found.
        if (cursor != null && cursor.moveToFirst()) {
            do {
                // getColumnIndex can return -1, which lint flags; these columns are all in the
                // projection above.
                @SuppressLint("Range") long reminderId = cursor.getLong(cursor.getColumnIndex(CalendarContract.Reminders._ID));
                @SuppressLint("Range") long eventId = cursor.getLong(cursor.getColumnIndex(CalendarContract.Reminders.EVENT_ID));
                @SuppressLint("Range") int minutesBefore = cursor.getInt(cursor.getColumnIndex(CalendarContract.Reminders.MINUTES));
                @SuppressLint("Range") int method = cursor.getInt(cursor.getColumnIndex(CalendarContract.Reminders.METHOD));

                Log.i("Reminder", "Reminder ID: " + reminderId +
                        ",Event ID: " + eventId +
                        ",Minutes: " + minutesBefore +
                        ",Method: " + method);
            } while (cursor.moveToNext());
            cursor.close();
        } else {
            Log.e("MainActivity", "No reminder data found");
        }
    }


    /**
     * Returns true only when both READ_CALENDAR and WRITE_CALENDAR are granted. Otherwise it
     * requests both and returns false. The Weex context must be an Activity, or the cast throws.
     */
    private boolean permission() {

        // Both permissions are requested together, in this order, and onRequestPermissionsResult
        // relies on that order.
        if (ContextCompat.checkSelfPermission(mWXSDKInstance.getContext(), Manifest.permission.READ_CALENDAR) == PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(mWXSDKInstance.getContext(), Manifest.permission.WRITE_CALENDAR) == PackageManager.PERMISSION_GRANTED) {
            //用户已经授权了这个权限，可以进行相关操作
            return true;
        } else {
            //请求权限
            ActivityCompat.requestPermissions((Activity) mWXSDKInstance.getContext(), new String[]{Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR}, PERMISSION_REQUEST_CODE);

            return false;
        }

    }

    /**
     * Completes an insert that was deferred by the permission request, using the options and
     * callback stored by insertCalendar.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The result is passed to the superclass before this module handles its own request code.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the code sent by permission() is handled. Both entries must be granted, in the
        // order they were requested. A denial replies with code 1.
        if (requestCode == PERMISSION_REQUEST_CODE) {
            // 检查用户是否授予了权限
            if (grantResults.length > 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED && grantResults[1] == PackageManager.PERMISSION_GRANTED) {

                // 权限已被授予，执行日历操作
                insert();
            } else {
                // A denial replies with the same message as a failed insert, through the stored
                // callback.
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("code", 1);
                jsonObject.put("msg", "插入日程失败");
                calendarCallback.invokeAndKeepAlive(jsonObject);
            }
        }
    }


}
