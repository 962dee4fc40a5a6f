/*
 * Reports whether the device's primary ABI belongs to the x86 or ARM family and locates the ffmpeg
 * and ffprobe files in the app's private files directory. isSupported maps the ABI string to a
 * CpuArch and returns false only for an unrecognized ABI. The nested FileUtils builds those file
 * paths and copies an InputStream into a File.
 */
package com.nordabex.velvetor.utils

import android.content.Context
import android.os.Build
import java.io.BufferedInputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream

class FFmpegUtils(val context: Context) {

    enum class CpuArch {
        ARMv7, x86, NONE
    }

    private val X86_CPU = "x86"
    private val X86_64_CPU = "x86_64"
    private val ARM_64_CPU = "arm64-v8a"
    private val ARM_V7_CPU = "armeabi-v7a"

    fun isSupported(): Boolean {
        val cpuArch = getCpuArch()
        if (cpuArch == CpuArch.NONE) return false

        val ffmpeg = FileUtils.getFFmpeg(context)
        if (!ffmpeg.exists()) println()
        if (!ffmpeg.canExecute()) println()
        return true
    }

    private fun getCpuArch(): CpuArch {
        val abi = getAbi()
        return when {
            abi == X86_CPU || abi == X86_64_CPU -> CpuArch.x86
            // Both 64-bit and 32-bit ARM map to ARMv7, so arm64-v8a yields ARMv7, and x86_64
            // likewise yields x86.
            abi == ARM_64_CPU || abi == ARM_V7_CPU -> CpuArch.ARMv7
            else -> CpuArch.NONE
        }
    }

    @Suppress("DEPRECATION")
    private fun getAbi(): String {
        // SUPPORTED_ABIS lists ABIs in preference order, so index 0 is the primary one; before
        // Lollipop only CPU_ABI is available.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) Build.SUPPORTED_ABIS[0] else Build.CPU_ABI
    }

    object FileUtils {

        fun inputStreamToFile(inputStream: InputStream?, file: File?): Boolean {
            try {
                BufferedInputStream(inputStream).use { bis ->
                FileOutputStream(file).use { fos ->
                val b = ByteArray(1024)
                var bytesRead = 0
                // read returns -1 at the end of the stream, which ends the loop, and each pass
                // writes only the bytesRead bytes filled in the 1024-byte buffer.
                while (bis.read(b, 0, b.size).also {
                    bytesRead = it }
                    >= 0) {
                    fos.write(b, 0, bytesRead)
                }
                fos.flush()
                fos.close()
                bis.close()
                }
                }
            } catch (e: IOException) {
                // An IOException from opening, reading or writing returns false instead of
                // propagating.
                return false
            }
            return true
        }

        fun getFFmpeg(context: Context): File {
            // This only builds the path under context.filesDir, and the file may not exist yet.
            return File(context.filesDir,
                FFMPEG_FILE_NAME
            )
        }

        fun getFFprobe(context: Context): File {
            return File(context.filesDir, FFPROBE_FILE_NAME)
        }

        private val FFMPEG_FILE_NAME = "ffmpeg"
        private val FFPROBE_FILE_NAME = "ffprobe"
    }
}
