/*
 * Runs a camera screen that captures a photo, or takes a picked or shared image, and shows a
 * translated overlay of its text. onViewCreated builds the camera source and ImageTranslate, wires
 * the views, registers a local back-key receiver, loads the saved language pair and handles a
 * shared image. A capture, gallery pick or share first sets currentStatus to a translating state
 * and calls enterTranslateState. doOcrTranslate then has Glide decode the image into the preview
 * and passes the bitmap, with mMetadata, to ImageTranslate. The returned LiveData calls
 * recognitionSuccess or recognitionFailure and then enterResultState. currentStatus is the shared
 * state read by the click handler, the language picker and the receiver. sourceLiveData and
 * targetLiveData hold the language tags, and their observers keep the labels and the swap button
 * current.
 */
package com.cylerex.translate.activity

import android.annotation.SuppressLint
import android.content.BroadcastReceiver
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.Checkable
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.annotation.Keep
import androidx.annotation.RestrictTo
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.AppCompatImageView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.toBitmap
import androidx.core.os.LocaleListCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import androidx.lifecycle.lifecycleScope
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.snackbar.Snackbar
import com.google.firebase.ml.common.FirebaseMLException
import com.photo.translation.R
import com.cylerex.translate.base.common.FrameMetadata
import com.cylerex.translate.base.utils.CustomLocale
import com.cylerex.translate.base.utils.changeLanguageEvent
import com.cylerex.translate.base.utils.logEvent
import com.cylerex.translate.base.utils.pickerClickedEvent
import com.cylerex.translate.base.utils.saveLanguage
import com.cylerex.translate.base.utils.translationFailEvent
import com.cylerex.translate.base.utils.isNetworkConnected
import com.cylerex.translate.base.view.CaptureButton
import com.cylerex.translate.base.view.wheel.WheelView
import com.cylerex.translate.camera.view.CameraView
import com.cylerex.translate.datasource.CameraCompatSource
import com.cylerex.translate.datasource.ICameraSource
import com.cylerex.translate.ocr.ImageTranslate
import java.io.IOException
import java.lang.ref.WeakReference
import java.util.Locale
import kotlin.Result
import kotlin.math.max
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * A fragment that shows the camera preview and translates the text of a captured or picked image.
 */
@Keep
@RestrictTo(RestrictTo.Scope.LIBRARY)
class CameraFragment : Fragment(), View.OnClickListener, ICameraSource.Status {

