package com.tortetor.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.net.Uri;

import java.io.File;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** One recorded video, as the library lists it. */
public class VideoItem {
    public interface ThumbnailListener {
        void failed();

        void loaded(Bitmap bitmap);
    }

    private static final ExecutorService thumbnailExecutor = Executors.newSingleThreadExecutor();

    public File file;
    public String path;
    /** The file's name, ".mp4" included. */
    public String name;
    /** When the file was last written, in ms since 1970. */
    public long date;
    public boolean selected;
    /** Set once its row has deleted the file. */
    public boolean deleted;

    public VideoItem(File file) {
        this.file = file;
        path = file.getAbsolutePath();
        name = file.getName();
        date = file.lastModified();
    }

    public boolean isSelected() {
        return selected;
    }

    /**
     * Takes the video's first frame from the file, off the main thread; the listener hears on that
     * thread, failed() when the file gives no frame.
     */
    public void loadThumbnail(Context context, ThumbnailListener listener) {
        Uri video = Uri.fromFile(file);
        thumbnailExecutor.execute(() -> {
            Bitmap frame = null;
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            try {
                retriever.setDataSource(context, video);
                frame = retriever.getFrameAtTime(0);
                retriever.release();
            } catch (Exception e) {
                // not a video that gives a frame
            }
            if (frame == null) {
                listener.failed();
            } else {
                listener.loaded(frame);
            }
        });
    }
}
