/*
 * Keeps an on-device archive of camera snapshots and videos, plus a per-device preview cache.
 * Archive files go into day folders under the app's external files directory. The listing,
 * deleting and pruning code reads the date, id, device and type back out of those names by
 * splitting on underscores, so the naming in saveSnapshotNow must stay in step with getSnapshots,
 * deleteSnapshots and clearIfNeed. A capture comes either from a device snapshot URL or from a
 * media player frame. It then goes through parseGetSnapshot, which overwrites the device's cache
 * file and can also archive the capture. Previews are looked up first in memory, then in that
 * cache file, and only then by a fresh capture, with disk work done on ToolsThreads.thread and
 * results posted through ToolsThreads.main.
 */
package ru.brinetia.ktotam.controllers.archive

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Environment
import com.sup.dev.android.app.SupAndroid
import com.sup.dev.android.libs.image_loader.ImageLoaderUrl
import com.sup.dev.android.tools.ToolsBitmap
import com.sup.dev.android.tools.ToolsFilesAndroid
import com.sup.dev.java.classes.collections.CashBytes
import com.sup.dev.java.libs.debug.Debug
import com.sup.dev.java.libs.debug.info
import com.sup.dev.java.tools.ToolsCollections
import com.sup.dev.java.tools.ToolsFiles
import com.sup.dev.java.tools.ToolsThreads
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Calendar
import java.util.regex.Pattern
import ru.brinetia.bewardmediaplayer.BrinetiaMediaPlayer
import ru.brinetia.ktotam.controllers.ControllerAppSettings
import ru.brinetia.ktotam.model.entities.DayGroupEntity
import ru.brinetia.ktotam.model.entities.MDevice
import ru.brinetia.ktotam.model.entities.SnapshotEntity
import ru.brinetia.ktotam.model.exception.ResponseServerException

object ControllerArchive {

    /**
     * Measured in seconds, because clearCash subtracts it with Calendar.SECOND: 24*60*60 = 86400,
     * so cache files live about one day.
     */
    private const val CACHE_TIME = 24 * 60 * 60

    /**
     * Holds the last snapshot bytes per device id, so repeated preview requests skip disk and
     * network; it is only written inside ToolsThreads.main blocks in
     * getSnapshotFromDeviceCashOrDevice.
     */
    private val snapshotsCash = CashBytes<String>(1024 * 1024 * 2)
    /**
     * The same relative path is used under external() for the archive and under cash() for the
     * per-device cache files.
     */
    private val DIR = "snapshots/archive"

    /**
     * Removes leftover .avi/.mp4 files from the internal cache dir on a background thread, then
     * starts archive pruning without waiting for that thread.
     */
    fun init() {
        ToolsThreads.thread {
            try {
                SupAndroid.appContext!!.cacheDir
                        .listFiles()
                        ?.forEach {
                            // The length check comes first so substring cannot throw on short
                            // names; "v.mp4" (5 chars) is deleted, while a 3-char name is skipped.
                            if (it.name.length > 4 && (it.name.substring(it.name.length - 4) == ".avi"  || it.name.substring(it.name.length - 4) == ".mp4"))
                                it.delete()
                        }
            } catch (e: Exception) {
                Debug.err(e)
            }
        }
        clearIfNeed()
    }

    /**
     * Does nothing unless archive cleaning is enabled; otherwise it deletes whole day folders
     * older than the storage depth on a background thread.
     */
    fun clearIfNeed() {
        if (!ControllerAppSettings.isCleaningArchive) return
        ToolsThreads.thread {
            try {
                val endDate = Calendar.getInstance()
                // The cutoff is midnight, archiveStorageDepth days back. With depth 7 on the 15th
                // at 14:30, the cutoff is the 8th at 00:00.
                endDate.add(Calendar.DAY_OF_MONTH, -ControllerAppSettings.archiveStorageDepth)
                endDate.set(Calendar.MINUTE, 0)
                endDate.set(Calendar.HOUR_OF_DAY, 0)
                endDate.set(Calendar.SECOND, 0)
                endDate.set(Calendar.MILLISECOND, 0)
                // Only year, month and day are set on this calendar below, so it keeps the current
                // time of day. The folder for the 8th therefore reads as the 8th at 14:30 and is
                // kept, while the 7th is deleted.
                val date = Calendar.getInstance()
                // Day folders are named yyyy_MM_dd
                File(external(), DIR).listFiles()?.forEach {
                    try {
                        // A name with fewer than three parts, or non-numeric parts, throws here;
                        // the exception is caught per folder, so the other folders are still
                        // checked.
                        val ss = it.name.split("_")
                        date.set(Calendar.YEAR, ss[0].toInt())
                        // Calendar months are zero-based, so "03" becomes 2.
                        date.set(Calendar.MONTH, ss[1].toInt() - 1)
                        date.set(Calendar.DAY_OF_MONTH, ss[2].toInt())
                        if (date.timeInMillis < endDate.timeInMillis) {
                            // Files are removed first because File.delete does not remove a
                            // directory that still has entries.
                            it.listFiles()?.forEach { it.delete() }
                            it.delete()
                        }
                    } catch (e: Exception) {
                        Debug.err(e)
                    }
                }
            } catch (e: Exception) {
                Debug.err(e)
            }
        }
    }

