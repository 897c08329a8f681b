/*
 * download registers the listener before anything else, then enqueues the request on one client
 * shared by all downloads. The OkHttp callback runs on a background thread, and every outcome is
 * reported through WKProgressManager, which delivers it on the main thread.
 */
package com.chat.base.net.ud

import com.chat.base.net.MediaNodeBoundary
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import java.io.File
import java.io.IOException
import java.util.concurrent.TimeUnit

/**
 * Downloads a file of the current node's API origin to savePath (through a ".part" file), with
 * progress under the URL as tag; the listener hears on the main thread.
 */
class WKDownloader private constructor() {
    companion object {
        private val downloader by lazy { WKDownloader() }

        fun getInstance(): WKDownloader = downloader
    }

    private val client: OkHttpClient by lazy {
        // Built once on first use; MediaNodeBoundary configures the builder before the longer read
        // timeout is set.
        MediaNodeBoundary.apply(OkHttpClient.Builder()).readTimeout(120, TimeUnit.SECONDS).build()
    }

    fun download(url: String, savePath: String, listener: WKProgressManager.IProgress) {
        val progress = WKProgressManager.getInstance()
        // Registering first lets even the malformed-URL failure below reach this listener; a
        // second download of the same URL replaces the earlier listener.
        progress.registerProgress(url, listener)
        val request = try {
            Request.Builder().url(url).build()
        } catch (e: IllegalArgumentException) {
            progress.onFail(url, e.message)
            return
        }
        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) = progress.onFail(url, e.message)

            override fun onResponse(call: Call, response: Response) {
                val target = File(savePath)
                val part = File("$savePath.part")
                try {
                    response.use {
                        val body = it.body
                        // Throwing here sends HTTP errors into the same catch as stream errors, so
                        // the part file is removed and onFail gets, say, "HTTP 404".
                        if (!it.isSuccessful || body == null) throw IOException("HTTP ${it.code}")
                        target.parentFile?.mkdirs()
                        val total = body.contentLength()
                        var done = 0L
                        var last = -1
                        part.outputStream().use { out ->
                            val input = body.byteStream()
                            val buffer = ByteArray(8192)
                            while (true) {
                                val read = input.read(buffer)
                                if (read < 0) break
                                out.write(buffer, 0, read)
                                done += read
                                // With an unknown length (-1) every report is 0; otherwise 512 of
                                // 2048 bytes gives 25.
                                val percent = if (total > 0) (done * 100 / total).toInt() else 0
                                if (percent != last) progress.seekProgress(url, percent.also { p -> last = p })
                            }
                        }
                    }
                    // The rename runs after response.use has closed both streams; if it fails, the
                    // part file is deleted and onFail is called.
                    if (!part.renameTo(target)) throw IOException("rename failed")
                    progress.onSuccess(url, savePath)
                } catch (e: IOException) {
                    part.delete()
                    progress.onFail(url, e.message)
                }
            }
        })
    }
}