    /**
     * Created in onViewCreated before initPreviewView uses it; being lateinit, any use before
     * onViewCreated throws.
     */
    private lateinit var mCameraSource: ICameraSource
    /**
     * The capture button: it switches between its cameraState and resultState, and startAnim and
     * revertAnim run while a translation is pending.
     */
    private lateinit var mControlView: CaptureButton
    /**
     * Holds the image that Glide decoded. On a language change, its drawable is turned into a
     * bitmap and translated again instead of reloading the source.
     */
    private var mPreviewResult: ImageView? = null
    /**
     * Frame metadata from the last camera capture. It is null for gallery and shared images, and
     * translateImage forwards whatever value it holds.
     */
    private var mMetadata: FrameMetadata? = null
    /**
     * Shows the translated bitmap over the preview. Touching the preview toggles it while a
     * success state is shown.
     */
    private var mOverlay: ImageView? = null
    private lateinit var mSelectImage: ImageView
    private var mProgressView: View? = null
    /**
     * Holds one of the STATE_ constants in the companion. It is public because
     * CameraBroadcastReceiver reads it to decide what the back key does.
     */
    var currentStatus = STATE_CAMERA
    /**
     * Language tags; the source may also be "auto". The "en" defaults are replaced by readLanguage
     * as soon as the view is created.
     */
    val sourceLiveData = MutableLiveData("en")
    val targetLiveData = MutableLiveData("en")
    /**
     * Set in onViewCreated. translateImage dereferences it with !!, so calling that method earlier
     * throws.
     */
    private var imgTranslate: ImageTranslate? = null
    /**
     * A comma-separated tag list parsed by supportSourceLanguages. exchangeState also runs a plain
     * substring test on this string.
     */
    private val sourceSupportLanguages
            by lazy { "ca,da,nl,en,fi,fr,de,hu,it,la,no,pl,pt,ro,es,sv,tr,sw" }
    /**
     * A comma-separated target tag list, some with region or script subtags such as uz-Latn. The
     * picker shows it in this order, with no "auto" entry.
     */
    private val targetSupportLanguages
            by lazy { "en,hi,de,lo,ps,pt,lt,hr,lv,hu,hy,uk,yo,mg,ur,ig,mk,haw,ml,mn,af,mr,uz-Latn,id-ID,ms,el,mt,eo,is,it,am,my,es,zh,he-IL,et,eu,ar,vi,nb-NO,ja,ne,az-Latn,fa,zu,ro,nl,be,fi,ru,bg,bn,fr,bs-Latn,fy,ka,si,sk,sl,ga,sn,so,gd,ca,sq,sr-Latn,kk,km,kn,sv,ko,sw,gl,ta,gu,ky,cs,xh,pa-Guru,te,tg,th,cy,lb,ha,pl,da,tr" }
    private lateinit var cameraBroadcastReceiver: CameraBroadcastReceiver
    /**
     * Timestamp for the click debounce in onClick. onResume resets it, so a click within 500 ms of
     * resuming is dropped.
     */
    private var singleClickTime: Long = 0
    private var tvSourceLanguage: TextView? = null
    private var tvTargetLanguage: TextView? = null
    private var flashLight: CheckBox? = null
    /**
     * Returns the UI to live-camera mode and sets currentStatus back to STATE_CAMERA. In
     * screenshot mode it finishes the activity instead, since that mode has no camera to return
     * to.
     */
    fun enterCameraState() {
        if (screenShotMode) {
            activity?.finish()
            return
        }
        currentStatus = STATE_CAMERA
        mControlView.visibility = View.VISIBLE
        mControlView.state = mControlView.cameraState
        mControlView.revertAnim()
        mControlView.isClickable = true
        mOverlay?.visibility = View.GONE
        // The preview is hidden 500 ms later on the main thread, and set to INVISIBLE rather than
        // GONE.
        if (mPreviewResult?.visibility != View.GONE) {
            lifecycleScope.launch(Dispatchers.Main) {
                delay(500)
                mPreviewResult?.visibility = View.INVISIBLE
            }
        }
        flashLight?.visibility = View.VISIBLE
        mSelectImage.visibility = View.VISIBLE
        hideProgressBar()
        tvSourceLanguage?.isClickable = true
        tvTargetLanguage?.isClickable = true
        tvSourceLanguage?.setTextColor(
            ContextCompat.getColor(requireContext(), R.color.camera_tool_bg)
        )
        tvTargetLanguage?.setTextColor(
            ContextCompat.getColor(
                requireContext(),
                R.color.camera_tool_bg
            )
        )
        // The swap button is made clickable again only if exchangeState last marked it enabled;
        // otherwise it stays dimmed.
        if (requireView().findViewById<AppCompatImageView>(R.id.iv_exchange)?.isEnabled == true) {
            requireView().findViewById<AppCompatImageView>(R.id.iv_exchange)?.alpha = 1f
            requireView().findViewById<AppCompatImageView>(R.id.iv_exchange)?.isClickable =
                true
        }
        // Restores the torch to the checkbox state saved by onImageSaved at capture time. It is
        // false until a picture has been taken.
        mCameraSource.torch(mPreTorchState)
    }

    /**
     * Locks the language controls and the capture button while a translation runs. It leaves
     * currentStatus alone, so callers must set the translating state themselves.
     */
    fun enterTranslateState() {
        tvSourceLanguage?.let {
            it.isClickable = false
        }
        tvTargetLanguage?.isClickable = false
        mControlView.startAnim()
        mControlView.isClickable = false
        // An alpha of 102 out of 255 dims the selector background to about 40 percent.
        requireView().findViewById<ConstraintLayout>(R.id.language_selector)
            ?.background?.alpha = 102
        requireView().findViewById<ConstraintLayout>(R.id.language_selector)?.isClickable = false
        tvSourceLanguage?.setTextColor(
            ContextCompat.getColor(requireContext(), R.color.camera_tool_bg2)
        )
        tvTargetLanguage?.setTextColor(
            ContextCompat.getColor(
                requireContext(),
                R.color.camera_tool_bg2
            )
        )
        requireView().findViewById<AppCompatImageView>(R.id.iv_exchange)?.alpha = 0.5f
        requireView().findViewById<AppCompatImageView>(R.id.iv_exchange)?.isClickable = false
        mOverlay?.visibility = View.INVISIBLE
        flashLight?.visibility = View.INVISIBLE
        mSelectImage.visibility = View.INVISIBLE
    }

    /**
     * Runs after every translation result, success or failure. It keeps the currentStatus that
     * recognitionSuccess or recognitionFailure just set, and shows the button in its result look.
     */
    fun enterResultState() {
        hideProgressBar()
        tvSourceLanguage?.isClickable = true
        tvTargetLanguage?.isClickable = true
        mControlView.revertAnim()
        mControlView.state = mControlView.resultState
        mControlView.isClickable = true
        mControlView.visibility = View.VISIBLE
        // Restores the full 255 alpha that enterTranslateState lowered to 102.
        requireView().findViewById<ConstraintLayout>(R.id.language_selector)
            ?.background
            ?.alpha = 255
        requireView().findViewById<ConstraintLayout>(R.id.language_selector)?.isClickable = true
        tvSourceLanguage?.setTextColor(
            ContextCompat.getColor(
                requireContext(),
                R.color.camera_tool_bg
            )
        )
        tvTargetLanguage?.setTextColor(
            ContextCompat.getColor(
                requireContext(),
                R.color.camera_tool_bg
            )
        )
        if (requireView().findViewById<AppCompatImageView>(R.id.iv_exchange)?.isEnabled == true) {
            requireView().findViewById<AppCompatImageView>(R.id.iv_exchange)?.alpha = 1f
            requireView().findViewById<AppCompatImageView>(R.id.iv_exchange)?.isClickable = true
        }
        flashLight?.visibility = View.INVISIBLE
        mSelectImage.visibility = View.INVISIBLE
    }

