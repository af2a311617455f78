package media;

/**
 * A track that the muxer has added, by its index in the output file.
 */
public final class TrackIndex {
    public final int index;

    public TrackIndex(int index) {
        this.index = index;
    }
}
