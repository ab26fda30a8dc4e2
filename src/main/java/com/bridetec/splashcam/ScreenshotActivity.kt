/*
 * Shows a photo or a recorded video just handed over by another screen and lets the user share or
 * save it, with ads around those actions. onCreate reads the "URI", "watermark" and "isVideo"
 * extras and picks the image view or the video TextureView; a watermarked image gets text drawn
 * onto a copy, and the remove-watermark button reloads the plain bitmap after a rewarded ad. For
 * video, tapping the label builds a MoviePlayer on the TextureView's surface and runs a PlayTask,
 * and playbackStopped clears that state. Saving needs storage permission; when it has to be
 * requested, onRequestPermissionsResult resumes the save.
 */
package com.bridetec.splashcam

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Matrix
import android.graphics.SurfaceTexture
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.MediaStore
import android.util.Log
import android.view.Surface
import android.view.TextureView
import android.view.View
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.app.ShareCompat
import androidx.core.content.FileProvider

import com.bridetec.cameralib.recorder.MoviePlayer
import com.bridetec.cameralib.recorder.SpeedControlCallback
import com.bridetec.cameralib.utils.BitmapUtils
import com.bridetec.splashcam.admod.OnRewardListener
import com.bridetec.splashcam.admod.RewardManager
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.InterstitialAd
import com.google.android.gms.ads.MobileAds
import com.google.firebase.analytics.FirebaseAnalytics

import java.io.File