    /**
     * The flash checkbox state captured by onImageSaved, so enterCameraState can turn the torch
     * back on after a result is closed.
     */
    private var mPreTorchState: Boolean = false
    /**
     * Binds the views and listeners and starts observing the language LiveData. It must run before
     * enterCameraState, which touches the lateinit mControlView and mSelectImage.
     */
    private fun initView(view: View) {
        mControlView = view.findViewById(R.id.btn_control)
        mControlView.setOnClickListener(this@CameraFragment)
        mPreviewResult = view.findViewById(R.id.iv_preview)
        mOverlay = view.findViewById(R.id.overlay)
        mSelectImage = view.findViewById(R.id.iv_select_image)
        mSelectImage.setOnClickListener(this@CameraFragment)
        mProgressView = view.findViewById(R.id.progress)
        requireView().findViewById<AppCompatImageView>(R.id.iv_exchange)
            ?.setOnClickListener(this)
        view.findViewById<View>(R.id.language_selector).setOnClickListener(this@CameraFragment)
        view.findViewById<View>(R.id.iv_finish).setOnClickListener(this@CameraFragment)
        flashLight = view.findViewById(R.id.torch_selector)
        flashLight?.setOnClickListener(this@CameraFragment)
        tvSourceLanguage = view.findViewById<TextView>(R.id.tv_source_language)
        tvTargetLanguage = view.findViewById<TextView>(R.id.tv_target_language)
        tvSourceLanguage?.setOnClickListener(this@CameraFragment)
        tvTargetLanguage?.setOnClickListener(this@CameraFragment)
        // The observers are bound to viewLifecycleOwner, so they stop when the view is destroyed,
        // and they receive the current value once the view starts.
        sourceLiveData.observe(viewLifecycleOwner) {
            val sourceLanguage = if (it == "auto") {
                getString(R.string.auto)
            } else {
                // The label is the language name in the device locale; for example, "fr" on an
                // English device shows "French".
                Locale.forLanguageTag(it!!).displayLanguage
            }
            tvSourceLanguage?.text = sourceLanguage
        }

        targetLiveData.observe(viewLifecycleOwner) {
            tvTargetLanguage?.text = Locale.forLanguageTag(it!!).displayLanguage
            // Only the target observer calls exchangeState. Every writer in this class sets the
            // source before the target, so the check sees both new tags.
            exchangeState()
        }
        // Returning false leaves the touch event unconsumed. The overlay is toggled only in the
        // two success states.
        mPreviewResult?.setOnTouchListener { _, _ ->
            if (currentStatus == STATE_RESULT_FROM_CAMERA_SUCCESS || currentStatus == STATE_RESULT_FROM_GALLERY_SUCCESS) {
                if (mOverlay?.visibility == View.VISIBLE) {
                    mOverlay?.visibility = View.GONE
                } else {
                    mOverlay?.visibility = View.VISIBLE
                }
            }
            false
        }
    }

    /**
     * Source defaults to "auto" and target to the device's language code, for example "de" on a
     * German device, when nothing was saved.
     */
    private fun readLanguage(view: View) {
        context?.let { ctx ->
            val sharedPreferences = ctx.getSharedPreferences("prefer_camera", Context.MODE_PRIVATE)
            sharedPreferences?.let { shared ->
                val sourceLanguage = shared.getString(PREFER_KEY_SOURCE_LANG, "auto") ?: "auto"
                val targetLanguage = shared.getString(PREFER_KEY_TARGET_LANG, Locale.getDefault().language) ?: Locale.getDefault().language
                sourceLiveData.value = sourceLanguage
                targetLiveData.value = targetLanguage
            }
        }
    }

