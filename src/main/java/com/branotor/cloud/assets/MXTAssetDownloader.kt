package com.branotor.cloud.assets

import com.branotor.cloud.fragment.MXT3DCloudFragment
import com.branotor.cloud.logging.MXTLogging

import java.io.BufferedInputStream
import java.io.ByteArrayOutputStream
import java.net.URL
import java.util.ArrayList
import java.util.concurrent.locks.ReentrantLock

import java.net.HttpURLConnection

import kotlin.concurrent.withLock

import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.async
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withTimeout

/**
 * This is a convenience class for downloading/fetching assets.
 * Based on URL and the key, we check our deep storage cache,
 * possibly return a hit from deep cache or do an actual download.
 *
 * Regardless of source, the data is returned to the caller.
 */

internal class MXTAssetDownloader {
    companion object {
        /**
         * Every DownloadAsset call appends its job here, always while holding listofassetjobsLock,
         * since many coroutines can download at once.
         */
        internal val listofassetjobs: MutableList<Deferred<ByteArray?>> = ArrayList()
        internal val listofassetjobsLock = ReentrantLock()

        // Same function as below, but meant for download objects that aren't going to be cached for one reason or another
        internal suspend fun DownloadAsset(url : String) : ByteArray? {
            // A null key skips both the deep cache read and the deep cache write.
            return DownloadAsset(url, null)
        }

        /**
         * Main entry point for the outside world to attempt to download
         * a binary object given the URL. This method will do the deep cache
         * checking for you. If for some reason this method cannot retrieve
         * the file program flow will continue.
         */
        internal suspend fun DownloadAsset(url: String, key : String?): ByteArray? {

            // Any exception that escapes the inner block ends as null, so callers only ever get a
            // full ByteArray or null.
            return try {
                // These are declared outside the async block so the timeout handler, the catch and
                // the finally below can close whatever was opened.
                var input: BufferedInputStream? = null
                var con: HttpURLConnection? = null
                var fileLength = 0

                try {
                    // LAZY start means the job does not run until await below, after it is already
                    // in listofassetjobs.
                    val downloadjob = GlobalScope.async(start = CoroutineStart.LAZY) f@{

                        // The whole operation is bounded by the global timeout
                        try {
                            // When the timeout expires, TimeoutCancellationException is caught
                            // below and the result is null.
                            return@f withTimeout(MXT3DCloudFragment.GLOBALTIMEOUT) {
                                var hitDeepCache = false
                                var downloadByteArray: ByteArray? = null

                                // CHECK DEEP CACHE AND RETURN FROM THAT IF POSSIBLE
                                if (MXTAssetDeepCache.isEnabled()) {
                                    if (key != null) {
                                        if (MXTAssetDeepCache.isFileCached(key)) {
                                            try {
                                                MXTLogging.WrappedLogPrintln("Going to fetch cached file for key $key")
                                                input = MXTAssetDeepCache.read(key)
                                                // The cached file length becomes the expected size
                                                // that the read loop checks against.
                                                fileLength = MXTAssetDeepCache.getFileLength(key).toInt()

                                                // Only count it as a cache hit if the cached stream could be opened
                                                if (input != null) {
                                                    hitDeepCache = true
                                                }
                                            } catch (ex: Exception) {
                                                MXTLogging.WrappedLogPrintln("There appeared to be a cached file for $key but it could not be accessed, downloading a new copy")
                                                MXTLogging.WrappedLogPrintln("$key ${ex.message}")
                                            }
                                        }
                                    }
                                }

                                // Input is still null when the cache is off, there is no key,
                                // nothing is cached, or the cached read failed.
                                if (input == null) {
                                    MXTLogging.WrappedLogPrintln("URL $url")
                                    val url = URL(url)
                                    con = url.openConnection()
                                            as HttpURLConnection
                                    // Any other status leaves input null, so nothing is read and
                                    // null is returned.
                                    if (con?.responseCode == HttpURLConnection.HTTP_OK) { // 200
                                        MXTLogging.WrappedLogPrintln("Success response for key $key downloading now.")

                                        // download the file
                                        input =
                                            BufferedInputStream(con?.inputStream)

                                        // Reassign this fileLength because we may have gotten 0 before
                                        fileLength = con!!.contentLength
                                    }
                                }

                                // Make sure we're active before downloading the data
                                if (isActive && input != null) {
                                    val data = ByteArray(1024)
                                    val totalStream = ByteArrayOutputStream()
                                    var total: Long = 0
                                    while (true) {
                                        val count = input!!.read(data)

                                        // We reached the end or coroutine timeout happened
                                        if (count == -1 || !isActive) break

                                        // Stop once more data arrives than the promised file length
                                        // (-1 when the server promised none, as with chunked replies)
                                        if (fileLength >= 0 && total + count.toLong() > fileLength.toLong()) {
                                            total += count.toLong()
                                            break
                                        }

                                        // Append downloaded data to totalData
                                        totalStream.write(data, 0, count)
                                        total += count.toLong()
                                    }
                                    val totalData = totalStream.toByteArray()

                                    // Attempt to write to the asset cache from here, that way we have a full array of it
                                    if (key != null && MXTAssetDeepCache.isEnabled() && !hitDeepCache) {
                                        try {
                                            // We were able to grab the entire file, feel free to write it to cache
                                            if (fileLength == total.toInt()) {
                                                MXTAssetDeepCache.write(totalData, key)
                                            }
                                            else {
                                                MXTLogging.WrappedLogPrintln("Will not deep cache file $key because the promised file length from the server was $fileLength but the downloaded size was only $total")
                                            }
                                        } catch (ex: Exception) {
                                            MXTLogging.WrappedLogPrintln("Retrieved asset from the web for $key but it could not be written to deep storage cache.")
                                            MXTLogging.WrappedLogPrintln("$key ${ex.message}")
                                        }
                                    }

                                    MXTLogging.WrappedLogPrintln("File length $fileLength Downloaded size $total")
                                    input?.close()
                                    con?.disconnect()
                                    // Data is returned only when the job was not cancelled and the
                                    // byte count matches the expected length exactly, or the stream
                                    // was read to its end when no length was promised.
                                    if (isActive && (fileLength < 0 || fileLength.toLong() == total)) {
                                        // Made it all the way to the end
                                        downloadByteArray = totalData
                                    }
                                } else {
                                    // disconnect connections
                                    con?.disconnect()
                                    input?.close()
                                }

                                return@withTimeout downloadByteArray
                            }
                        } catch (ex: TimeoutCancellationException) {
                            input?.close()
                            con?.disconnect()
                        }
                        return@f null
                    }

                    // Load the job into the list of jobs
                    listofassetjobsLock.withLock {
                        listofassetjobs.add(downloadjob)
                    }

                    // This starts the lazy job. If the job is cancelled, await throws, and the
                    // catch below returns null.
                    downloadjob.await()
                } catch (ex: Exception) {
                    input?.close()
                    con?.disconnect()
                    null
                } finally {
                    input?.close()
                    con?.disconnect()
                }
            }
            catch (ex : Exception) {
                MXTLogging.WrappedLogPrintln("MESSAGE *** Download Asset Outside Exception Caught")
                null
            }
        }
    }
}
