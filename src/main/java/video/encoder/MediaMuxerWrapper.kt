/*
 * Wraps a MediaMuxer that writes one MPEG-4 file, with the synchronized methods sharing this
 * object's monitor across encoder threads. Tracks must be added before start(). start() refuses
 * until two tracks exist, then wakes any threads waiting on this object. Samples passed in before
 * the start are skipped. stop() quits the handler thread, releases the muxer and resets the
 * counters.
 */
package video.encoder

import android.media.MediaCodec
import android.media.MediaFormat
import android.media.MediaMuxer
import android.os.Handler
import android.os.HandlerThread
import android.util.Log
import media.TrackIndex
import java.nio.ByteBuffer

class MediaMuxerWrapper(path: String) {
    companion object {
        private const val DEBUG = false
    }

    private val muxer: MediaMuxer
    private var handler: Handler
    private var trackCount: Int = 0
    /**
     * Read and written only inside synchronized methods, so every thread sees the current value.
     */
    private var started: Boolean = false

    init {
        muxer = MediaMuxer(path, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4)
        val thread = HandlerThread("WriterHandlerThread")
        thread.start()
        handler = Handler(thread.looper)
    }

    @Synchronized
    fun addTrack(format: MediaFormat): TrackIndex {
        if (started) {
            throw IllegalStateException("muxer already started")
        }
        // Wraps the index MediaMuxer assigns to the new track; writeSampleData takes it back.
        val track = TrackIndex(muxer.addTrack(format))
        trackCount++
        return track
    }

    @Synchronized
    fun isStarted(): Boolean = started

    /**
     * MediaMuxer accepts this only before start().
     */
    fun setOrientationHint(degrees: Int) {
        muxer.setOrientationHint(degrees)

    }

    @Synchronized
    fun start(): Boolean {
        // Writing begins only once at least two tracks have been added
        if (trackCount < 2 ) {
            return false
        }
        muxer.start()
        started = true
        (this as java.lang.Object).notifyAll()
        return started
    }

    @Synchronized
    fun stop() {
        handler.looper.quitSafely()
        try {
            // release() also stops a started muxer, which finishes the file.
            muxer.release()
        } catch (e: Exception) {
            // The failure is rethrown unchecked after the looper has already been asked to quit.
            throw RuntimeException(e)
        }
        started = false
        trackCount = 0
        if (DEBUG) Log.v("MediaMuxerWrapper", "MediaMuxer stopped:")
    }

    @Synchronized
    fun writeSampleData(trackIndex: TrackIndex,
                        byteBuf: ByteBuffer, bufferInfo: MediaCodec.BufferInfo,
                        mediaCodec:MediaCodec, index: Int
    ) {
        // Before the start, the sample is skipped and its codec buffer is not released. After it,
        // the buffer is released without rendering once the muxer has taken the data.
        if (started) {
            muxer.writeSampleData(trackIndex.index, byteBuf, bufferInfo)
            mediaCodec.releaseOutputBuffer(index, false)
        }
    }
}