    @SuppressLint("InflateParams")
    private fun languagePicker(context: Context, anchorView: View) {
        val bottomSheetDialog = BottomSheetDialog(requireActivity())
        val contentView = LayoutInflater.from(context)
            .inflate(R.layout.layout_language_picker, null)!!
        bottomSheetDialog.setContentView(contentView)
        bottomSheetDialog.window?.findViewById<View>(
            com.google.android.material.R.id.design_bottom_sheet
        )?.setBackgroundResource(android.R.color.transparent)
        val sourcePicker = contentView.findViewById<WheelView<CustomLocale>>(R.id.np_source_picker)
        val targetPicker = contentView.findViewById<WheelView<CustomLocale>>(R.id.np_target_picker)
        val submit = contentView.findViewById<View>(R.id.submit_language)
        val sourceLanguages = supportSourceLanguages()
        // The list is one longer than the tag list, with "auto" at index 0. For example, "fr" is
        // the sixth tag, so it lands at index 6.
        val sourceLanguageList = Array(sourceLanguages.size() + 1) {
            if (it == 0) {
                CustomLocale("auto", getString(R.string.auto))
            } else {
                CustomLocale(
                    sourceLanguages[it - 1]!!.toLanguageTag(),
                    sourceLanguages[it - 1]!!.displayLanguage
                )
            }
        }
        var defaultSourcePosition = 0
        sourceLiveData.value?.let {
            // indexOfLast returns -1 when the saved tag is not listed; max clamps that to 0, so
            // "auto" is preselected.
            defaultSourcePosition = max(
                0,
                sourceLanguageList.indexOfLast { item ->
                    item.languageTag == it
                })
        }
        sourcePicker.setData(sourceLanguageList.toList())
        sourcePicker.selectedItemPosition = defaultSourcePosition
        val targetLanguages = supportTargetLanguages()
        val targetLanguageList = Array(targetLanguages.size()) {
            CustomLocale(
                targetLanguages[it]!!.toLanguageTag(),
                targetLanguages[it]!!.displayLanguage
            )
        }
        // Stays at 0, the first target tag, when the saved target is not found in the list.
        var defaultTargetPosition = 0
        targetLiveData.value?.let {
            for (i in 0..targetLanguages.size()) {
                if (targetLanguages[i]?.toLanguageTag() == it) {
                    defaultTargetPosition = i
                    break
                }
            }
        }
        targetPicker.setData(targetLanguageList.toList())

        targetPicker.selectedItemPosition = defaultTargetPosition

        // These start from the preselected positions, so submitting without scrolling keeps the
        // current pair.
        var selectedSource = sourceLanguageList[sourcePicker.selectedItemPosition]
        sourcePicker.setOnItemSelectedListener { picker, _, position ->
            selectedSource = picker.data!![position]
        }

        var selectedTarget = targetLanguageList[targetPicker.selectedItemPosition]
        targetPicker.setOnItemSelectedListener { picker, _, position ->
            selectedTarget = picker.data!![position]
        }
        // The LiveData are written source first, then target, which keeps the order exchangeState
        // relies on.
        submit.setOnClickListener(object : View.OnClickListener {
            override fun onClick(it: View?) {
                saveLanguage(context, PREFER_KEY_SOURCE_LANG, selectedSource.languageTag)
                saveLanguage(context, PREFER_KEY_TARGET_LANG, selectedTarget.languageTag)
                sourceLiveData.value = selectedSource.languageTag
                targetLiveData.value = selectedTarget.languageTag
                if (bottomSheetDialog.isShowing) {
                    bottomSheetDialog.dismiss()
                }
                //remove current result, and change to translating state
                if (currentStatus == STATE_RESULT_FROM_CAMERA_SUCCESS ||
                    currentStatus == STATE_RESULT_FROM_GALLERY_SUCCESS ||
                    currentStatus == STATE_RESULT_FROM_CAMERA_FAIL ||
                    currentStatus == STATE_RESULT_FROM_GALLERY_FAIL
                ) {
                    // Nothing is re-translated when the preview has no drawable.
                    mPreviewResult?.drawable?.let { drawable ->
                        val img = drawable.toBitmap()
                        showProgressBar()
                        enterTranslateState()
                        // Only success states move to a translating state. Fail states stay as
                        // they are, and recognitionSuccess maps them to success if the retry
                        // works.
                        if (currentStatus == STATE_RESULT_FROM_CAMERA_SUCCESS) {
                            currentStatus = STATE_TRANSLATING_CAMERA
                        } else if (currentStatus == STATE_RESULT_FROM_GALLERY_SUCCESS) {
                            currentStatus = STATE_TRANSLATING_GALLERY
                        }
                        imgTranslate?.let {
                            sourceLiveData.value?.let { source ->
                                targetLiveData.value?.let { target ->
                                    it.changeLanguage(source, target)
                                        ?.observe(viewLifecycleOwner) {
                                        if (it.isSuccess) {
                                            recognitionSuccess(it.getOrNull())
                                        } else {
                                            recognitionFailure(it.exceptionOrNull())
                                        }
                                        enterResultState()
                                    }
                                }
                            }
                        }
                    }
                }
                // The analytics event gets the tags as they stand after the update, and only when
                // both are set.
                val sourceLangTag = sourceLiveData.value
                val targetLangTag = targetLiveData.value
                if (sourceLangTag != null && targetLangTag != null) {
                    changeLanguageEvent(sourceLangTag, targetLangTag)
                }
            }
        })
        // The selector bar is hidden while the sheet is up and shown again on any dismissal,
        // whether or not the user submitted.
        bottomSheetDialog.setOnShowListener {
            requireView().findViewById<ConstraintLayout>(R.id.language_selector)?.visibility =
                View.INVISIBLE
        }
        bottomSheetDialog.setOnDismissListener {
            requireView().findViewById<ConstraintLayout>(R.id.language_selector)?.visibility =
                View.VISIBLE
        }
        targetPicker.isVibratorEnable = true
        sourcePicker.isVibratorEnable = true
        bottomSheetDialog.show()
    }

