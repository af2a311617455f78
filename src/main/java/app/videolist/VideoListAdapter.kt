/*
 * Backs a list view of video files. Each row shows the file name, date and thumbnail, and has
 * actions to play, share, save to gallery, rename, delete or toggle a check mark. The adapter
 * keeps one mutable `videos` list, which `setVideos` refills and the row actions edit in place.
 * Two flags pick the row layout: `selectionMode` shows only delete, and `checkMode` shows a check
 * toggle that flips each item's `selected` flag. Thumbnails come from the shared TorteTor image
 * cache or are loaded through VideoItem, and each row's image view is tagged with its path. The
 * context is held weakly but dereferenced with `!!`, so the adapter must not outlive it.
 */
package app.videolist

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.text.InputType
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.BaseAdapter
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.content.res.AppCompatResources
import app.R
import com.tortetor.ui.SquareButton
import com.tortetor.utils.TorteTor
import com.tortetor.utils.VideoItem
import com.tortetor.videolibrary.PlaybackActivity
import java.io.File
import java.io.IOException
import java.lang.ref.WeakReference
import java.text.SimpleDateFormat
import java.util.Date
import java.util.concurrent.Executors

class VideoListAdapter : BaseAdapter {
    /**
     * Several paths call `contextRef.get()!!` or cast the context to Activity, so the context must
     * still be alive and must be an Activity while rows are bound or clicked.
     */
    val contextRef: WeakReference<Context>
    /**
     * The constructor stores the caller's list reference, not a copy, so outside changes to that
     * list show up here; `setVideos` later refills this same instance.
     */
    val videos: ArrayList<VideoItem>
    private var inflater: LayoutInflater? = null

    /**
     * Stays false until `setVideos` is called, which separates "not loaded yet" (no rows) from
     * "loaded but empty" (one placeholder row).
     */
    private var listLoaded = false
    /**
     * `getView` tests this before `checkMode`, so if both flags are true the selection layout
     * wins.
     */
    private var selectionMode = false
    private var checkMode = false

    constructor(context: Context, list: ArrayList<VideoItem>?) {
        contextRef = WeakReference<Context>(context)
        videos = list ?: ArrayList()
        inflater = LayoutInflater.from(context)
    }

    /**
     * A null `list` throws at `list!!`. The list is cleared before copying, and observers are
     * notified once at the end.
     */
    fun setVideos(list: ArrayList<VideoItem>?) {
        listLoaded = true
        videos.clear()
        videos.addAll(list!!)
        notifyDataSetChanged()
    }

    fun setSelectionMode(mode: Boolean) {
        selectionMode = mode
        notifyDataSetChanged()
    }

    fun isSelectionMode(): Boolean = selectionMode

    fun setCheckMode(mode: Boolean) {
        checkMode = mode
        notifyDataSetChanged()
    }

    fun isCheckMode(): Boolean = checkMode

    fun clearSelection() {
        for (video in videos) {
            video.selected = false
        }
        notifyDataSetChanged()
    }

    fun selectAll() {
        for (video in videos) {
            video.selected = true
        }
        notifyDataSetChanged()
    }

    fun countSelected(): Int {
        var count = 0
        for (video in videos) {
            if (video.selected) count++
        }
        return count
    }

    override fun getCount(): Int {
        // For example: not loaded and empty gives 0 rows; loaded and empty gives 1 (the
        // `empty_row` placeholder); 3 videos give 3.
        if (videos.size == 0) return if (listLoaded) 1 else 0
        return videos.size
    }

    override fun getItem(position: Int): Any? {
        // For the placeholder, for an unloaded list or for an out-of-range position, this returns
        // the Int 0 rather than a VideoItem, so callers must check the type.
        if (!listLoaded || videos.size == 0 || position >= videos.size) return 0
        return videos[position]
    }

