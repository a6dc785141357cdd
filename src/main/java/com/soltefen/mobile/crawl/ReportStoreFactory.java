package com.soltefen.mobile.crawl;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;
import android.util.Pair;

import com.soltefen.mobile.config.ConfigManager;
import com.soltefen.mobile.config.ConfigNode;
import com.soltefen.mobile.config.PayloadEncryptor;
import com.soltefen.mobile.errors.WrappedRuntimeException;
import com.soltefen.mobile.event.EventType;
import com.soltefen.mobile.events.Event;
import com.soltefen.mobile.events.EventImpl;
import com.soltefen.mobile.events.SizedBytes;
import com.soltefen.mobile.logging.LogFactory;
import com.soltefen.mobile.logging.Logger;
import com.soltefen.mobile.util.JsonUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.json.JSONException;

/**
 * Builds SQLite event stores capped at maxEvents rows. The cap is read once from the
 * "maxBackupEvents" config entry and falls back to 500.
 */
public class ReportStoreFactory {

    public static final int DEFAULT_MAX_EVENTS = 500;

    public static final String MAX_BACKUP_EVENTS_KEY = "maxBackupEvents";

    public final Context context;

    public final PayloadEncryptor encryptor;

    public final int maxEvents;

    public ReportStoreFactory(Context context) {
        this(context, ConfigManager.getConfigurationCopy());
    }

    public ReportStoreFactory(Context context, ConfigNode config) {
        this(context, PayloadEncryptor.fromConfig(config), config);
    }

    public ReportStoreFactory(Context context, PayloadEncryptor encryptor, ConfigNode config) {
        this.context = context;
        maxEvents = config.getOrDefault(MAX_BACKUP_EVENTS_KEY, DEFAULT_MAX_EVENTS);
        this.encryptor = encryptor;
    }

    /**
     * Each store gets its own helper on the same database file, so stores share rows but not
     * connections.
     */
    public EventStore createStore() {
        return new ReportStoreFactory.SqliteReportStore(new ReportDatabaseHelper(context),
                                                        encryptor,
                                                        maxEvents);
    }

    /**
     * Every public operation closes the helper when done, so each call opens the database afresh
     * and no connection is held between calls.
     */
    public static class SqliteReportStore implements EventStore {

        public static final String KEY_EVENT = "event";
        public static final String KEY_STORAGE = "storage";
        public static final String KEY_CORRELATION_UUID = "correlation_uuid";
        public static final String KEY_GROUP_KEY = "group_key";
        public static final String KEY_NUM_EVENTS_IN_BATCH = "num_events_in_batch";
        public static final String KEY_INTEGRATION_ID = "integration_id";
        public static final String KEY_FIRST_HOST = "first_host";
        public static final String KEY_SECOND_HOST = "second_host";
        public static final String DELETE_ALL_SQL = "DELETE FROM " + ReportDatabaseHelper.TABLE_REPORTS;
        public static final Logger logger = LogFactory.getLogger(SqliteReportStore.class);
        public final SQLiteOpenHelper helper;
        public final PayloadEncryptor encryptor;
        public final int maxEvents;

        public SqliteReportStore(SQLiteOpenHelper helper, PayloadEncryptor encryptor, int maxEvents) {
            this.helper = helper;
            this.encryptor = encryptor;
            this.maxEvents = maxEvents;
        }

