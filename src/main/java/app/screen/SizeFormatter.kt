package app.screen

import java.util.Locale

/**
 * Human-readable file sizes for the download list (B, KB, MB, GB; 1024 steps).
 */
object SizeFormatter {

    fun format(bytes: Long): String {
        if (bytes < 1024) {
            return "${bytes}B"
        }
        val units = arrayOf("KB", "MB", "GB")
        var size = bytes / 1024.0
        var unit = 0
        while (size >= 1024 && unit < units.size - 1) {
            size /= 1024
            unit++
        }
        return String.format(Locale.US, "%.2f%s", size, units[unit])
    }
}
