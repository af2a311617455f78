package video.encoder;

/**
 * Operations of an audio/video encoder: draining its codecs, feeding audio and stopping.
 */
public abstract class EncoderListener {

    public abstract void drainAudio(boolean endOfStream);

    public abstract void drainVideo(boolean endOfStream);

    /**
     * presentationTimeUs is in microseconds, matching the MediaCodec time unit.
     */
    public abstract void feedAudio(byte[] data, long presentationTimeUs);
    public abstract void stop();
}
