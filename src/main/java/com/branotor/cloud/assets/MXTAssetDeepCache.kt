/*
 * Keeps byte blobs on disk under an ARSDK folder inside the app cache directory, with each key
 * used as a file name. setupDiskCachingInteractions must run first, because every path goes
 * through getFolderPath, which throws while no context is stored. write creates and fills the
 * file, read returns a buffered stream or null, and isFileCached and getFileLength query it. The
 * enabled flag is only stored and reported here; read and write do not consult it.
 */
package com.branotor.cloud.assets

import android.content.Context

import com.branotor.cloud.logging.MXTLogging

import java.io.BufferedInputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.IOException

object MXTAssetDeepCache {
  var applicationContext: Context? = null
  private var ARSDK_CACHE_EXT = "ARSDK"
  private var diskCachingEnabled = true

  init {
    MXTLogging.WrappedLogPrintln("Deep Asset Cache Initialized")
  }

  /**
   * Creates missing parent folders, then an empty file. An IOException is only printed and the
   * file is returned anyway, so the caller's later write fails instead.
   */
  private fun createFileIfNotExist(file: File): File {
    val folder = file.parentFile
    if (!folder.exists()) {
      folder.mkdirs()
    }
    if (!file.exists()) {
      try {
        file.createNewFile()
      } catch (e: IOException) {
        e.printStackTrace()
      }
    }
    return file
  }

  private fun getFilePath(fileName: String): String {
    return MXTAssetDeepCache.getFolderPath() + File.separator + fileName
  }

  private fun getFolderPath(): String {
    if (applicationContext == null) {
      throw Exception(
          "MXTAssetDeepCache must be initialized with setupDiskCachingInteractions before it can be interacted with."
      )
    }

    // A cache dir of /c gives /c/ARSDK, and key a.bin then resolves to /c/ARSDK/a.bin.
    return applicationContext?.cacheDir?.absolutePath + File.separator + ARSDK_CACHE_EXT
  }

  fun clearDiskCache() {
    val directory = File(MXTAssetDeepCache.getFolderPath())
    if (directory.exists())
      MXTLogging.WrappedLogPrintln(
          "Clearing disk cache of ${directory.listFiles().size} files"
      )
    // Deletes only direct children. File.delete fails on a non-empty subdirectory, so nested
    // content can remain.
    if (directory.isDirectory) {
      val children: Array<String> = directory.list()
      for (i in children.indices) {
        File(directory, children[i]).delete()
      }
      MXTLogging.WrappedLogPrintln(
          "Disk cache cleared. Now contains ${directory.listFiles().size} cached files."
      )
    }
  }

  fun disableDiskCaching() {
    diskCachingEnabled = false
  }

  fun enableDiskCaching() {
    diskCachingEnabled = true
  }

  fun getFileLength(key: String): Long {
    // File.length gives 0 for a missing file, so 0 cannot tell an absent entry from an empty one.
    return File(MXTAssetDeepCache.getFolderPath(), key).length()
  }

  fun isEnabled(): Boolean {
    return diskCachingEnabled
  }

  fun isFileCached(key: String): Boolean {
    val file = File(MXTAssetDeepCache.getFolderPath(), key)
    return file.exists()
  }

  @Throws(FileNotFoundException::class)
  fun read(key: String): BufferedInputStream? {
    MXTLogging.WrappedLogPrintln("Trying to read file for key" + key)
    val file = File(MXTAssetDeepCache.getFolderPath(), key)
    if (file.exists()) {
      MXTLogging.WrappedLogPrintln("Returning file for key " + key)
      // The caller owns the returned stream and must close it.
      return BufferedInputStream(FileInputStream(file))
    } else
        MXTLogging.WrappedLogPrintln("File not found for key " + key)
    return null
  }

  fun setupDiskCachingInteractions(context: Context) {
    // Keeps the application context rather than the one passed in, so a short-lived Activity is
    // not retained.
    applicationContext = context.applicationContext
  }

  fun write(bytes: ByteArray, key: String) {
    // The folder and an empty file are created first; a failed write below deletes the file again,
    // so the key does not report as cached.
    val file = createFileIfNotExist(File(MXTAssetDeepCache.getFolderPath(), key))
    // The file is also registered for deletion when the VM terminates normally.
    file.deleteOnExit()
    try {
      file.writeBytes(bytes)
      MXTLogging.WrappedLogPrintln("$key Cached to disk")
    } catch (ex: Exception) {
      MXTLogging.WrappedLogPrintln("Exception while writing " + ex.localizedMessage)
      file.delete()
    }
  }
}
