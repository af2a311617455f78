/*
 * Records surface-rendered video and pushed PCM audio into one output file: the constructor
 * configures and starts an AVC video encoder whose input surface receives frames, an AAC audio
 * encoder fed through feedAudio, and a MediaMuxerWrapper for outputFile. Callers then call
 * drainVideo and drainAudio repeatedly to move encoded buffers into the muxer, drainVideo(true) to
 * finish the video stream, and release at the end. Each encoder's format change adds its track;
 * drainVideo starts the muxer on the first video output buffer, and audio samples are written only
 * after that start and with rising timestamps, tracked in lastPtsUs.
 */
package video.encoder;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.util.Log;
import android.view.Surface;

import java.io.IOException;
import java.nio.ByteBuffer;

import media.TrackIndex;

public final class VideoEncoderCore {

    private static final int AUDIO_FREQUENCY = 44100;
    private static final int RECORDER_CHANNELS = 1;
    private static final int FRAMES_PER_SECOND = 30;
    private static final int AUDIO_AAC_PROFILE = 2;
    private static final int AUDIO_BITRATE = 128000;
    /**
     * Created from videoEncoder between configure and start; frames drawn to it are the encoder's
     * video input.
     */
    private final Surface inputSurface;
    private final MediaCodec.BufferInfo videoBufferInfo;
    private final MediaCodec.BufferInfo audioBufferInfo;
    private MediaMuxerWrapper muxer;
    private MediaCodec videoEncoder;
    private MediaCodec audioEncoder;
    /**
     * Both tracks stay null until their encoder reports an output format change.
     */
    private TrackIndex audioTrack;
    private TrackIndex videoTrack;

    public final Surface getInputSurface() {
        return this.inputSurface;
    }

    public final void feedAudio(byte[] data, long presentationTimeUs) {
        // Waits at most 1000 microseconds for a free input buffer; if none comes, data is dropped
        // and only logged.
        int inputBufIndex = audioEncoder.dequeueInputBuffer(1000);
        if (inputBufIndex >= 0) {
            ByteBuffer byteBuffer = audioEncoder.getInputBuffer(inputBufIndex);
            if (byteBuffer != null) {
                // data must fit in the buffer's capacity or put throws; it is queued from offset 0
                // with no flags.
                byteBuffer.clear();
                byteBuffer.put(data);
                audioEncoder.queueInputBuffer(inputBufIndex, 0, data.length, presentationTimeUs, 0);
            }
        } else {
            Log.e("NewVideoEncoderCore", "inputBufIndex bad in NewVideoEncoderCore: " + inputBufIndex);
        }
    }

    /**
     * inputTimeoutUs, 10000, is only the first output wait in drainAudio; outputTimeoutUs, 20, is
     * every later wait there and every wait in drainVideo.
     */
    private final int inputTimeoutUs;
    private final int outputTimeoutUs;

    /**
     * Timestamp of the last written audio sample; it starts at 0, so an audio sample stamped 0 is
     * never written.
     */
    private long lastPtsUs;

    /**
     * Each part is stopped in its own try so one failure does not skip the rest; exceptions are
     * swallowed and a field stays set if its stop fails.
     */
    public final void release() {
        if (this.muxer != null) {
            try {
                muxer.stop();
                muxer = null;
            } catch (Exception e) {
            }
        }

        if (this.videoEncoder != null) {
            try {
                videoEncoder.stop();

                videoEncoder.release();
                videoEncoder = null;
            } catch (Exception e) {
            }
        }

        if (this.audioEncoder != null) {
            try {
                audioEncoder.stop();

                audioEncoder.release();
                audioEncoder = null;
            } catch (Exception e) {
            }
        }
    }

