/*
 * Lists the app's saved videos and lets the user play one or act on a selection: delete, save to
 * the gallery, share or rename. onCreateView inflates the layout, creates the VideoListAdapter
 * over the shared videos list and starts loadVideos. loadVideos reads the list on a worker thread,
 * then hands it to the adapter and hides the progress bar on the main thread. Selection state is
 * split between the fragment's selectionMode and selectAll flags and the adapter's check and
 * selection modes, which setSelectionMode and setSelectAll change together. For users who are not
 * subscribed, each bulk action opens a purchase prompt instead when more than one item is
 * selected.
 */
package com.tortetor.videolibrary

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.InputType
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.AdapterView
import android.widget.EditText
import android.widget.ListView
import android.widget.ProgressBar
import androidx.appcompat.widget.AppCompatButton
import androidx.fragment.app.Fragment
import com.tortetor.billing.PurchasePopupActivity
import com.tortetor.utils.TorteTor
import com.tortetor.utils.VideoItem
import java.io.File
import java.io.IOException
import java.util.concurrent.Executor
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import resources.AnimationIds
import app.resources.ids.LayoutIds
import app.resources.ids.ViewIds
import app.videolist.VideoListAdapter

class LibraryFragment : Fragment() {
    /**
     * Shared by the background load, which replaces the whole list, and the UI handlers, which
     * read each item's isSelected flag and file.
     */
    private var videos: ArrayList<VideoItem> = ArrayList()
    /**
     * Created in onCreateView; most handlers dereference it with !! and so assume the view has
     * already been created.
     */
    private var adapter: VideoListAdapter? = null
    private var listView: ListView? = null
    private var progressBar: ProgressBar? = null
    private var actionBar: View? = null
    private var selectModeButton: AppCompatButton? = null
    private var deleteButton: AppCompatButton? = null
    private var saveButton: AppCompatButton? = null
    private var shareButton: AppCompatButton? = null
    private var renameButton: AppCompatButton? = null
    /**
     * Read by setSelectionMode, which clears it before changing mode; it is set only through
     * setSelectAll.
     */
    private var selectAll = false

    fun isSelectAll(): Boolean {
        return selectAll
    }

    private var selectionMode = false

    /**
     * loads the video list off the main thread, then shows it on the main thread.
     */
    private fun loadVideos() {
        // A new single-thread executor is created for each load, so repeated calls each run on
        // their own thread.
        val executor: Executor = Executors.newSingleThreadExecutor()
        val handler = Handler(Looper.getMainLooper())
        val context = this.context
        executor.execute {
            loadVideosInBackground(
                this,
                context
            )
            // Posted only after the list has been assigned, so the UI step sees the freshly read
            // items.
            handler.post { postVideosToUi(this) }
        }
    }

    private fun loadVideosInBackground(
        unusedHost: LibraryFragment,
        context: Context?
    ) {
        val items = TorteTor.getReadableVideosList(context)
        videos = items
    }

    private fun postVideosToUi(unusedHost: LibraryFragment) {
        try {
            val bar: ProgressBar? = progressBar
            // The progress bar reference is captured here and passed on to the UI step.
            requireActivity().runOnUiThread { showLoadedVideos(this, bar) }
        } catch (ignored: Exception) {
            // requireActivity() throws when the fragment is no longer attached
        }
    }

    private fun showLoadedVideos(
        unusedHost: LibraryFragment,
        bar: ProgressBar?
    ) {
        // Both values are asserted non-null, so this relies on onCreateView having set the adapter
        // and found the progress bar.
        adapter!!.setVideos(videos)
        bar!!.visibility = View.GONE
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view: View = inflater.inflate(LayoutIds.fragmentLibrary, container, false)
        // Each lookup is cast to a nullable type, so a view missing from the layout leaves its
        // field null and the ?. calls below skip it.
        progressBar = view.findViewById<View?>(ViewIds.progressBar) as ProgressBar?
        listView = view.findViewById<View?>(ViewIds.videoList) as ListView?
        actionBar = view.findViewById<View?>(ViewIds.actionBar)
        selectModeButton =
            view.findViewById<View?>(ViewIds.selectButton) as AppCompatButton?
        deleteButton =
            view.findViewById<View?>(ViewIds.deleteButton) as AppCompatButton?
        saveButton =
            view.findViewById<View?>(ViewIds.saveButton) as AppCompatButton?
        shareButton =
            view.findViewById<View?>(ViewIds.shareButton) as AppCompatButton?
        renameButton =
            view.findViewById<View?>(ViewIds.renameButton) as AppCompatButton?

        actionBar?.setVisibility(View.GONE)
        val listener = View.OnClickListener { v -> onDeleteClick(this, v) }
        val context = requireContext()
        // The adapter starts with the current, possibly empty, list; the loaded items replace it
        // when loadVideos finishes.
        adapter = VideoListAdapter(context, videos)
        listView?.setAdapter(adapter)
        listView?.setDividerHeight(0)
        deleteButton?.setOnClickListener(listener)
        saveButton?.setOnClickListener(
            View.OnClickListener { v -> onSaveClick(this, v) }
        )
        shareButton?.setOnClickListener(
            View.OnClickListener { v -> onShareClick(this, v) }
        )
        renameButton?.setOnClickListener(
            View.OnClickListener { v -> onRenameClick(this, v) }
        )
        selectModeButton?.setOnClickListener(
            View.OnClickListener { v -> onSelectModeClick(this, v) }
        )
        listView?.setOnItemClickListener(
            AdapterView.OnItemClickListener { parent, clickedView, position, id ->
                onItemClick(this, parent, clickedView, position, id)
            }
        )
        // Started last, after the adapter exists, because the UI step of the load calls into it.
        loadVideos()
        return view
    }