        // Deletes whole date groups, oldest first, until at least count rows are gone.
        public final int deleteOldest(int count){
            // Dates come back distinct and ascending, so rows from the oldest second go first. The
            // test runs after each delete, so a whole group goes even if it overshoots. For
            // example, count 40 with groups of 30 and 25 removes 55.
            int deleted = 0;
            try {
                SQLiteDatabase database = writableDb();
                Cursor cursor = database.query(true,
                                               ReportDatabaseHelper.TABLE_REPORTS,
                                               new String[]{ReportDatabaseHelper.COL_DATE},
                                               null,
                                               null,
                                               null,
                                               null,
                                               ReportDatabaseHelper.COL_DATE,
                                               null);
                if (cursor != null){
                    logger.log('d',"database contain %d different dates", cursor.getCount());
                    if (cursor.moveToFirst()){
                        do {
                            String date = cursor.getString(cursor.getColumnIndex(ReportDatabaseHelper.COL_DATE));
                            logger.log('d', "Deleting entries with date %s", date);
                            deleted += database.delete(ReportDatabaseHelper.TABLE_REPORTS,
                                                       ReportDatabaseHelper.COL_DATE + "=?",
                                                       new String[]{date});
                        }
                        while (count > deleted && cursor.moveToNext());
                    }
                    closeCursor(cursor);
                    logger.log('d',"%d entries were requested to be deleted from db, %d where deleted", count, deleted);
                }

            } catch (SQLException e) {
                logger.log('e', "exception %s while deleting %d values from the database", e.getMessage(), count);
            }
            finally {
                // Closes the helper, so the caller must reopen the database before using it again.
                closeHelper();
            }
            return deleted;
        }

        /**
         * The ids of written events are collected into a throwaway set and discarded.
         */
        @Override
        public int save(Collection<Event> events) {
            return removeEvents(events, new HashSet<Integer>());
        }

        /**
         * Writes the events, fills removedIds with the event numbers actually inserted, and
         * returns that count. removedIds is cleared first.
         */
        @Override
        public int removeEvents(Collection<Event> events, Collection<Integer> removedIds) {
            removedIds.clear();
            long start = System.currentTimeMillis();
            int written = 0;
            // countEntries returns -1 on failure, which only lowers the overflow estimate.
            int size = (int)countEntries();
            // Make room by dropping twice the overflow, oldest entries first.
            if ((events.size() + size) > maxEvents){
                // For example, with maxEvents 500, 480 stored and 40 incoming, the overflow is 20,
                // so 40 oldest rows are requested. This leaves headroom beyond this batch.
                int diffAmount = ((events.size() + size) - maxEvents) * 2;
                logger.log('w',"db exceed max size, deleting %d old entries", diffAmount);
                int deleted = deleteOldest(diffAmount);

                // A shortfall is only logged. Inserts go ahead and the table can end up above
                // maxEvents.
                if (deleted < diffAmount){
                    logger.log('w',"only %d out of the required %d were deleted", deleted,  diffAmount);
                }
            }

            // Opened after the count and prune steps, which each close the helper when they
            // finish.
            SQLiteDatabase database = writableDb();
            try {
                for (Event event : events) {
                    try {
                        boolean isEncrypted = event.isEncrypted();
                        Map<String, Object> attrs = new HashMap<String, Object>();
                        attrs.put(KEY_EVENT, event.getEventType().getCode());
                        // Fetched per event. Plaintext events are encrypted with this handler, and
                        // its key name is stored in attrs so the row records which key applies.
                        Pair<String, EncryptionHandler> keyAndCipherHandler = encryptor.getPayloadKeyAndHandler();
                        // Already encrypted events keep their own storage key and payloads
                        // untouched, so they are not encrypted again.
                        attrs.put(KEY_STORAGE, isEncrypted ? event.getStorageKey() : keyAndCipherHandler.first);
                        if (!TextUtils.isEmpty(event.getCorrelationId())) {
                            attrs.put(KEY_CORRELATION_UUID, event.getCorrelationId());
                        }
                        if (!TextUtils.isEmpty(event.getEncryption())) {
                            attrs.put(KEY_GROUP_KEY, event.getEncryption());
                        }
                        if (!TextUtils.isEmpty(event.getIntegrationId())) {
                            attrs.put(KEY_INTEGRATION_ID, event.getIntegrationId());
                        }
                        attrs.put(KEY_NUM_EVENTS_IN_BATCH, event.getBatchSize());
                        int[] batchFlags = event.getBatchFlags();
                        // Only the first two batch flags are kept. Any further entries are
                        // dropped.
                        if (batchFlags != null) {
                            if (batchFlags.length > 0) {
                                attrs.put(KEY_FIRST_HOST, batchFlags[0]);
                            }
                            if (batchFlags.length > 1) {
                                attrs.put(KEY_SECOND_HOST, batchFlags[1]);
                            }
                        }
                        ContentValues values = new ContentValues();
                        values.put(ReportDatabaseHelper.COL_SESSION, event.getSessionId());
                        values.put(ReportDatabaseHelper.COL_METADATA,
                                isEncrypted ? event.getMetadataPayload() :
                                        encryptor.encrypt(event.getDescription(), keyAndCipherHandler.second));
                        values.put(ReportDatabaseHelper.COL_COUNTER, event.getEventNumber());
                        // only the used part of the snapshot buffer is stored
                        byte[] encoded = toBytes(event.getVisualPayload());
                        // A null snapshot is stored as SQL NULL and skips encryption.
                        if (null != encoded && !isEncrypted) {
                            encoded = encryptor.encrypt(encoded, keyAndCipherHandler.second);
                        }
                        values.put(ReportDatabaseHelper.COL_SNAPSHOT, encoded);
                        String attrsStr = JsonUtils.toLogString(attrs, Collections.EMPTY_LIST);
                        values.put(ReportDatabaseHelper.COL_ATTRS, attrsStr);
                        // insertOrThrow raises SQLException on a constraint failure such as a
                        // duplicate session and counter. That ends the whole loop, and rows
                        // already written stay.
                        long id = database.insertOrThrow(ReportDatabaseHelper.TABLE_REPORTS, null, values);
                        if (id == -1) {
                            logger.log('e', "Failed inserting event %s to database", event);
                            return written;
                        }
                        removedIds.add(event.getEventNumber());
                        written++;
                    } catch (WrappedRuntimeException e) {
                        logger.log('w', "Failed encrypting a db item before writing it to the database. error %s; this item will be lost", e.getMessage());
                    }
                }
            } catch (SQLException e) {
                logger.log('e', "exception %s when writing entry number %d", e.getMessage(), written);
            }
            finally {
                closeHelper();
            }
            logger.log('d',"%d entries were entered to the database which took %d milliseconds", written, System.currentTimeMillis() - start);
            return written;
        }

