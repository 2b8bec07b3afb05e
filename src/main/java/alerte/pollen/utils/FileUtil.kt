/*
 * Captures the external storage root path once, when the file is loaded, and computes the free
 * bytes on the filesystem holding a file.
 */
package alerte.pollen.utils

import android.os.Build
import android.os.Environment
import android.os.StatFs
import java.io.File

private val sdDir = Environment.getExternalStorageDirectory().absolutePath

const val LOG_FILE = "syslog"

fun getSdDir() = sdDir

fun File?.getAvailableSpace(): Long {
    // A null file counts as 0 bytes.
    if (this == null) return 0
    val stat = StatFs(absolutePath)
    // Free space is available blocks times block size. The older branch converts both values to
    // Long before multiplying so the product cannot overflow an Int.
    return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
        stat.availableBlocksLong * stat.blockSizeLong
    } else {
        @Suppress("DEPRECATION")
        stat.availableBlocks.toLong() * stat.blockSize.toLong()
    }
}

@Suppress("UNUSED_PARAMETER")
fun syslog(text: String) {
}
