/*
 * Persists four user settings through ToolsStorage under fixed keys. Each property getter and
 * setter goes straight to storage on every access, so no value is cached in memory.
 */
package ru.brinetia.ktotam.controllers

import com.sup.dev.android.tools.ToolsStorage

object ControllerAppSettings {

    /**
     * These strings serve as the storage keys. Renaming one would orphan values that are already
     * saved.
     */
    val SP_DISTURB          = "SP_DISTURB"
    val SP_AUTO_CAPTURE_SNAPSHOT = "SP_AUTO_CAPTURE_SNAPSHOT"
    val SP_CLEANING_ARCHIVE = "SP_CLEANING_ARCHIVE"
    val SP_ARCHIVE_STORAGE_DEPTH = "SP_ARCHIVE_STORAGE_DEPTH"

    /**
     * Reads 0 when nothing has been stored yet.
     */
    var disturb: Long
        get() = ToolsStorage.getLong(SP_DISTURB, 0)
        set(time) {
            ToolsStorage.put(SP_DISTURB, time)
        }

    /**
     * Both snapshot and archive cleaning default to true until they are set explicitly.
     */
    var isAutoSnapshot: Boolean
        get() = ToolsStorage.getBoolean(SP_AUTO_CAPTURE_SNAPSHOT, true)
        set(b) = ToolsStorage.put(SP_AUTO_CAPTURE_SNAPSHOT, b)



    var isCleaningArchive: Boolean
        get() = ToolsStorage.getBoolean(SP_CLEANING_ARCHIVE, true)
        set(b) = ToolsStorage.put(SP_CLEANING_ARCHIVE, b)

    @JvmStatic
    var archiveStorageDepth: Int
        get() = ToolsStorage.getInt(SP_ARCHIVE_STORAGE_DEPTH, 30)
        set(value) = ToolsStorage.put(SP_ARCHIVE_STORAGE_DEPTH, value)




}