        /**
         * Returns null, not an empty collection, when no row matches or the query fails. An empty
         * id list is rejected because placeholders would still emit one "?" with no argument bound
         * to it.
         */
        @Override
        public Iterable<Event> loadEvents(String sessionId, List<Integer> eventNumbers) {
            logger.log('d',"On getBySession for session %s", sessionId);
            if (eventNumbers.isEmpty()) {
                throw new IllegalArgumentException("Expecting ids");
            }
            Collection<Event> events = null;
            SQLiteDatabase database = null;
            try {
                database = readableDb();
                events = readEvents(database.query(true,
                                                   ReportDatabaseHelper.TABLE_REPORTS,
                                                   new String[]{ReportDatabaseHelper.COL_SESSION,
                                                                ReportDatabaseHelper.COL_COUNTER,
                                                                ReportDatabaseHelper.COL_METADATA,
                                                                ReportDatabaseHelper.COL_ATTRS,
                                                                ReportDatabaseHelper.COL_SNAPSHOT},
                                                   ReportDatabaseHelper.COL_SESSION + "=? AND "
                                                           + ReportDatabaseHelper.COL_COUNTER
                                                           + " IN (" + placeholders(eventNumbers) + ")",
                                                   sessionArgs(sessionId, eventNumbers),
                                                   null,
                                                   null,
                                                   ReportDatabaseHelper.COL_COUNTER,
                                                   null));
            } catch (SQLException e) {
                logger.log('e', "Exception %s when trying to query db using session %s", e.getMessage(), sessionId);
            } finally {
                closeHelper();
            }
            return events;
        }

        /**
         * Builds one "?" per id, so three ids give "? ,? ,?". An empty list still yields a single
         * "?", so callers must pass at least one id.
         */
        public final String placeholders(List<Integer> eventNumbers) {
            StringBuilder builder = new StringBuilder();
            for (int i = 0; i < (eventNumbers.size() - 1); ++i) {
                builder.append("? ,");
            }
            builder.append("?");
            return builder.toString();
        }