    //
    //  Get / Delete Shapshots
    //

    fun deleteDayGroups(dayGroupIds: ArrayList<String>, onComplete: () -> Unit, onError: (Exception) -> Unit) {
        // For each id the day folder is emptied and removed; unknown ids and unreadable folders
        // are skipped. File.delete reports failure by its return value, so onComplete is posted
        // either way.
        ToolsThreads.thread {
            try {

                val dir = File(external(), DIR)
                for (id in dayGroupIds) {
                    val day = File(dir, id)
                    if (!day.exists()) continue

                    val files = day.listFiles() ?: continue
                    files.forEach { it.delete() }
                    day.delete()
                }


                ToolsThreads.main { onComplete() }

            } catch (e: Exception) {
                ToolsThreads.main { onError(e) }
            }
        }
    }

    /**
     * A file belongs to a snapshot id when its first two underscore parts, joined by "_", equal
     * that id. These parts are the id that saveSnapshotNow writes at the front of the name.
     */
    fun deleteSnapshots(dayGroupId: String, snapshotsIds: ArrayList<String>, onComplete: () -> Unit, onError: (Exception) -> Unit) {
        ToolsThreads.thread {
            try {

                val day = File(external(), "$DIR/$dayGroupId")
                // The folder is listed again for every id, so the work grows with ids times files.
                for(id in snapshotsIds) {
                    day.listFiles()?.forEach {
                        try {
                            val ss = it.name.split("_")
                            if (ss[0] + "_" + ss[1] == id) {
                                it.delete()
                            }
                        } catch (e: Exception) {
                            Debug.err(e)
                        }
                    }
                }
                // The comparison is true when the listing is null or empty, so the day folder is
                // removed once nothing is left in it.
                if  (day.listFiles()?.isEmpty() != false) day.delete()

                ToolsThreads.main { onComplete() }

            } catch (e: Exception) {
                ToolsThreads.main { onError(e) }
            }
        }
    }

    fun getDayGroups(onComplete: (ArrayList<DayGroupEntity>) -> Unit, onError: (Exception) -> Unit) {
        ToolsThreads.thread {
            try {

                val days = getDayGroupsFromDevice()

                // The comparator subtracts o1 from o2, so the newest day comes first.
                ToolsCollections.sort(days){ o1, o2 -> (o2.date.timeInMillis - o1.date.timeInMillis) }

                ToolsThreads.main { onComplete(days) }

            } catch (e: Exception) {
                ToolsThreads.main { onError(e) }
            }
        }
    }

    /**
     * Each entry name becomes a DayGroupEntity; names its constructor throws on are logged and
     * skipped, not returned.
     */
    internal fun getDayGroupsFromDevice(): ArrayList<DayGroupEntity> {
        val result = ArrayList<DayGroupEntity>()
        File(external(), DIR).listFiles()?.forEach {
            try {
                result.add(DayGroupEntity(it.name))
            } catch (e: Exception) {
                Debug.err(e)
            }
        }

        return result
    }