    /**
     * LocaleListCompat.forLanguageTags splits the comma-separated string into locales in order.
     */
    private fun supportSourceLanguages(): LocaleListCompat {
        return LocaleListCompat.forLanguageTags(sourceSupportLanguages)
    }

    private fun supportTargetLanguages(): LocaleListCompat {
        return LocaleListCompat.forLanguageTags(targetSupportLanguages)
    }

    /**
     * Swaps the two tags in preferences and in the LiveData. When exchangeState has disabled the
     * button because the source is "auto", the click never fires, so "auto" never ends up as a
     * target.
     */
    private fun exchangeLanguage(context: Context) {
        targetLiveData.value?.let { target ->
            sourceLiveData.value?.let { source ->
                saveLanguage(context, PREFER_KEY_SOURCE_LANG, target)
                saveLanguage(context, PREFER_KEY_TARGET_LANG, source)
                sourceLiveData.value = target
                targetLiveData.value = source
            }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_camera, container, false)
    }

    /**
     * The order matters: the camera source must exist before initPreviewView, the views before
     * enterCameraState, and the receiver before registerBroadcast. handleIntent runs after
     * enterCameraState, so a shared image replaces the camera state.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        mCameraSource = CameraCompatSource()
        imgTranslate = ImageTranslate(requireContext())
        initPreviewView(view)
        initView(view)
        cameraBroadcastReceiver = CameraBroadcastReceiver(this)
        registerBroadcast()
        enterCameraState()
        readLanguage(view)
        handleIntent()
        mCameraSource.setStatusCallback(this)
    }

    /**
     * The camera could not start, so a dialog that cannot be cancelled finishes the activity.
     */
    override fun cameraInitializeFail(exception: Exception) {
        showErrorAlert(requireContext(), exception)
    }

    private fun initPreviewView(view: View) {
        val camera = view.findViewById<CameraView>(R.id.preview_container)
        mCameraSource.initialize(requireContext(), camera, this)
    }

    /**
     * The capture result arrives later through onPicturetaked or onPicturetakeFail.
     */
    private fun takePicture(context: Context) {
        mCameraSource.takePicture()
    }

    /**
     * img is a JPEG ByteArray from the camera or a Uri from the gallery or a share; Glide decodes
     * either one to a Bitmap.
     */
    private fun doOcrTranslate(img: Any) {
        val call = Glide.with(requireContext()).asBitmap().load(img).listener(object :
            RequestListener<Bitmap> {
            override fun onResourceReady(
                resource: Bitmap,
                model: Any?,
                target: Target<Bitmap>?,
                dataSource: DataSource?,
                isFirstResource: Boolean
            ): Boolean {
                mPreviewResult?.visibility = View.VISIBLE
                val source = sourceLiveData.value ?: "en"
                val target = targetLiveData.value ?: "en"
                showProgressBar()
                translateImage(requireContext(), resource, source, target)
                    .observe(viewLifecycleOwner) {
                        if (it.isSuccess) {
                            recognitionSuccess(it.getOrNull())
                        } else {
                            recognitionFailure(it.exceptionOrNull())
                        }
                        enterResultState()
                    }
                // Returning false lets Glide still put the bitmap into mPreviewResult through
                // into().
                return false
            }

            override fun onLoadFailed(
                e: GlideException?,
                model: Any?,
                target: Target<Bitmap>?,
                isFirstResource: Boolean
            ): Boolean {
                // A decode failure returns to the camera state, which also resets currentStatus,
                // without showing any error.
                enterCameraState()
                return false
            }
        })
        mPreviewResult?.let {
            call.into(it)
        }
    }

    /**
     * Must be stored before doOcrTranslate, because translateImage passes mMetadata. Gallery and
     * shared images clear it, so they are measured from their own decoded size.
     */
    private fun onImageSaved(data: ByteArray, metadata: FrameMetadata) {
        // Set before doOcrTranslate because the translation reads mMetadata.
        mMetadata = metadata
        doOcrTranslate(data)
        // Remembers the flash checkbox state, then turns the torch off while the result is shown.
        mPreTorchState = flashLight?.isChecked ?: false
        mCameraSource.torch(false)
    }