        /**
         * Integer.MAX_VALUE is the marker for no LIMIT clause.
         */
        @Override
        public Collection<Event> loadSession(String sessionId) {
            return loadSessionChunk(sessionId, Integer.MAX_VALUE);
        }

        /**
         * Rows come ordered by counter, and limit caps the row count unless it is
         * Integer.MAX_VALUE. Returns null when nothing matches or on SQLException.
         */
        @Override
        public Collection<Event> loadSessionChunk(String sessionId, int limit) {
            logger.log('d', "On getBySession for session : %s, limit : %d", sessionId, limit);
            Collection<Event> events = null;
            try {
                SQLiteDatabase database = readableDb();
                events = readEvents(database.query(true,
                        ReportDatabaseHelper.TABLE_REPORTS,
                        new String[]{ReportDatabaseHelper.COL_SESSION,
                                        ReportDatabaseHelper.COL_COUNTER,
                                        ReportDatabaseHelper.COL_METADATA,
                                        ReportDatabaseHelper.COL_ATTRS,
                                        ReportDatabaseHelper.COL_SNAPSHOT},
                                    ReportDatabaseHelper.COL_SESSION + "=?",
                                    new String[] { sessionId },
                                    null,
                                    null,
                                    ReportDatabaseHelper.COL_COUNTER,
                                    (limit != Integer.MAX_VALUE) ? String.valueOf(limit) : null));
            } catch (SQLException e) {
                logger.log('e', "Exception %s when trying to query db using session %s", e.getMessage(), sessionId);
            }
            finally {
                closeHelper();
            }
            return events;
        }

        public final void closeCursor(Cursor cursor) {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }

        /**
         * Deletes every row of every session. Returns false only when the statement throws.
         */
        @Override
        public boolean flush() {
            try {
                SQLiteDatabase database = writableDb();
                database.execSQL(DELETE_ALL_SQL);
            } catch (SQLException e) {
                return false;
            } finally {
                closeHelper();
            }
            return true;
        }

        /**
         * Deletes the given events' rows with one statement per session. Returns false if any
         * session's delete matches no row or throws, but the remaining sessions are still
         * processed.
         */
        @Override
        public boolean append(Iterable<Event> events) {
            Map<String, List<Integer>> sessionNeventsToRemove = new HashMap<String, List<Integer>>();
            for (Event event : events) {
                String sessionId = event.getSessionId();
                List<Integer> eventsForSession = sessionNeventsToRemove.get(sessionId);
                if (null == eventsForSession) {
                    eventsForSession = new ArrayList<Integer>();
                    sessionNeventsToRemove.put(sessionId, eventsForSession);
                }
                // Each list gets at least one number here, so placeholders never receives an empty
                // list.
                eventsForSession.add(event.getEventNumber());
            }
            boolean succeeded = true;
            for (Map.Entry<String, List<Integer>> entry : sessionNeventsToRemove.entrySet()) {
                try {
                    SQLiteDatabase database = writableDb();
                    int numRemoved = database.delete(ReportDatabaseHelper.TABLE_REPORTS,
                                                     ReportDatabaseHelper.COL_SESSION + "=?"
                                                             + " AND "
                                                             + ReportDatabaseHelper.COL_COUNTER
                                                             + " IN (" + placeholders(entry.getValue()) + ")",
                                                     sessionArgs(entry.getKey(), entry.getValue()));
                    if (numRemoved < 1) {
                        succeeded = false;
                    }
                    logger.log('d', "successfully deleted events: %s", events);
                }
                catch (SQLException e) {
                    succeeded = false;
                    logger.log('e', "exception %s while deleting event %s from database", e, entry);
                }
            }
            closeHelper();
            return succeeded;
        }