    /**
     * A missing day folder is reported as an empty list through onComplete, not as an error.
     */
    fun getSnapshots(dayGroupId: String, onComplete: (ArrayList<SnapshotEntity>) -> Unit, onError: (Exception) -> Unit) {
        ToolsThreads.thread {
            try {

                val result = ArrayList<SnapshotEntity>()
                val dir = File(external(), DIR + "/" + dayGroupId)
                if (!dir.exists()){
                    ToolsThreads.main { onComplete(result) }

                    return@thread
                }
                dir.listFiles()?.forEach{
                    try {
                        // Parts follow saveSnapshotNow's layout, so ss[2] is the whole device
                        // name, whose underscores were already turned into hyphens.
                        val ss = it.name.split("_")
                        val entity = SnapshotEntity(ss[0]+"_"+ss[1])
                        entity.deviceName = ss[2]
                        // Only the last part decides the type. "..._auto_video.mp4" ends in
                        // "video.mp4" and is VIDEO; "..._auto.jpg" ends in "auto.jpg" and is
                        // IMAGE.
                        entity.type = when {
                            (ss[ss.size-1] == "video.avi" || ss[ss.size-1] == "video.mp4") -> SnapshotEntity.Types.VIDEO
                            else -> SnapshotEntity.Types.IMAGE
                        }
                        // Callers read the snapshot content from this archived file.
                        entity.source = it

                        result.add(entity)
                    } catch (e: Exception) {
                        Debug.err(e)
                    }
                }

                // Sorted newest first, the same order as getDayGroups.
                ToolsCollections.sort(result){ o1, o2 -> (o2.date.timeInMillis - o1.date.timeInMillis).toInt() }

                ToolsThreads.main { onComplete(result) }

            } catch (e: Exception) {
                ToolsThreads.main { onError(e) }
            }
        }
    }

    //
    //  Save
    //

    fun saveVideo(deviceEntity: MDevice, file: File, onComplete: () -> Unit, onError: (Exception) -> Unit) {
        // A fresh VIDEO entity points at the given file; saveSnapshotNow copies its bytes into the
        // archive and then repoints source to the copy.
        val snapshotEntity = SnapshotEntity()
        snapshotEntity.source = file
        snapshotEntity.type = SnapshotEntity.Types.VIDEO
        saveSnapshot(deviceEntity, snapshotEntity, onComplete, onError)
    }

    fun saveSnapshot(deviceEntity: MDevice, snapshotEntity: SnapshotEntity, onComplete: () -> Unit, onError: (Exception) -> Unit) {

        ToolsThreads.thread {
            try {
                saveSnapshotNow(deviceEntity, snapshotEntity)

                ToolsThreads.main { onComplete() }

            } catch (e: Exception) {
                Debug.err(e)

                ToolsThreads.main { onError(e) }
            }
        }

    }

    /**
     * Runs synchronously on the caller's thread and throws on failure; the async callers turn that
     * into onError.
     */
    internal fun saveSnapshotNow(deviceEntity: MDevice, snapshotEntity: SnapshotEntity) {
        val fileNameSource = "yyyy_MM_dd_HH_mm_ss"
        val dirNameSource = "yyyy_MM_dd"
        val format = SimpleDateFormat(fileNameSource)
        val dirFormat = SimpleDateFormat(dirNameSource)
        val folder = String.format("%s/%s", DIR, dirFormat.format(snapshotEntity.date.time))
        // Names longer than 35 characters are cut to 35 plus "...", so a 40-character name becomes
        // 38. Hyphens replace underscores so the name stays a single split part.
        var deviceName = if (deviceEntity.name.length > 35) deviceEntity.name.substring(0,35)+"..." else deviceEntity.name
        deviceName = deviceName.replace('_', '-')

        // A type other than IMAGE or VIDEO throws IllegalArgumentException. Each replace turns a
        // character that would add path segments or confuse the file name into a backslash.
        val fileName = when (snapshotEntity.type) {
            SnapshotEntity.Types.IMAGE -> String.format("%s_%s_%s_%s.jpg", snapshotEntity.id, deviceName, format.format(snapshotEntity.date.time), if (snapshotEntity.mode != SnapshotEntity.MODE_AUTO) "manual" else "auto")
            SnapshotEntity.Types.VIDEO -> String.format("%s_%s_%s_%s_video.mp4", snapshotEntity.id, deviceName, format.format(snapshotEntity.date.time), if (snapshotEntity.mode != SnapshotEntity.MODE_AUTO) "manual" else "auto")
            else -> throw IllegalArgumentException()
        }
                .replace('/', '\\')
                .replace(':', '\\')
                .replace('#', '\\')
                .replace('%', '\\')
                .replace('?', '\\')

        File(external().toString() + "/" + folder).mkdirs()
        val fileTarget = File(external().toString() + "/" + folder, fileName)
        // Deleting first makes the write below replace any file already at that path.
        fileTarget.delete()
        val patch = fileTarget.absolutePath

        // With no source file the in-memory data is written; otherwise the source file's bytes are
        // copied.
        if (snapshotEntity.source == null)
            ToolsFilesAndroid.writeFile(patch, snapshotEntity.data)
        else
            ToolsFilesAndroid.writeFile(patch, ToolsFiles.readFile(snapshotEntity.source!!))

        // After saving, the entity refers to the archived copy, not the original file.
        snapshotEntity.source = fileTarget

    }