    private fun showErrorAlert(context: Context, exc: Exception) {
        // Pressing OK finishes the activity, and setCancelable(false) means back cannot dismiss
        // the dialog.
        val listener = DialogInterface.OnClickListener { dialog, which ->
            activity?.finish()
        }
        val dialog = AlertDialog.Builder(context)
            .setTitle(android.R.string.dialog_alert_title)
            .setMessage(R.string.camera_unavailable)
            .setPositiveButton(android.R.string.ok, listener)
            .setCancelable(false)
            .create()
        dialog.show()
    }

    /**
     * Passes mMetadata along, which is null for gallery and shared images. The LiveData it returns
     * carries a Result holding either the translated bitmap or the failure.
     */
    fun translateImage(
        context: Context,
        bitmap: Bitmap,
        sourceLanguage: String,
        targetLanguage: String
    ): LiveData<Result<Bitmap>> {
        Log.d("ocrlog", "source:$sourceLanguage $targetLanguage")
        return imgTranslate!!.translate(bitmap, mMetadata, sourceLanguage, targetLanguage)
    }

    /**
     * Maps a translating state to its fail state. Any other state is left unchanged before the
     * error toast is shown.
     */
    fun recognitionFailure(throwable: Throwable? = null) {
        if (currentStatus == STATE_TRANSLATING_CAMERA) {
            currentStatus = STATE_RESULT_FROM_CAMERA_FAIL
        } else if (currentStatus == STATE_TRANSLATING_GALLERY) {
            currentStatus = STATE_RESULT_FROM_GALLERY_FAIL
        }
        showTranslateError(throwable)
    }

    /**
     * For example, STATE_TRANSLATING_GALLERY (501) becomes 401 and logs a gallery success. A fail
     * state becomes success when a language-change retry works.
     */
    fun recognitionSuccess(newBitmap: Bitmap?) {
        if (currentStatus == STATE_TRANSLATING_GALLERY) {
            currentStatus = STATE_RESULT_FROM_GALLERY_SUCCESS
            logEvent("PT__gallery_click_success")
        } else if (currentStatus == STATE_TRANSLATING_CAMERA) {
            currentStatus = STATE_RESULT_FROM_CAMERA_SUCCESS
            logEvent("PT__camera_click_success")
        } else if (currentStatus == STATE_RESULT_FROM_GALLERY_FAIL) {
            currentStatus = STATE_RESULT_FROM_GALLERY_SUCCESS
        } else if (currentStatus == STATE_RESULT_FROM_CAMERA_FAIL) {
            currentStatus = STATE_RESULT_FROM_CAMERA_SUCCESS
        }
        mOverlay?.visibility = View.VISIBLE
        // A null bitmap clears the overlay while leaving it visible.
        mOverlay?.setImageBitmap(newBitmap)
    }

    fun showProgressBar() {
        mProgressView?.visibility = View.VISIBLE
    }

    private fun hideProgressBar() {
        mProgressView?.visibility = View.GONE
    }

    private fun showTranslateError(throwable: Throwable? = null) {
        // The result can arrive after the view is gone, so the method returns early then.
        view ?: return
        // A FirebaseMLException maps to the model-download message and an IOException to the
        // network message. Anything else, null included, maps to "no content identified".
        val errorMessageId =
            when (throwable) {
                is FirebaseMLException -> {
                    R.string.waiting_recognition_model_download
                }
                is IOException -> {
                    R.string.network_unavailable
                }
                else -> {
                    R.string.no_content_identified
                }
            }
        requireView().findViewById<LinearLayout>(R.id.fail_toast)?.visibility =
            View.VISIBLE
        requireView().findViewById<TextView>(R.id.fail_toast_text)?.text =
            getString(errorMessageId)
        requireView().findViewById<LinearLayout>(R.id.fail_toast)?.postDelayed({
            // the fragment view may already be gone when this runs
            view?.findViewById<LinearLayout>(R.id.fail_toast)?.visibility =
                View.GONE
        }, 2000)
        // Logs the event with currentStatus, which recognitionFailure has already moved to a fail
        // state.
        translationFailEvent(currentStatus, throwable)
    }

    private fun setImageFromUri(uri: Uri) {
        // Clearing the metadata makes gallery and shared images carry no camera frame data. Both
        // use the gallery translating state.
        mMetadata = null
        currentStatus = STATE_TRANSLATING_GALLERY
        enterTranslateState()
        doOcrTranslate(uri)
    }

    /**
     * Takes the same path as a gallery image and differs only in the analytics event.
     */
    fun setImageFromShot(uri: Uri){
        setImageFromUri(uri)
        logEvent("PT_screen_shot_iden_click")
    }

    fun setImageFromGallery(uri: Uri) {
        setImageFromUri(uri)
        logEvent("PT_gallery_iden_click")
    }