    /**
     * executes the library delete action on click.
     */
    private fun onDeleteClick(unusedHost: LibraryFragment, unusedView: View) {
        confirmDelete()
    }

    /**
     * executes save to camera roll on click.
     */
    private fun onSaveClick(unusedHost: LibraryFragment, unusedView: View) {
        saveToCameraRoll()
    }

    /**
     * executes share on click.
     */
    private fun onShareClick(unusedHost: LibraryFragment, unusedView: View) {
        shareSelected()
    }

    /**
     * executes rename on click.
     */
    private fun onRenameClick(unusedHost: LibraryFragment, unusedView: View) {
        renameSelected()
    }

    /**
     * executes select-mode toggle on click.
     */
    private fun onSelectModeClick(unusedHost: LibraryFragment, unusedView: View) {
        // The selection is cleared before the mode is flipped, so old checks are not carried into
        // the new mode.
        adapter!!.clearSelection()
        setSelectionMode(!selectionMode)
    }

    /**
     * Plays video in video player
     */
    private fun onItemClick(
        unusedHost: LibraryFragment,
        unusedParent: AdapterView<*>?,
        unusedClickedView: View,
        position: Int,
        unusedId: Long
    ) {
        val entries: List<VideoItem?> = adapter!!.videos
        // With an empty list there is nothing to play, whatever the position.
        if (entries.size == 0) {
            return
        }
        // While the adapter is in selection mode, a tap switches that mode off and returns instead
        // of starting playback.
        if (adapter!!.isSelectionMode()) {
            adapter!!.setSelectionMode(!adapter!!.isSelectionMode())
            return
        }
        val intent: Intent = Intent(context, PlaybackActivity::class.java)
        // The player receives the file's absolute path under the "path" extra.
        intent.putExtra("path", entries.get(position)!!.file.absolutePath)
        startActivity(intent)
        requireActivity().overridePendingTransition(
            AnimationIds.transition,
            AnimationIds.transition
        )
    }

    fun updateSelectAll() {
        // Works as a select-all toggle. In selection mode, if any video is unselected, everything
        // is selected; if all are already selected, selection mode ends. Outside selection mode it
        // enters selection mode with nothing selected. With three videos and two selected, the
        // loop finds the unselected one and selects all three.
        if (selectionMode) {
            for (v in videos) {
                if (!v.isSelected) {
                    setSelectionMode(true)
                    adapter!!.selectAll()
                    return
                }
            }
            setSelectionMode(false)
        } else {
            setSelectionMode(true)
            adapter!!.clearSelection()
        }
    }

    fun setSelectAll(selectAll: Boolean) {
        // Selection mode is left first when it is on; then the flag is stored and passed to the
        // adapter's selection mode.
        if (selectionMode) {
            setSelectionMode(!selectionMode)
        }
        this.selectAll = selectAll
        adapter!!.setSelectionMode(this.selectAll)
    }

    /**
     * activates or deactivates selection mode.
     */
    fun setSelectionMode(selectionMode: Boolean) {
        // Check mode follows the argument, and the action bar's visibility follows check mode.
        if (isSelectAll()) {
            // A pending select-all is cleared before the new mode is applied.
            setSelectAll(false)
        }
        this.selectionMode = selectionMode
        adapter!!.setCheckMode(selectionMode)
        actionBar!!.visibility = if (adapter!!.isCheckMode())
            View.VISIBLE
        else
            View.GONE
    }