    //
    //  CAPTURE
    //

    fun getSnapshot(deviceEntity: MDevice, onComplete: (ByteArray) -> Unit, onError: (Exception) -> Unit) {
        // A loader error and a null byte result both end in onError with a plain IOException.
        ImageLoaderUrl(deviceEntity.snapshotUrl)
                .setOnError { onError(IOException()) }
                .intoBytes { bs ->

                    info("XRequest", "HTTPDevicesServiceImpl getSnapshot [${bs?.size ?: "null"}]")

                    if (bs == null) onError(IOException())
                    else onComplete(bs)
        }

    }

    /**
     * Takes the player's current frame and encodes it as JPEG at quality 100; a null frame is
     * reported as ResponseServerException.
     */
    fun getSnapshot(brinetiaMediaPlayer: BrinetiaMediaPlayer, onComplete: (ByteArray) -> Unit, onError: (Exception) -> Unit) {
        ToolsThreads.thread {
            try {
                val bs = brinetiaMediaPlayer.snapshot

                if (bs != null) {
                    val stream = ByteArrayOutputStream()
                    bs.compress(Bitmap.CompressFormat.JPEG, 100, stream)
                    val bytes = stream.toByteArray()
                    ToolsThreads.main {
                        onComplete(bytes)
                    }
                } else ToolsThreads.main { onError(ResponseServerException())}

            } catch (e: Exception) {
                Debug.err(e)
                ToolsThreads.main { onError(e) }
            }
        }
    }

    /**
     * Stale cache files are pruned first, then the fetched bytes go to parseGetSnapshot.
     * getSnapshot's errors are passed straight through on whatever thread it calls them from.
     */
    fun captureSnapshot(deviceEntity: MDevice, putInArchive: Boolean, onComplete: (SnapshotEntity) -> Unit, onError: (Exception) -> Unit) {
        ToolsThreads.thread {
            try {
                clearCash()
                getSnapshot(deviceEntity, { parseGetSnapshot(it, deviceEntity, putInArchive, onComplete, onError)}, { onError(it) })
            } catch (e: Exception) {
                Debug.err(e)

                ToolsThreads.main { onError(e) }
            }
        }
    }

    /**
     * Same flow as the URL variant, but the frame comes from the media player.
     */
    fun captureSnapshot(deviceEntity: MDevice, brinetiaMediaPlayer: BrinetiaMediaPlayer, putInArchive: Boolean, onComplete: (SnapshotEntity) -> Unit, onError: (Exception) -> Unit) {
        ToolsThreads.thread {
            try {
                clearCash()
                getSnapshot(brinetiaMediaPlayer, { parseGetSnapshot(it, deviceEntity, putInArchive, onComplete, onError)}, { onError(it) })
            } catch (e: Exception) {
                Debug.err(e)

                ToolsThreads.main { onError(e) }
            }
        }
    }

    /**
     * Lookup order is memory, then the cache file, then a fresh capture without archiving. A
     * memory hit calls onComplete right away on the caller's thread, and a null device id skips
     * the memory cache for both reading and storing.
     */
    fun getSnapshotFromDeviceCashOrDevice(device: MDevice, onComplete: (ByteArray) -> Unit, onError: (Exception) -> Unit) {
        val cashId = device.id
        val bs = if (cashId == null) null else snapshotsCash[cashId]
        if (bs != null) {
            onComplete(bs)
            return
        }

        ToolsThreads.thread {
            try {

                val bytesFromCash = getSnapshotFromDeviceCash(device)
                if (bytesFromCash != null) {
                    ToolsThreads.main {
                        if (cashId != null) snapshotsCash.add(cashId, bytesFromCash)
                        onComplete(bytesFromCash)
                    }
                } else {
                    // putInArchive is false, so this capture only refreshes the device's cache
                    // file, and only when the device has a hash.
                    captureSnapshot(device, false, { snapshot ->

                        ToolsThreads.thread {
                            // getData is called off the main thread; the bytes are then stored in
                            // memory on the main thread.
                            val bytesFromDevice = snapshot.getData()
                            ToolsThreads.main {
                                if (cashId != null) snapshotsCash.add(cashId, bytesFromDevice)
                                onComplete(snapshot.getData())
                            }
                        }

                    }, { onError(it) })
                }

            } catch (e: Exception) {
                Debug.err(e)
                ToolsThreads.main { onError(e) }
            }
        }

    }