    /**
     * When true, any return to the camera state finishes the activity, including the call made in
     * onViewCreated.
     */
    private var screenShotMode = false

    fun setScreenShotMode(mode: Boolean) {
        this.screenShotMode = mode
    }

    override fun onResume() {
        super.onResume()
        singleClickTime = System.currentTimeMillis()
    }

    /**
     * A click within 500 ms of singleClickTime is dropped. Every click moves that time forward.
     */
    override fun onClick(v: View) {
        val currentTime = System.currentTimeMillis()
        if (currentTime - singleClickTime < 500) {
            singleClickTime = currentTime
            return
        }
        singleClickTime = currentTime

        when (v.id) {
            // A network connection is required for both capturing and leaving a result. During
            // translating states the click matches no branch and does nothing.
            R.id.btn_control -> {
                if (!isNetworkConnected(v.context)) {
                    Snackbar.make(v, R.string.network_unavailable, Snackbar.LENGTH_SHORT)
                        .show()
                    return
                }
                when (currentStatus) {
                    STATE_CAMERA -> {
                        currentStatus = STATE_TRANSLATING_CAMERA
                        enterTranslateState()
                        takePicture(v.context)
                        logEvent("PT_camera_click")
                    }
                    STATE_RESULT_FROM_CAMERA_SUCCESS,
                    STATE_RESULT_FROM_GALLERY_SUCCESS,
                    STATE_RESULT_FROM_CAMERA_FAIL,
                    STATE_RESULT_FROM_GALLERY_FAIL ->
                    {
                        enterCameraState()
                        logEvent("PT_exit")
                    }
                }
            }
            R.id.iv_select_image -> {
                // The picked image comes back in onActivityResult under REQUEST_CODE_SELECT_IMAGE.
                val intent = Intent(Intent.ACTION_PICK)
                intent.type = "image/*"
                startActivityForResult(intent, REQUEST_CODE_SELECT_IMAGE)
                logEvent("PT_gallery_click")
            }
            R.id.torch_selector -> {
                // The checkbox has already toggled before onClick runs, so the torch follows its
                // new checked state.
                mCameraSource.torch((v as? Checkable)?.isChecked == true)
                logEvent("PT_flash_click")
            }
            R.id.iv_finish -> {
                // From a result it goes back to the camera; from the camera or a translating state
                // it closes the activity.
                if (currentStatus == STATE_RESULT_FROM_GALLERY_FAIL ||
                    currentStatus == STATE_RESULT_FROM_GALLERY_SUCCESS ||
                    currentStatus == STATE_RESULT_FROM_CAMERA_SUCCESS ||
                    currentStatus == STATE_RESULT_FROM_CAMERA_FAIL
                ) {
                    enterCameraState()
                } else {
                    activity?.finish()
                }
            }
            R.id.tv_source_language -> {
                languagePicker(v.context, v)
                pickerClickedEvent(currentStatus)
            }
            R.id.tv_target_language -> {
                languagePicker(v.context, v)
                pickerClickedEvent(currentStatus)
            }
            R.id.iv_exchange -> {
                exchangeLanguage(v.context)
                logEvent("PT_lan_click_switch")
            }
            R.id.language_selector -> {
                languagePicker(v.context, v)
                pickerClickedEvent(currentStatus)
            }
        }
    }

    /**
     * Enables the swap button only when the source is not "auto" and the target tag appears as a
     * substring of the source list. For example, source "fr" with target "en" is enabled, while
     * target "hi" is disabled and drawn at half alpha.
     */
    private fun exchangeState() {
        val targetLang = targetLiveData.value ?: return
        val sourceLang = sourceLiveData.value ?: return
        requireView().findViewById<AppCompatImageView>(R.id.iv_exchange)?.isEnabled = when {
            sourceLang == "auto" -> false
            else ->
                sourceSupportLanguages.contains(targetLang)
        }

        requireView().findViewById<AppCompatImageView>(R.id.iv_exchange)?.alpha =
            if (requireView().findViewById<AppCompatImageView>(R.id.iv_exchange)?.isEnabled == true) 1f else 0.5f
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        when (requestCode) {
            REQUEST_CODE_SELECT_IMAGE -> {
                // A cancelled pick has no data or URI, so nothing happens.
                val uri = data?.data ?: return
                setImageFromGallery(uri)
            }
            // The language request codes only store the returned tag in preferences.
            REQUEST_CODE_SELECT_SOURCE_LANGUAGE -> {
                data ?: return
                val sourceLang = data.getStringExtra("languageTag")
                val ctx = context
                if (sourceLang != null && ctx != null) {
                    saveLanguage(ctx, PREFER_KEY_SOURCE_LANG, sourceLang)
                }

            }
            REQUEST_CODE_SELECT_TARGET_LANGUAGE -> {
                data ?: return
                val targetLang = data.getStringExtra("languageTag")
                val ctx = context
                if (targetLang != null && ctx != null) {
                    saveLanguage(ctx, PREFER_KEY_TARGET_LANG, targetLang)
                }
            }
        }
    }