    /**
     * asks for confirmation before deleting selected files.
     */
    fun confirmDelete() {
        // Bulk gate: an unsubscribed user with two or more selected items gets the premium prompt,
        // whose confirm action opens the purchase screen. With one or zero selected, the delete
        // dialog still appears.
        if (!TorteTor.isSubscribed()) {
            if (adapter!!.countSelected() > 1) {
                TorteTor.showConfirmDialog(requireContext(), "BulkEditingPremiumMessage",
                    Runnable { openPurchaseForDelete(this) })
                return
            }
        }
        val builder = AlertDialog.Builder(context)
        // The dialog cannot be dismissed by back or outside taps, only by yes or no; "no" has no
        // listener and just closes the dialog.
        builder.setCancelable(false)
        builder.setTitle(
            TorteTor.getLocalizedString(
                requireContext(),
                "DeleteSelectedFiles?"
            )
        )
        builder.setMessage(TorteTor.getLocalizedString(context, "ActionCannotBeUndone"))
        builder.setPositiveButton(
            TorteTor.getLocalizedString(context, "yes"),
            DialogInterface.OnClickListener { di, i -> deleteSelected(this, di, i) }
        )
        builder.setNegativeButton(
            TorteTor.getLocalizedString(
                context,
                "no"
            ), null as DialogInterface.OnClickListener?
        )
        builder.create().show()
    }

    private fun openPurchaseForDelete(unusedHost: LibraryFragment) {
        val gotoPopup = Intent(requireContext(), PurchasePopupActivity::class.java)
        // The purchase popup receives "isDark" set to true.
        gotoPopup.putExtra("isDark", true)
        startActivity(gotoPopup)
    }

    private fun deleteSelected(
        unusedHost: LibraryFragment,
        unusedDialog: DialogInterface,
        unusedWhich: Int
    ) {
        for (v in videos) {
            if (v.isSelected) {
                // Each selected file is deleted, and its entry, keyed by path, is removed from the
                // shared image cache.
                v.file.delete()
                TorteTor.getInstance().imageCache.remove(v.path)
            }
        }
        // The list is then read again in the background, and selection mode is flipped.
        loadVideos()
        setSelectionMode(!selectionMode)
    }

    /**
     * opens rename flow with a bulk-editing gate.
     */
    private fun renameSelected() {
        if (!TorteTor.isSubscribed()) {
            if (adapter!!.countSelected() > 1) {
                TorteTor.showConfirmDialog(requireContext(), "BulkEditingPremiumMessage",
                    Runnable { openPurchaseForRename(this) })
                return
            }
        }
        showRenameDialog()
    }

    private fun showRenameDialog() {
        val context: Context = requireContext()
        var name = ""
        var selectedCount = 0
        for (video in videos) {
            if (video.isSelected) {
                // The name shown for editing comes from the last selected video, with every ".mp4"
                // occurrence removed; for example, clip.mp4 gives clip.
                name = video.name.replace(".mp4", "")
                selectedCount++
            }
        }
        // No dialog is shown when nothing is selected.
        if (selectedCount == 0) {
            return
        }

        val alert = AlertDialog.Builder(context)
        val editText = EditText(context)
        editText.setText(name)
        editText.setInputType(InputType.TYPE_CLASS_TEXT)
        // Places the cursor at the end of the prefilled name.
        editText.setSelection(editText.getText().length)
        editText.setId(ViewIds.renameInput)
        alert.setView(editText)

        alert.setPositiveButton("OK", DialogInterface.OnClickListener { di, which ->
            applyRename(
                editText, selectedCount,
                this, context, di, which
            )
        })
        alert.setNegativeButton("Cancel", DialogInterface.OnClickListener { di, which ->
            onRenameCancel(
                context,
                this,
                di,
                which
            )
        })

        alert.show()
        editText.requestFocus()
        val inputManager = context
            .getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        // The keyboard is requested right after the dialog is shown, so the user can type at once.
        inputManager.showSoftInput(editText, 0)
    }

    private fun onRenameCancel(context: Context, unusedHost: LibraryFragment, dialog: DialogInterface, unusedWhich: Int) {
        val inputManager = context
            .getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager

        val view = this.view
        // Hides the keyboard using the window token of the fragment's view, then cancels the
        // dialog.
        inputManager.hideSoftInputFromWindow(view?.getWindowToken(), 0)
        dialog.cancel()
    }
    private fun openPurchaseForRename(unusedHost: LibraryFragment) {
        val gotoPopup = Intent(requireContext(), PurchasePopupActivity::class.java)
        gotoPopup.putExtra("isDark", true)
        startActivity(gotoPopup)
    }

