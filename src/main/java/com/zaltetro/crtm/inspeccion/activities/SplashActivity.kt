package com.zaltetro.crtm.inspeccion.activities

import android.Manifest
import android.annotation.TargetApi
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.view.Window
import android.view.WindowManager

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat

import com.google.android.gms.maps.MapsInitializer
import com.zaltetro.crtm.inspeccion.R
import com.zaltetro.crtm.inspeccion.util.LocationTrack

import org.jetbrains.anko.AnkoLogger
import org.jetbrains.anko.info

/**
 * The duration of the splash in milliseconds
 */
private const val DURATION_SPLASH = 2000L

/**
 * Matched in onRequestPermissionsResult. Results carrying any other code are ignored.
 */
private const val MY_PERMISSIONS_REQUEST = 1

/**
 * Opens HomeActivity after DURATION_SPLASH, but only on the paths that also start LocationTrack.
 * If any permission is denied or the explanation dialog is cancelled, the splash stays open and
 * nothing is scheduled.
 */
class SplashActivity : AppCompatActivity(), AnkoLogger {
    /**
     * Used to hold the delay_handler initialized in [.onCreate] and used in
     * [.onDestroy]
     */
    private var mDelayHandler: Handler? = null

    /**
     * Creates the runnable that will start the next activity after the timeout
     */
    private val mRunnable = Runnable {
        // Prepare the intent to open the second activity
        val intent = Intent(applicationContext, HomeActivity::class.java)
        // Open the second activity
        startActivity(intent)
        // Finishing the splash means Back from HomeActivity does not return here.
        finish()
    }