    override fun getItemId(position: Int): Long {
        // The id is just the position, so ids shift whenever an item before it is removed.
        return position.toLong()
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        var rowView = convertView

        if (videos.size == 0) {
            // While the list is empty, every call inflates a fresh placeholder and never reuses
            // `convertView`.
            return inflater!!.inflate(R.layout.empty_row, null)
        }

        // The empty_row placeholder can come back as convertView once videos are set; it has no row views.
        if (rowView?.findViewById<View>(R.id.FileNameLabel) == null) {
            rowView = inflater!!.inflate(R.layout.video_row, null)
            rowView!!.setDuplicateParentStateEnabled(true)
            rowView.clipToOutline = false
        }
        val view = rowView!!
        val nameLabel = view.findViewById<TextView>(R.id.FileNameLabel)
        val dateLabel = view.findViewById<TextView>(R.id.dateLabel)
        val icon = view.findViewById<ImageView>(R.id.PreviewIcon)
        val shareButton = view.findViewById<SquareButton>(R.id.ShareButton)
        val saveButton = view.findViewById<SquareButton>(R.id.SaveButton)
        val renameButton = view.findViewById<SquareButton>(R.id.renameButton)
        val deleteButton = view.findViewById<SquareButton>(R.id.deleteButton)
        val checkButton = view.findViewById<ImageButton>(R.id.checkButton)

        // This removes every ".mp4" in the name, so "clip.mp4" shows as "clip".
        nameLabel.text = videos[position].file.name.replace(".mp4", "")

        val formatter = SimpleDateFormat("E, dd MMM yyyy, hh:mm aa")
        // `date` is read as epoch milliseconds. The pattern is formatted in the default locale,
        // with a 12-hour clock and AM/PM.
        dateLabel.text = formatter.format((Date(videos[position].date)))

        loadPreview(icon, position)

        // Recycled rows may still be dimmed from an unchecked item in check mode, so alpha is
        // reset before the mode is applied.
        nameLabel.alpha = 1.0f
        dateLabel.alpha = 1.0f
        icon.alpha = 1.0f
        if (selectionMode) {
            deleteButton.visibility = View.VISIBLE
            renameButton.visibility = View.GONE
            shareButton.visibility = View.GONE
            saveButton.visibility = View.GONE
            checkButton.visibility = View.GONE
        } else if (checkMode) {
            deleteButton.visibility = View.GONE
            renameButton.visibility = View.GONE
            shareButton.visibility = View.GONE
            saveButton.visibility = View.GONE
            checkButton.visibility = View.VISIBLE
            if (videos[position].selected) {
                checkButton.setImageDrawable(
                    AppCompatResources.getDrawable(
                        contextRef.get()!!,
                        R.drawable.checked
                    )
                )
            } else {
                checkButton.setImageDrawable(
                    AppCompatResources.getDrawable(
                        contextRef.get()!!,
                        R.drawable.unchecked
                    )
                )
                nameLabel.alpha = 0.3f
                dateLabel.alpha = 0.3f
                icon.alpha = 0.3f
            }
        } else {
            deleteButton.visibility = View.GONE
            renameButton.visibility = View.VISIBLE
            shareButton.visibility = View.VISIBLE
            saveButton.visibility = View.VISIBLE
            checkButton.visibility = View.GONE
        }

        val path = videos[position].path

        // In selection mode, tapping the name or date only leaves selection mode. Otherwise it
        // plays the file at the position this row was bound to.
        val onPlay = View.OnClickListener {
            if (selectionMode) {
                setSelectionMode(false)
                return@OnClickListener
            }
            val intent = Intent(contextRef.get(), PlaybackActivity::class.java)
            intent.putExtra("path", videos[position].file.absolutePath)
            contextRef.get()!!.startActivity(intent)
        }

        nameLabel.isClickable = true
        nameLabel.setOnClickListener(onPlay)

        dateLabel.isClickable = true
        dateLabel.setOnClickListener(onPlay)

        icon.isClickable = true
        shareButton.setOnClickListener { share(path) }

        // The index is looked up once by path at bind time and captured by the handlers below. A
        // value of -1 means the path is no longer in the list.
        val index = indexOfPath(path)

        checkButton.setOnClickListener {
            // Flipping `selected` and notifying makes the row rebind, which swaps the
            // checked/unchecked image and the dimming.
            videos[index].selected = !videos[index].selected
            notifyDataSetChanged()
        }

        icon.setOnClickListener {
            // Unlike `onPlay`, the icon starts playback in selection mode too; only check mode
            // turns it into a toggle.
            if (!checkMode) {
                val intent = Intent(contextRef.get(), PlaybackActivity::class.java)
                intent.putExtra("path", videos[index].file.absolutePath)
                contextRef.get()!!.startActivity(intent)
            } else {
                videos[index].selected = !videos[index].selected
                notifyDataSetChanged()
            }
        }
        saveButton.setOnClickListener { clickedView ->
            if (index < 0) return@setOnClickListener
            // The worker thread only posts a Runnable back to the UI thread, so the export and the
            // alerts run on the UI thread. `shutdown` lets the queued task finish before the
            // thread ends.
            val executor = Executors.newSingleThreadScheduledExecutor()
            executor.execute {
                val activity = clickedView.context
                if (activity != null) {
                    (activity as Activity).runOnUiThread(Runnable {
                        val context = activity as Context
                        try {
                            TorteTor.exportToGallery(context, videos[index].path)
                            TorteTor.showAlert(context, "SavedToCameraRoll")
                        } catch (e: IOException) {
                            // An IOException whose text contains "ENOSPC" gets the out-of-space
                            // alert. Any other IOException or Exception gets the generic failure
                            // alert.
                            if (e.toString().contains("ENOSPC"))
                                TorteTor.showAlert(context, "OutOfSpaceError")
                            else TorteTor.showAlert(context, "SaveFailed")
                        } catch (e: Exception) {
                            TorteTor.showAlert(context, "SaveFailed")
                        }
                    })
                }
            }
            executor.shutdown()
        }
        renameButton.setOnClickListener {
            if (index < 0) return@setOnClickListener
            // `old` is the file at the path captured when the row was bound, and the clash loop
            // below compares against it.
            val old = File(path)

            val builder: AlertDialog.Builder = AlertDialog.Builder(contextRef.get())
            val input = EditText(contextRef.get())
            // The stored name is pre-filled without ".mp4", and the cursor is placed at its end.
            input.setText(videos[index].name.replace(".mp4", ""))
            input.inputType = InputType.TYPE_CLASS_TEXT
            input.setSelection(input.text.length)
            input.id = R.id.renameInput
            builder.setView(input)
            builder.setPositiveButton(
                "OK"
            ) { dialog, which ->
                val currentIndex = indexOfPath(path)
                if (currentIndex < 0) return@setPositiveButton
                // The extension is normalized: typing "clip" or "clip.mp4" both give "clip.mp4".
                var newName = input.text.toString().replace(".mp4", "") + ".mp4"
                // The target is the current path with the stored name swapped for the new one, so
                // the file stays in the same directory.
                var target = File(videos[currentIndex].path.replace(videos[currentIndex].name, newName))
                // Append _0, _1, ... until the target name is free; the video's own file is no clash.
                var i = 0
                // For example, if "a.mp4" exists, the loop tries "a_0.mp4" next; if that also
                // exists, it replaces "_0.mp4" with "_1.mp4", and so on. It stops early if the
                // target is the file itself.
                while (target.exists() && target != old) {
                    if (i == 0) {
                        target = File(target.absolutePath.replace(".mp4", "_$i.mp4"))
                        newName = newName.replace(".mp4", "_$i.mp4")
                    } else {
                        target = File(
                            target.absolutePath.replace(
                                "_" + (i - 1) + ".mp4",
                                "_$i.mp4"
                            )
                        )
                        newName = newName.replace("_" + (i - 1) + ".mp4", "_$i.mp4")
                    }
                    i++
                }
                // The cached thumbnail for the old path is dropped first. The item's path, name
                // and file change only if `renameTo` succeeds; on failure nothing else changes.
                if (old.exists()) {
                    val cache = TorteTor.getInstance().imageCache
                    cache.remove(videos[currentIndex].path)
                    if (old.renameTo(target)) {
                        nameLabel.text = newName.replace(".mp4", "")
                        videos[currentIndex].path = target.absolutePath
                        videos[currentIndex].name = newName
                        videos[currentIndex].file = target
                        videos[currentIndex].loadThumbnail(
                            contextRef.get(),
                            object : VideoItem.ThumbnailListener {
                                override fun failed() {}

                                override fun loaded(bitmap: Bitmap) {
                                    // Once the new thumbnail loads, the icon is set, the cache
                                    // entry for the new path is dropped, and the list is redrawn,
                                    // so `loadPreview` loads and caches it again under that path.
                                    val activity = contextRef.get() as Activity
                                    activity.runOnUiThread(Runnable {
                                        icon.setImageBitmap(bitmap)
                                        val cache = TorteTor.getInstance().imageCache
                                        cache.remove(videos[currentIndex].path)
                                        notifyDataSetChanged()
                                    })
                                }
                            }
                        )
                    }
                }
                // The keyboard opened for the dialog is hidden through the row's window token.
                val imm =
                    contextRef.get()!!.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                imm.hideSoftInputFromWindow(view.windowToken, 0)
            }
            builder.setNegativeButton(
                "Cancel"
            ) { dialog, which ->
                val imm =
                    contextRef.get()!!.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                imm.hideSoftInputFromWindow(view.windowToken, 0)
                dialog.cancel()
            }
            // The dialog is shown before focusing the input, because the keyboard can only be
            // requested for a view that is on screen.
            builder.show()
            input.requestFocus()
            val imm =
                contextRef.get()!!.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            imm.showSoftInput(input, 0)
        }
        deleteButton.setOnClickListener {
            if (index < 0) return@setOnClickListener
            val toDelete = File(path)
            // The list changes only if the file was really deleted; if `delete()` fails, the row
            // stays as it was.
            if (toDelete.delete()) {
                // The item is flagged as deleted before it is removed, so anything else holding
                // this item can see it is gone.
                videos[index].deleted = true
                val cache = TorteTor.getInstance().imageCache
                cache.remove(videos[index].path)
                videos.removeAt(index)
                notifyDataSetChanged()
            }
        }
        // Rows bound to an item flagged as deleted are hidden instead of drawn.
        if (videos[position].deleted) view.visibility = View.GONE
        return view
    }