    private fun applyRename(
        input: EditText,
        selectedCount: Int,
        unusedHost: LibraryFragment,
        context: Context,
        unusedDialog: DialogInterface,
        unusedWhich: Int
    ) {
        val newName = input.getText().toString().replace(".mp4", "")
        // i counts down from the number selected. With the name trip and three selected videos,
        // the files become trip_3of3.mp4, trip_2of3.mp4 and trip_1of3.mp4 in list order.
        var i = selectedCount
        for (video in videos) {
            if (video.isSelected) {
                var renamedTo = newName + ".mp4"
                // more than one item selected
                if (selectedCount > 1) {
                    renamedTo = newName + "_" + i + "of" + selectedCount + ".mp4"
                }

                // The target path is built by replacing the old file name inside the current path
                // with the new one.
                var newFile = File(video.path.replace(video.name, renamedTo))
                // append a counter while another file with that name already exists
                var n = 0
                // On a clash the counter replaces the previous one: clip.mp4 becomes clip_0.mp4,
                // then clip_1.mp4, and so on until no other file with that name exists.
                while (newFile.exists() && newFile != video.file) {
                    if (n == 0) {
                        newFile = File(newFile.absolutePath.replace(".mp4", "_0.mp4"))
                        renamedTo = renamedTo.replace(".mp4", "_0.mp4")
                    } else {
                        newFile = File(
                            newFile.absolutePath.replace("_" + (n - 1) + ".mp4", "_" + n + ".mp4")
                        )
                        renamedTo = renamedTo.replace(
                            "_" + (n - 1) + ".mp4", "_" + n + ".mp4")
                    }
                    n++
                }
                // Only an existing file is renamed, and its cached image is dropped first. The
                // item's path, name and file are updated only if renameTo reports success, so a
                // failed rename leaves the item as it was.
                if (video.file.exists()) {
                    TorteTor.getInstance().imageCache.remove(video.path)
                    if (video.file.renameTo(newFile)) {
                        video.path = (newFile.absolutePath)
                        video.name = (renamedTo)
                        video.file = (newFile)
                    }
                }
                i--
            }
        }

        // The adapter gets the same list back and is told to redraw; then the keyboard is hidden.
        adapter!!.setVideos(videos)
        adapter!!.notifyDataSetChanged()
        val inputManager = context
            .getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager

        val view = this.view
        inputManager.hideSoftInputFromWindow(view?.getWindowToken(), 0)
    }

    /**
     * saves selected videos to camera roll.
     */
    private fun saveToCameraRoll() {
        if (!TorteTor.isSubscribed()) {
            if (adapter!!.countSelected() > 1) {
                TorteTor.showConfirmDialog(requireContext(), "BulkEditingPremiumMessage",
                    Runnable { openPurchaseForSave(this) })
                return
            }
        }
        val context: Context = requireContext()
        // The save runs on a one-off background thread; calling shutdown right after submitting
        // still lets the queued task finish, and then the executor's thread ends.
        val executor: ScheduledExecutorService = Executors.newSingleThreadScheduledExecutor()
        executor.execute {
            saveSelectedToGallery(
                this,
                context
            )
        }
        executor.shutdown()
    }

    private fun openPurchaseForSave(unusedHost: LibraryFragment) {
        val gotoPopup = Intent(requireContext(), PurchasePopupActivity::class.java)
        gotoPopup.putExtra("isDark", true)
        startActivity(gotoPopup)
    }

    private fun saveSelectedToGallery(
        unusedHost: LibraryFragment,
        context: Context
    ) {
        // Runs on a background executor, as it does file IO
        var savingFailed = 0
        // Each IOException from exportToGallery is counted instead of stopping the loop, so the
        // remaining selected videos are still exported.
        for (v in videos) {
            if (v.isSelected) {
                try {
                    TorteTor.exportToGallery(context, v.path)
                } catch (e: IOException) {
                    savingFailed++
                }
            }
        }
        if (savingFailed > 0) {
            // The count replaces every "%" in the localized message; with two failures, "%"
            // becomes "2".
            val text =
                TorteTor.getLocalizedString(
                    context,
                    "SomeFilesNotSaved"
                )!!.replace("%", "" + savingFailed)
            // The alert needs an Activity, so the context is cast to one.
            TorteTor.showAlert(context as Activity, text)
        } else {
            // On full success, "SavedToCameraRoll" is passed to showAlert as it stands, unlike the
            // failure text, which is looked up first.
            TorteTor.showAlert(context as Activity, "SavedToCameraRoll")
        }
    }

    /**
     * shares selected videos.
     */
    private fun shareSelected() {
        if (!TorteTor.isSubscribed()) {
            if (adapter!!.countSelected() > 1) {
                TorteTor.showConfirmDialog(requireContext(), "BulkEditingPremiumMessage",
                    Runnable { openPurchaseForShare(this) })
                return
            }
        }
        val context: Context = requireContext()
        // Collects the paths of the selected videos in list order and hands them to shareVideos in
        // one call.
        val videoPaths: ArrayList<String> = ArrayList()
        for (v in videos) {
            if (v.isSelected) {
                videoPaths.add(v.path)
            }
        }
        TorteTor.shareVideos(context, videoPaths)
    }

    private fun openPurchaseForShare(unusedHost: LibraryFragment) {
        val gotoPopup = Intent(requireContext(), PurchasePopupActivity::class.java)
        gotoPopup.putExtra("isDark", true)
        startActivity(gotoPopup)
    }
}