    /**
     * This function is run when our activity is created.
     *
     * @param savedInstanceState The saved instance state.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Hide title bar
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        // Hide notification bar
        window.setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN
        )
        // Window features must be requested before setContentView, so the two calls above have to
        // stay ahead of it.
        setContentView(R.layout.activity_splash)
        // Initialize the delay_handler
        mDelayHandler = Handler()
        // Check permissions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Below API 23 permissions are granted at install time, so the check is skipped.
            checkPermissions()
        } else {
            startService(Intent(this, LocationTrack::class.java))
            // Post a Runnable that will delay_handler the starting
            // of the next activity by a delay
            mDelayHandler!!.postDelayed(mRunnable, DURATION_SPLASH)
        }
        // Runs on every path, including when permissions are still pending or were refused.
        MapsInitializer.initialize(applicationContext)
    }

    /**
     * Checks that all permissions have been granted.
     */
    @TargetApi(Build.VERSION_CODES.O)
    private fun checkPermissions() {
        // All six permissions must be granted. A single missing one sends the flow to the
        // rationale or request branch.
        val hasCoarseLocationPermission = ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.ACCESS_COARSE_LOCATION
        ) == PackageManager.PERMISSION_GRANTED
        val hasFineLocationPermission = ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.ACCESS_FINE_LOCATION
        ) == PackageManager.PERMISSION_GRANTED
        val hasPhoneStatePermission = ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.READ_PHONE_STATE
        ) == PackageManager.PERMISSION_GRANTED
        val hasReadStoragePermission = ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.READ_EXTERNAL_STORAGE
        ) == PackageManager.PERMISSION_GRANTED
        val hasWriteStoragePermission: Boolean = ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
        ) == PackageManager.PERMISSION_GRANTED
        val hasCameraPermission: Boolean = ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.CAMERA
        ) == PackageManager.PERMISSION_GRANTED
        if (hasCoarseLocationPermission && hasFineLocationPermission && hasPhoneStatePermission && hasReadStoragePermission && hasWriteStoragePermission && hasCameraPermission) {
            // Good we have all the permissions
            info("We have all required permissions")
            startService(Intent(this, LocationTrack::class.java))
            // Post a Runnable that will delay_handler the starting
            // of the next activity by a delay
            mDelayHandler!!.postDelayed(mRunnable, DURATION_SPLASH)
        } else {
            // We have not permission - let's check if we can explain something.
            val showExplanationCoarseLocation = shouldShowRequestPermissionRationale(
                    Manifest.permission.ACCESS_COARSE_LOCATION
            )
            val showExplanationFineLocation = shouldShowRequestPermissionRationale(
                    Manifest.permission.ACCESS_FINE_LOCATION
            )
            val showExplanationPhoneState = shouldShowRequestPermissionRationale(
                    Manifest.permission.READ_PHONE_STATE
            )
            val showExplanationReadStorage = shouldShowRequestPermissionRationale(
                    Manifest.permission.READ_EXTERNAL_STORAGE
            )
            val showExplanationWriteStorage: Boolean = shouldShowRequestPermissionRationale(
                    Manifest.permission.WRITE_EXTERNAL_STORAGE
            )
            val showExplanationCamera: Boolean = shouldShowRequestPermissionRationale(
                    Manifest.permission.CAMERA
            )
            // The rationale flag is true only for a permission the user has already refused
            // without choosing not to be asked again. If any of the six is in that state, the
            // dialog is shown first.
            if (showExplanationCoarseLocation || showExplanationFineLocation ||
                    showExplanationPhoneState || showExplanationReadStorage ||
                    showExplanationWriteStorage || showExplanationCamera) {
                // This means the user has already denied the permission..
                // We have to explain them that we need this permission..
                showExplanation(R.string.permissions_desc)
            } else {
                // We can request directly.
                requestAllPermissions()
            }
        }
    }

    /**
     * Shows as popup explaining the app why we need the permissions.
     * @param desc A string explaining the permissions.
     */
    @TargetApi(Build.VERSION_CODES.O)
    private fun showExplanation(desc: Int) {
        val builder = AlertDialog.Builder(this)
        builder.setTitle(R.string.permissions_title)
        builder.setMessage(desc)
        builder.setPositiveButton(R.string.accept) { _, _ -> requestAllPermissions() }
        // Cancel requests nothing, so the splash stays open until the activity is restarted.
        builder.setNegativeButton(R.string.cancel) { _, _ -> }
        builder.create().show()
    }

    /**
     * Requests all permissions at the time.
     */
    @TargetApi(Build.VERSION_CODES.O)
    private fun requestAllPermissions() {
        // The order differs from the check above. This does not matter, because the result handler
        // rejects any single denial, whatever its position.
        requestPermissions(
                arrayOf(
                        Manifest.permission.ACCESS_COARSE_LOCATION,
                        Manifest.permission.ACCESS_FINE_LOCATION,
                        Manifest.permission.READ_EXTERNAL_STORAGE,
                        Manifest.permission.READ_PHONE_STATE,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        Manifest.permission.CAMERA
                ), MY_PERMISSIONS_REQUEST
        )
    }

    /**
     * Response of the user to the permissions request.
     * @param requestCode The request code we have set in the request.
     * @param permissions The list of permissions.
     * @param grantResults The result for each permission we have requested.
     */
    override fun onRequestPermissionsResult(
            requestCode: Int,
            permissions: Array<String?>,
            grantResults: IntArray
    ) {
        info("We have received the result of permissions")
        when (requestCode) {
            MY_PERMISSIONS_REQUEST -> {
                // An empty array means the request was interrupted before the user answered.
                // Nothing is started in that case.
                if (grantResults.isNotEmpty()) {
                    for (result in grantResults) {
                        if (result == PackageManager.PERMISSION_DENIED) {
                            // There is some permission that has been denied.
                            info("There is some permission that has been denied")
                            // Returns without starting the service or scheduling navigation.
                            return
                        }
                    }
                    // All permissions have been granted.
                    info("All permissions have been granted")
                    startService(Intent(this, LocationTrack::class.java))
                    // Post a Runnable that will delay_handler the starting
                    // of the next activity by a delay
                    mDelayHandler!!.postDelayed(mRunnable, DURATION_SPLASH)
                } else {
                    // The request has been canceled...
                    info("The request has been canceled")
                }
            }
        }
    }

    /**
     * Called when the activity is exiting
     */
    override fun onDestroy() {
        // Removing the pending runnable keeps HomeActivity from opening after the splash has
        // already been closed, for example by Back during the delay.
        if (mDelayHandler != null) {
            mDelayHandler!!.removeCallbacks(mRunnable)
        }
        super.onDestroy()
    }

}