        /**
         * Copies only the first getTag() bytes when the buffer length differs. For example, a
         * 4096-byte buffer tagged 1200 yields 1200 bytes. A matching length returns the same array
         * without copying.
         */
        public final byte[] toBytes(SizedBytes data) {
            if (null == data) {
                return null;
            }
            byte[] payload = data.getData();
            if (payload.length != data.getTag()) {
                byte[] trimmed = new byte[data.getTag()];
                System.arraycopy(payload, 0, trimmed, 0, data.getTag());
                return trimmed;
            }
            return payload;
        }

        /**
         * Session id goes first to match the bind order of "session=? AND counter IN (...)". For
         * example, session "s" with ids [3, 7] gives ["s", "3", "7"].
         */
        public final String[] sessionArgs(String sessionId, Collection<Integer> ids) {
            String[] args = new String[ids.size() + 1];
            int i = 0;
            args[i++] = sessionId;
            for (Integer id : ids) {
                args[i++] = id.toString();
            }
            return args;
        }

        /**
         * Returns distinct session ids in ascending order. The list is empty when the table is
         * empty or the query fails.
         */
        @Override
        public Iterable<String> listSessionIds() {
            ArrayList<String> sessionIds = new ArrayList<String>();
            SQLiteDatabase database = null;
            try {
                database = readableDb();
                Cursor cursor = database.query(true,
                                               ReportDatabaseHelper.TABLE_REPORTS,
                                               new String[]{ReportDatabaseHelper.COL_SESSION},
                                               null,
                                               null,
                                               null,
                                               null,
                                               ReportDatabaseHelper.COL_SESSION,
                                               null);
                if (cursor == null) {
                    return sessionIds;
                }
                logger.log('d',"database contain %d different sessions", cursor.getCount());
                if (cursor.moveToFirst()){
                    do {
                        String sessionId = cursor.getString(cursor.getColumnIndex(ReportDatabaseHelper.COL_SESSION));
                        sessionIds.add(sessionId);
                    }
                    while (cursor.moveToNext());
                }
                closeCursor(cursor);

            } catch (SQLException e) {
                logger.log('e', "Exception %s when trying to query db to get all sessions", e.getMessage());
            }
            finally {
                closeHelper();
            }
            return sessionIds;
        }

        /**
         * Returns null for a null or empty cursor, otherwise closes the cursor after reading its
         * rows. Rows whose attrs JSON fails to parse are logged and skipped, and the rest are
         * still returned.
         */
        public final Collection<Event> readEvents(Cursor cursor) {
            if (cursor == null || cursor.getCount() == 0) {
                logger.log('d', "No result returned from query");
                return null;
            }
            long time = System.currentTimeMillis();
            ArrayList<Event> events = new ArrayList<Event>();
            if (cursor.moveToFirst()) {
                do {
                    try {
                        String sessionId = cursor.getString(cursor.getColumnIndex(ReportDatabaseHelper.COL_SESSION));
                        byte[] metadata = cursor.getBlob(cursor.getColumnIndex(ReportDatabaseHelper.COL_METADATA));
                        int eventID = cursor.getInt(cursor.getColumnIndex(ReportDatabaseHelper.COL_COUNTER));
                        byte[] payload = cursor.getBlob(cursor.getColumnIndex(ReportDatabaseHelper.COL_SNAPSHOT));
                        // Snapshots were trimmed to their used size on write, so the full blob
                        // length is the used size.
                        SizedBytes snapshot = (null != payload) ? new SizedBytes(payload, payload.length) : null;
                        Map<String, Object> map = JsonUtils.parseJsonMap(cursor.getString(cursor.getColumnIndex(ReportDatabaseHelper.COL_ATTRS)));
                        EventType eventType = EventType.fromCode((Integer) map.get(KEY_EVENT));
                        String storageKey = (String) map.get(KEY_STORAGE);
                        String correlationId = (String) map.get(KEY_CORRELATION_UUID);
                        String integrationId = (String) map.get(KEY_INTEGRATION_ID);
                        // Rows saved without a batch count read as 0.
                        int numberOfEventsInBatch = map.containsKey(KEY_NUM_EVENTS_IN_BATCH) ? (Integer) map.get(KEY_NUM_EVENTS_IN_BATCH) : 0;
                        int hostHead = -1;
                        int[] hosts = null;
                        // A host array is built only when flags were saved, and it holds one entry
                        // per stored flag.
                        if (map.get(KEY_FIRST_HOST) != null) {
                            hostHead = (Integer) map.get(KEY_FIRST_HOST);
                            hosts = new int[]{hostHead};
                        }
                        if (map.get(KEY_SECOND_HOST) != null) {
                            hosts = new int[]{hostHead, (Integer) map.get(KEY_SECOND_HOST)};
                        }
                        String groupKey = (String) map.get(KEY_GROUP_KEY);
                        EventImpl event = new EventImpl(sessionId, eventType, metadata, snapshot, eventID, storageKey, correlationId, groupKey, numberOfEventsInBatch, integrationId, true, hosts);
                        events.add(event);
                    } catch (JSONException e) {
                        logger.log('e', "Failed reading event attribute of persisted event error %s. this item will be lost.", e, e.getMessage());
                    }
                } while (cursor.moveToNext());
            }
            logger.log('d',"%d entries were fetched from the database which took %d milliseconds", cursor.getCount(), System.currentTimeMillis() - time);
            closeCursor(cursor);
            return events;
        }

