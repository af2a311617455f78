/*
 * Lets the user compose a new community post or edit an existing one. A post can hold text, up to
 * three edited photos, a link preview and a tagged location, and can be posted under an alias.
 * onCreate reads the intent extras, binds the views and registers result launchers for the photo
 * picker, the photo editor and the page search. Every change to the shared fields (photoFiles, the
 * link fields, location, videoPath) is followed by requestRefresh, which rebuilds all visibility
 * on the UI thread. submitPost sends a POST for a new post or a PATCH for an edited one.
 * onPostResponse then saves the post locally, uploads newly edited photos when needed and finishes
 * with RESULT_OK, while beginLoading and endLoading count outstanding work for the progress bar.
 */
package com.tortetor.community

import app.comments.Page
import app.comments.Post
import app.language.LanguageAdapter
import app.network.HttpRequest
import res.R
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import app.account.CipherHelper
import com.tortetor.authentication.LinkSubscriptionActivity
import com.tortetor.billing.PurchasePopupActivity
import com.tortetor.media.PhotoEditActivity
import com.tortetor.utils.TorteTor
import com.tortetor.utils.YouTubeLinks
import com.skydoves.balloon.ArrowOrientation
import com.skydoves.balloon.ArrowPositionRules
import com.skydoves.balloon.Balloon
import com.skydoves.balloon.BalloonAnimation
import android.app.AlertDialog
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.MediaStore
import android.text.Editable
import android.text.TextWatcher
import android.view.ContentInfo
import android.view.LayoutInflater
import android.view.OnReceiveContentListener
import android.view.View
import android.view.WindowManager
import android.webkit.URLUtil
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import org.json.JSONObject
import org.jsoup.Jsoup
import java.io.File
import java.io.FileInputStream
import java.net.URI
import java.net.URL
import java.net.URLEncoder
import java.util.ArrayList
import java.util.Random
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

class ShareExperienceActivity : AppCompatActivity() {

    private var backButton: ImageButton? = null
    private var locationButton: ImageButton? = null
    private var addPhotoButton: ImageButton? = null
    private var addVideoButton: ImageButton? = null
    private var addLinkButton: ImageButton? = null
    private var submitButton: ImageButton? = null
    /**
     * Left non-private, like previewImage and the link fields below, because the nested callback
     * classes at the end of the activity write to them.
     */
    var linkView: View? = null
    var previewImage: ImageView? = null
    private var linkTitleView: TextView? = null
    private var linkDescriptionView: TextView? = null
    private var linkDomainView: TextView? = null
    private var clearAllButton: ImageButton? = null
    /**
     * linkUrl being non-null is what every other method treats as "a link is attached":
     * requestRefresh shows the card, submitPost adds the link object and the add-button rules
     * change. The title, description, domain and image URL are filled by normalizeAndLoadLink, by
     * LinkTitleCallback, or copied from an edited post.
     */
    var linkUrl: String? = null
    var linkImageUrl: String? = null
    var linkTitle: String? = null
    var linkDescription: String? = null
    private var linkDomain: String? = null
    private var attachmentsContainer: View? = null
    private var videoPreview: View? = null
    private var firstPhotoContainer: View? = null
    private var secondPhotoContainer: View? = null
    private var thirdPhotoContainer: View? = null
    private var firstPhotoView: ImageView? = null
    private var secondPhotoView: ImageView? = null
    private var thirdPhotoView: ImageView? = null
    private var removeVideoButton: ImageButton? = null
    private var removeFirstPhotoButton: ImageButton? = null
    private var removeSecondPhotoButton: ImageButton? = null
    private var removeThirdPhotoButton: ImageButton? = null
    /**
     * True once the screen was opened with a photo path extra. The editor result handler closes
     * the whole screen when that first edit fails or is cancelled, and sets this back to false
     * after a successful edit.
     */
    private var photoLaunched: Boolean = false
    /**
     * When non-null, submitPost appends this path after the photos in the upload list and sends
     * has_video, and requestRefresh shows the video preview and hides the video and link buttons.
     */
    private var videoPath: String? = null
    private var locationContainer: View? = null
    private var locationNameView: TextView? = null
    private var clearLocationButton: ImageButton? = null
    /**
     * Page id of the tagged location. Null means untagged. An empty string means a page lookup is
     * still running: requestRefresh then shows the row, while onResume still counts the post as
     * untagged.
     */
    var location: String? = null
    var locationName: String? = null
    private var aliasId: String? = null
    /**
     * Starts as an empty string, so the alias label and post_as stay off unless the intent
     * supplies both an aliasId and a non-empty aliasName.
     */
    private var aliasName: String? = ""
    private var messageInput: EditText? = null
    private var progressBar: ProgressBar? = null
    var post: Post? = null
    /**
     * Set only by a successful photo editor result. Files are uploaded after submit only when this
     * is true, so photos reloaded from the image cache for an edited post are not sent again
     * unless a new photo was added.
     */
    private var pendingPhotoUpload: Boolean = false
    /**
     * Number of operations started with beginLoading and not yet ended. The progress bar hides
     * only when endLoading brings this back to zero.
     */
    private var loadingCount: Int = 0
    /**
     * Photo handed in by the launching intent. onResume opens it in the editor once and then
     * clears it, and the editor callbacks test it for null to tell that first edit has already
     * been launched.
     */
    private var photoUri: Uri? = null
    private var tooltip: Balloon? = null

    private var photoPickerLauncher: ActivityResultLauncher<Intent>? = null
    private var photoEditLauncher: ActivityResultLauncher<Intent>? = null
    private var pageSearchLauncher: ActivityResultLauncher<Intent>? = null

    /**
     * Raw URL waiting for a preview. The paste and typed-URL detectors only act while it is empty,
     * so only the first URL they find is picked up. The add-link dialog overwrites it directly.
     */
    private var inputUrl = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        supportActionBar?.hide()
        setContentView(R.layout.activity_share_experience)
        window.navigationBarColor = getColor(R.color.navigation_bar)