class ScreenshotActivity : AppCompatActivity(),
    TextureView.SurfaceTextureListener,
    MoviePlayer.PlayerFeedback {

    val TAG = "ScreenshotActivity"

    /**
     * Read from the "URI" extra in every mode; it is the source for image display, the
     * remove-watermark reload, shareImage and saveImage.
     */
    lateinit var imageUri: Uri
    private var hasWatermark = false
    private var isVideo = false
    var orientation: Int = 90

    /**
     * The recorded video file that is played back, shared and saved.
     */
    private lateinit var videoFile: File

    /**
     * Becomes true when the SurfaceTexture is ready.
     */
    private var mSurfaceTextureReady = false

    /**
     * True while a movie is playing, so the controls show the stop state.
     */
    private var mShowStopLabel = false

    /**
     * Non-null from the moment a play task is built until playbackStopped clears it; clickPlayStop
     * uses it to refuse a second concurrent task.
     */
    private var mPlayTask: MoviePlayer.PlayTask? = null
    /**
     * Both ad fields are set only in addAds, which runs last in onCreate; onBackPressed and the
     * remove-watermark button would throw if they ran first.
     */
    private lateinit var interstitialAd: InterstitialAd
    private lateinit var rewardManager: RewardManager


    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.capture_layout)
        findViewById<TextureView>(R.id.movie_texture_view).surfaceTextureListener = this
        imageUri = intent.getParcelableExtra<Uri>("URI")
        hasWatermark = intent.getBooleanExtra("watermark",false)
        isVideo = intent.getBooleanExtra("isVideo",false)

        // Three layouts: plain image, watermarked image (the only case that shows the
        // remove-watermark button) and video (image view hidden, TextureView shown).
        if (!isVideo) {
             if (!hasWatermark) {
                 val bmp = MediaStore.Images.Media
                     .getBitmap(UniqColorApplication.application.contentResolver, imageUri)
                 findViewById<ImageView>(R.id.captured).setImageBitmap(bmp)

                 findViewById<ImageView>(R.id.captured).visibility = View.VISIBLE
                 findViewById<TextureView>(R.id.movie_texture_view).visibility = View.GONE
                 findViewById<Button>(R.id.removewatermarkButton).visibility = View.GONE

             } else {
                 val bmp = MediaStore.Images.Media
                     .getBitmap(UniqColorApplication.application.contentResolver, imageUri)

              // The watermark is drawn for display only; the decoded source is recycled right
              // after, so the view must keep showing result and not bmp.
              val result =  BitmapUtils.drawTextOnBitmap(this,bmp,"Splash Color Camera","andina.ttf")
                 findViewById<ImageView>(R.id.captured).setImageBitmap(result)
                 bmp.recycle()
                 findViewById<ImageView>(R.id.captured).visibility = View.VISIBLE
                 findViewById<TextureView>(R.id.movie_texture_view).visibility = View.GONE
                 findViewById<Button>(R.id.removewatermarkButton).visibility = View.VISIBLE
             }

            } else {

            // videoFile is set only in video mode, so clickPlayStop, shareVideo and saveVideo
            // depend on isVideo being true.
            val videoDirectory: File = File(cacheDir, "images")
             videoFile = File(videoDirectory, "video_splash_cam.mp4");

            findViewById<ImageView>(R.id.captured).visibility = View.GONE
            findViewById<TextureView>(R.id.movie_texture_view).visibility = View.VISIBLE
            findViewById<Button>(R.id.removewatermarkButton).visibility = View.GONE

        }

        findViewById<ImageButton>(R.id.close_window).setOnClickListener(object : View.OnClickListener{
            override fun onClick(p0: View?) {
                onBackPressed()
            }
        })
        // The label toggles between starting and stopping playback, depending on mShowStopLabel.
        findViewById<ImageView>(R.id.playerLabel).setOnClickListener {  clickPlayStop(it) }

        findViewById<Button>(R.id.removewatermarkButton).setOnClickListener(object : View.OnClickListener{

            override fun onClick(v: View?) {

                // On reward the bitmap is decoded again from imageUri and shown without drawing
                // text, which is what removes the watermark from view.
                rewardManager.diplayAdWithReward(object : OnRewardListener{
                    override fun onRewarded() {
                        val bmp = MediaStore.Images.Media.getBitmap(
                            UniqColorApplication.application.contentResolver,
                            imageUri
                        )
                        findViewById<ImageView>(R.id.captured).setImageBitmap(bmp)
                    }
                })

            }

        })

        findViewById<ImageButton>(R.id.share).setOnClickListener( object : View.OnClickListener {
            override fun onClick(v: View?) {

                val bundle = Bundle()
                // The "share_image" event is logged for videos too; shareVideo additionally logs
                // "share_video".
                FirebaseAnalytics.getInstance(this@ScreenshotActivity).logEvent("share_image", bundle)

                if (isVideo) {
                    shareVideo()
                } else {
                    shareImage()
                }
            }
        })

        findViewById<ImageButton>(R.id.save).setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                // When permission is missing, this call has already started the request and the
                // save is retried in onRequestPermissionsResult.
                if (isStoragePermissionGranted()) {

                    val bundle = Bundle()
                    FirebaseAnalytics.getInstance(this@ScreenshotActivity).logEvent("save_image", bundle)

                    if (isVideo) {
                        saveVideo()
                    } else {
                        saveImage()
                    }
                }

            }
        })

        addAds()

    }

    private fun addAds() {

        // The app id and the interstitial unit id are both chosen by BUILD_TYPE, so release and
        // other builds use different ad ids.
        MobileAds.initialize(this, if (BuildConfig.BUILD_TYPE == "release") {Log.i("ADMOD","Using Release key")
            "ca-app-pub-0000000000000000~0000000000"} else{"ca-app-pub-3940256099942544~3347511713"});
        val adUnitIdInterstitial = if (BuildConfig.BUILD_TYPE == "release")
        {
            Log.i("ADMOD", "Using Release key")
            "ca-app-pub-0000000000000000/0000000000"
        } else {
            "ca-app-pub-3940256099942544/1033173712"
        }
        // The interstitial starts loading at once so that onBackPressed can show it if it has
        // finished loading.
        interstitialAd = InterstitialAd(this).apply {
            this.adUnitId = adUnitIdInterstitial
            loadAd(AdRequest.Builder().build())

        }

        // The rewarded video is preloaded here so the remove-watermark button can display it
        // without waiting.
        val rewardedVideoAd = MobileAds.getRewardedVideoAdInstance(this)
        rewardManager = RewardManager(rewardedVideoAd)
        rewardManager.loadRewardedVideoAd()

    }

    /**
     * Returns true below API 23 or when already granted; otherwise it fires a request with code 1
     * and returns false, so callers must not save yet.
     */
    fun isStoragePermissionGranted():Boolean {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED) {
                Log.v(TAG,"Permission is granted")
                return true
            } else {

                Log.v(TAG,"Permission is revoked")
                ActivityCompat.requestPermissions(this,
                    arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE),1)
                return false
            }
        }
        else { //permission is automatically granted on sdk<23 upon installation
            Log.v(TAG,"Permission is granted")
            return true
        }
    }

    /**
     * Updates the on-screen controls.
     */
    private fun updateControls() {
        // While playing, the pause icon is set but the label is hidden; when stopped, the play
        // icon is shown.
        if (mShowStopLabel) {
            findViewById<ImageView>(R.id.playerLabel).setImageDrawable(getDrawable(R.drawable.ic_pause_circle_outline_black_24dp))
            findViewById<ImageView>(R.id.playerLabel).visibility = View.INVISIBLE
        }
        else {
            findViewById<ImageView>(R.id.playerLabel).setImageDrawable(getDrawable(R.drawable.ic_play_circle_outline_black_24dp))
            findViewById<ImageView>(R.id.playerLabel).visibility = View.VISIBLE

        }

    }

    /**
     * Requests a stop and then calls waitForStop on the task before the activity finishes pausing.
     */
    public override fun onPause() {
        super.onPause()
        if (mPlayTask != null)
        {
            stopPlayback()
            mPlayTask!!.waitForStop()
        }
    }

    /**
     * Stops movie playback.
     */
    private fun stopPlayback() {
        if (mPlayTask != null) {
            mPlayTask!!.requestStop()
        }
    }

    // PlayerFeedback.playbackStopped()
    override fun playbackStopped() {
        Log.d(TAG,"playback stopped")
        mShowStopLabel = false
        mPlayTask = null
        updateControls()

    }

    // SurfaceTextureView callback
    override fun onSurfaceTextureAvailable(st: SurfaceTexture, width: Int, height: Int) {
        mSurfaceTextureReady = true
    }

    // SurfaceTextureView callback
    override fun onSurfaceTextureSizeChanged(st: SurfaceTexture, width: Int, height: Int) {}

    // SurfaceTextureView callback
    override fun onSurfaceTextureDestroyed(st: SurfaceTexture): Boolean {
        // Returning false tells the TextureView not to release the SurfaceTexture itself.
        return false
    }

    // SurfaceTextureView callback
    override fun onSurfaceTextureUpdated(st: SurfaceTexture) {}


    fun clickPlayStop(@Suppress("UNUSED_PARAMETER")
    unused: View?) {
        // A true flag means a movie is running, so the click stops it; otherwise a new player is
        // started unless a task still exists.
        if (mShowStopLabel)
        {
            Log.d(TAG,"stopping movie")
            stopPlayback()
        }
        else
        {
            if (mPlayTask != null)
            {
                Log.w(TAG, "movie already playing")
                return
            }

            Log.d(TAG,"starting movie")
            val speedControl = SpeedControlCallback()
            val st =
                findViewById<TextureView>(R.id.movie_texture_view).surfaceTexture
            // The Surface wraps the TextureView's texture and is released here only when
            // MoviePlayer's constructor throws.
            val surface = Surface(st)
            val player = try
            {
                MoviePlayer(videoFile, surface, speedControl)
            } catch (e: Exception) {
                Toast.makeText(this, "Unable to play movie", Toast.LENGTH_SHORT).show()
                surface.release()
                return
            }

            // The transform is fixed from the video's size before playback starts.
            adjustAspectRatio(player.videoWidth, player.videoHeight)

            mPlayTask = MoviePlayer.PlayTask(player, this)
            mShowStopLabel = true
            updateControls()
            // Controls switch to the playing state before the task is executed.
            mPlayTask!!.execute()
        }
    }

    /**
     * Sets the TextureView transform to preserve the aspect ratio of the video.
     */
    private fun adjustAspectRatio(videoWidth: Int, videoHeight: Int) {
        val viewWidth: Int = findViewById<TextureView>(R.id.movie_texture_view).width
        val viewHeight: Int =
            findViewById<TextureView>(R.id.movie_texture_view).height
        // Example: a 1280x720 video gives aspectRatio 0.5625; in a 1080x1920 view 1080*0.5625 =
        // 607 < 1920, so the first branch gives 1080x607 with yoff (1920-607)/2 = 656.
        val aspectRatio = videoHeight.toDouble() / videoWidth
        val newWidth: Int
        val newHeight: Int
        if (viewHeight > (viewWidth * aspectRatio).toInt())
        {
            // limited by narrow width; restrict height
            newWidth = viewWidth
            newHeight = (viewWidth * aspectRatio).toInt()
        }
        else
        {
            // limited by short height; restrict width
            newHeight = viewHeight
            newWidth = (viewHeight / aspectRatio).toInt()
        }
        val xoff = (viewWidth - newWidth) / 2
        val yoff = (viewHeight - newHeight) / 2
        Log.v("play",
            "video=" + videoWidth + "x" + videoHeight + " view=" + viewWidth + "x" + viewHeight +
                    " newView=" + newWidth + "x" + newHeight + " off=" + xoff + "," + yoff)
        val txform = Matrix()
        findViewById<TextureView>(R.id.movie_texture_view).getTransform(txform)
        // setScale replaces the matrix contents, and postTranslate runs after scaling, so the
        // offsets are in view pixels; for 1080x1920 the scale is (1.0, 0.316) then a shift of 656
        // down.
        txform.setScale(newWidth/ viewWidth.toFloat(), newHeight/ viewHeight.toFloat())
        txform.postTranslate(xoff.toFloat(), yoff.toFloat())
        findViewById<TextureView>(R.id.movie_texture_view).setTransform(txform)
    }


    override fun onBackPressed() {
        // With a loaded ad, finishing waits until the ad is closed, and a new ad is requested
        // then; without one the activity finishes at once.
        if (interstitialAd.isLoaded) {
            interstitialAd.adListener = object : AdListener() {
                override fun onAdClosed() {
                    super.onAdClosed()
                    interstitialAd.loadAd(AdRequest.Builder().build())
                    this@ScreenshotActivity.finish()
                }
            }
            interstitialAd.show()

        } else {
            this.finish()
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        // Only the first result is checked and the request code is ignored; a grant retries
        // whichever save matches the current mode.
        if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            Log.d(TAG,"Permission: " + permissions[0] + "was " + grantResults[0])
            if (isVideo) {
                saveVideo()
            } else {
                saveImage()
            }
        }
    }

    fun shareImage() {
        // The stored URI is sent as is with a generic image type.
        val shareIntent =  Intent().apply {
            action = Intent.ACTION_SEND
            putExtra(Intent.EXTRA_STREAM, imageUri)
            type = "image/*"
        }
        startActivity(Intent.createChooser(shareIntent,"Share SplashCamera Image"))
    }
    fun shareVideo(){
        val bundle = Bundle()
        FirebaseAnalytics.getInstance(this).logEvent("share_video", bundle)

        var uri: Uri
        // From API 24 the file is offered through a FileProvider whose authority is the package
        // name; older versions pass a plain file Uri.
        if(Build.VERSION.SDK_INT>=24)
        {
            uri = FileProvider.getUriForFile(applicationContext, applicationContext.packageName, videoFile);

        }
        else
        {
            uri = Uri.fromFile(videoFile);
        }

        ShareCompat.IntentBuilder.from(this)
            .setStream(uri)
            .setType("video/*")
            .setChooserTitle("Share video...")
            .setText("Shared Splash Color Camera by Acme Apps")
            .startChooser();
    }

    private fun saveImage() {
        SaveImageAsyncTask(imageUri).execute();
    }

    /**
     * Besides logging, this checks permission again, since it is also reached from the permission
     * callback.
     */
    private fun saveVideo() {
        val bundle = Bundle()
        FirebaseAnalytics.getInstance(this).logEvent("save_video", bundle)

        if (isStoragePermissionGranted()){
                SaveVideoAsyncTask(videoFile).execute()

        }

    }


}

/**
 * Top-level val; Java callers reach it as ScreenshotActivityKt.getAPP_PREFIX().
 */
val APP_PREFIX = "Splash Camera"
