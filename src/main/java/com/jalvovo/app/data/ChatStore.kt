/*
 * Keeps chat messages in one SQLite table keyed by message id and reads them back one conversation
 * at a time. insert writes through writableDatabase and quietly skips a message whose msgId is
 * already stored, so delivering the same message again is harmless. history reads through
 * readableDatabase and returns a conversation's newest rows in ascending time order. onCreate
 * builds the table and its (conv_id, ts) index when the database file is first created.
 */
package com.jalvovo.app.data

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import android.util.Log

/**
 * SQLite message store.
 *
 * Schema (v1):
 *   messages(msg_id TEXT PK, conv_id TEXT, sender_id TEXT, sender_name TEXT,
 *            text TEXT, ts INTEGER, outgoing INTEGER)
 */
class ChatStore(context: Context) : SQLiteOpenHelper(context, "chat.db", null, 1) {

    companion object {
        private const val TAG = "SimpleChat"
        const val LOBBY = "*"
    }

    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL(
            """
            CREATE TABLE messages (
                msg_id TEXT PRIMARY KEY,
                conv_id TEXT NOT NULL,
                sender_id TEXT NOT NULL,
                sender_name TEXT NOT NULL,
                text TEXT NOT NULL,
                ts INTEGER NOT NULL,
                outgoing INTEGER NOT NULL
            )
            """.trimIndent(),
        )
        // This composite index covers history's filter on conv_id and its sort on ts.
        db.execSQL("CREATE INDEX idx_messages_conv_ts ON messages(conv_id, ts)")
        Log.i(TAG, "store.migrate: created messages table")
    }

    // Single schema version; nothing to migrate.
    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) = Unit

    /** Insert a message. Returns false (no-op) if msgId already exists. */
    fun insert(msg: ChatMessage): Boolean {
        val cv = ContentValues().apply {
            put("msg_id", msg.msgId)
            put("conv_id", msg.convId)
            put("sender_id", msg.senderId)
            put("sender_name", msg.senderName)
            put("text", msg.text)
            put("ts", msg.ts)
            // SQLite has no boolean type, so this stores 1 or 0, and history reads any nonzero
            // value back as true.
            put("outgoing", if (msg.outgoing) 1 else 0)
        }
        // With CONFLICT_IGNORE, a duplicate msg_id primary key yields -1 instead of an exception.
        val row = writableDatabase.insertWithOnConflict("messages", null, cv, SQLiteDatabase.CONFLICT_IGNORE)
        if (row == -1L) return false
        Log.i(TAG, "store.insert conv=${msg.convId} outgoing=${msg.outgoing}")
        return true
    }

    /** Last [limit] messages of a conversation, oldest-first. */
    fun history(convId: String, limit: Int = 300): List<ChatMessage> {
        // The inner query takes the newest limit rows, using msg_id as a tie-breaker for equal
        // timestamps, and the outer query flips them to oldest-first. For example, 500 rows with
        // limit 300 return rows 201 to 500 in ascending order.
        val out = ArrayList<ChatMessage>()
        // `use` closes the cursor even if a row read throws.
        readableDatabase.rawQuery(
            """
            SELECT msg_id, conv_id, sender_id, sender_name, text, ts, outgoing FROM (
                SELECT msg_id, conv_id, sender_id, sender_name, text, ts, outgoing
                FROM messages WHERE conv_id = ? ORDER BY ts DESC, msg_id DESC LIMIT ?
            ) ORDER BY ts ASC, msg_id ASC
            """.trimIndent(),
            arrayOf(convId, limit.toString()),
        ).use { c ->
            while (c.moveToNext()) {
                // The getter indices 0 to 6 follow the SELECT column order, so changing that list
                // means changing these indices too.
                out.add(
                    ChatMessage(
                        msgId = c.getString(0),
                        convId = c.getString(1),
                        senderId = c.getString(2),
                        senderName = c.getString(3),
                        text = c.getString(4),
                        ts = c.getLong(5),
                        outgoing = c.getInt(6) != 0,
                    ),
                )
            }
        }
        // A conversation with no rows gives an empty list, not null.
        return out
    }
}