        // Passed in information
        try {
            // Each extra is read in its own try block: a missing extras bundle makes the non-null
            // assertion throw, and the catch leaves that field at its default. Page.fetch turns
            // the location id into its display name.
            location = intent.extras!!.getString("location")
            locationName = Page.fetch(location).name
        } catch (e: Exception) {}
        try {
            aliasId = intent.extras!!.getString("aliasId")
            aliasName = intent.extras!!.getString("aliasName")
        } catch (e: Exception) {}
        // The label needs both an alias id and a non-empty name. The "@" in the localized template
        // is replaced with the alias name.
        if (aliasId != null && aliasName != null && aliasName != "") {
            findViewById<View>(R.id.posting_as_label).visibility = View.VISIBLE
            findViewById<TextView>(R.id.posting_as_label).text = TorteTor.getLocalizedString(this, "PostingAs@").replace("@", aliasName!!)
        } else {
            findViewById<View>(R.id.posting_as_label).visibility = View.GONE
        }
        try {
            // When the extra is absent, Uri.parse gets null and throws, so photoLaunched stays
            // false and no editor is opened on resume.
            photoUri = Uri.parse(intent.extras!!.getString("photoAbsolutePath"))
            photoLaunched = true
        } catch (e: Exception) {}

        backButton = findViewById<ImageButton>(R.id.back_button)
        locationButton = findViewById<ImageButton>(R.id.location_button)
        addPhotoButton = findViewById<ImageButton>(R.id.add_photo_button)
        addVideoButton = findViewById<ImageButton>(R.id.add_video_button)
        addLinkButton = findViewById<ImageButton>(R.id.add_link_button)
        submitButton = findViewById<ImageButton>(R.id.submit_button)
        progressBar = findViewById<ProgressBar>(R.id.progress_bar)
        progressBar!!.visibility = View.GONE

        linkView = findViewById<View>(R.id.link_view)
        previewImage = findViewById<ImageView>(R.id.link_image)
        linkTitleView = findViewById<TextView>(R.id.link_title)
        linkDescriptionView = findViewById<TextView>(R.id.link_description)
        linkDomainView = findViewById<TextView>(R.id.link_domain)
        clearAllButton = findViewById<ImageButton>(R.id.clear_all_button)
        videoPreview = findViewById<View>(R.id.video_preview)
        firstPhotoContainer = findViewById<View>(R.id.photo_container_1)
        secondPhotoContainer = findViewById<View>(R.id.photo_container_2)
        thirdPhotoContainer = findViewById<View>(R.id.photo_container_3)
        firstPhotoView = findViewById<ImageView>(R.id.photo_1)
        secondPhotoView = findViewById<ImageView>(R.id.photo_2)
        thirdPhotoView = findViewById<ImageView>(R.id.photo_3)
        removeVideoButton = findViewById<ImageButton>(R.id.remove_video_button)
        removeFirstPhotoButton = findViewById<ImageButton>(R.id.remove_photo_button_1)
        removeSecondPhotoButton = findViewById<ImageButton>(R.id.remove_photo_button_2)
        removeThirdPhotoButton = findViewById<ImageButton>(R.id.remove_photo_button_3)
        locationContainer = findViewById<View>(R.id.location_container)
        locationNameView = findViewById<TextView>(R.id.location_name)
        clearLocationButton = findViewById<ImageButton>(R.id.clear_location_button)
        messageInput = findViewById<EditText>(R.id.message_input)
        // Focus is requested so the keyboard targets the message right away. The typed-URL watcher
        // below reads this same field.
        messageInput!!.hint = TorteTor.getLocalizedString(this@ShareExperienceActivity, "WriteSomething")
        messageInput!!.requestFocus()