    public VideoEncoderCore(int width, int height, int bitRate, int orientation, int previewRotation, String outputFile) throws IOException {
        inputTimeoutUs = 10000;
        outputTimeoutUs = 20;
        lastPtsUs = 0L;
        this.videoBufferInfo = new MediaCodec.BufferInfo();
        this.audioBufferInfo = new MediaCodec.BufferInfo();
        int frameInterval = 5;

        MediaFormat format = MediaFormat.createVideoFormat("video/avc", width, height);
        // COLOR_FormatSurface: frames come from the input surface
        format.setInteger("color-format", MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
        format.setInteger("bitrate", bitRate);
        format.setInteger("frame-rate", FRAMES_PER_SECOND);
        format.setInteger("width", width);
        format.setInteger("height", height);
        format.setInteger("i-frame-interval", frameInterval);
        this.videoEncoder = MediaCodec.createEncoderByType("video/avc");
        // createInputSurface must come after configure and before start.
        videoEncoder.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        this.inputSurface = videoEncoder.createInputSurface();
        videoEncoder.start();

        MediaFormat audioFormat = MediaFormat.createAudioFormat("audio/mp4a-latm", AUDIO_FREQUENCY, RECORDER_CHANNELS);
        audioFormat.setInteger("aac-profile", AUDIO_AAC_PROFILE);
        audioFormat.setInteger("bitrate", AUDIO_BITRATE);
        audioFormat.setInteger("channel-count", RECORDER_CHANNELS);
        this.audioEncoder = MediaCodec.createEncoderByType("audio/mp4a-latm");
        audioEncoder.configure(audioFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        audioEncoder.start();


        // The muxer is created but not started here; drainVideo starts it.
        this.muxer = new MediaMuxerWrapper(outputFile);
        this.muxer.setOrientationHint(orientation);
        this.videoTrack = null;
        this.audioTrack = null;
    }

    public final void drainAudio(boolean endOfStream) {
        // With endOfStream true the audio encoder is not drained at all.
        if (endOfStream) {
            return;
        }

        // the first dequeue waits longer than the following ones
        int timeoutUs = inputTimeoutUs;
        int outputBufferIndex;
        while (true) {
            try {
                outputBufferIndex = audioEncoder.dequeueOutputBuffer(audioBufferInfo, timeoutUs);
            } catch (Exception e) {
                return;
            }
            // After the first dequeue the wait drops from 10000 to 20 microseconds, so the loop
            // ends soon after the encoder runs dry.
            timeoutUs = outputTimeoutUs;

            if (outputBufferIndex == MediaCodec.INFO_TRY_AGAIN_LATER) {
                return;
            }

            if (outputBufferIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                // A format change after the muxer started cannot add a track and is treated as
                // fatal.
                if (muxer.isStarted()) {
                    throw new RuntimeException("format changed twice");
                }

                MediaFormat newFormat = audioEncoder.getOutputFormat();
                this.audioTrack = muxer.addTrack(newFormat);
            } else {
                if (outputBufferIndex < 0) {
                    return;
                }

                ByteBuffer encoderOutputBuffer = audioEncoder.getOutputBuffer(outputBufferIndex);
                if (encoderOutputBuffer == null) {
                    throw new RuntimeException("encoderOutputBuffer " + outputBufferIndex + " was null");
                }

                // codec config data is not written as a sample
                if ((audioBufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                    audioBufferInfo.size = 0;
                }

                // A sample is written only if it has data, the muxer is started and its time is
                // later than lastPtsUs; with lastPtsUs 23219, a buffer at 23219 is released and
                // one at 46439 is written and becomes the new lastPtsUs.
                if (audioBufferInfo.size != 0 && lastPtsUs < audioBufferInfo.presentationTimeUs) {
                    if (muxer.isStarted()) {
                        encoderOutputBuffer.position(audioBufferInfo.offset);
                        encoderOutputBuffer.limit(audioBufferInfo.offset + audioBufferInfo.size);
                        if (audioBufferInfo.presentationTimeUs > lastPtsUs) {
                            // The codec and buffer index go to the wrapper with the data instead
                            // of the buffer being released here.
                            muxer.writeSampleData(audioTrack, encoderOutputBuffer, audioBufferInfo, audioEncoder, outputBufferIndex);
                            lastPtsUs = audioBufferInfo.presentationTimeUs;
                        } else {
                            audioEncoder.releaseOutputBuffer(outputBufferIndex, false);
                        }
                    } else {
                        // Audio produced before drainVideo starts the muxer is discarded.
                        audioEncoder.releaseOutputBuffer(outputBufferIndex, false);
                    }
                } else {
                    audioEncoder.releaseOutputBuffer(outputBufferIndex, false);
                }

                if ((audioBufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                    return;
                }
            }
        }
    }

    public final void drainVideo(boolean endOfStream) {
        int encoderStatus;
        // Ends the surface input so the encoder can flush and flag its last buffer; failures are
        // ignored.
        if (endOfStream) {
            try {
                videoEncoder.signalEndOfInputStream();
            } catch (Exception e) {
            }
        }
        while (true) {
            try {
                encoderStatus = videoEncoder.dequeueOutputBuffer(videoBufferInfo, outputTimeoutUs);
            } catch (Exception e) {
                return;
            }
            // INFO_TRY_AGAIN_LATER: keep waiting only while finishing the stream
            if (encoderStatus == MediaCodec.INFO_TRY_AGAIN_LATER) {
                if (!endOfStream) {
                    return;
                }
            } else if (encoderStatus == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                if (muxer.isStarted()) {
                    throw new RuntimeException("format changed twice");
                }
                MediaFormat newFormat = videoEncoder.getOutputFormat();
                videoTrack = muxer.addTrack(newFormat);
            } else if (encoderStatus >= 0) {
                ByteBuffer encoderOutputBuffer = videoEncoder.getOutputBuffer(encoderStatus);

                if (encoderOutputBuffer == null) {
                    throw new RuntimeException("encoderOutputBuffer " + encoderStatus + " was null");
                }
                if ((videoBufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                    videoBufferInfo.size = 0;
                }
                // The first video output buffer starts the muxer, so any audio track must already
                // be added by then.
                if (!muxer.isStarted()) {
                    muxer.start();
                }
                // Empty buffers, including codec config data, are released rather than written.
                if (videoBufferInfo.size == 0 || !muxer.isStarted()) {
                    videoEncoder.releaseOutputBuffer(encoderStatus, false);
                } else {
                    muxer.writeSampleData(videoTrack, encoderOutputBuffer, videoBufferInfo, videoEncoder, encoderStatus);

                }
                // While finishing, this flagged last buffer is the only exit, taken after it has
                // been written or released.
                if ((videoBufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                    return;
                }
            }
        }
    }

    public static final Companion companion = new Companion();


    public static final class Companion {
        private Companion() {
        }
    }
}
