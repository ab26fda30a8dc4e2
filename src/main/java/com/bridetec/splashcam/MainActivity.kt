/*
 * Runs the camera screen. A GL surface shows the live camera, or an image picked from the gallery,
 * through either a SplashFilter built from the threshold slider and up to two picked colors, or a
 * FullColorFilter. onCreate builds the renderer and the video encoder around a shared output file
 * and watermark bitmap. handleSetSurfaceTexture stores the camera surface and opens the camera
 * once permission is held, and each camera frame then triggers a render. Photo captures come back
 * as bitmaps, are saved to the cache and opened in ScreenshotActivity; video capture toggles the
 * renderer's recording state and is timed by a one-second Handler tick. Pro status from
 * BillingManager sets the two watermark flags.
 */
package com.bridetec.splashcam

import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.ColorStateList
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.SurfaceTexture
import android.net.Uri
import android.opengl.GLSurfaceView.RENDERMODE_WHEN_DIRTY
import android.os.Bundle
import android.os.Handler
import android.provider.MediaStore
import android.util.Log
import android.view.MotionEvent
import android.view.OrientationEventListener
import android.view.View
import android.view.View.GONE
import android.view.View.VISIBLE
import android.view.ViewTreeObserver
import android.view.animation.AccelerateInterpolator
import android.view.animation.Animation
import android.view.animation.LinearInterpolator
import android.view.animation.RotateAnimation
import android.view.animation.ScaleAnimation
import android.widget.Button
import android.widget.SeekBar

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.fragment.app.FragmentActivity

import com.bridetec.cameralib.BitmapAvailabe
import com.bridetec.cameralib.CameraHolder
import com.bridetec.cameralib.GbView
import com.bridetec.cameralib.filter.ConfigurationFilter
import com.bridetec.cameralib.filter.Filter
import com.bridetec.cameralib.recorder.ActivitySurfaceTexture
import com.bridetec.cameralib.recorder.CameraHandler
import com.bridetec.cameralib.recorder.CaptureGLRender
import com.bridetec.cameralib.recorder.TextureMovieEncoder
import com.bridetec.cameralib.tutorial.TutorialManager
import com.bridetec.cameralib.tutorial.TutorialViewOneTime
import com.bridetec.cameralib.utils.BitmapUtils
import com.bridetec.cameralib.utils.PermissionHelper
import com.bridetec.cameralib.utils.ScreenHelper
import com.bridetec.splashcam.admod.RewardManager
import com.bridetec.splashcam.billing.BillingManager
import com.bridetec.splashcam.filter.FullColorFilter
import com.bridetec.splashcam.filter.SplashFilter
import com.bridetec.splashcam.view.utils.BouncingInterpolator
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.InterstitialAd
import com.google.android.gms.ads.MobileAds
import com.google.firebase.analytics.FirebaseAnalytics

import kotlinx.android.synthetic.main.activity_main.*

import java.io.File
import java.io.FileOutputStream
import java.io.IOException

/**
 * Serves as the renderer's callback target through BitmapAvailabe and ActivitySurfaceTexture, and
 * as the frame listener for the camera SurfaceTexture, so each new camera frame can request a GL
 * render.
 */