    // MARK: - Preview

    private fun loadPreview(imageView: ImageView, position: Int) {
        // The old image is cleared first, so a recycled row never shows the previous video's
        // thumbnail while the new one loads.
        val activity = contextRef.get() as Activity
        activity.runOnUiThread(Runnable { clearPreview(imageView) })

        // Positions past the end, such as the placeholder row, get a cleared image and nothing
        // else.
        if (position >= videos.size) {
            return
        }
        // The row's view is tagged with its video, so a thumbnail that arrives after the row was
        // reused for another video is not shown there.
        val path = videos[position].path
        imageView.tag = path

        val cache = TorteTor.getInstance().imageCache
        // On a cache hit the bitmap is shown directly. On a miss it is loaded through VideoItem
        // and stored under `path` once it arrives.
        val image = cache.getBitmap(videos[position].path)
        if (image != null) {
            val activity = contextRef.get() as Activity
            activity.runOnUiThread(Runnable { showPreview(imageView, image) })
        } else {
            videos[position].loadThumbnail(
                contextRef.get(),
                object : VideoItem.ThumbnailListener {
                    override fun failed() {}

                    override fun loaded(bitmap: Bitmap) {
                        val activity = contextRef.get() as Activity
                        activity.runOnUiThread(Runnable {
                            // Only rows still tagged with this path take the bitmap, but it is
                            // cached either way. Errors while caching are ignored, so the view
                            // update still stands.
                            if (imageView.tag == path) imageView.setImageBitmap(bitmap)
                            try {
                                val cache = TorteTor.getInstance().imageCache
                                cache.putBitmap(path, bitmap)
                            } catch (exception: Exception) {
                            }
                        })
                    }
                }
            )
        }
    }

    private fun clearPreview(imageView: ImageView) {
        imageView.setImageBitmap(null)
    }

    private fun showPreview(imageView: ImageView, image: Bitmap?) {
        imageView.setImageBitmap(image)
    }

    /**
     * This is a linear scan that returns the first item whose path matches, or -1 when none does.
     */
    private fun indexOfPath(path: String): Int {
        for (i in videos.indices) {
            if (videos[i].path == path) return i
        }
        return -1
    }

    // MARK: - Share operation

    private fun share(path: String) {
        // Sharing is skipped if the path is no longer in the list, for example after a delete or
        // rename.
        val index = indexOfPath(path)
        if (index < 0) return
        TorteTor.shareVideo(contextRef.get(), path)
    }
}