        /**
         * Returns true even when no row matched. Returns false only on SQLException.
         */
        @Override
        public boolean deleteSession(String sessionId) {
            try {
                SQLiteDatabase database = writableDb();
                int numRemoved = database.delete(ReportDatabaseHelper.TABLE_REPORTS,
                                                 ReportDatabaseHelper.COL_SESSION + "=?",
                                                 new String[]{sessionId});
                logger.log('d', "Session %s delete from database. %d hits were deleted successfully", sessionId, numRemoved);
            }
            catch (SQLException e) {
                logger.log('e', "exception %s while deleting session %s from database", e.getMessage(), sessionId);
                return false;
            }
            finally {
                closeHelper();
            }
            return true;
        }

        /**
         * Orders all sessions by counter alone, so events from different sessions interleave by
         * number. Returns null when the table is empty or the query fails.
         */
        @Override
        public Iterable<Event> loadAllEvents() {
            logger.log('d', "On getAll");
            Collection<Event> events = null;
            try {
                SQLiteDatabase database = readableDb();
                events = readEvents(database.query(true,
                                                   ReportDatabaseHelper.TABLE_REPORTS,
                                                   new String[]{ReportDatabaseHelper.COL_SESSION,
                                                                ReportDatabaseHelper.COL_COUNTER,
                                                                ReportDatabaseHelper.COL_METADATA,
                                                                ReportDatabaseHelper.COL_ATTRS,
                                                                ReportDatabaseHelper.COL_SNAPSHOT,
                                                                ReportDatabaseHelper.COL_DATE},
                                                   null,
                                                   null,
                                                   null,
                                                   null,
                                                   ReportDatabaseHelper.COL_COUNTER,
                                                   null));
            } catch (SQLException e) {
                logger.log('e', "Exception %s when trying to fetch all records from db", e.getMessage());
            }
            finally {
                closeHelper();
            }
            return events;
        }

        /**
         * Closing the helper closes its open database, and the next readableDb or writableDb call
         * reopens it.
         */
        public final void closeHelper() {
            if (null != helper) {
                helper.close();
            }
        }

        public final SQLiteDatabase readableDb() {
            return helper.getReadableDatabase();
        }

        /**
         * Returns -1 when the count query fails.
         */
        public final long countEntries() {
            long num = -1;
            try {
                SQLiteDatabase database = readableDb();
                num = DatabaseUtils.queryNumEntries(database, ReportDatabaseHelper.TABLE_REPORTS);
            } catch (SQLException e) {
                logger.log('e', "exception %s when querying size of database", e.getMessage());
            }
            finally {
                closeHelper();
            }
            return num;
        }

        public final SQLiteDatabase writableDb() {
            return helper.getWritableDatabase();
        }

        /**
         * A failed count of -1 also reports the store as empty.
         */
        @Override
        public boolean isEmpty() {
            return countEntries() <= 0;
        }
    }
}
