package video.encoder

import android.media.MediaCodec
import android.media.MediaFormat
import android.os.Handler
import android.os.HandlerThread
import android.util.Log
import k0.d_2
import l0.c_2
import u0.h_2
import u0.l_2
import java.io.FileOutputStream
import java.nio.ByteBuffer

/**
 * Samples are written only after start(), which needs at least two tracks. Until then the muxer
 * only collects track formats.
 */
class MediaMuxerWrapper(path: String) {
    companion object {
        private const val DEBUG = false
    }

    private val muxer: h_2
    private var handler: Handler
    private var trackCount: Int = 0
    private var started: Boolean = false

    init {
        muxer = h_2.b_2(FileOutputStream(path)).b(false).a()
        val thread = HandlerThread("WriterHandlerThread")
        thread.start()
        handler = Handler(thread.looper)
    }

    @Synchronized
    fun addTrack(format: MediaFormat): l_2 {
        // Tracks must all be added before start(). Adding one later throws instead of changing a
        // muxer that is already writing.
        if (started) {
            throw IllegalStateException("muxer already started")
        }
        val track = muxer.c(d_2.a(format))
        trackCount++
        return track
    }

    @Synchronized
    fun isStarted(): Boolean = started

    fun sendTrackCommand(trackIndex: Int) {
        muxer.a(c_2(trackIndex))

    }

    @Synchronized
    fun start(): Boolean {
        // Writing begins only once at least two tracks have been added
        if (trackCount < 2 ) {
            return false
        }
        started = true
        (this as java.lang.Object).notifyAll()
        return started
    }

    @Synchronized
    fun stop() {
        try {
            muxer.e()
        } catch (e: Exception) {
            // Any failure while finishing the output comes back unchecked, and then the state
            // below is not reset.
            throw RuntimeException(e)
        }
        // Resetting the count means a later start() again needs two newly added tracks.
        started = false
        trackCount = 0
        if (DEBUG) Log.v("MediaMuxerWrapper", "MediaMuxer stopped:")
    }

    @Synchronized
    fun writeSampleData(trackIndex: l_2,
                        byteBuf: ByteBuffer, bufferInfo: MediaCodec.BufferInfo,
                        mediaCodec:MediaCodec, index: Int
    ) {
        if (started) {
            // The codec output buffer is released only after the muxer has consumed its bytes, so
            // the codec cannot overwrite them first.
            muxer.h(trackIndex, byteBuf, bufferInfo)
            mediaCodec.releaseOutputBuffer(index, false)
        }
    }
}