class MainActivity :
    FragmentActivity(),
    BitmapAvailabe, ActivitySurfaceTexture,SurfaceTexture.OnFrameAvailableListener{

    /**
     * Holds the first surface texture handed over by the renderer; it stays null until then, and
     * camera starts are skipped while it is null.
     */
    var surfaceTexture: SurfaceTexture? = null
    /**
     * Holds the gallery image picked by the user. While it is non-null, onResume and
     * handleSetSurfaceTexture leave the camera closed so the image stays on screen; switching
     * camera clears it.
     */
    var bitmap: Bitmap? = null

    internal val TAG = MainActivity::class.java.name
    private val PERMISSIONS_FOR_APP_CAMERA: Int = 555
    private val REQ_CODE_PICKUP_PIC = 333
    /**
     * Created during field initialisation on the main thread, so its posted actions run on the UI
     * thread; it carries only the recording tick, and onPause clears it.
     */
    private var handler = Handler()

    /**
     * True while a video recording is running; the capture button, the video button, the tick and
     * onResume all read it.
     */
    var isRecording = false
    var inc = 0
    /**
     * Both picker dimensions start at the same value, and animateSelectPicker and
     * animateUnselectPicker scale by their ratio.
     */
    private var unselectedPickerDimen: Float = Float.MIN_VALUE
    private var selectedPickerDimen: Float = Float.MIN_VALUE
    lateinit var currentPickerView: View
    @Volatile
    internal var saveWithWatermark = true
    /**
     * True in splash mode, where the slider is shown and touches do not sample colors; false in
     * full color mode, where touches move the inspector and read pixels.
     */
    var selectSplashColorMode = true
    internal lateinit var _billingManager: BillingManager
    /**
     * Int.MIN_VALUE marks that no color has been picked yet; the filter builders then pass
     * Int.MIN_VALUE for all three channels of that color.
     */
    var colrSelected : Int = Int.MIN_VALUE
    var colrSelected1 : Int = Int.MIN_VALUE
    var colrSelected2 : Int = Int.MIN_VALUE
    /**
     * Same file on every recording, under cacheDir/images; each new recording writes to it again,
     * and finishRecording shares it through FileProvider.
     */
    lateinit var outputFile: File
    internal lateinit var rewardManager: RewardManager
    private lateinit var interstitialAd: InterstitialAd
    /**
     * Counts seconds of the current recording; onResume resets it to zero when no recording is
     * running.
     */
    private var counterSecondsRecording : Int = 0
    private lateinit var tutorialManager : TutorialManager
    /**
     * Starts false, then takes the value returned by BillingManager and, later, the value from its
     * callback.
     */
    private var _isPro = false
    /**
     * False means photo mode and true means video mode; the video button toggles it.
     */
    var isVideoSelected: Boolean = false



    /**
     * Nullable, so calls made before onCreate assigns it do nothing.
     */
    var cameraHolder: CameraHolder? = null
    val mCameraHandler = CameraHandler(this)
    var splashFilter = SplashFilter()

    /**
     * Object that encodes the video.
     */
    private lateinit var sVideoEncoder: TextureMovieEncoder

    /**
     * Shared by the GL view, the capture flows and the watermark logic; onCreate builds it before
     * bindUi, so the click handlers may use it.
     */
    internal lateinit var captureGLRender: CaptureGLRender

    /**
     * Binds the threshold slider. Every change rebuilds a SplashFilter with the new threshold and
     * the two stored colors, then requests one render, because the view renders only on demand.
     */
    private fun bindSeekBar(seekBar : SeekBar, config: ConfigurationFilter.Configuration) {
        seekBar.max = config.maximumValue
        seekBar.progress = config.currentValue
        seekBar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, i: Int, b: Boolean) {
                // Shifts the slider's 0-based progress by the configuration's minimum; with a
                // minimum of 10, progress 5 stores 15.
                config.currentValue = i + config.minimiumValue
                // Scales each channel from 0..255 to 0..1000. For red 128 this gives 128/255*1000
                // = 501.96, truncated to 501; an unset color sends Int.MIN_VALUE for all three
                // channels.
                findViewById<GbView>(R.id.glSurface).mRenderer
                    .changeFilter(
                        SplashFilter(config.currentValue,
                            if (colrSelected != Integer.MIN_VALUE) (Color.red(colrSelected)/255f*1000f).toInt() else Int.MIN_VALUE,
                            if (colrSelected != Integer.MIN_VALUE) (Color.green(colrSelected)/255f*1000f).toInt() else Int.MIN_VALUE,
                            if (colrSelected != Integer.MIN_VALUE) (Color.blue(colrSelected)/255f*1000f).toInt() else Int.MIN_VALUE,
                            if (colrSelected1 != Integer.MIN_VALUE) (Color.red(colrSelected1)/255f*1000f).toInt() else Int.MIN_VALUE,
                            if (colrSelected1 != Integer.MIN_VALUE) (Color.green(colrSelected1)/255f*1000f).toInt() else Int.MIN_VALUE,
                            if (colrSelected1 != Integer.MIN_VALUE) (Color.blue(colrSelected1)/255f*1000f).toInt() else Int.MIN_VALUE))
                findViewById<GbView>(R.id.glSurface).requestRender()
            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {

            }

            override fun onStopTrackingTouch(seekBar: SeekBar) {
            }

        })
    }

    /**
     * Turns the overlay icons to match the device orientation. The target angle is absolute, so
     * repeated calls with the same degrees leave the icons where they are.
     */
    private fun rotateIcons(degrees: Int) {
        val rotate: RotateAnimation = RotateAnimation(
            0f,
            degrees.toFloat(),
            Animation.RELATIVE_TO_SELF,
            0.5f,
            Animation.RELATIVE_TO_SELF,
            0.5f
        )
        // fillAfter keeps the mode button at its end angle, since a view Animation would otherwise
        // snap back; the other icons use ViewPropertyAnimator, which changes the real rotation
        // property.
        rotate.isFillEnabled = true
        rotate.fillAfter = true
        rotate.duration = 200
        rotate.interpolator = LinearInterpolator()
        modeColorSelectButton.startAnimation(rotate)
        switchCameraButton.animate().rotation(degrees.toFloat()).setDuration(200).start()
        galleryButton.animate().rotation(degrees.toFloat()).setDuration(200).start()
        captureButton.animate().rotation(degrees.toFloat()).setDuration(200).start()
        colorInspector.animate().rotation(degrees.toFloat()).setDuration(200).start()
    }

    /**
     * Builds three one-time tutorial steps in order: a touch overlay added over the surface, then
     * tutorial1 and tutorial3. Each "got it" button advances the shared TutorialManager.
     */
    private fun initializeTutorial() {
        val touchTutorial = TouchTutorialView(this)
        surfaceContainer.addView(touchTutorial)
        tutorialGotit1.setOnClickListener {
            tutorialManager.next()
        }
        tutorialGotit3.setOnClickListener {
            tutorialManager.next()
        }
        val tutorialOneTime1 =
                TutorialViewOneTime.builder.setView(touchTutorial).setTag("touchTutorial").build()
        val tutorialOneTime2 = TutorialViewOneTime.builder.setView(
            tutorial1
        ).setTag("tutorial1").setDirection(0).build()
        val tutorialOneTime3 = TutorialViewOneTime.builder.setTag("tutorial3").setView(
            tutorial3
        ).setDirection(0).build()

        // The list order is the step order; onCreate calls goToStep(0) after this has run, and
        // selectSplashMode hides whatever step is current.
        tutorialManager = TutorialManager(arrayListOf(tutorialOneTime1, tutorialOneTime2,tutorialOneTime3))

        touchTutorial.setTutorialManager(tutorialManager)

    }

    private fun bindUi() {
        // Switching camera drops any picked gallery image, so the camera reopens live on the
        // stored surface.
        switchCameraButton.setOnClickListener {
            cameraHolder?.switchCamera()
            bitmap = null
            closeAndStartCamera()
        }

        // In video mode the button toggles recording: it starts the renderer's recording and the
        // one-second tick, or stops and shares the file. In photo mode it asks the renderer for a
        // screenshot, and the bitmap comes back later through onBitmapAvailable or
        // handleBitmapCreated.
        captureButton.setOnClickListener {
            val firebaseAnalytics = FirebaseAnalytics.getInstance(this)
            val bundle = Bundle()
            if(isVideoSelected){
                firebaseAnalytics.logEvent("capture_video", bundle)
                if(!isRecording){
                    isRecording = true
                    captureGLRender.changeRecordingState(true)
                    captureButton.setImageDrawable(getDrawable(R.drawable.circle_shape_fill))
                    scheduleAction(handler,{onSecondPassed()})
                }else{
                    stopRecording()
                }

            }else{
                firebaseAnalytics.logEvent("capture_screen", bundle)
                // Turns off the renderer watermark for this shot; the bitmap callbacks set it
                // again after the image is saved.
                captureGLRender.drawWatermark = false
                findViewById<GbView>(R.id.glSurface).mRenderer.screenshot()
                findViewById<GbView>(R.id.glSurface).requestRender()
            }
        }

        videoButton.setOnClickListener {
            // Photo mode makes the GL view fill its parent. Video mode fixes it at 1080x1920
            // pixels whatever the screen size. Either way, recording is switched off, and a
            // recording under way ends as the capture button ends it.
            if (isRecording) stopRecording()
            isVideoSelected = !isVideoSelected
            if(!isVideoSelected){
                captureButton.setImageDrawable(getDrawable(R.drawable.ic_photo_camera_24dp))
                videoButton.setImageDrawable(getDrawable(R.drawable.ic_videocam_black_24dp))
                val lp : ConstraintLayout.LayoutParams = ConstraintLayout.LayoutParams(
                    ConstraintLayout.LayoutParams.MATCH_PARENT, ConstraintLayout.LayoutParams.MATCH_PARENT
                )
                findViewById<GbView>(R.id.glSurface).layoutParams = lp
                findViewById<GbView>(R.id.glSurface).forceLayout()
            }else{
                captureButton.setImageDrawable(getDrawable(R.drawable.ic_videocam_black_24dp))
                videoButton.setImageDrawable(getDrawable(R.drawable.ic_photo_camera_24dp))
                val lp : ConstraintLayout.LayoutParams = ConstraintLayout.LayoutParams(
                    1080, 1920
                )

                findViewById<GbView>(R.id.glSurface).layoutParams = lp
                findViewById<GbView>(R.id.glSurface).forceLayout()
            }
            isRecording = false
            findViewById<GbView>(R.id.glSurface).mRenderer.changeRecordingState(false)
        }


        galleryButton.setOnClickListener {
            openGallery()
        }

        modeColorSelectButton.setOnClickListener {
            switchMode()
        }

        // Tapping the picker that is already selected only bounces it; tapping the other one moves
        // the selection with a shrink and grow animation.
        colorPickerView.setOnClickListener {
            if (currentPickerView == colorPickerView) {
                bounceAnimation(currentPickerView)
            } else {
                animateUnselectPicker(currentPickerView)
                currentPickerView = colorPickerView
                animateSelectPicker(currentPickerView)
            }
        }
        colorPicker1View.setOnClickListener {
            if (currentPickerView == colorPicker1View) {
                bounceAnimation(currentPickerView)
            } else {
                // While no second color is stored, selecting the second picker also shows and
                // wires the remove button through showDialogAndSelectPicker.
                if (colrSelected1 == Integer.MIN_VALUE) {
                    showDialogAndSelectPicker {
                        animateUnselectPicker(currentPickerView)
                        currentPickerView = colorPicker1View
                        animateSelectPicker(currentPickerView)
                    }
                } else {
                    animateUnselectPicker(currentPickerView)
                    currentPickerView = colorPicker1View
                    animateSelectPicker(currentPickerView)
                }
            }
        }

        // Only full color mode samples colors: the inspector follows the finger, and the touch
        // point plus an orientation-dependent offset go to readPixelsWithOffset. Returning true
        // consumes every touch in both modes.
        glSurface.setOnTouchListener { _, event ->

            if (!selectSplashColorMode) {
                moveInspector(event)
                val offsetHeight = 20


                // The x offset applies only in landscape. At 270 with an inspector 100 px tall and
                // a touch at x = 60, 60 - 100 < 0 gives -20; at x = 300 it gives -100. At 90 the
                // same cases give +20 and +200.
                val x: Int = if (screenOrientation == 270) {
                    if (event.x - colorInspector.height < 0) {
                        -offsetHeight
                    } else {
                        -colorInspector.height
                    }
                } else if (screenOrientation == 90) {
                    if (event.x - colorInspector.height < 0) {
                        offsetHeight
                    } else {
                        colorInspector.height * 2
                    }
                } else 0
                // The y offset applies only in portrait orientations (0 or 180): -20 near the top
                // edge, otherwise minus the inspector height.
                val y: Int = if (screenOrientation == 270 || screenOrientation == 90) 0 else {
                    if (event.y - colorInspector.height < 0) {
                        -offsetHeight
                    } else {
                        -colorInspector.height
                    }
                }

                glSurface.readPixelsWithOffset(
                    event.x,
                    event.y,
                    x, y
                )
            }
            true
        }

        goProButton?.setOnClickListener(GoProClickListener(this))
    }

    /**
     * Posts the action once, 1000 ms later. Repeating comes from onSecondPassed posting itself
     * again.
     */
    private fun scheduleAction(
        handler: Handler, lisener: () -> Unit
    ) {
        handler.postDelayed({ lisener() }, 1000)
    }

    /**
     * One tick of the recording timer. It shows the elapsed count and schedules the next tick
     * until the limit (the pro or the normal maximum) is reached. With a limit of 15, the 15th
     * tick brings the counter to 15 and the 16th tick stops the recording.
     */
    internal fun onSecondPassed(){
        if(isRecording){
            val maxtime = if(_isPro){
                UniqColorApplication.maxTimeVideoSecondsPro
            }else{
                UniqColorApplication.maxTimeVideoSeconds
            }
            if(counterSecondsRecording<maxtime){
                counterSecondsRecording++
                recordingText?.visibility = VISIBLE
                recordingText.setText(counterSecondsRecording.toString())
                scheduleAction(handler, ::onSecondPassed)
            } else{
                stopRecording()
            }
        }
    }

    /**
     * Ends a recording: hides the counter, switches recording off in the renderer, restores the
     * camera icon, opens the video in ScreenshotActivity and resets both watermark flags for the
     * next capture.
     */
    private fun stopRecording() {
        recordingText?.visibility = GONE
        isRecording = false
        captureGLRender.changeRecordingState(false)
        captureButton.setImageDrawable(getDrawable(R.drawable.ic_videocam_black_24dp))
        finishRecording()
        captureGLRender.drawWatermark = true
        saveWithWatermark = !_isPro
    }

    /**
     * Shows the color inspector while the finger is down or moving and hides it on release, then
     * places it relative to the touch point according to screenOrientation.
     */
    fun moveInspector(event: MotionEvent) {
        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                colorInspector.visibility = View.VISIBLE
            }
            MotionEvent.ACTION_MOVE -> {
                colorInspector.visibility = View.VISIBLE
            }
            MotionEvent.ACTION_UP -> {
                colorInspector.visibility = View.INVISIBLE
            }
        }
        // In portrait the inspector is centred horizontally and sits two heights above the finger.
        // For width 80, height 100 and a touch at (300, 400), it goes to (260, 200). At 270 it
        // sits two widths to the left and half a height up; at 90 it sits two widths to the right.
        var multiply = 0.5f
        var multiplyHeigth = 2f
        if (screenOrientation == 270) {
            multiply = 2f
            multiplyHeigth = 0.5f
        } else if (screenOrientation == 90) {
            multiply = -2f
            multiplyHeigth = 0.5f
        }
        var x = event.x - colorInspector.width * multiply
        var y = event.y - colorInspector.height * multiplyHeigth
        // If the inspector would be entirely above the view, it is pulled down so that 20 px of it
        // stay visible.
        if (y + colorInspector.height < 0) {
            y = 0f - colorInspector.height + 20
        }
        colorInspector.x = x
        colorInspector.y = y

    }

    /**
     * Reopens the camera on the stored surface after a switch; when no surface has arrived yet,
     * the camera is only closed.
     */
    private fun closeAndStartCamera() {
        cameraHolder?.closeCamera()
        val surface = surfaceTexture
        if (surface != null) {
            startCamera(glSurface.width, glSurface.height, surface)
        }
    }

    /**
     * Opens the recorded file in ScreenshotActivity with isVideo set. The URI comes from the same
     * FileProvider authority that saveImage uses.
     */
    private fun finishRecording() {
        var intent = Intent(this, ScreenshotActivity::class.java)
        var uri: Uri? = null
        try {
            uri = FileProvider.getUriForFile(this, "com.bridetec.splashcam", outputFile)

        } catch (e: IOException) {
            Log.d(
                TAG,
                "IOException while trying to write file for sharing: " + e.localizedMessage
            )
        }
        // If getUriForFile threw an IOException, the URI extra is null.
        intent.putExtra("URI", uri)
        intent.putExtra("isVideo", true)
        overridePendingTransition(android.R.anim.linear_interpolator, R.anim.screenshot_anim)
        startActivity(intent)
    }

    /**
     * Grows the picker to 115% around its centre for one second with a bouncing interpolator, as
     * feedback for tapping the picker that is already selected.
     */
    internal fun bounceAnimation(picker: View) {
        val animSet = ScaleAnimation(1.0f, 1.15f, 1.0f, 1.15f,
            Animation.RELATIVE_TO_SELF, 0.5f,
            Animation.RELATIVE_TO_SELF, 0.5f)
        animSet.duration = 1000
        animSet.interpolator = BouncingInterpolator(0.2, 20.0)
        picker.startAnimation(animSet)
    }

    /**
     * Toggles between splash mode and full color mode, then requests one render so the new filter
     * shows at once.
     */
    private fun switchMode() {
        if (selectSplashColorMode) {
            selectFullColorMode()
        } else {
            selectSplashMode()
        }
        findViewById<GbView>(R.id.glSurface).requestRender()
    }

    /**
     * Enters splash mode: hides the picker frame and the remove button, shows the threshold
     * slider, hides the current tutorial step and installs a SplashFilter built from the slider's
     * current threshold and both stored colors.
     */
    internal fun selectSplashMode() {
        selectSplashColorMode = true
        removeColorPicker1View.visibility = GONE
        selectedPickedColorFrame.visibility = GONE
        thresholdSeekBar.visibility = View.VISIBLE
        tutorialManager.getCurrentStep()?.hide()
        modeColorSelectButton.visibility = View.VISIBLE
        modeColorSelectButton.setImageResource(R.drawable.ic_invert_colors_black_24dp)
        // first{} throws if no configuration is named THRESHOLD; onCreate's bindSeekBar relies on
        // the same entry.
        findViewById<GbView>(R.id.glSurface).mRenderer.changeFilter(SplashFilter(
            splashFilter.configurationFilter.configurations.first { it.name == SplashFilter.THRESHOLD }.currentValue,
            if(colrSelected!=Integer.MIN_VALUE)(Color.red(colrSelected)/255f*1000f).toInt() else Int.MIN_VALUE,
            if(colrSelected!=Integer.MIN_VALUE)(Color.green(colrSelected)/255f*1000f).toInt() else Int.MIN_VALUE,
            if(colrSelected!=Integer.MIN_VALUE)(Color.blue(colrSelected)/255f*1000f).toInt() else Int.MIN_VALUE,
            if(colrSelected1!=Integer.MIN_VALUE)(Color.red(colrSelected1)/255f*1000f).toInt() else Int.MIN_VALUE,
            if(colrSelected1!=Integer.MIN_VALUE)(Color.green(colrSelected1)/255f*1000f).toInt() else Int.MIN_VALUE,
            if(colrSelected1!=Integer.MIN_VALUE)(Color.blue(colrSelected1)/255f*1000f).toInt() else Int.MIN_VALUE)
            )
        findViewById<GbView>(R.id.glSurface).requestRender()
    }

    /**
     * Enters full color mode. The pickers pop in only when showPickers is true; onCreate passes
     * false so that start-up shows no pop-in animation.
     */
    internal fun selectFullColorMode(showPickers: Boolean = true) {
        selectSplashColorMode = false
        thresholdSeekBar.visibility = View.GONE
        selectedPickedColorFrame.visibility = View.VISIBLE
        // The remove button for the second color appears only when a second color is stored.
        if (colrSelected1 != Integer.MIN_VALUE) {
            removeColorPicker1View.visibility = VISIBLE
        }else{
            removeColorPicker1View.visibility = GONE
        }
        modeColorSelectButton.setImageResource(R.drawable.ic_invert_colors_off_black_24dp)
        findViewById<GbView>(R.id.glSurface).mRenderer.changeFilter(FullColorFilter())
        if (showPickers) {
            showPicker(colorPickerView)
            showPicker(colorPicker1View)
        }
    }

    /**
     * Runs the given selection at once, then shows the remove button and wires it. Pressing it
     * moves the selection back to the first picker, clears the second color and tints that picker
     * dark gray.
     */
    internal fun showDialogAndSelectPicker(selectPicker: () -> Unit) {
        selectPicker()
        removeColorPicker1View.visibility = VISIBLE
        removeColorPicker1View.setOnClickListener {
            removeColorPicker1View.visibility = View.INVISIBLE
            animateUnselectPicker(currentPickerView)
            currentPickerView = colorPickerView
            animateSelectPicker(currentPickerView)
            colrSelected1 = Integer.MIN_VALUE
            colorPicker1View.background = resources.getDrawable(R.drawable.color_picked_shape_inactive, null)
            // A ColorStateList with a single empty state set matches every state, so the view
            // shows this one color whatever its state.
            val colorStateList = ColorStateList(
                arrayOf(
                    intArrayOf()
                )   ,
                intArrayOf(ContextCompat.getColor(applicationContext, android.R.color.darker_gray))
            )
            colorPicker1View.backgroundTintList = colorStateList;

        }
    }

    /**
     * Moves the highlight frame onto the picker and grows the picker from the unselected ratio to
     * full size; fillAfter keeps the final size.
     */
    internal fun animateSelectPicker(picker: View) {
        moveFrameToPicker(picker)
        val ratio = unselectedPickerDimen / selectedPickerDimen
        val scale = ScaleAnimation(
            ratio,
            1f,
            ratio,
            1f,
            Animation.RELATIVE_TO_SELF, 0.5f,
            Animation.RELATIVE_TO_SELF, 0.5f
        )
        scale.duration = 200
        scale.fillAfter = true
        picker.startAnimation(scale)

    }

    /**
     * Slides the frame to the picker's laid-out position. Before the first layout these
     * coordinates are 0, which is why onCreate repositions the frame in a global layout listener.
     */
    private fun moveFrameToPicker(picker: View) {
        selectedPickedColorFrame.animate().translationX(picker.x)
            .translationY(picker.y)
            .setDuration(200).setInterpolator(AccelerateInterpolator()).start()
        // Keeps the remove button drawn above the frame that has just moved.
        removeColorPicker1View.bringToFront()

    }

    /**
     * The reverse of animateSelectPicker, over 500 ms instead of 200 ms.
     */
    internal fun animateUnselectPicker(picker: View) {

        val ratio = unselectedPickerDimen / selectedPickerDimen
        val scale = ScaleAnimation(
            1f,
            ratio,
            1f,
            ratio,
            Animation.RELATIVE_TO_SELF, 0.5f,
            Animation.RELATIVE_TO_SELF, 0.5f
        )

        scale.duration = 500
        scale.fillAfter = true
        picker.startAnimation(scale)
    }

    private fun hidePicker(picker: View) {
        val scale = ScaleAnimation(
            1f,
            0f,
            1f,
            0f,
            Animation.RELATIVE_TO_SELF, 0.5f,
            Animation.RELATIVE_TO_SELF, 0.5f
        )
        scale.duration = 300
        scale.fillAfter = true
        scale.setAnimationListener(HidePickerAnimationListener(picker))
        picker.startAnimation(scale)
    }

    /**
     * Makes the picker visible before the scale starts; otherwise an animation on a view that is
     * not visible would not show.
     */
    private fun showPicker(picker: View) {
        picker.visibility = View.VISIBLE
        val scale = ScaleAnimation(
            0f,
            1f,
            0f,
            1f,
            Animation.RELATIVE_TO_SELF, 0.5f,
            Animation.RELATIVE_TO_SELF, 0.5f
        )
        scale.duration = 300
        scale.fillAfter = true
        picker.startAnimation(scale)
    }

    /**
     * Lets the user pick any image; the result arrives in onActivityResult under
     * REQ_CODE_PICKUP_PIC.
     */
    private fun openGallery() {
        val intent = Intent()
        intent.type = "image/*"
        intent.action = Intent.ACTION_GET_CONTENT
        startActivityForResult(Intent.createChooser(intent, "Select Picture"), REQ_CODE_PICKUP_PIC)
    }

    /**
     * Initialises Mobile Ads, then loads one interstitial and one rewarded video through
     * RewardManager. The build type selects which app and unit IDs are used.
     */
    private fun addAds() {

        // Only the "release" build type takes the first string; every other build type takes the
        // second.
        val interstitialAdUnitId: String = if (BuildConfig.BUILD_TYPE.equals("release")) {
            Log.i("ADMOD", "Using Release key")
            "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX"
        } else {
            "ca-app-pub-3940256099942544/1033173712"
        }

        val applicationName: String = if (BuildConfig.BUILD_TYPE.equals("release")) {
            Log.i("ADMOD", "Using Release key")
            "ca-app-pub-XXXXXXXXXXXXXXXX~XXXXXXXXXX"
        } else {
            "ca-app-pub-3940256099942544~3347511713"
        }
        MobileAds.initialize(this, applicationName)

        interstitialAd = InterstitialAd(this)
        interstitialAd.adUnitId = interstitialAdUnitId
        interstitialAd.loadAd(AdRequest.Builder().build())
        // rewardManager is created only here, which is why onResume and onDestroy check that it is
        // initialised.
        rewardManager = RewardManager(MobileAds.getRewardedVideoAdInstance(this))
        rewardManager.loadRewardedVideoAd()
    }

    /**
     * Handles the screenshot bitmap on the UI thread. In landscape it rotates the bitmap upright,
     * adds the text watermark unless saving without it, saves the JPEG and opens it in
     * ScreenshotActivity.
     */
    override fun onBitmapAvailable(bmp: Bitmap) {

        runOnUiThread {
            var bitmapLocal: Bitmap = bmp

            // Rotates by 360 - orientation: at 90 the image turns 270 degrees, at 270 it turns 90
            // degrees. In portrait the bitmap is used as delivered.
            if (screenOrientation == 90 || screenOrientation == 270) {
                val matrix = Matrix()
                matrix.postRotate(360f - screenOrientation)
                bitmapLocal = Bitmap.createBitmap(bmp, 0, 0, bmp.width, bmp.height, matrix, true);
            }

            val withText = if (saveWithWatermark) BitmapUtils.drawTextOnBitmap(this,bitmapLocal,  "Splash Color Camera") else bitmapLocal
            val uri = saveImage(withText)

            val intent = Intent(this, ScreenshotActivity::class.java)
            intent.putExtra("URI", uri)
            intent.putExtra("watermark", saveWithWatermark)
            overridePendingTransition(android.R.anim.linear_interpolator, R.anim.screenshot_anim)
            startActivity(intent)
            // Restores the renderer watermark that the capture button switched off, and resets the
            // save flag from pro status.
            captureGLRender.drawWatermark = true
            saveWithWatermark = !_isPro
        }
    }


    /**
     * Loads the picked gallery image as the GL texture, rotated according to its EXIF orientation,
     * and renders it once. Keeping it in bitmap stops the camera from reopening on resume.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        if (requestCode == REQ_CODE_PICKUP_PIC && resultCode == RESULT_OK
            && null != data
        ) {
            try {

                bitmap = MediaStore.Images.Media.getBitmap(
                    contentResolver, data.data
                )
                val orientation = BitmapUtils.getOrientationExif(
                    UniqColorApplication.application,
                    data.data
                )
                // The !! holds because getBitmap either returns or throws, and an IOException goes
                // to the catch below.
                val rotated = BitmapUtils.rotateBitmap(bitmap!!, orientation)
                findViewById<GbView>(R.id.glSurface).mRenderer
                    .loadBitmapTexture(rotated)
                findViewById<GbView>(R.id.glSurface).requestRender()
            } catch (e: IOException) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Writes the image as a JPEG at quality 100 to cacheDir/images/shared_image.jpg, replacing the
     * previous capture, and returns a FileProvider URI, or null when an IOException occurs. The
     * stream closes even if compress fails.
     */
    private fun saveImage(image: Bitmap): Uri? {
        val imagesFolder = File(cacheDir, "images")
        var uri: Uri? = null
        try {
            imagesFolder.mkdirs()
            val file = File(imagesFolder, "shared_image.jpg")
            val stream = FileOutputStream(file)
            try {
                image.compress(Bitmap.CompressFormat.JPEG, 100, stream)
                stream.flush()
            } finally {
                stream.close()
            }
            uri = FileProvider.getUriForFile(this, "com.bridetec.splashcam", file)

        } catch (e: IOException) {
            Log.d(
                TAG,
                "IOException while trying to write file for sharing: " + e.localizedMessage
            )
        }

        return uri
    }


    private fun askCameraPermissions(): Boolean {
        if (ContextCompat.checkSelfPermission(
                this,
                android.Manifest.permission.CAMERA
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            if (!ActivityCompat.shouldShowRequestPermissionRationale(
                    this,
                    android.Manifest.permission.CAMERA
                )
            ) {
                ActivityCompat.requestPermissions(
                    this,
                    arrayOf(android.Manifest.permission.CAMERA),
                    PERMISSIONS_FOR_APP_CAMERA
                )
            }
            return false
        } else {
            Log.i(TAG, "Already Permissions granted")
            return true
        }
    }

    private fun displayBitmap() {
        if (bitmap != null) {
            findViewById<GbView>(R.id.glSurface).mRenderer
                .loadBitmapTexture(bitmap!!)
        }
    }

    private fun startCamera(width: Int, height: Int, surface: SurfaceTexture) {
        findViewById<GbView>(R.id.glSurface).mRenderer.releaseBirmapTexture()
        cameraHolder?.openCamera(
            surface,
            width, height,
            CameraSessionCallback(this)
        )
    }

    /**
     * Handles only PERMISSIONS_FOR_APP_CAMERA. When access is granted it starts the camera,
     * provided the renderer has already supplied a surface.
     */
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        if (requestCode == PERMISSIONS_FOR_APP_CAMERA) {
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Log.i(TAG, "Permisions GRANTED!")
                val surface = surfaceTexture
                if (surface != null) {
                    startCamera(glSurface.width, glSurface.height, surface)
                }
            } else {
                Log.i(TAG, "Permisions DENIED")
            }
        }
    }

    interface FilterClicked {
        fun onFilterClicked(filter: Filter)
    }

    /**
     * On each resume it checks camera permission, restarts the camera unless a gallery image is
     * shown, resumes ads and the GL view, and puts immersive mode back.
     */
    override fun onResume() {
        super.onResume()
        if (!PermissionHelper.hasCameraPermission(this)) {
            PermissionHelper.requestCameraPermission(this, false)
        } else {
            Log.w(TAG, "User has already allowed to use the camera")
            if (bitmap == null) {
                val surface = surfaceTexture
                if (surface != null) {
                    startCamera(glSurface.width, glSurface.height, surface)
                }
            }
        }
        if(::rewardManager.isInitialized){
            rewardManager.resume(this)
        }
        ScreenHelper.getScreenDimensionsPixels(UniqColorApplication.application)
        // In WHEN_DIRTY mode a frame is drawn only on requestRender, which onFrameAvailable calls
        // for each camera frame.
        glSurface.setRenderMode(RENDERMODE_WHEN_DIRTY)
        glSurface.onResume()
        // Reset so the next recording counts from zero. A recording still under way keeps its
        // count, and its tick, dropped in onPause, starts again.
        if (isRecording) {
            scheduleAction(handler, ::onSecondPassed)
        } else {
            counterSecondsRecording = 0
        }
        hideSystemUI()
    }

    /**
     * Applies pro status on the UI thread. A pro user gets no go-pro button and no watermark;
     * everyone else sees the button, and both watermark flags are on.
     */
    private fun showHideProuser(isPro: Boolean) {
        runOnUiThread{
            if(isPro){
                findViewById<Button>(R.id.goProButton)?.visibility = View.GONE
                saveWithWatermark = !_isPro
                captureGLRender.drawWatermark = false
            }else{

                findViewById<Button>(R.id.goProButton)?.visibility= View.GONE
                saveWithWatermark = !_isPro
                captureGLRender.drawWatermark = true
                findViewById<Button>(R.id.goProButton)?.visibility= View.VISIBLE
            }
        }
    }

    /**
     * Closes the camera and removes every pending message on the handler, including the recording
     * tick; onResume posts the tick again if a recording is still running.
     */
    override fun onPause() {
        super.onPause()
        cameraHolder?.closeCamera()
        handler.removeCallbacksAndMessages(null)
    }

    private fun pauseCameraAndSurface() {
        findViewById<GbView>(R.id.glSurface).onPause()
        cameraHolder?.closeCamera()
    }

    /**
     * Stops orientation callbacks and releases the rewarded ads when they were created.
     */
    override fun onDestroy() {
        super.onDestroy()
        orientationEventListener.disable()
        if(::rewardManager.isInitialized){
            rewardManager.destroy(this)
        }
    }


    /**
     * Saves the delivered bitmap as it is (no rotation, no text watermark), opens it in
     * ScreenshotActivity, and resets both watermark flags from pro status.
     */
    override fun handleBitmapCreated(bmp: Bitmap) {
        runOnUiThread {
            val uri = saveImage(bmp)
            val intent = Intent(this, ScreenshotActivity::class.java)
            intent.putExtra("URI", uri)
            intent.putExtra("watermark", saveWithWatermark)
            overridePendingTransition(android.R.anim.linear_interpolator, R.anim.screenshot_anim)
            startActivity(intent)
            captureGLRender.drawWatermark = !_isPro
            saveWithWatermark = !_isPro
        }
    }

    /**
     * Applies a sampled color on the UI thread. It tints the selected picker and the inspector,
     * then stores the color in colrSelected or colrSelected1, whichever matches the selected
     * picker.
     */
    override fun handleColorPicked(color: Int) {
        runOnUiThread {
            val colorStateList = ColorStateList(
                arrayOf(
                    intArrayOf()
                ), intArrayOf(color)
            )
            currentPickerView.backgroundTintList = colorStateList;
            colorInspectorBackground.backgroundTintList = colorStateList;
            when (currentPickerView) {
                colorPickerView -> {
                    colrSelected = currentPickerView.backgroundTintList!!.defaultColor
                }
                colorPicker1View -> {
                    colrSelected1 = currentPickerView.backgroundTintList!!.defaultColor
                }
            }
        }

    }

    /**
     * Sticky immersive fullscreen. It is applied again in every onResume.
     */
    internal fun hideSystemUI() {
        window.decorView.systemUiVisibility = (
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                // Set the content to appear under the system bars so that the
                // content doesn't resize when the system bars hide and show.
                or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                // Hide the status bar
                or View.SYSTEM_UI_FLAG_FULLSCREEN)
    }

    /**
     * Always 0, 90, 180 or 270, as set by the orientation listener; touch offsets, the inspector
     * position and screenshot rotation all read it.
     */
    var screenOrientation : Int = 0
    private lateinit var orientationEventListener: OrientationEventListener
    /**
     * The order matters. setContentView must run before any synthetic view access. The renderer
     * must exist before glSurface.init and bindUi. currentPickerView must be set before the picker
     * animations. initializeTutorial must run before goToStep(0).
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        _billingManager = BillingManager(this)
        _billingManager.init()

        setContentView(R.layout.activity_main)
        cameraHolder = CameraHolder(this)
        // Video output goes to cacheDir/images/video_splash_cam.mp4, the same folder saveImage
        // writes to.
        val outputDir = File(cacheDir, "images")
        outputDir.mkdirs()
        outputFile = File(outputDir, "video_splash_cam.mp4")
        // One 556x556 text bitmap serves as the watermark for both the encoder and the renderer.
        val bitmapWatermark : Bitmap =
            BitmapUtils.drawTextOnBitmap(this,
                Bitmap.createBitmap(556, 556, Bitmap.Config.ARGB_8888),
                "Splash Camera",
                "andina.ttf")
        sVideoEncoder = TextureMovieEncoder(bitmapWatermark)

        captureGLRender =
            CaptureGLRender(mCameraHandler, sVideoEncoder, outputFile, splashFilter,bitmapWatermark)
        glSurface.init(this, captureGLRender)
        currentPickerView = colorPickerView
        bindUi()
        initializeTutorial()
        // Starts in full color mode without the picker pop-in, then marks the first picker as
        // selected.
        selectFullColorMode(false)
        animateSelectPicker(colorPickerView)
        // Runs once after the first layout so the frame moves to the first picker's real position;
        // the listener removes itself so later layouts do not move the frame again.
        surfaceContainer.viewTreeObserver.addOnGlobalLayoutListener(object :
            ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                val obs: ViewTreeObserver = surfaceContainer.viewTreeObserver
                selectedPickedColorFrame.animate().translationX(colorPickerView.x).start()
                selectedPickedColorFrame.animate().translationY(colorPickerView.y).start()

                obs.removeOnGlobalLayoutListener(this)
            }
        })
        addAds()
        tutorialManager.goToStep(0)

        // Maps the raw angle to four steps: 46..134 gives 270, 136..234 gives 180, 236..314 gives
        // 90, and anything else, including ORIENTATION_UNKNOWN (-1), gives 0. For example, 100
        // gives 270. The icons rotate only when the step changes.
        orientationEventListener =
            object : OrientationEventListener(UniqColorApplication.application) {
                override fun onOrientationChanged(orientation: Int) {
                    val lastOrientation = screenOrientation
                    if (orientation >= 46 && orientation <= 134) {
                        screenOrientation = 270
                    } else if (orientation >= 136 && orientation <= 234) {
                        screenOrientation = 180
                    } else if (orientation >= 236 && orientation <= 314) {
                        screenOrientation = 90
                    } else {
                        screenOrientation = 0
                    }
                    if(lastOrientation != screenOrientation){
                        rotateIcons(screenOrientation)
                    }



                }
            }
        // On devices that cannot sense orientation the listener stays off, and screenOrientation
        // stays 0.
        if (orientationEventListener.canDetectOrientation()) {
            orientationEventListener.enable();
        }
        // first{} throws if there is no THRESHOLD configuration.
        bindSeekBar(thresholdSeekBar, splashFilter.configurationFilter.configurations.first {
            it.name == SplashFilter.THRESHOLD })
        //Since the billing Manager is async we will just show the elements as _isPro value we have to wait to get the lookUp request result
        _isPro = _billingManager.isProUser({isPro->
            this._isPro = isPro
            showHideProuser(isPro)})
        // Applies the pro value known right now; the callback above applies the looked-up value
        // again when it arrives.
        showHideProuser(_isPro)
    }

    /**
     * Only the first surface texture is stored and starts the camera, after permission is checked
     * and only if no gallery image is shown. Every surface still gets the frame listener, and
     * recording is switched off on the GL thread through queueEvent.
     */
    override fun handleSetSurfaceTexture(surface: SurfaceTexture) {
        Log.d(TAG,"handleSetSurfaceTexture")
        if (surfaceTexture == null) {
            surfaceTexture = surface

            if (!PermissionHelper.hasCameraPermission(this)) {
                PermissionHelper.requestCameraPermission(this, false)
            } else {
                Log.w(TAG, "User has already allowed to use the camera")
                if (bitmap == null) {
                    startCamera(glSurface.width, glSurface.height, surface)
                }
            }
        }
        surface.setOnFrameAvailableListener(this)
        findViewById<GbView>(R.id.glSurface).queueEvent(object : Runnable {
            override fun run() {
                //Disable recording until the user ask for video
                captureGLRender.changeRecordingState(false)
            }
        });

    }

    /**
     * May be called off the UI thread; requestRender just marks the view dirty so that the GL
     * thread draws the new frame.
     */
    override fun onFrameAvailable(surfaceTexture: SurfaceTexture) {
        findViewById<GbView>(R.id.glSurface).requestRender()
    }
}
