/*
 * Serves four roles chosen by constructor: database access to SystemIdInfo rows, a holder for
 * camera repository, coordination, configuration and stream objects, an emoji metadata index
 * parsed from a flatbuffer table, and per-track flag arrays. The database role reads one row
 * through a two-argument SELECT and writes inside its own transaction. The metadata role reads the
 * entry vector length, writes each entry's id codepoint into a char array and inserts each entry
 * into a root MetadataNode.
 */
package app.camera5

import android.database.Cursor
import android.graphics.Typeface

import androidx.work.impl.WorkDatabase
import androidx.work.impl.WorkDatabase_Impl

import config.CameraCoordination
import config.UseCaseConfigProvider

import cursors.CursorColumns

import emoji.EmojiEntry
import emoji.MetadataNode

import flatbuffer.MetadataItemTable
import flatbuffer.MetadataTable

import java.nio.ByteBuffer

import precondition.Requirements

import repository.CameraRepositoryStore

import sqlite.RoomSqlQuery

import streams.StreamSpecResolver

import support.SupportUtils

import tracks.TrackGroups

// Shared holder: the four slots hold different objects depending on the constructor used.
class WorkDatabaseDaos {
    /**
     * Holds the database, the camera repository, the metadata table or the track groups, depending
     * on the constructor.
     */
    @JvmField
    val _db: Any?

    @JvmField
    val systemIdInfoDao: Any?

    @JvmField
    val workSpecIdDao: Any?

    @JvmField
    val dao: Any?

    constructor(database: WorkDatabase_Impl) {
        // All three DAOs are built on the same database instance.
        this._db = database
        systemIdInfoDao = SystemIdInfoDao(database, false, 0)
        workSpecIdDao = WorkSpecIdDao(database, 0)
        dao = DaoImpl(database, 0)
    }

    /**
     * Returns the first row matching both the work spec id and the generation, or null when none
     * matches.
     */
    fun getSystemIdInfo(id: WorkGenerationalId): SystemIdInfo? {
        val workSpecId = id.workSpecId
        val generation = id.generation
        val database: WorkDatabase = _db as WorkDatabase_Impl
        val _sql = "SELECT * FROM SystemIdInfo WHERE work_spec_id=? AND generation=?"
        // Two bind arguments; the statement is released in the finally block.
        val _statement = RoomSqlQuery.acquire(2, _sql)
        if (workSpecId == null) {
            _statement.bindNull(1)
        } else {
            _statement.bindString(1, workSpecId)
        }
        _statement.bindLong(2, generation.toLong())
        // Throws when called inside a suspending transaction.
        database.assertNotSuspendingTransaction()
        val _cursor: Cursor = SupportUtils.query(database, _statement)
        try {
            val _cursorIndexOfWorkSpecId = CursorColumns.indexOrThrow(_cursor, "work_spec_id")
            val _cursorIndexOfGeneration = CursorColumns.indexOrThrow(_cursor, "generation")
            val _cursorIndexOfSystemId = CursorColumns.indexOrThrow(_cursor, "system_id")
            val _result: SystemIdInfo?
            if (_cursor.moveToFirst()) {
                val _tmpWorkSpecId: String?
                if (_cursor.isNull(_cursorIndexOfWorkSpecId)) {
                    _tmpWorkSpecId = null
                } else {
                    _tmpWorkSpecId = _cursor.getString(_cursorIndexOfWorkSpecId)
                }
                val _tmpGeneration: Int
                _tmpGeneration = _cursor.getInt(_cursorIndexOfGeneration)
                val _tmpSystemId: Int
                _tmpSystemId = _cursor.getInt(_cursorIndexOfSystemId)
                _result = SystemIdInfo(_tmpWorkSpecId, _tmpGeneration, _tmpSystemId)
            } else {
                _result = null
            }
            return _result
        } finally {
            // Runs on every path, including when a column lookup throws.
            _cursor.close()
            _statement.release()
        }
    }

    /**
     * setTransactionSuccessful is only reached if the insert does not throw; otherwise
     * endTransaction ends the transaction without marking it successful, so the insert is not
     * committed.
     */
    fun insertSystemIdInfo(systemIdInfo: SystemIdInfo?) {
        val database: WorkDatabase = _db as WorkDatabase_Impl
        database.assertNotSuspendingTransaction()
        database.beginTransaction()
        try {
            (systemIdInfoDao as SystemIdInfoDao).insert(systemIdInfo)
            database.setTransactionSuccessful()
        } finally {
            database.endTransaction()
        }
    }

