// Stands in for the phone's calendar provider (CalendarContract's "com.android.calendar"), in SQLite, with the one default calendar a phone has.
package standin;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.provider.CalendarContract;
import android.provider.CalendarContract.Calendars;
import android.provider.CalendarContract.Events;
import android.provider.CalendarContract.Reminders;
import android.text.TextUtils;

import org.robolectric.Robolectric;

/**
 * Checks no READ_CALENDAR or WRITE_CALENDAR permission, unlike the device's calendar provider,
 * which the platform guards with both.
 */
public class CalendarProvider extends ContentProvider {
    private static final String CALENDARS = "calendars", EVENTS = "events", REMINDERS = "reminders";
    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
    private static final String[] TABLES = {CALENDARS, EVENTS, EVENTS, REMINDERS, REMINDERS};
    private static final Uri[] TABLE_URIS = {Calendars.CONTENT_URI, Events.CONTENT_URI, Events.CONTENT_URI,
            Reminders.CONTENT_URI, Reminders.CONTENT_URI};

    static {
        String a = CalendarContract.AUTHORITY;
        MATCHER.addURI(a, CALENDARS, 0);
        MATCHER.addURI(a, EVENTS, 1);
        MATCHER.addURI(a, EVENTS + "/#", 2);
        MATCHER.addURI(a, REMINDERS, 3);
        MATCHER.addURI(a, REMINDERS + "/#", 4);
    }

    private SQLiteOpenHelper helper;

    /** Registers the stand-in under CalendarContract.AUTHORITY, as the device has it. */
    public static void install() {
        Robolectric.setupContentProvider(CalendarProvider.class, CalendarContract.AUTHORITY);
    }

    @Override
    public boolean onCreate() {
        helper = new SQLiteOpenHelper(getContext(), null, null, 1) { // in-memory
            @Override
            public void onConfigure(SQLiteDatabase db) {
                db.setForeignKeyConstraintsEnabled(true); // an event needs an existing calendar
            }

            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE " + CALENDARS + " (" + Calendars._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                        + Calendars.CALENDAR_DISPLAY_NAME + " TEXT, " + Calendars.ACCOUNT_NAME + " TEXT, "
                        + Calendars.ACCOUNT_TYPE + " TEXT, " + Calendars.VISIBLE + " INTEGER)");
                db.execSQL("CREATE TABLE " + EVENTS + " (" + Events._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                        + Events.CALENDAR_ID + " INTEGER REFERENCES " + CALENDARS + ", "
                        + Events.TITLE + " TEXT, " + Events.DESCRIPTION + " TEXT, "
                        + Events.DTSTART + " INTEGER, " + Events.DTEND + " INTEGER, " + Events.ALL_DAY + " INTEGER DEFAULT 0, "
                        + Events.EVENT_TIMEZONE + " TEXT, " + Events.EVENT_LOCATION + " TEXT, "
                        + Events.HAS_ALARM + " INTEGER DEFAULT 0, " + Events.CUSTOM_APP_PACKAGE + " TEXT, "
                        + Events.CUSTOM_APP_URI + " TEXT, " + Events.RRULE + " TEXT)");
                db.execSQL("CREATE TABLE " + REMINDERS + " (" + Reminders._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                        + Reminders.EVENT_ID + " INTEGER, " + Reminders.MINUTES + " INTEGER, "
                        + Reminders.METHOD + " INTEGER DEFAULT " + Reminders.METHOD_DEFAULT + ")");
                ContentValues cal = new ContentValues();
                cal.put(Calendars.CALENDAR_DISPLAY_NAME, "Phone");
                cal.put(Calendars.ACCOUNT_NAME, "Phone");
                cal.put(Calendars.ACCOUNT_TYPE, CalendarContract.ACCOUNT_TYPE_LOCAL);
                cal.put(Calendars.VISIBLE, 1);
                db.insert(CALENDARS, null, cal);
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        return true;
    }

    private static int match(Uri uri) {
        int m = MATCHER.match(uri);
        // Only these five paths match here, so other calendar uris such as instances or attendees
        // throw, though the device provider serves them.
        if (m < 0) throw new IllegalArgumentException("Unknown URI " + uri);
        return m;
    }

    private static boolean isItem(Uri uri) {
        int m = match(uri);
        return m == 2 || m == 4;
    }

    /** The selection, narrowed to the id of an item uri (bound as the first argument). */
    private static String where(Uri uri, String selection) {
        if (!isItem(uri)) return selection;
        return TextUtils.isEmpty(selection) ? "_id = ?" : "_id = ? AND (" + selection + ")";
    }

    private static String[] args(Uri uri, String[] selectionArgs) {
        if (!isItem(uri)) return selectionArgs;
        int n = selectionArgs == null ? 0 : selectionArgs.length;
        String[] all = new String[n + 1];
        all[0] = String.valueOf(ContentUris.parseId(uri));
        if (n > 0) System.arraycopy(selectionArgs, 0, all, 1, n);
        return all;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return helper.getReadableDatabase().query(TABLES[match(uri)], projection, where(uri, selection),
                args(uri, selectionArgs), null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        int m = match(uri);
        // A failed insert, such as an event naming a missing calendar, gives null here, while the
        // device provider checks an event's values (a DTSTART, an EVENT_TIMEZONE) and throws.
        long id = helper.getWritableDatabase().insert(TABLES[m], null, values);
        return id < 0 ? null : ContentUris.withAppendedId(TABLE_URIS[m], id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return helper.getWritableDatabase().update(TABLES[match(uri)], values, where(uri, selection), args(uri, selectionArgs));
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        SQLiteDatabase db = helper.getWritableDatabase();
        String table = TABLES[match(uri)], where = where(uri, selection);
        String[] args = args(uri, selectionArgs);
        if (EVENTS.equals(table)) { // an event's reminders go with it
            db.delete(REMINDERS, Reminders.EVENT_ID + " IN (SELECT _id FROM " + EVENTS
                    + (TextUtils.isEmpty(where) ? "" : " WHERE " + where) + ")", args);
        }
        return db.delete(table, where, args);
    }

    @Override
    public String getType(Uri uri) {
        // Gives null for every uri, where the device provider returns the MIME types of its events
        // and reminders.
        return null;
    }
}
