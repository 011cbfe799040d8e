/*
 * Exposes a SQLite table of key/value settings through a content provider, matching URIs either to
 * the whole table or to one row by numeric id. Only query and update are served; insert and delete
 * throw, so the set of rows is whatever DatabaseHelper seeds when it creates the table. Query sets
 * the request URI as the cursor's notification URI, and update notifies on the URI it was given,
 * so a cursor from a query is told when an update is made through the same URI. The database is
 * opened lazily by the helper on the first query or update. Raising the schema version drops the
 * table and reseeds it, losing stored values.
 */
package com.talromex.mway.mobilepartner.provider.settings;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.provider.BaseColumns;

/**
 * SettingsProvider
 *
 */
public class RcsSettingsProvider extends ContentProvider {
    /**
     * uri matcher
     */
    private static final UriMatcher uriMatcher;

    /**
     * Codes returned by the matcher: SETTINGS for the bare table path, SETTINGS_ID for the table
     * path followed by a numeric row id.
     */
    private static final int SETTINGS = 1;
    private static final int SETTINGS_ID = 2;

    /**
     * Value for readable parameter
     */
    private static final int READONLY = 0;

    /**
     * Value for writable parameter
     */
    private static final int READWRITE = 1;

    /**
     * Value for parameter taking effect without reboot
     */
    private static final int NO_REBOOT = 0;

    /**
     * Value for parameter needing a reboot
     */
    private static final int REBOOT = 1;

    /**
     * settings table
     */
    public static final String TABLE = "settings";

    static {
        // NO_MATCH is returned for any URI not added below, which sends it to the default branch
        // of each switch, where it throws.
        uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        uriMatcher.addURI("com.talromex.mway.mobilepartner.settings", TABLE, SETTINGS);
        // The "#" wildcard matches only a run of digits, so a SETTINGS_ID URI always has a numeric
        // second path segment for query and update to parse.
        uriMatcher.addURI("com.talromex.mway.mobilepartner.settings", TABLE + "/#", SETTINGS_ID);
    }


    private static final String[] DEFAULT_FREE_TEXT = {
            "hello world 0",
            "hello world 1",
            "hello world 2",
            "hello world 3",};
    /**
     * Boolean settings are stored as the text "true" or "false" in the value column, not as
     * integers.
     */
    private static final String TRUE = Boolean.toString(true);
    private static final String FALSE = Boolean.toString(false);


    /**
     * Created in onCreate, but the database file is only opened, and the table created and seeded,
     * on the first getReadableDatabase or getWritableDatabase call.
     */
    private SQLiteOpenHelper openHelper;

    @Override
    public boolean onCreate() {
        this.openHelper = new DatabaseHelper(getContext());
        return true;
    }