        // OnReceiveContentListener exists only from Android 12 (API S), so older devices get link
        // detection only from the text watcher and the dialog.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // A single pasted link is loaded as a link preview
            messageInput!!.setOnReceiveContentListener(listOf("text/*").toTypedArray(), OnReceiveContentListener { view, payload ->
                if (view === messageInput && payload.source == ContentInfo.SOURCE_CLIPBOARD
                    && payload.clip.description.hasMimeType("text/*")) {
                    // Only a single-item clip is checked, and only while no URL is pending. The
                    // whole pasted text becomes inputUrl, so a paste of "read this https:..." is
                    // sent to normalizeAndLoadLink as one string.
                    if (payload.clip.itemCount == 1) {
                        if (inputUrl == "") {
                            val pastedText = payload.clip.getItemAt(0).text.toString()
                            if (pastedText.contains("http:") || pastedText.contains("https:")) {
                                inputUrl = pastedText
                                normalizeAndLoadLink()
                            }
                        }
                    }
                    // Returning the payload leaves the paste to the default handling, so the text
                    // still appears in the field while the preview loads.
                    return@OnReceiveContentListener payload
                }
                return@OnReceiveContentListener null
            })
        }

        messageInput!!.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

            override fun afterTextChanged(s: Editable?) {
                // When a whitespace follows a typed URL, load it as a link
                try {
                    // Fires when the last character is whitespace and no link or pending URL
                    // exists. The word before the trailing space is taken: for "see URL " the
                    // split gives ["see", "URL", ""] and index 1 picks "URL". Empty text makes
                    // last() throw, and a one-element split makes the index negative; both land in
                    // the empty catch.
                    if (s.toString().last().isWhitespace()) {
                        if (linkUrl == null || linkUrl!!.isEmpty()) {
                            if (inputUrl == null || inputUrl.isEmpty()) {
                                val words = s.toString().split(" ")
                                val url = words[words.size - 2]
                                // URLUtil.isValidUrl needs a known scheme prefix, so a typed bare
                                // domain without "http" is not picked up here.
                                if (URLUtil.isValidUrl(url)) {
                                    inputUrl = url

                                    normalizeAndLoadLink()
                                }
                            }
                        }
                    }
                } catch (e: Exception) {}
            }

        })
        attachmentsContainer = findViewById<View>(R.id.attachments_container)
        backButton!!.setOnClickListener(View.OnClickListener {
            finish()
        })
        removeVideoButton!!.setOnClickListener(View.OnClickListener { clearVideo() })
        removeFirstPhotoButton!!.setOnClickListener(View.OnClickListener { removePhoto(0) })
        removeSecondPhotoButton!!.setOnClickListener(View.OnClickListener { removePhoto(1) })
        removeThirdPhotoButton!!.setOnClickListener(View.OnClickListener { removePhoto(2) })
        clearAllButton!!.setOnClickListener(View.OnClickListener { clearAll() })
        clearLocationButton!!.setOnClickListener(View.OnClickListener { clearLocation() })
        addPhotoButton!!.setOnClickListener(View.OnClickListener { openPhotoPicker() })
        addVideoButton!!.setOnClickListener(View.OnClickListener {
            TorteTor.showAlert(this@ShareExperienceActivity, "AddVideosMessage")
        })
        // The video button is shown dimmed, and tapping it only shows an explanatory alert.
        addVideoButton!!.alpha = 0.25f
        addLinkButton!!.setOnClickListener(View.OnClickListener { showAddLinkDialog() })
        locationButton!!.setOnClickListener(View.OnClickListener {
            // Opening the search dismisses the location tooltip. The tooltip ignores outside
            // touches, so this is the call that removes it.
            this.tooltip?.dismiss()
            openPageSearch()
        })

        try {
            // When the "post_id" extra is missing or Post.fetch returns null, the elvis throw
            // jumps to the catch before the assignment, so post stays null and the screen stays in
            // create mode.
            this.post = Post.fetch(intent.extras!!.getString("post_id")) ?: throw RuntimeException()
            findViewById<TextView>(R.id.title_label).text = TorteTor.getLocalizedString(this@ShareExperienceActivity, "UpdatePost")
            if (this.post!!.text != null) {
                messageInput!!.setText(this.post!!.text)
            }
        } catch (e: Exception) {}

        try {
            if (this.post != null) {
                // Existing photos are copied from the image cache in order, under keys
                // "/post/<id>/photo/<n>" for n = 0, 1 and 2. A cache miss is skipped, so
                // photoFiles can end up shorter than totalPhotos and later photos move down a
                // slot.
                if (this.post!!.totalPhotos > 0) {
                    try {
                        val firstPhoto = TorteTor.getInstance().imageCache.getFile("/post/" + this.post!!.postId + "/photo/0")
                        photoFiles.add(firstPhoto)
                    } catch (e: Exception) {}
                    if (this.post!!.totalPhotos > 1) {
                        try {
                            val secondPhoto = TorteTor.getInstance().imageCache.getFile("/post/" + this.post!!.postId + "/photo/1")
                            photoFiles.add(secondPhoto)
                        } catch (e: Exception) {}
                    }
                    if (this.post!!.totalPhotos > 2) {
                        try {
                            val thirdPhoto = TorteTor.getInstance().imageCache.getFile("/post/" + this.post!!.postId + "/photo/2")
                            photoFiles.add(thirdPhoto)
                        } catch (e: Exception) {}
                    }

                }
                // Link fields are copied as stored on the post, so an edited post keeps its
                // preview without fetching the page again.
                if (this.post!!.link != null) {
                    linkUrl = this.post!!.link
                    linkTitle = this.post!!.linkTitle
                    linkDomain = this.post!!.linkDomain
                    linkDescription = this.post!!.linkDescription
                    linkImageUrl = this.post!!.linkImageUrl
                }
                if (this.post!!.location != null) {
                    location = this.post!!.location.pageId
                    locationName = if (this.post!!.location.name != null) this.post!!.location.name else ""
                }
                // An edited post whose location has an empty page id is treated as untagged.
                if (location == "") {
                    location = null
                }
            }
        } catch (e: Exception) {}

        // Shows the prefilled text, photos, link and location before any user action.
        requestRefresh()
        submitButton!!.setOnClickListener(View.OnClickListener { submitPost() })

        // A locked account gets the banned dialog and returns here, so the tooltip and the three
        // result launchers are never set up. The dialog's action closes the screen.
        if (TorteTor.isLocked()) {
            TorteTor.showTitledDialog(this@ShareExperienceActivity, null, "YourAccountIsBanned", Runnable { finish() })
            return
        }

        // Tooltip
        if (locationButton!!.getVisibility() == View.VISIBLE) {
            // Built only when the location button is visible. Text and spacing are given as HTML,
            // with non-breaking spaces for padding. Outside touches are ignored, so the tooltip
            // stays until the location button dismisses it or the lifecycle owner ends.
            tooltip = Balloon.Builder(this)
                .setArrowSize(10)
                .setArrowOrientation(ArrowOrientation.TOP)
                .setArrowPositionRules(ArrowPositionRules.ALIGN_ANCHOR)
                .setArrowPosition(0.5f)
                .setWidth(Int.MIN_VALUE)
                .setHeight(50)
                .setTextSize(14f)
                .setCornerRadius(10f)
                .setAlpha(1f)
                .setText("&nbsp;&nbsp;&nbsp;" + TorteTor.getLocalizedString(this, "TagALocation") + "&nbsp;&nbsp;&nbsp;")
                .setTextColor(
                    ContextCompat.getColor(
                        this,
                        R.color.tooltip_background
                    )
                )
                .setTextIsHtml(true)
                .setIconDrawable(null)
                .setBackgroundColor(
                    ContextCompat.getColor(
                        this,
                        R.color.tooltip_text
                    )
                )
                .setBalloonAnimation(BalloonAnimation.FADE)
                .setLifecycleOwner(this)
                .setDismissWhenTouchOutside(false)
                .setOnBalloonOutsideTouchListener { _, _ -> }
                .build()
        }

        // The editor returns the path of its output file under "file_path". The file is decoded
        // first as a check, and only then is it appended to photoFiles and marked for upload.
        photoEditLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            if (result.resultCode == RESULT_OK) {
                photoLaunched = false

                val data = result.data
                val value = data!!.extras!!.getString("file_path")
                val cropped: Bitmap = try {
                    BitmapFactory.decodeFile(value)
                } catch (e: Exception) {
                    // When this was the launch photo and its editor has already been opened,
                    // closing the error dialog ends the screen too, since there is nothing left to
                    // post.
                    TorteTor.showTitledDialog(this, null, TorteTor.getLocalizedString(this, "ThereWasAnError"), Runnable {
                        if (photoLaunched && photoUri == null) {
                            finish()
                        }
                    })
                    return@registerForActivityResult
                }

                pendingPhotoUpload = true
                photoFiles.add(File(value))
                requestRefresh()
            } else {
                TorteTor.getLocalizedString(this, "ThereWasAnError")
                result.resultCode
                // A cancelled or failed edit of the launch photo closes the screen. A cancelled
                // edit of a photo added later only returns to the form.
                if (photoLaunched && photoUri == null) {
                    finish()
                }
            }
        }

        // The picked image is not added directly. Its content Uri goes through the photo editor
        // first, and the editor's result is what adds the file.
        photoPickerLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            if (result.resultCode == RESULT_OK) {
                val data = result.data
                val url = data!!.data
                TorteTor.getLocalizedString(this, "ThereWasAnError")
                if (url != null) {
                    openPhotoEditor(url)
                }
            } else {
                TorteTor.getLocalizedString(this, "ThereWasAnError")
                result.resultCode
            }
        }

        // The search result carries a page id, a display name and a source. Focus goes back to the
        // message field on the UI thread.
        pageSearchLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            if (result.resultCode == RESULT_OK) {
                runOnUiThread { messageInput!!.requestFocus() }
                val data = result.data
                val pageId = data!!.extras!!.getString("page_id")
                var pageName = data!!.extras!!.getString("name")
                // Pages with source "tortetor" already carry a usable page id. Other ids are
                // resolved through "/page/google/<id>".
                if (data.extras!!.getString("source") == "tortetor") {
                    location = pageId
                    locationName = pageName
                    requestRefresh()
                } else {
                    // A placeholder name and an empty id show the location row as loading while
                    // the lookup runs. PageLookupCallback then swaps in the resolved id or clears
                    // it.
                    locationName = TorteTor.getLocalizedString(this@ShareExperienceActivity, "Loading")
                    location = ""
                    requestRefresh()
                    // PageLookupCallback calls endLoading on both success and failure, balancing
                    // this call.
                    beginLoading()
                    TorteTor.getRequest("/page/google/" + pageId, null, true, this@ShareExperienceActivity, PageLookupCallback(this, pageName))
                }
            }
        }
    }

    override fun onResume() {
        super.onResume()
        if (location == null || location == "") {
            // Each resume schedules a check 200 ms later on a new single-thread executor. The
            // tooltip is shown only if the post is still untagged at that moment, so a location
            // picked in between stops it.
            Executors.newSingleThreadScheduledExecutor().schedule(Runnable {
                if (location == null || location == "") {
                    tooltip!!.showAlignBottom(locationButton!!)
                }
            }, 200, TimeUnit.MILLISECONDS)
        }
        try {
            // The launch photo is opened in the editor on the first resume. Clearing photoUri
            // afterwards stops later resumes from reopening it, and the editor callbacks use that
            // null to know this edit was the launch one.
            if (photoUri != null) {
                openPhotoEditor(photoUri!!)
                photoUri = null
            }
        } catch (e: Exception) {}
    }

    private fun submitPost() {
        // A post needs at least one of photos, video, text or link. Location and alias alone count
        // as missing information.
        val message = messageInput!!.text.toString()
        if (photoFiles.size == 0 && videoPath == null && message.isEmpty() && linkUrl == null) {
            TorteTor.showAlert(this, "MissingInformation")
            return
        }

        // Every put is wrapped because JSONObject.put declares JSONException. A failed put just
        // leaves that key out of the body.
        val postJSON = JSONObject()
        if (location != null) {
            try {
                postJSON.put("location", location)
            } catch (e: Exception) {}
        }
        // Same rule as the label in onCreate: post_as is sent only when the alias has a non-empty
        // name.
        if (aliasId != null) {
            if (aliasName != null && aliasName != "") {
                try {
                    postJSON.put("post_as", aliasId)
                } catch (e: Exception) {}
            }
        }
        // Upload order is the photos in list order followed by the video, and this list is
        // captured here for the files request in onPostResponse.
        val filePaths = ArrayList<String>()
        for (i in photoFiles.indices) {
            filePaths.add(photoFiles[i].path)
        }
        if (photoFiles.size > 0) {
            try {
                postJSON.put("total_photos", photoFiles.size)
            } catch (e: Exception) {}
        }
        if (videoPath != null) {
            filePaths.add(videoPath!!)
            try {
                postJSON.put("has_video", true)
            } catch (e: Exception) {}
        }
        // The link object is sent whole, with whatever metadata the preview step found. Fields
        // that stayed null are left out by JSONObject.put.
        if (linkUrl != null) {
            try {
                val link = JSONObject()
                link.put("title", linkTitle)
                link.put("description", linkDescription)
                link.put("url", linkUrl)
                link.put("domain", linkDomain)
                link.put("image_url", linkImageUrl)
                postJSON.put("link", link)
            } catch (e: Exception) {}
        }
        if (message != "") {
            try {
                postJSON.put("text", message)
            } catch (e: Exception) {}
        }
        try {
            // The UI language from LanguageAdapter is sent with every create or update.
            postJSON.put("language", LanguageAdapter.getLanguage(this))
        } catch (e: Exception) {}

        // Request signature
        try {
            // The salt is a random integer from 0 to 999999 as a decimal string. The hash is the
            // SHA-256 hex digest of "accountId:clientId:sessionToken:salt", and both go into the
            // body so the digest can be recomputed from the same parts.
            val salt = Random().nextInt(1000000).toString() + ""
            val hash = CipherHelper.instance.sha256Hex(TorteTor.getAccountId() + ":" + TorteTor.clientId + ":" + TorteTor.getSessionToken() + ":" + salt)
            postJSON.put("salt", salt)
            postJSON.put("hash", hash)
        } catch (e: Exception) {}

        // The error branches of onPostResponse call endLoading. A successful create or update
        // finishes the activity instead.
        beginLoading()
        // A new post is created with POST /post, and an edited one is updated with PATCH
        // /post/<id>. Both listeners pass a null body on as an empty object, so onPostResponse
        // decides from the status alone.
        if (post == null) {
            TorteTor.postRequest("/post", postJSON, null, this, object : HttpRequest.ResponseListener {
                override fun onSuccess(status: Int, json: JSONObject?) {
                    onPostResponse(status, json ?: JSONObject(), filePaths)
                }

                override fun onFailure(result: String?, status: Int, json: JSONObject?) {
                    onPostResponse(status, json ?: JSONObject(), filePaths)
                }
            })
        } else {
            TorteTor.patchRequest("/post/" + this.post!!.postId, postJSON, null, this, object : HttpRequest.ResponseListener {
                override fun onSuccess(status: Int, json: JSONObject?) {
                    onPostResponse(status, json ?: JSONObject(), filePaths)
                }

                override fun onFailure(result: String?, status: Int, json: JSONObject?) {
                    onPostResponse(status, json ?: JSONObject(), filePaths)
                }
            })
        }
    }

    private fun onPostResponse(status: Int, json: JSONObject, filePaths: ArrayList<String>) {
        // Only a 200 counts as success. The post id comes from the edited post, or from the
        // "post_id" field of the create response, and a response without that field ends with an
        // error alert.
        if (status == 200) {
            var uploadPostId: String? = null
            try {
                uploadPostId = if (this.post != null) this.post!!.postId else json.getString("post_id")
            } catch (e: Exception) {
                endLoading()
                TorteTor.showAlert(this, "ThereWasAnError")
                return
            }
            val postId = uploadPostId
            if (postId == null) {
                TorteTor.showAlert(this, "ThereWasAnError")
                return
            }

            // The edited post is updated locally with the submitted values and saved, so screens
            // reading the cached post show the change without fetching it again.
            if (this.post != null) {
                this.post!!.link = linkUrl
                this.post!!.linkTitle = linkTitle
                this.post!!.linkDescription = linkDescription
                this.post!!.linkImageUrl = linkImageUrl
                this.post!!.linkDomain = linkDomain
                this.post!!.text = if (messageInput!!.text.toString() != null) messageInput!!.text.toString() else ""
                // A tagged location becomes an unclaimed "location" page with the chosen id and
                // name. No location removes it from the post.
                if (location != null) {
                    val locationBody = Page()
                    locationBody.pageId = location
                    locationBody.name = locationName
                    locationBody.isClaimed = false
                    locationBody.type = "location"
                    this.post!!.location = locationBody
                } else {
                    this.post!!.location = null
                }
                this.post!!.hasVideo = videoPath != null
                this.post!!.totalPhotos = photoFiles.size
                this.post!!.save()
            } else {
                // The author page starts from the response JSON and is then overwritten with the
                // current profile, or with the alias when one with a name is in use.
                val ownerPage = Page(json)
                ownerPage.pageId = TorteTor.getCurrentProfile()
                ownerPage.name = TorteTor.getDisplayName()
                ownerPage.type = "profile"
                if (aliasId != null) {
                    if (aliasName != null && aliasName != "") {
                        ownerPage.pageId = aliasId
                        ownerPage.name = aliasName
                    }
                }
                // The new post is filled in locally with zero likes and comments and the current
                // time, so it can be shown before the server sends its own copy.
                val post = Post(json)
                post.time = System.currentTimeMillis()
                post.text = if (messageInput!!.text.toString() != null) messageInput!!.text.toString() else ""
                post.totalLikes = 0
                post.totalComments = 0
                post.author = ownerPage
                // A location page is always attached to a new post, even when location is null.
                // Its id then stays null and its name is whatever locationName holds.
                post.location = Page(json)
                post.location.name = locationName
                post.location.pageId = location
                post.location.type = "location"
                post.location.isClaimed = false
                post.link = linkUrl
                post.linkImageUrl = linkImageUrl
                post.linkDomain = linkDomain
                post.linkTitle = linkTitle
                post.linkDescription = linkDescription
                post.isLiked = false
                post.hasVideo = videoPath != null
                post.totalPhotos = photoFiles.size
                post.save()
                // Kept as the activity's post, so a submit after a failed photo upload saves it with
                // PATCH instead of creating it again.
                this.post = post
            }
            val files = filePaths.toTypedArray<String>()
            // Files are uploaded only when a photo editor result added one. Otherwise the screen
            // finishes at once with the post id.
            if (filePaths.size > 0 && pendingPhotoUpload) {
                TorteTor.postRequest("/post/" + postId + "/files", null, files, this, object : HttpRequest.ResponseListener {
                    override fun onSuccess(status: Int, json: JSONObject?) {
                        try {
                            // After the upload, the local photos are put into the image cache
                            // under the post's keys, the same keys onCreate reads when a post is
                            // edited. An index past the list end throws and is skipped, so only
                            // existing photos are cached.
                            TorteTor.getInstance().imageCache.putBitmap("/post/" + postId + "/photo/0",
                                BitmapFactory.decodeFile(photoFiles[0].path))
                        } catch (e: Exception) {}
                        try {
                            TorteTor.getInstance().imageCache.putBitmap("/post/" + postId + "/photo/1",
                                BitmapFactory.decodeFile(photoFiles[1].path))
                        } catch (e: Exception) {}
                        try {
                            TorteTor.getInstance().imageCache.putBitmap("/post/" + postId + "/photo/2",
                                BitmapFactory.decodeFile(photoFiles[2].path))
                        } catch (e: Exception) {}

                        val intent = Intent()
                        // The new id goes back to the caller only when a post was created, that
                        // is when the screen was not opened on a post to edit.
                        if (!this@ShareExperienceActivity.intent.hasExtra("post_id")) {
                            intent.putExtra("post_id", postId)
                        }
                        setResult(RESULT_OK, intent)
                        finish()
                    }

                    // On upload failure the screen stays open with the post already saved as
                    // this.post, so the next submit takes the PATCH branch.
                    override fun onFailure(error: String?, status: Int, json: JSONObject?) {
                        endLoading()
                        TorteTor.showAlert(this@ShareExperienceActivity, "ThereWasAnError")
                    }
                })
            } else {
                // Without uploads the result goes straight back. As above, the new id is added
                // only when the screen created the post.
                val intent = Intent()
                if (!this.intent.hasExtra("post_id")) {
                    intent.putExtra("post_id", postId)
                }
                setResult(RESULT_OK, intent)
                finish()
            }
        } else {
            endLoading()
            // Statuses are checked in this order: 5xx, then 405, 401, 400, then any other 4xx
            // except 429, then 429. For example, 403 shows NotAuthorised, and a status below 400
            // that is not 200 reaches the final generic error.
            if (status >= 500) {
                TorteTor.showAlert(this, "ThereWasAnError")
            } else if (status == 405) {
                TorteTor.showMessageDialog(this, "VerifyEmailNagTitle", "EmailVerificationError")
            } else if (status == 401) {
                TorteTor.showAlert(this, "NotLoggedIn")
            } else if (status == 400) {
                TorteTor.showAlert(this, "MissingInformation")
            } else if (status >= 400 && status != 429) {
                TorteTor.showAlert(this, "NotAuthorised")
            } else if (status == 429) {
                // A post quota hit is worded by subscription state. Subscribers without a linked
                // subscription account are offered the link screen, linked subscribers get a plain
                // alert, and non-subscribers are offered the purchase popup.
                val subScribed = TorteTor.isSubscribed()
                if (subScribed) {
                    val linked = TorteTor.getSubscriptionUserId()
                    if (linked == null) {
                        TorteTor.showTitledDialog(this, null, "PostQuotaReachedUnlinked", Runnable {
                            startActivity(Intent(this, LinkSubscriptionActivity::class.java))
                        })
                    } else {
                        TorteTor.showAlert(this, "PostQuotaReachedLinked")
                    }
                } else {
                    TorteTor.showTitledDialog(this, null, "PostQuotaReachedUnsubscribed", Runnable {
                        val intent = Intent(this, PurchasePopupActivity::class.java)
                        intent.putExtra("title", "UnlockExplore")
                        intent.putExtra("description", "UnlockExploreDescription")
                        intent.putExtra("isDark", true)
                        startActivity(intent)
                    })
                }
            } else {
                TorteTor.showAlert(this, "ThereWasAnError")
            }
        }
    }

    private fun showAddLinkDialog() {
        val builder = AlertDialog.Builder(this)
        val inflater = LayoutInflater.from(this)
        val dialogView = inflater.inflate(R.layout.dialog_text_input, null, false)
        val linkInput = dialogView.findViewById<EditText>(R.id.dialog_input)
        val titleView = dialogView.findViewById<TextView>(R.id.dialog_title)
        val errorView = dialogView.findViewById<TextView>(R.id.dialog_message)
        titleView.text = TorteTor.getLocalizedString(this, "AddUrl")
        errorView.visibility = View.GONE
        linkInput.hint = TorteTor.getLocalizedString(this, "EnterURL")
        linkInput.setText("")
        linkInput.requestFocus()
        builder.setView(dialogView)
        // Save copies the typed text into inputUrl even when a URL was already pending, so this is
        // the way to replace a link. An empty entry makes normalizeAndLoadLink do nothing.
        builder.setPositiveButton(TorteTor.getLocalizedString(this@ShareExperienceActivity, "Save")) { dialog, _ ->
            val url = linkInput.text.toString()
            this.inputUrl = url

            this.normalizeAndLoadLink()
            dialog.dismiss()
        }
        builder.setNegativeButton(TorteTor.getLocalizedString(this@ShareExperienceActivity, "Cancel")) { dialog, _ ->
            dialog.dismiss()
        }
        val dialog = builder.create()
        // The keyboard is forced up while the dialog is open and hidden again when it closes.
        dialog.setOnDismissListener {
            dialog.window!!.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN)
        }
        dialog.window!!.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE)
        dialog.show()
    }

    private fun normalizeAndLoadLink() {
        if (inputUrl.isNotEmpty()) {
            if (!inputUrl.startsWith("http://")) {
                if (!inputUrl.startsWith("https://")) {
                    inputUrl = "https://" + inputUrl
                }
            }
            // The page is fetched on a new background thread because Jsoup's connect and get
            // perform a blocking network request. UI updates are posted back with runOnUiThread.
            Executors.newSingleThreadScheduledExecutor().execute {
                val urlString = inputUrl
                // The URL is parsed before anything else changes. A string that fails to parse
                // shows InvalidURL and leaves the current link state as it was.
                val uri: URI = try {
                    URL(urlString).toURI()
                } catch (e: Exception) {
                    TorteTor.showAlert(this@ShareExperienceActivity, "InvalidURL")
                    return@execute
                }

                runOnUiThread {
                    beginLoading()
                    requestRefresh()
                }
                // The previous preview is cleared first, and linkUrl stays null until the fetch
                // succeeds, so the card hides during loading. The domain is taken from the parsed
                // URI's host.
                linkUrl = null
                linkTitle = null
                linkDescription = null
                linkDomain = uri.host
                linkImageUrl = null
                var e: Exception? = null
                try {
                    val doc = Jsoup.connect(urlString).get()
                    // Title fallbacks, in order: meta name=title, the og:title property, the
                    // document title, then the localized "Untitled". first() returns null when
                    // nothing matches, so the assertion throws and the next fallback is tried.
                    if (linkTitle == null) {
                        try {
                            linkTitle = doc.select("meta[name=title]").first()!!.attr("content")
                        } catch (e: Exception) {}
                    }
                    if (linkTitle == null) {
                        try {
                            linkTitle = doc.select("meta[property=og:title]").first()!!.attr("content")
                        } catch (e: Exception) {}
                    }
                    if (linkTitle == null) {
                        try {
                            linkTitle = doc.title()
                        } catch (e: Exception) {}
                    }
                    if (linkTitle == null) {
                        linkTitle = TorteTor.getLocalizedString(this, "Untitled")
                    }
                    // Description fallbacks are meta name=description, then the og:description and
                    // description properties. If none match, the description stays null and the
                    // card shows an empty line.
                    if (linkDescription == null) {
                        try {
                            linkDescription = doc.head().select("meta[name='description']").first()!!.attr("content")
                        } catch (e: Exception) {}
                    }
                    if (linkDescription == null) {
                        try {
                            linkDescription = doc.head().select("meta[property='og:description']").first()!!.attr("content")
                        } catch (e: Exception) {}
                    }
                    if (linkDescription == null) {
                        try {
                            linkDescription = doc.head().select("meta[property='description']").first()!!.attr("content")
                        } catch (e: Exception) {}
                    }
                    // Image fallbacks begin with the og:image and twitter:image properties and the
                    // link element with the selector as written, and then move on to scanning the
                    // page's img tags.
                    try {
                        linkImageUrl = doc.head().select("meta[property='og:image']").first()!!.attr("content")
                    } catch (e: Exception) {}
                    if (linkImageUrl == null) {
                        try {
                            linkImageUrl = doc.head().select("meta[property='twitter:image']").first()!!.attr("content")
                        } catch (e: Exception) {}
                    }
                    if (linkImageUrl == null) {
                        try {
                            linkImageUrl = doc.head().select("link[rek='image_src']").first()!!.attr("href")
                        } catch (e: Exception) {}
                    }
                    // Prefer the first image larger than 300x300
                    if (linkImageUrl == null) {
                        // A "px" suffix is stripped before parsing the size attributes, and a
                        // missing or non-numeric value counts as 0. For example, width="640px"
                        // height="480" qualifies, while 300 by 500 is skipped because the test is
                        // "at most 300".
                        for (img in doc.select("img")) {
                            var width = 0
                            var height = 0
                            try {
                                width = img.attr("width").replace("px", "").toInt()
                            } catch (e: Exception) {}
                            try {
                                height = img.attr("height").replace("px", "").toInt()
                            } catch (e: Exception) {}
                            if (width <= 300 || height <= 300) {
                                continue
                            }
                            try {
                                linkImageUrl = img.attr("data-src")
                            } catch (e: Exception) {}
                            // For each candidate, data-src is read first, then data-img, then src,
                            // and the scan stops at the first image that yields a value.
                            if (linkImageUrl == null) {
                                try {
                                    linkImageUrl = img.attr("data-img")
                                } catch (e: Exception) {}
                            }
                            if (linkImageUrl == null) {
                                try {
                                    linkImageUrl = img.attr("src")
                                } catch (e: Exception) {}
                            }
                            if (linkImageUrl != null) {
                                break
                            }
                        }
                    }
                    // When no image passed the size filter, the same attribute order is tried on
                    // every img with no size limit.
                    if (linkImageUrl == null) {
                        for (img in doc.select("img")) {
                            try {
                                linkImageUrl = img.attr("data-src")
                            } catch (e: Exception) {}
                            if (linkImageUrl == null) {
                                try {
                                    linkImageUrl = img.attr("data-img")
                                } catch (e: Exception) {}
                            }
                            if (linkImageUrl == null) {
                                try {
                                    linkImageUrl = img.attr("src")
                                } catch (e: Exception) {}
                            }
                            if (linkImageUrl != null) {
                                break
                            }
                        }
                    }
                    // YouTube links get placeholder text and the video's max-resolution thumbnail.
                    // An embed lookup then fetches the real title, and LinkTitleCallback sets
                    // linkUrl and ends the loading, so this path returns without calling
                    // endLoading itself.
                    if (YouTubeLinks.isYouTubeUrl(urlString)) {
                        linkTitle = "YouTubeTitle"
                        linkDescription = "YouTubeDescription"
                        linkImageUrl = "https://i.ytimg.com/vi/" + YouTubeLinks.getYouTubeId(urlString) + "/maxresdefault.jpg"
                        val url = "https://noembed.com/embed?url=" + URLEncoder.encode(urlString, "utf-8")
                        val request = HttpRequest(url, "GET", null, this, LinkTitleCallback(this, urlString))
                        request.execute()
                        return@execute
                    }
                    // linkUrl is set last, after all metadata, so the refresh that follows shows a
                    // complete card.
                    linkUrl = urlString
                    runOnUiThread {
                        endLoading()
                        requestRefresh()
                    }
                    return@execute
                } catch (ex: Exception) {
                    e = ex
                }
                // Retry over plain http before giving up
                if (inputUrl.startsWith("https://")) {
                    inputUrl = inputUrl.replace("https://", "http://")
                    // The retry begins its own loading, so this attempt's ends here
                    runOnUiThread { endLoading() }
                    normalizeAndLoadLink()
                    return@execute
                }
                e.toString()
                e!!.printStackTrace()
                // linkUrl stays null after a failed fetch, so the refresh hides the card. The
                // domain and other partial values are left in their fields.
                TorteTor.showAlert(this, "ErrorFetchingWebsite")
                runOnUiThread {
                    endLoading()
                    requestRefresh()
                }
            }
        }
    }

    private fun beginLoading() {
        // The counter is changed on the calling thread and only the view changes are posted. The
        // progress bar replaces the submit button, so the user cannot submit while anything is
        // loading.
        loadingCount++
        runOnUiThread {
            progressBar!!.visibility = View.VISIBLE
            submitButton!!.visibility = View.GONE
            progressBar!!.animate()
        }
    }

    fun endLoading() {
        loadingCount--
        if (loadingCount <= 0) {
            loadingCount = 0
            runOnUiThread {
                progressBar!!.visibility = View.GONE
                submitButton!!.visibility = View.VISIBLE
            }
        }
    }

    fun requestRefresh() {
        // The whole form is rebuilt from the fields on the UI thread. Callbacks on background
        // threads can call this directly after changing state.
        runOnUiThread {

            // Location
            if (location != null) {
                locationContainer!!.visibility = View.VISIBLE
                locationNameView!!.text = (if (locationName != null) locationName else "")
            } else {
                locationContainer!!.visibility = View.GONE
            }

            // Link
            if (linkUrl != null) {
                linkView!!.visibility = View.VISIBLE
                linkTitleView!!.text = (if (linkTitle != null) linkTitle else "")
                linkDescriptionView!!.text = (if (linkDescription != null) linkDescription else "")
                linkDomainView!!.text = (if (linkDomain != null) linkDomain else "")
                // With exactly one photo, that photo fills the link card's image. Otherwise
                // linkImageUrl is fetched again on every refresh, and ThumbnailCallback puts the
                // result in place.
                if (photoFiles.size == 1) {
                    try {
                        previewImage!!.setImageBitmap(BitmapFactory.decodeStream(FileInputStream(photoFiles[0]), null, null))
                    } catch (e: Exception) {}
                } else {
                    if (linkImageUrl != null) {
                        val photoCallback = ThumbnailCallback(this)
                        TorteTor.fetchBitmapAsync(linkImageUrl!!, photoCallback)
                    }
                }
            } else {
                linkView!!.visibility = View.GONE
            }

            // Attachments
            if (videoPath != null || photoFiles.size > 0) {
                attachmentsContainer!!.visibility = View.VISIBLE
                if (videoPath != null) {
                    videoPreview!!.visibility = View.VISIBLE
                } else {
                    videoPreview!!.visibility = View.GONE
                }
                // All three slots are hidden first and then shown in order, so after a removal the
                // slots match the shortened list with no stale photo left showing.
                firstPhotoContainer!!.visibility = View.GONE
                secondPhotoContainer!!.visibility = View.GONE
                thirdPhotoContainer!!.visibility = View.GONE
                if (photoFiles.size > 0) {
                    firstPhotoContainer!!.visibility = View.VISIBLE
                    try {
                        firstPhotoView!!.setImageBitmap(BitmapFactory.decodeStream(FileInputStream(photoFiles[0]), null, null))
                    } catch (e: Exception) {}
                }
                if (photoFiles.size > 1) {
                    secondPhotoContainer!!.visibility = View.VISIBLE
                    try {
                        secondPhotoView!!.setImageBitmap(BitmapFactory.decodeStream(FileInputStream(photoFiles[1]), null, null))
                    } catch (e: Exception) {}
                }
                if (photoFiles.size > 2) {
                    thirdPhotoContainer!!.visibility = View.VISIBLE
                    try {
                        thirdPhotoView!!.setImageBitmap(BitmapFactory.decodeStream(FileInputStream(photoFiles[2]), null, null))
                    } catch (e: Exception) {}
                }

            } else {
                attachmentsContainer!!.visibility = View.GONE
            }

            // A link hides the attachments
            if (linkUrl != null) {
                attachmentsContainer!!.visibility = View.GONE
            }

            // Button visibility
            // Add photo button
            if (photoFiles.size >= 3) {
                addPhotoButton!!.visibility = View.GONE
            } else if (photoFiles.size >= 1 && videoPath != null) {
                addPhotoButton!!.visibility = View.GONE
            } else if (photoFiles.size >= 1 && linkUrl != null) {
                addPhotoButton!!.visibility = View.GONE
            } else {
                addPhotoButton!!.visibility = View.VISIBLE
            }

            // Add video button
            if (photoFiles.size >= 2) {
                addVideoButton!!.visibility = View.GONE
            } else if (linkUrl != null) {
                addVideoButton!!.visibility = View.GONE
            } else if (videoPath != null) {
                addVideoButton!!.visibility = View.GONE
            } else {
                addVideoButton!!.visibility = View.VISIBLE
            }

            // Add link button
            if (videoPath != null) {
                addLinkButton!!.visibility = View.GONE
            } else if (photoFiles.size > 1) {
                addLinkButton!!.visibility = View.GONE
            } else if (linkUrl != null) {
                addLinkButton!!.visibility = View.GONE
            } else {
                addLinkButton!!.visibility = View.VISIBLE
            }

            // Location button
            locationButton!!.visibility = if (location != null) View.GONE else View.VISIBLE
        }
    }

    private fun openPageSearch() {
        val intent = Intent(this, SearchActivity::class.java)
        // The result arrives in pageSearchLauncher, which sets the location directly or resolves
        // it first.
        pageSearchLauncher!!.launch(intent)
    }

    private fun removePhoto(i: Int) {
        // An index past the end is ignored. Removing shifts later photos down, so removing index 0
        // of three moves the second photo into the first slot.
        if (i > photoFiles.size - 1) {
            return
        }
        photoFiles.removeAt(i)
        requestRefresh()
    }

    private fun clearAll() {
        // Only linkUrl is cleared from the link state, which is enough to hide the card and leave
        // the link out of submitPost. The other link fields keep their values until the next load
        // overwrites them.
        linkUrl = null
        photoFiles.clear()
        requestRefresh()
    }

    private fun clearLocation() {
        location = null
        requestRefresh()
    }

    private fun clearVideo() {
        videoPath = null
        requestRefresh()
    }

    /**
     * Ordered list of local photo files. The index decides the slot on screen, the upload order
     * and the cache key "/post/<id>/photo/<index>", and requestRefresh shows at most the first
     * three.
     */
    val photoFiles: ArrayList<File> = ArrayList<File>()

    private fun openPhotoEditor(uri: Uri) {
        val intent = Intent(this, PhotoEditActivity::class.java)
        // The Uri is passed as a string under EXTRA_STREAM along with fixed size options, and the
        // editor's result goes to photoEditLauncher.
        intent.putExtra(Intent.EXTRA_STREAM, uri.toString())
        intent.putExtra("max_file_size", 150000)
        intent.putExtra("max_image_size", 1024)
        intent.putExtra("fixed_resolution", 0f)
        photoEditLauncher!!.launch(intent)
    }

    private fun openPhotoPicker() {
        // The gallery pick covers external-storage images, and the result comes back through
        // photoPickerLauncher.
        val galleryIntent = Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        photoPickerLauncher!!.launch(galleryIntent)
    }

    /**
     * Receives the link preview image fetched by requestRefresh, and handles a failed load by
     * choosing what the next refresh should try.
     */
    class ThumbnailCallback(private val activity: ShareExperienceActivity) : TorteTor.ImageLoadCallback {

        override fun onStart() {
        }

        /**
         * A failed max-resolution YouTube thumbnail is replaced by the medium one, and the refresh
         * fetches that instead. Any other failure clears linkImageUrl, so the next refresh does
         * not request it again. For example, maxresdefault.jpg failing leads to one try of
         * mqdefault.jpg, and a second failure leaves no image.
         */
        override fun onError(error: Int) {
            // Fall back to the smaller YouTube thumbnail
            activity.linkImageUrl = if (activity.linkImageUrl!!.endsWith("maxresdefault.jpg")) {
                "https://i.ytimg.com/vi/" + YouTubeLinks.getYouTubeId(activity.linkUrl) + "/mqdefault.jpg";
            } else {
                null
            }

            activity.requestRefresh()
        }

        /**
         * The bitmap may arrive off the main thread, so setting it is posted to the UI thread.
         */
        override fun onSuccess(bitmap: Bitmap) {

            activity.runOnUiThread  {
                activity.previewImage!!.setImageBitmap(bitmap)
            }
        }
    }

    /**
     * Completes the YouTube path of normalizeAndLoadLink: it ends the loading that path began and
     * attaches the link only now.
     */
    class LinkTitleCallback(private val activity: ShareExperienceActivity, private val url: String) : HttpRequest.ResponseListener {

        /**
         * The title comes from the response's "title" field, falling back to the localized
         * "Untitled" when the field is missing. A null response leaves the title null, and the
         * card then shows an empty title.
         */
        override fun onSuccess(status: Int, response: JSONObject?) {
            activity.endLoading()
            activity.linkUrl = url
            activity.linkDescription = "YouTube"
            activity.linkTitle = response?.let {
                try {
                    it.getString("title")
                } catch (e: Exception) {
                    TorteTor.getLocalizedString(activity, "Untitled")
                }
            }
            activity.requestRefresh()
        }

        /**
         * A failed title lookup drops the link entirely, hiding the card, instead of keeping the
         * placeholder text.
         */
        override fun onFailure(res: String?, status: Int, response: JSONObject?) {
            activity.endLoading()
            activity.linkUrl= null
            activity.requestRefresh()
            TorteTor.showAlert(activity, "ThereWasAnError")
        }
    }

    /**
     * Resolves a location chosen from a source other than "tortetor" into a page id, keeping the
     * name from the search result.
     */
    class PageLookupCallback(private val activity: ShareExperienceActivity, private val pageName: String?) : HttpRequest.ResponseListener {

        /**
         * The id comes from the response's "page_id". A response without it makes getString throw
         * and clears the location, and a null response gives a null id through the safe call,
         * which also untags the post.
         */
        override fun onSuccess(status: Int, response: JSONObject?) {
            activity.endLoading()
            try {
                activity.locationName= pageName
                activity.location = response?.getString("page_id")
                activity.requestRefresh()
            } catch (e: Exception) {
                activity.location = null
                activity.requestRefresh()
            }
        }

        /**
         * A failed lookup clears the placeholder empty-string location, so the row hides and the
         * location button comes back.
         */
        override fun onFailure(res: String?, status: Int, response: JSONObject?) {
            activity.endLoading()
            activity.location= null
            activity.requestRefresh()
        }
    }
}