    override fun onPicturetaked(data: ByteArray, metadata: FrameMetadata) {
        // A capture that finishes after the fragment detaches, or its activity is destroyed, is
        // ignored; a null activity also fails the check.
        if (!isDetached && activity?.isDestroyed == false) {
            onImageSaved(data, metadata)
        }
    }

    override fun onPicturetakeFail(exception: Exception) {
        // A failed capture shows the same finishing dialog as a failed camera start.
        showErrorAlert(requireActivity(), exception)
    }

    private fun handleIntent() {
        // Only ACTION_SEND with an EXTRA_STREAM Uri is handled, as a gallery image; every other
        // action leaves the camera state.
        when (requireActivity().intent?.action) {
            Intent.ACTION_SEND -> {
                (requireActivity().intent?.getParcelableExtra(Intent.EXTRA_STREAM) as Uri?)?.let {
                    setImageFromGallery(it)
                }
            }
            else -> {
            }
        }
    }


    override fun onPause() {
        super.onPause()
        // Turns the torch off without touching mPreTorchState, so enterCameraState can turn it
        // back on later.
        mCameraSource.torch(false)
    }

    private fun registerBroadcast(){
        // Registered in onViewCreated and unregistered in onDestroyView, so each view lifetime
        // holds one registration.
        val intentFilter = IntentFilter("key_event_action")
        LocalBroadcastManager.getInstance(this@CameraFragment.requireContext())
            .registerReceiver(cameraBroadcastReceiver,intentFilter)
    }

    private fun unregisterBroadcast() {
        LocalBroadcastManager.getInstance(this@CameraFragment.requireContext())
            .unregisterReceiver(cameraBroadcastReceiver)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        unregisterBroadcast()
    }

    override fun onStatusChange(state: Int) {
        // State 0 checks the flash box, 1 unchecks it, and any other value is ignored.
        when (state) {
            0 -> {
                flashLight?.isChecked = true
            }
            1 -> {
                flashLight?.isChecked = false
            }
            else -> {}
        }
    }

    /**
     * Holds the fragment through a WeakReference and returns early once it has been collected.
     */
    private class CameraBroadcastReceiver(cameraFragment: CameraFragment) : BroadcastReceiver(){
        private val weakReference  = WeakReference(cameraFragment)
        override fun onReceive(context: Context, intent: Intent) {
            val cameraFragment = weakReference.get() ?: return
            when (intent.action) {
                "key_event_action" ->{
                    // A broadcast without the extra defaults to KEYCODE_BACK and acts like back.
                    // Other key codes are ignored.
                    val extra = intent.getIntExtra("key_event_extra", KeyEvent.KEYCODE_BACK)
                    when (extra){
                        KeyEvent.KEYCODE_BACK ->{
                            // Matches the iv_finish click: from a result it returns to the camera,
                            // and otherwise it finishes the activity.
                            if (cameraFragment.currentStatus == STATE_RESULT_FROM_GALLERY_FAIL ||
                                cameraFragment.currentStatus == STATE_RESULT_FROM_GALLERY_SUCCESS ||
                                cameraFragment.currentStatus == STATE_RESULT_FROM_CAMERA_SUCCESS ||
                                cameraFragment.currentStatus == STATE_RESULT_FROM_CAMERA_FAIL
                            ) {
                                cameraFragment.enterCameraState()
                            } else {
                                cameraFragment.activity?.finish()
                            }
                        }
                    }
                }
            }
        }
    }

    companion object {
        /**
         * 100 is the camera state, 400–403 are result states and 500–501 are translating states.
         */
        const val STATE_CAMERA = 100
        const val STATE_SELECT_IMAGE = 300
        const val STATE_RESULT_FROM_CAMERA_SUCCESS = 400
        const val STATE_RESULT_FROM_GALLERY_SUCCESS = 401
        const val STATE_RESULT_FROM_CAMERA_FAIL = 402
        const val STATE_RESULT_FROM_GALLERY_FAIL = 403
        const val STATE_TRANSLATING_CAMERA = 500
        const val STATE_TRANSLATING_GALLERY = 501
        /**
         * Request codes matched in onActivityResult.
         */
        const val REQUEST_CODE_SELECT_IMAGE = 1000
        const val REQUEST_CODE_SELECT_SOURCE_LANGUAGE = 1100
        const val REQUEST_CODE_SELECT_TARGET_LANGUAGE = 1200
        /**
         * Keys that readLanguage reads from the "prefer_camera" preferences and that are passed to
         * saveLanguage.
         */
        private const val PREFER_KEY_SOURCE_LANG = "key_source_lang"
        private const val PREFER_KEY_TARGET_LANG = "key_target_lang"
    }

}