    constructor(
        cameraRepository: CameraRepositoryStore,
        cameraCoordinator: CameraCoordination,
        useCaseConfigFactory: UseCaseConfigProvider,
        streamSpecsCalculator: StreamSpecResolver
    ) {
        // Only stores the four objects; no database is involved.
        _db = cameraRepository
        systemIdInfoDao = cameraCoordinator
        workSpecIdDao = useCaseConfigFactory
        dao = streamSpecsCalculator
    }

    constructor(typeface: Typeface?, metadataList: MetadataTable) {
        this.dao = typeface
        this._db = metadataList
        this.workSpecIdDao = MetadataNode(1024)
        // Length of the metadata vector stored in table field 6.
        val listOffset = metadataList.fieldOffset(6)
        val listLength: Int
        if (listOffset != 0) {
            val fieldPosition = listOffset + metadataList.position
            // A field holds an offset relative to its own position, and the vector's first int is
            // its length: a field at 100 holding 20 puts the length at 120.
            val vectorPosition = (metadataList.buffer as ByteBuffer).getInt(fieldPosition) + fieldPosition
            listLength = (metadataList.buffer as ByteBuffer).getInt(vectorPosition)
        } else {
            listLength = 0
        }
        // Two chars per entry leave room for any codepoint, including one needing a surrogate
        // pair.
        this.systemIdInfoDao = CharArray(listLength * 2)
        // The same field-6 length is read again as the loop count.
        val countOffset = metadataList.fieldOffset(6)
        val count: Int
        if (countOffset != 0) {
            val fieldPosition = countOffset + metadataList.position
            val vectorPosition = (metadataList.buffer as ByteBuffer).getInt(fieldPosition) + fieldPosition
            count = (metadataList.buffer as ByteBuffer).getInt(vectorPosition)
        } else {
            count = 0
        }
        for (index in 0 until count) {
            val entry = EmojiEntry(this, index)
            val idItem: MetadataItemTable = entry.metadataItem()
            val idOffset = idItem.fieldOffset(4)
            // Writes the id from field 4 (0 if absent) at index * 2; a codepoint that fits in one
            // char fills only the first of its two slots.
            Character.toChars(
                if (idOffset != 0) (idItem.buffer as ByteBuffer).getInt(idOffset + idItem.position) else 0,
                this.systemIdInfoDao as CharArray,
                index * 2
            )
            val lengthItem: MetadataItemTable = entry.metadataItem()
            val lengthOffset = lengthItem.fieldOffset(16)
            val codepointsLength: Int
            if (lengthOffset != 0) {
                val fieldPosition = lengthOffset + lengthItem.position
                val vectorPosition = (lengthItem.buffer as ByteBuffer).getInt(fieldPosition) + fieldPosition
                codepointsLength = (lengthItem.buffer as ByteBuffer).getInt(vectorPosition)
            } else {
                codepointsLength = 0
            }
            // Entries whose field-16 vector is missing or empty fail this check.
            Requirements.checkArgument(codepointsLength > 0, "invalid metadata codepoint length")
            val rootNode = this.workSpecIdDao as MetadataNode
            val sizeItem: MetadataItemTable = entry.metadataItem()
            val sizeOffset = sizeItem.fieldOffset(16)
            val size: Int
            if (sizeOffset != 0) {
                val fieldPosition = sizeOffset + sizeItem.position
                val vectorPosition = (sizeItem.buffer as ByteBuffer).getInt(fieldPosition) + fieldPosition
                size = (sizeItem.buffer as ByteBuffer).getInt(vectorPosition)
            } else {
                size = 0
            }
            // The bounds passed are 0 and the field-16 vector length minus one.
            rootNode.put(entry, 0, size - 1)
        }
    }

    /**
     * trackFlags is kept as given, while the two new arrays start all false, one slot per track
     * group.
     */
    constructor(tracks: TrackGroups, trackFlags: BooleanArray?) {
        this._db = tracks
        this.systemIdInfoDao = trackFlags
        val length = tracks.length
        workSpecIdDao = BooleanArray(length)
        dao = BooleanArray(length)
    }
}