    /**
     * Decodes the preview bytes on a background thread with RGB_565, which uses 2 bytes per pixel
     * instead of 4.
     */
    fun getSnapshotFromDeviceCashOrDeviceMini(device: MDevice, onComplete: (Bitmap) -> Unit, onError: (Exception) -> Unit) {
        getSnapshotFromDeviceCashOrDevice(device, { bs ->
            ToolsThreads.thread {
                val options = BitmapFactory.Options()
                options.inPreferredConfig = Bitmap.Config.RGB_565

                val bitmap = ToolsBitmap.decode(bs, 200, 200, options, 1920, 1080, false)

                ToolsThreads.main { onComplete(bitmap) }
            }
        }, onError)
    }

    ///
    /// Cash
    //

    fun getSnapshotFromDeviceCash(deviceEntity: MDevice): ByteArray? {
        // Returns null when the cache file is missing or cannot be read; read errors are logged,
        // not thrown.
        val source = File(toCashFilePatch(deviceEntity))
        if (source.exists())
            try {
                return ToolsFiles.readFile(source)
            } catch (e: Exception) {
                Debug.err(e)
            }

        return null
    }

    /**
     * Builds the entity from the raw bytes and, when the device has a hash, replaces its cache
     * file with them. If archiving then fails, the cache file has already been written and onError
     * is posted.
     */
    internal fun parseGetSnapshot(data: ByteArray, deviceEntity: MDevice, putInArchive: Boolean, onComplete: (SnapshotEntity) -> Unit, onError: (Exception) -> Unit) {
        ToolsThreads.thread {
            try {

                val time = System.currentTimeMillis()

                val entity = SnapshotEntity()
                entity.data = data
                entity.timeCapture = System.currentTimeMillis() - time
                entity.deviceName = deviceEntity.name


                if (deviceEntity.hash != null) {
                    val inArchive = File(toCashFilePatch(deviceEntity))
                    inArchive.delete()
                    ToolsFilesAndroid.writeFile(toCashFilePatch(deviceEntity), data)
                }

                if (putInArchive) saveSnapshotNow(deviceEntity, entity)

                ToolsThreads.main {
                    onComplete(entity)
                }
            } catch (e: Exception) {
                ToolsThreads.main { onError(e) }
            }
        }
    }

    /**
     * Runs synchronously and deletes every file in the cache folder whose time, taken from group 3
     * of the pattern as milliseconds, is older than one day.
     */
    internal fun clearCash() {
        try {
            val date = Calendar.getInstance()
            date.add(Calendar.SECOND, -CACHE_TIME)

            File(cash().toString() + "/" + DIR).listFiles()?.forEach {
                // A name that does not match the pattern keeps this cutoff as its date, which is
                // not after the cutoff, so such files are deleted too.
                var fileDate = date
                val pattern = Pattern.compile("(.*)_(-?\\d+_\\d+)_(\\d+)_(\\d+)(.*)")
                val matcher = pattern.matcher(it.name)
                if (matcher.matches())
                    fileDate = Calendar.getInstance().apply { timeInMillis = matcher.group(3).toLong() }

                // return@forEach moves on to the next file, like continue.
                if (fileDate > date) return@forEach
                it.delete()
            }
        } catch (e: Exception) {
            Debug.err(e)
        }
    }

    /**
     * Uses the external cache dir when external storage is mounted, otherwise the internal cache
     * dir.
     */
    fun cash(): File? {
        return if (Environment.MEDIA_MOUNTED == Environment.getExternalStorageState()) {
            SupAndroid.appContext!!.externalCacheDir
        } else {
            SupAndroid.appContext!!.cacheDir
        }
    }

    /**
     * There is one cache file per device hash, at cache/DIR/hash.jpg, overwritten on each capture.
     */
    internal fun toCashFilePatch(deviceEntity: MDevice): String {
        return cash().toString() + "/" + DIR + "/" + toCashFileName(deviceEntity)
    }

    private fun toCashFileName(deviceEntity: MDevice): String {
        return deviceEntity.hash + ".jpg"
    }

    /**
     * Throws when external storage is not mounted; the callers' try blocks turn that into onError
     * or a logged error. Below KitKat the app's files path is built by hand and created if
     * missing.
     */
    fun external(): File {
        return when {
            Environment.MEDIA_MOUNTED == Environment.getExternalStorageState() -> when {
                android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT -> SupAndroid.appContext!!.getExternalFilesDir(null)
                else -> {
                    val dir = File(Environment.getExternalStorageDirectory(), "/Android/data/" + SupAndroid.appContext!!.packageName + "/files")
                    if (!dir.exists()) dir.mkdirs()
                    dir
                }
            }
            else -> throw StorageNotFoundException()
        }
    }
}