    @Override
    public String getType(Uri uri) {
        // A table URI gets the directory MIME type and a row URI gets the item type; anything else
        // throws IllegalArgumentException.
        int match = uriMatcher.match(uri);
        String type;
        switch (match) {
            case SETTINGS:
                type = "vnd.android.cursor.dir/com.talromex.mway.rcs.settings";
                break;
            case SETTINGS_ID:
                type = "vnd.android.cursor.item/com.talromex.mway.rcs.settings";
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
        return type;
    }

    @Override
    public Cursor query(Uri uri, String[] projectionIn, String selection, String[] selectionArgs,
                        String sort) {
        // The builder targets the settings table, and any id restriction added below is combined
        // by AND with the caller's selection.
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        qb.setTables(TABLE);
        int match = uriMatcher.match(uri);
        switch (match) {
            case SETTINGS:
                // add nothing
                break;
            case SETTINGS_ID:
                // restrict to the row id given in the URI
                qb.appendWhere("_id=");
                // Path segment 0 is the table name and segment 1 is the id. For ".../settings/7"
                // the clause becomes "_id=7". Parsing to long first means a digit string too large
                // for a long throws NumberFormatException.
                qb.appendWhere(Long.toString(Long.parseLong(uri.getPathSegments().get(1))));
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
        SQLiteDatabase db = openHelper.getReadableDatabase();
        // No grouping or having clause, so one row is returned per matching setting, sorted by the
        // caller's sort string.
        Cursor c = qb.query(db, projectionIn, selection, selectionArgs, null, null, sort);

        if (c != null) {
            // Ties the cursor to the request URI so that a notifyChange on that URI, as update
            // sends, reaches it.
            c.setNotificationUri(getContext().getContentResolver(), uri);
        }
        return c;
    }

    @Override
    public int update(Uri uri, ContentValues values, String where,
                      String[] whereArgs) {
        // Getting a writable database here creates and seeds the table if this is the first
        // access.
        SQLiteDatabase db = openHelper.getWritableDatabase();
        int count;
        int match = uriMatcher.match(uri);
        switch (match) {
            case SETTINGS:
                // A table URI updates every row that matches the caller's where clause; a null
                // where updates all rows.
                count = db.update(TABLE, values, where, whereArgs);
                break;
            case SETTINGS_ID:
                String segment = uri.getPathSegments().get(1);
                // For a row URI the caller's where and whereArgs are ignored and only the id is
                // used. Integer.parseInt throws NumberFormatException for ids beyond the int
                // range, which query would still accept as a long.
                int id = Integer.parseInt(segment);
                count = db.update(TABLE, values, "_id="
                        + id, null);
                break;
            default:
                throw new UnsupportedOperationException(
                        "Cannot update URI " + uri);
        }
        // Notification is sent even when no row changed, that is when count is 0.
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    /**
     * Callers get UnsupportedOperationException, so rows can only be changed, never added, through
     * this provider.
     */
    @Override
    public Uri insert(Uri uri, ContentValues initialValues) {
        // Not implemented
        throw new UnsupportedOperationException();
    }

    @Override
    public int delete(Uri uri, String where, String[] whereArgs) {
        // Not implemented
        throw new UnsupportedOperationException();
    }

    /**
     * Owns the database file: creates and seeds the settings table on first open, and rebuilds it
     * on a version change.
     */
    private static class DatabaseHelper extends SQLiteOpenHelper {
        private static final String DATABASE_NAME = "mobilepartner_settings.db";

        /**
         * Changing this number makes the framework call onUpgrade on the next open, which discards
         * every stored value and restores the defaults.
         */
        private static final int DATABASE_VERSION = 1;
        private Context ctx = null;

        public DatabaseHelper(Context ctx) {
            super(ctx, DATABASE_NAME, null, DATABASE_VERSION);
            this.ctx = ctx;
        }

        /**
         * Runs once, when the database file has no table yet. The key column has no uniqueness
         * constraint, so readers find a setting by passing a selection on key.
         */
        @Override
        public void onCreate(SQLiteDatabase db) {
            // Create the settings table
            db.execSQL("CREATE TABLE " + TABLE + " ("
                    + BaseColumns._ID
                    + " integer primary key autoincrement," + "key" + " TEXT,"
                    + "value" + " TEXT," + "readonly" + " integer," + "reboot" + " integer"
                    + ");");

            // Flags use READWRITE (1) or READONLY (0) and NO_REBOOT (0) or REBOOT (1). They are
            // only stored as columns; update in this provider does not check them.
            addParameter(db, "ServiceActivated", TRUE, READWRITE, NO_REBOOT);
            addParameter(db, "RoamingAuthorized", TRUE, READWRITE, NO_REBOOT);
            addParameter(db, "PresenceInvitationRingtone", "", READWRITE,
                    NO_REBOOT);
            addParameter(db, "PresenceInvitationVibrate", TRUE, READWRITE,
                    NO_REBOOT);
            addParameter(db, "CShInvitationRingtone", "", READWRITE, NO_REBOOT);
            addParameter(db, "CShInvitationVibrate", TRUE, READWRITE, NO_REBOOT);
            addParameter(db, "CShAvailableBeep", TRUE, READWRITE, NO_REBOOT);
            addParameter(db, "CShVideoFormat", "default_video_format", READWRITE,
                    NO_REBOOT);
            addParameter(db, "CShVideoSize", "default_video_size", READWRITE,
                    NO_REBOOT);
            addParameter(db, "FileTransferInvitationRingtone", "", READWRITE, NO_REBOOT);
            addParameter(db, "FileTransferInvitationVibrate", TRUE, READWRITE, NO_REBOOT);
            addParameter(db, "ChatInvitationRingtone", "", READWRITE, NO_REBOOT);
            addParameter(db, "ChatInvitationVibrate", TRUE, READWRITE, NO_REBOOT);
            addParameter(db, "ChatInvitationAutoAccept", TRUE, READWRITE,
                    NO_REBOOT);
            addParameter(db, "Freetext1", "default_freetext_1", READWRITE,
                    NO_REBOOT);
            addParameter(db, "Freetext2", "default_freetext_2", READWRITE,
                    NO_REBOOT);
            addParameter(db, "Freetext3", "default_freetext_3", READWRITE,
                    NO_REBOOT);
            addParameter(db, "Freetext4", "default_freetext_4", READWRITE,
                    NO_REBOOT);
            // These limits are seeded as decimal strings in the text value column, so readers must
            // parse them to numbers.
            addParameter(db, "MaxRcsContacts", "20", READONLY, NO_REBOOT);
            addParameter(db, "MaxPhotoIconSize", "256", READONLY, NO_REBOOT);
            addParameter(db, "MaxFreetextLength", "100", READONLY, NO_REBOOT);
            addParameter(db, "MaxChatParticipants", "10", READONLY, NO_REBOOT);
            addParameter(db, "MaxChatMessageLength", "100", READONLY, NO_REBOOT);
            addParameter(db, "ChatIdleDuration", "120", READONLY, NO_REBOOT);
            addParameter(db, "MaxFileTransferSize", "2048", READONLY, NO_REBOOT);
            addParameter(db, "MaxImageShareSize", "2048", READONLY, NO_REBOOT);
            addParameter(db, "MaxVideoShareDuration", "600", READONLY,
                    NO_REBOOT);
            addParameter(db, "MaxChatSessions", "5", READONLY, NO_REBOOT);
            addParameter(db, "MaxFileTransferSessions", "1", READONLY, NO_REBOOT);
            addParameter(db, "AnonymousFetchService", TRUE, READONLY, NO_REBOOT);
            addParameter(db, "ChatService", TRUE, READONLY, NO_REBOOT);
            addParameter(db, "SmsFallbackService", TRUE, READONLY, NO_REBOOT);

            // From here on most rows carry the REBOOT flag; debugLevel and fetionClient at the end
            // are seeded with NO_REBOOT.
            addParameter(db, "ImsUsername", "", READWRITE, REBOOT);
            addParameter(db, "ImsDisplayName", "", READWRITE, REBOOT);
            addParameter(db, "ImsPrivateId", "", READWRITE, REBOOT);
            addParameter(db, "ImsPassword", "", READWRITE, REBOOT);
            addParameter(db, "ImsHomeDomain", "", READWRITE, REBOOT);
            addParameter(db, "ImsOutboundProxyAddr", "", READWRITE, REBOOT);
            addParameter(db, "ImsOutboundProxyPort", "5060", READWRITE, REBOOT);
            addParameter(db, "XdmServerAddr", "", READWRITE, REBOOT);
            addParameter(db, "XdmServerLogin", "", READWRITE, REBOOT);
            addParameter(db, "XdmServerPassword", "", READWRITE, REBOOT);
            addParameter(db, "ImConferenceUri", "", READWRITE, REBOOT);
            addParameter(db, "ImsConnectionPollingPeriod", "30", READWRITE, REBOOT);
            addParameter(db, "ImsServicePollingPeriod", "300", READWRITE, REBOOT);
            addParameter(db, "SipListeningPort", "5060", READONLY, REBOOT);
            addParameter(db, "SipTransactionTimeout", "30", READONLY, REBOOT);
            addParameter(db, "DefaultMsrpPort", "20000", READONLY, REBOOT);
            addParameter(db, "DefaultRtpPort", "10000", READONLY, REBOOT);
            addParameter(db, "MsrpTransactionTimeout", "5", READONLY, REBOOT);
            addParameter(db, "RegisterExpirePeriod", "3600", READONLY, REBOOT);
            addParameter(db, "PublishExpirePeriod", "172800", READONLY, REBOOT);
            addParameter(db, "AnonymousFetchRefrehTimeout", "60", READONLY, REBOOT);
            addParameter(db, "RevokeTimeout", "300", READONLY, REBOOT);
            addParameter(db, "ImsAuhtenticationProcedure", "DIGEST", READONLY, REBOOT);
            addParameter(db, "TelUriFormat", TRUE, READONLY, REBOOT);
            addParameter(db, "RingingPeriod", "60", READONLY, REBOOT);
            addParameter(db, "SubscribeExpirePeriod", "172800", READONLY, REBOOT);
            addParameter(db, "IsComposingTimeout", "30", READONLY, REBOOT);
            addParameter(db, "SessionRefreshExpirePeriod", "3600", READONLY,
                    REBOOT);
            addParameter(db, "CsVideoCall", TRUE, READONLY, REBOOT);
            addParameter(db, "FileTransfer", TRUE, READONLY, REBOOT);
            addParameter(db, "ImageSharing", TRUE, READONLY, REBOOT);
            addParameter(db, "VideoSharing", TRUE, READONLY, REBOOT);
            addParameter(db, "ImSession", TRUE, READONLY, REBOOT);
            addParameter(db, "Richcall", TRUE, READONLY, REBOOT);
            addParameter(db, "PermanentState", TRUE, READONLY, REBOOT);
            addParameter(db, "IsSupportTel", TRUE, READWRITE, REBOOT);
            addParameter(db, "nationalCode", "+86", READWRITE, REBOOT);
            addParameter(db, "subscribeSupport", TRUE, READWRITE, REBOOT);
            addParameter(db, "debugSupport", FALSE, READWRITE, REBOOT);
            addParameter(db, "debugLevel", "Error", READWRITE, NO_REBOOT);

            addParameter(db, "fetionClient", FALSE, READWRITE, NO_REBOOT);
        }

        /**
         * Inserts one row, with the value as text and the two flags as integers. Rows get
         * autoincrement ids in call order on a fresh table, so ServiceActivated gets _id 1 and
         * RoamingAuthorized gets 2.
         */
        private void addParameter(SQLiteDatabase db, String key, String value, int readonly,
                                  int reboot) {
            StringBuffer str = new StringBuffer();
            str.append("INSERT INTO ").append(TABLE).append(" (").append("key").append(",")
                    .append("value").append(",").append("readonly").append(",").append("reboot")
                    .append(") VALUES ('" + key + "','" + value + "'," + readonly + "," + reboot
                            + ");");
            db.execSQL(str.toString());
        }

        /**
         * Drops the whole table and runs onCreate again, so every row returns to its seeded
         * default and user values are lost.
         */
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int currentVersion) {
            // destroys existing data
            db.execSQL("DROP TABLE IF EXISTS " + TABLE);

            // recreate tables
            onCreate(db);
        }
    }
}
