/*
 * Walks the user from a media scan, through system write approval and an optional zip backup, to
 * the optimization run; WorkManager workers started through the view model do the actual work.
 * onCreate requests media permissions and then calls attachToServices, which observes the
 * indexing, backup and optimization work. Those observers map each worker's state into one shared
 * ServiceState through setUiStateByStatus, which rewires the single action button for each stage.
 * When indexing succeeds with files, the button becomes a write-approval request. Requests above
 * 5000 URIs are split into chunks that are approved one after another, and the final approval
 * leads to the backup question and then the optimization. Status text, counter and button label
 * live in StateFlows that the layout sees as LiveData.
 */
package com.tellevio.exiftoolforWA.ui.mainActivity

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.os.storage.StorageManager
import android.os.storage.StorageVolume
import android.provider.MediaStore
import android.util.Log
import android.view.View
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.IntentSenderRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.databinding.DataBindingUtil
import androidx.lifecycle.LiveData
import androidx.lifecycle.asLiveData
import androidx.lifecycle.lifecycleScope
import androidx.preference.PreferenceManager
import androidx.work.WorkInfo
import androidx.work.WorkManager
import com.tellevio.exiftoolforWA.Constant
import com.tellevio.exiftoolforWA.R
import com.tellevio.exiftoolforWA.databinding.ActivityMainBinding
import com.tellevio.exiftoolforWA.db.IndexedFilesDatabase
import com.tellevio.exiftoolforWA.service.ServiceState
import com.tellevio.exiftoolforWA.ui.bottomSheetFragment.BottomSheetInfoDialogue
import com.tellevio.exiftoolforWA.ui.introActivity.IntroActivity
import com.tellevio.exiftoolforWA.ui.settingsActivity.SettingsActivity
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.play.core.appupdate.AppUpdateManagerFactory
import com.google.android.play.core.install.model.AppUpdateType
import com.google.android.play.core.install.model.UpdateAvailability
import com.google.android.play.core.review.ReviewManagerFactory
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.crashlytics.FirebaseCrashlytics
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import org.koin.androidx.viewmodel.ext.android.viewModel

class MainActivity : AppCompatActivity() {
    /**
     * Resolved lazily through Koin on first access, so it is usable from onCreate and from the
     * click listeners alike.
     */
    private val viewModel: MainActivityViewModel by viewModel()
    /**
     * Public so that code holding this activity can reach the views; it is assigned in onCreate,
     * and reading it earlier throws.
     */
    lateinit var binding: ActivityMainBinding

    /**
     * Must be assigned before attachToServices runs, since that method reads it at once; onCreate
     * keeps that order.
     */
    private lateinit var workManager: WorkManager

    /**
     * Each StateFlow below is private and written with tryEmit, which never suspends on a
     * StateFlow and may be called from any thread; the matching LiveData field is the read-only
     * view the binding can observe.
     */
    lateinit var displayCountLiveData: LiveData<String>
    /**
     * Holds the progress count shown on screen as text, taken from whichever running worker
     * reported last.
     */
    private val displayCount: MutableStateFlow<String> = MutableStateFlow("0")
    /**
     * Number of split write requests still to launch after the current one; it is set in
     * createMediaWriteRequest and counted down by the split request callback.
     */
    var requestsToBeApprovedCount = 0
    lateinit var statusTextLiveData: LiveData<String>
    private val statusText: MutableStateFlow<String> =
        MutableStateFlow("")
    lateinit var actionButtonTextLiveData: LiveData<String>
    private val actionButtonText: MutableStateFlow<String> =
        MutableStateFlow("")

    /**
     * Last state applied by setUiStateByStatus, used to skip repeated calls with the same state so
     * the views are not reset on every progress update.
     */
    private var currentUIState : ServiceState = ServiceState.STATE_DEFAULT
    /**
     * Set by the first attachToServices call so the three WorkManager observers are registered
     * only once per activity instance.
     */
    private var servicesAttached = false

    /**
     * Chunks of at most 5000 URIs for the current split approval; chunk 0 is launched first, and
     * nextReq picks the following ones by index.
     */
    val splitUriList: ArrayList<List<Uri>> = ArrayList()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The LiveData views are created before the binding, because reading a lateinit property
        // before assignment throws.
        displayCountLiveData = displayCount.asLiveData()
        statusTextLiveData = statusText.asLiveData()
        actionButtonTextLiveData = actionButtonText.asLiveData()
        binding = DataBindingUtil.setContentView(this, R.layout.activity_main)
        // Giving the binding a lifecycle owner lets it observe the LiveData fields and update the
        // views on each emission.
        binding.lifecycleOwner = this
        binding.activity = this

        val sm: StorageManager =
            getSystemService(Context.STORAGE_SERVICE) as StorageManager
        // The volumes are only logged for diagnosis and do not affect the rest of the flow.
        val volumes: List<StorageVolume> = sm.storageVolumes
        for (v in volumes) {
            Log.d(LOGTAG, "Available volume: ${v.mediaStoreVolumeName}")
        }

        val prefs = PreferenceManager.getDefaultSharedPreferences(this)
        // A missing preference counts as false, so a fresh install opens the intro screen on top
        // of this one while onCreate still finishes setting up this screen underneath.
        if (!prefs.getBoolean("firstLaunch", false)) {
            // Open activity_intro
            startActivity(Intent(this, IntroActivity::class.java))
        }

        // Set default texts
        statusText.tryEmit(getString(R.string.app_name))
        // These defaults stay on screen until a worker observer moves the screen into another
        // state.
        actionButtonText.tryEmit(getString(R.string.start_scan))

        // Ask for permissions
        if (((android.os.Build.VERSION.SDK_INT < 33 && checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) ||
                    checkSelfPermission(Manifest.permission.ACCESS_MEDIA_LOCATION) != PackageManager.PERMISSION_GRANTED ||
                    checkSelfPermission(Manifest.permission.READ_MEDIA_IMAGES) != PackageManager.PERMISSION_GRANTED ||
                    checkSelfPermission(Manifest.permission.READ_MEDIA_VIDEO) != PackageManager.PERMISSION_GRANTED)
            || (checkSelfPermission(Manifest.permission.ACCESS_MEDIA_LOCATION) != PackageManager.PERMISSION_GRANTED) || checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED

        ) {
            // The button is not enabled on this path; onRequestPermissionsResult enables it once
            // the checked grants hold, and the request itself is only repeated the next time
            // onCreate runs.
            Log.d(LOGTAG, "Missing permission, sending request!")
            // Request required permissions
            if (android.os.Build.VERSION.SDK_INT >= 33) {
                // From API 33, media reads are split into image and video permissions and
                // notifications need a runtime grant, so those are requested together with media
                // location.
                Log.d(LOGTAG, "requesting with read_media")
                this.requestPermissions(
                    arrayOf(
                        Manifest.permission.READ_MEDIA_IMAGES,
                        Manifest.permission.READ_MEDIA_VIDEO,
                        Manifest.permission.ACCESS_MEDIA_LOCATION,
                        Manifest.permission.POST_NOTIFICATIONS,
                    ), CODE_PERMISSION_REQUEST
                )
            } else {
                // Below API 33, only write-external-storage and media location are requested.
                Log.d(LOGTAG, "requesting without read_media")
                this.requestPermissions(
                    arrayOf(
                        Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        Manifest.permission.ACCESS_MEDIA_LOCATION
                    ), CODE_PERMISSION_REQUEST
                )
            }
        } else {
            Log.d(LOGTAG, "Enabling button, all required requests available")
            // we already have permission, enabling the button is fine
            binding.actionButton.isEnabled = true
        }

        workManager = WorkManager.getInstance(this)

        // The action button starts with the scan listener; setUiStateByStatus swaps in other
        // listeners as the work moves through its stages.
        binding.actionButton.setOnClickListener(startServiceClickListener)
        binding.settingsBtn.setOnClickListener(settingsButtonClickListener)

        // These checks only show a dialog or start the update flow; neither one stops the rest of
        // onCreate.
        checkWhatsAppInstallStatus()
        checkForUpdate()
        // Passing false only attaches to existing work, so reopening the app while workers run
        // shows their current state instead of starting new work.
        attachToServices(false,null)

        lifecycleScope.launch {
            // A null value is treated like false, because only an exact true shows the notice; the
            // click listener is set again on every emission, which changes nothing further.
            viewModel.googlePhotosInstallFlow.collect { isInstalled ->
                if (isInstalled == true) {
                    binding.noticeLayout.visibility = View.VISIBLE
                } else {
                    binding.noticeLayout.visibility = View.GONE
                }
                binding.noticeLayout.setOnClickListener(googlePhotosNoticeOnClickListener)
            }
        }
    }

    /**
     * Queries the Play update service asynchronously; only a successful answer that reports an
     * available update starts the immediate flow, and failures are ignored because no failure
     * listener is attached.
     */
    private fun checkForUpdate() {
        val appUpdateManager = AppUpdateManagerFactory.create(this)
        val appUpdateInfoTask = appUpdateManager.appUpdateInfo

        appUpdateInfoTask.addOnSuccessListener { appUpdateInfo ->
            if (appUpdateInfo.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE) {
                // An update is available, start the immediate update flow.
                appUpdateManager.startUpdateFlowForResult(
                    appUpdateInfo,
                    AppUpdateType.IMMEDIATE,
                    this,
                    IMMEDIATE_UPDATE_REQUEST_CODE
                )
            }
        }
    }

    /**
     * Checks a fixed package by name: getPackageInfo throws NameNotFoundException when the package
     * cannot be found, and that is the only path that shows the not-installed dialog.
     */
    private fun checkWhatsAppInstallStatus() {
        try {
            //we attempt to read whatsapp package info, to see if its installed
            this.packageManager.getPackageInfo(
                "com.whatsapp",
                PackageManager.GET_ACTIVITIES
            )
            //  guess we have it installed
        } catch (e: PackageManager.NameNotFoundException) {
            //  whatsapp is not installed
            MaterialAlertDialogBuilder(this)
                .setTitle(R.string.whatsapp_not_installed)
                .setMessage(R.string.whatsapp_not_installed_msg)
                .setPositiveButton(android.R.string.ok, null)
                .create()
                .show()

            return
        }
    }

    // attaches to running workers and optionally starts the optimization
    private fun attachToServices(startServicesFromScratch: Boolean, backupZipUri : Uri?) {
        // The observers of the first call stay attached for the activity's life; later calls
        // only start the work.
        if (servicesAttached) {
            // Later calls skip registration, because a second set of observers on the same
            // lifecycle would apply every work update twice.
            if (startServicesFromScratch) viewModel.runOptimization(backupZipUri)
            return
        }
        servicesAttached = true
        //we look for an existing ExifOptimizerService worker and attach to it
        workManager.getWorkInfosByTagLiveData(Constant.OptimizationWorker.TAG)
            .observe(this) { workInfoList ->
                // we use the latest added optimization worker
                if (workInfoList.isNotEmpty()) {
                    // For running work, only the first switch to STATE_OPTIMIZING_IMAGES takes
                    // effect, but the count is emitted on every progress update; a missing
                    // progress key reads as 0.
                    val lastOptimizerWorkInfo = workInfoList.last()
                    if (lastOptimizerWorkInfo.state == WorkInfo.State.RUNNING) {
                        setUiStateByStatus(ServiceState.STATE_OPTIMIZING_IMAGES)
                        displayCount.tryEmit(
                            lastOptimizerWorkInfo.progress.getInt(
                                Constant.OptimizationWorker.PROG_PARAMETER_OPTIMIZED_IMGS_COUNT,
                                0
                            ).toString()
                        )
                    } else if (lastOptimizerWorkInfo.state.isFinished) {
                        //optimizer processes have all exited
                        Log.d(LOGTAG, "INDEXING WORKER WAS STOPPED")
                        // isFinished covers succeeded, failed and cancelled, so any end of the
                        // optimization work returns the screen to the done state, including its
                        // review prompt.
                        setUiStateByStatus(ServiceState.STATE_DONE)
                    }
                }
            }
        // we attach to a Backup service worker, if it is running
        workManager.getWorkInfosByTagLiveData(Constant.BackupWorker.TAG)
            .observe(this) { workInfoList ->
                // we use the latest added Backup worker
                if (workInfoList.isNotEmpty()) {
                    // Only a running backup changes the screen; a finished backup leaves the state
                    // to the optimization observer.
                    val lastBackupWorker = workInfoList.last()
                    if (lastBackupWorker.state == WorkInfo.State.RUNNING) {
                        setUiStateByStatus(ServiceState.STATE_BACKUP_IN_PROGRESS)
                        displayCount.tryEmit(
                            lastBackupWorker.progress.getInt(
                                Constant.BackupWorker.PROG_PARAMETER_BACKED_UP_IMGS_COUNT,
                                0
                            ).toString()
                        )
                    }
                }
            }
        // we look for an existing indexing_worker and attach to it
        workManager.getWorkInfosForUniqueWorkLiveData(Constant.IndexingWorker.TAG)
            .observe(this) { workInfoList ->
                // we use the latest Indexer worker
                if (workInfoList.isNotEmpty()) {
                    // This observer uses the indexing constant as a unique work name, so the list
                    // holds work enqueued under that name rather than work tagged with it.
                    val currentIndexingWorkInfo = workInfoList.last()
                    if (currentIndexingWorkInfo.state == WorkInfo.State.RUNNING) {
                        setUiStateByStatus(ServiceState.STATE_SCANNING)
                        displayCount.tryEmit(
                            currentIndexingWorkInfo.progress.getInt(
                                Constant.IndexingWorker.PROG_PARAMETER_INDEXED_IMGS_COUNT,
                                0
                            ).toString()
                        )
                    } else if (currentIndexingWorkInfo.state == WorkInfo.State.SUCCEEDED) {
                        // The count comes from the output data rather than progress, since
                        // WorkManager reports progress only while work is running.
                        if (currentIndexingWorkInfo.outputData.getInt(
                                Constant.IndexingWorker.PROG_PARAMETER_INDEXED_IMGS_COUNT,
                                0
                            ) == 0
                        ) {
                            // we couldn't find files last time, so we therefore should prune everything so we start fresh next time
                            workManager.pruneWork()
                            // pruneWork removes finished work records from WorkManager, so this
                            // empty indexing result no longer drives the screen the next time the
                            // activity attaches.
                            setUiStateByStatus(ServiceState.STATE_DONE)
                            MaterialAlertDialogBuilder(this)
                                .setTitle(R.string.no_imgs_found_title)
                                .setMessage(R.string.no_imgs_found_message).setIcon(R.drawable.ic_twotone_image_not_supported_24)
                                .setPositiveButton(android.R.string.ok, null)
                                .create().show()
                        } else {
                            // Any positive count, for example 120 indexed files, keeps the record
                            // and moves the screen to the approval step.
                            setUiStateByStatus(ServiceState.STATE_WAITING_FOR_USER_APPROVAL)
                        }
                    }
                }
            }

        // On the first call the observers are registered before the work starts, so the new work
        // is observed from its first update.
        if (startServicesFromScratch) {
            viewModel.runOptimization(backupZipUri)
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        // Reacts only to this activity's own request code; when the checked grants do not all
        // hold, the button keeps its current state.
        if (requestCode == CODE_PERMISSION_REQUEST && ((android.os.Build.VERSION.SDK_INT < 33 && checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED && checkSelfPermission(
                Manifest.permission.ACCESS_MEDIA_LOCATION
            ) == PackageManager.PERMISSION_GRANTED) || (checkSelfPermission(Manifest.permission.READ_MEDIA_IMAGES) == PackageManager.PERMISSION_GRANTED) && checkSelfPermission(
                Manifest.permission.READ_MEDIA_VIDEO
            ) == PackageManager.PERMISSION_GRANTED && (checkSelfPermission(Manifest.permission.ACCESS_MEDIA_LOCATION) == PackageManager.PERMISSION_GRANTED || checkSelfPermission(
                Manifest.permission.POST_NOTIFICATIONS
            ) == PackageManager.PERMISSION_GRANTED))
        ) {
            Log.d(LOGTAG, "Enabling button, all required requests available")
            // we already have permission, enabling the button is fine
            binding.actionButton.isEnabled = true
        }
        // Calls the superclass so its own handling of permission results still runs.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    private val startServiceClickListener =
        View.OnClickListener {
            // The dialog's ignore action repeats the call with true and does not read that call's
            // result.
            val result = this.viewModel.tryIndexing(false)
            if (result == MainActivityViewModel.ServiceStartType.BATTERY_TOO_LOW) {
                MaterialAlertDialogBuilder(this)
                    .setTitle(R.string.battery_level_low_title)
                    .setMessage(R.string.battery_level_low_msg)
                    .setIcon(R.drawable.ic_twotone_battery_alert_24)
                    .setPositiveButton(android.R.string.ok, null)
                    .setNegativeButton(R.string.ignore, { dialogInterface, i ->
                        this.viewModel.tryIndexing(true)
                    })
                    .create()
                    .show()
            } else {
                // all good, start service
                binding.actionButton.visibility = View.VISIBLE
                // Any result other than BATTERY_TOO_LOW disables the button so a second scan
                // cannot start; it is enabled again when an observer moves the screen to approval
                // or optimization.
                binding.actionButton.isEnabled = false
            }
        }

    private val createWriteRequestClickListener =
        View.OnClickListener {
            // The index query runs on the IO dispatcher, off the main thread;
            // createMediaWriteRequest then moves its dialogs onto the UI thread itself.
            lifecycleScope.launch(Dispatchers.IO) {
                // we ask for write permission to the files found by the indexer
                val allImages =
                    IndexedFilesDatabase.getInstance(this@MainActivity).indexDAO()
                        .getAllIndexedFiles().map { img -> img.uri }
                // An empty index leads to the error dialog in createMediaWriteRequest rather than
                // to an empty system request.
                this@MainActivity.createMediaWriteRequest(allImages)
            }
        }

    private val cancelOptimizationClickListener =
        View.OnClickListener {
            // Sends an implicit broadcast with the action "cancel"; stopping the optimization
            // depends on a receiver registered for that action.
            sendBroadcast(Intent("cancel"))
        }

    private val settingsButtonClickListener =
        View.OnClickListener { startActivity(Intent(this, SettingsActivity::class.java)) }

    internal val googlePhotosNoticeOnClickListener =
        View.OnClickListener {
            // The tag lets the fragment manager identify this sheet among the shown fragments.
            BottomSheetInfoDialogue().show(
                supportFragmentManager,
                "BottomSheetInfoDialogue"
            )
        }


    /**
     * Applies one ServiceState to the views and ignores the same state twice in a row, so
     * visibility, button listener and review prompt change once per transition; counts are emitted
     * separately by the observers.
     */
    private fun setUiStateByStatus(serviceState: ServiceState) {
        if (serviceState == currentUIState) {
            return
        } else {
            Log.d("MainActivity", "UI state set to ${serviceState.name}")
            currentUIState = serviceState
        }
        // Work observers already run on the main thread, where runOnUiThread runs the block at
        // once; callers on other threads get the block posted to the UI thread.
        runOnUiThread {
            when (serviceState) {
                ServiceState.STATE_DONE -> {
                    statusText.tryEmit(getString(R.string.done))
                    binding.progressBar.visibility = View.INVISIBLE
                    binding.count.visibility = View.INVISIBLE
                    // Restoring the scan listener lets the same button start a new round after a
                    // finished run.
                    binding.actionButton.setOnClickListener(startServiceClickListener)
                    binding.actionButton.text = getString(R.string.start_scan)
                    binding.actionButton.icon = ContextCompat.getDrawable(
                        this,
                        R.drawable.ic_twotone_image_search_24
                    ) // could also be baseline_find_replace_24
                    // Every transition into STATE_DONE requests a review flow; the Play review
                    // library decides whether a dialog is actually shown.
                    val manager = ReviewManagerFactory.create(this)
                    val request = manager.requestReviewFlow()
                    request.addOnCompleteListener { task ->
                        if (task.isSuccessful) {
                            // We can get the ReviewInfo object
                            val reviewInfo = task.result
                            val flow = manager.launchReviewFlow(this, reviewInfo)
                            // Success does not mean a review was written, so the event only
                            // records that the flow completed; the timestamp is prefixed with ": "
                            // and formatted in the device locale.
                            flow.addOnSuccessListener {
                                // gets called when review was approved by user, or when quota has been reached.
                                var timeStamp : String = ": "+SimpleDateFormat("dd/MM/yyyy hh:mm", Locale.getDefault()).format(Date(System.currentTimeMillis()))
                                val bundle = Bundle()
                                bundle.putString("Review_Timestamp", timeStamp)
                                FirebaseAnalytics.getInstance(this).logEvent(Constant.AnalyticEvents.REVIEW_VIA_INAPP_API, bundle)
                            }
                        } else {
                            Log.d("MainActivity", "review flow denied")
                        }
                    }
                }
                ServiceState.STATE_SCANNING -> {
                    binding.count.visibility = View.VISIBLE
                    statusText.tryEmit(getString(R.string.scanning))
                    // Disabled while scanning so a scan cannot start twice; the icon changes, but
                    // the label stays the start-scan text.
                    binding.actionButton.isEnabled = false
                    binding.actionButton.text = getString(R.string.start_scan)
                    binding.actionButton.icon = ContextCompat.getDrawable(
                        this,
                        R.drawable.ic_baseline_find_replace_24
                    )
                    binding.progressBar.visibility = View.VISIBLE
                }
                ServiceState.STATE_WAITING_FOR_USER_APPROVAL -> {
                    statusText.tryEmit(getString(R.string.approval_required))
                    binding.actionButton.isEnabled = true
                    binding.actionButton.text = getString(R.string.start_optimization)
                    binding.actionButton.icon = ContextCompat.getDrawable(
                        this,
                        R.drawable.ic_twotone_save_24
                    )
                    // From here on, the button asks for MediaStore write approval of the indexed
                    // files instead of scanning.
                    binding.actionButton.setOnClickListener(createWriteRequestClickListener)
                    binding.progressBar.visibility = View.INVISIBLE
                }
                ServiceState.STATE_OPTIMIZING_IMAGES -> {
                    statusText.tryEmit(getString(R.string.optimizing))
                    binding.actionButton.isEnabled = true
                    binding.actionButton.text = getString(android.R.string.cancel)
                    // During optimization the button cancels, so it is enabled and labelled with
                    // the platform's cancel string.
                    binding.actionButton.setOnClickListener(cancelOptimizationClickListener)
                    binding.actionButton.icon = ContextCompat.getDrawable(
                        this,
                        R.drawable.ic_twotone_close_24
                    )
                    binding.progressBar.visibility = View.VISIBLE
                    // The bar becomes determinate here, but this method does not set its value.
                    binding.progressBar.isIndeterminate = false
                }
                ServiceState.STATE_BACKUP_IN_PROGRESS -> {
                    statusText.tryEmit(getString(R.string.backup_in_progress))
                    binding.actionButton.isEnabled = false
                    binding.progressBar.visibility = View.VISIBLE
                    binding.progressBar.isIndeterminate = false
                    // The backup bar shows a fixed 20 of 100; the backup count reaches the screen
                    // only through displayCount.
                    binding.progressBar.max = 100
                    binding.progressBar.progress = 20
                }
                else -> {}
            }
        }
    }

    /**
     * Called from background coroutines as well as the main thread, so dialogs are posted with
     * runOnUiThread, while statusText can be written from any thread.
     */
    internal fun createMediaWriteRequest(uriList: List<Uri>) {
        if (uriList.isEmpty()) {
            runOnUiThread {
                MaterialAlertDialogBuilder(this)
                    .setTitle(R.string.unknown_error)
                    .setMessage(R.string.error_empty_uri_list)
                    .setPositiveButton(android.R.string.ok, null)
                    .create()
                    .show()
            }
            Log.w("MainActivity", "could not start write request because uriList was empty")
            statusText.tryEmit(getString(R.string.error))
            return
        }
        // Above 5000 URIs the list is split, and each chunk is approved through its own request.
        // For example, 12000 URIs give chunks of 5000, 5000 and 2000, so splitUriList holds 3
        // entries and requestsToBeApprovedCount starts at 2. Exactly 5000 stays in the
        // single-request branch.
        if (uriList.size > 5000) {
            Log.d(LOGTAG, "list of uris is bigger than 5000, applying workaround")

            // Clearing first drops chunks left from an earlier split, so the indexes computed in
            // nextReq refer only to this list.
            splitUriList.clear()
            splitUriList.addAll(uriList.chunked(5000))
            requestsToBeApprovedCount = splitUriList.size -1
            runOnUiThread {
                // The first chunk is launched only after the user confirms this notice; the split
                // callback launches the rest.
                MaterialAlertDialogBuilder(this)
                    .setTitle(R.string.multiple_requests_required_title)
                    .setMessage(getString(R.string.multiple_requests_required_msg,splitUriList.size))
                    .setIcon(R.drawable.ic_baseline_speed_24)
                    .setPositiveButton(android.R.string.ok) { dialogInterface: DialogInterface, i: Int ->
                        this.mediaStoreSplitWriteRequest.launch(
                            this.createMediaStoreIntentSenderRequest(
                                splitUriList[0]
                            )
                        )
                    }
                    .create()
                    .show()
            }
        }
        else {
            // we are below the 5k write request limit, create intent as normal
            try {
                // A list of up to 5000 URIs goes into one request whose result arrives in
                // mediaStoreWriteRequest; an exception while building or launching it is shown as
                // a dialog and recorded in Crashlytics.
                this.mediaStoreWriteRequest.launch(this.createMediaStoreIntentSenderRequest(uriList))
            } catch (e: Exception) {
                runOnUiThread {
                    MaterialAlertDialogBuilder(this)
                        .setTitle(R.string.unknown_error)
                        .setMessage(R.string.unknown_error_creating_write_request)
                        .setPositiveButton(android.R.string.ok, null)
                        .create()
                        .show()

                }
                Log.e(LOGTAG, "Could not create media write request!", e)
                FirebaseCrashlytics.getInstance().recordException(e)
            }
        }
    }

    /**
     * Registered as a property initializer, so registration happens during construction, before
     * the activity is started, as the Activity Result API requires; it handles the result of a
     * single, unsplit write request.
     */
    private val mediaStoreWriteRequest =
        registerForActivityResult(
            ActivityResultContracts.StartIntentSenderForResult()
        ) { result -> //~~ The following code is a callback function and will be called automatically when
            // is finished. You may add your code you wish to be executed afterwards here.
            // "result" is the result which "StartIntentSenderForResult()" returned. It should
            // be "RESULT_OK" if everything is fine. Now we ask for the backup.

            if (result.resultCode == Activity.RESULT_OK) {
                MaterialAlertDialogBuilder(this)
                    .setMessage(R.string.backup_question)
                    .setPositiveButton(android.R.string.yes) { dialogInterface: DialogInterface, i: Int ->
                        FirebaseAnalytics.getInstance(this).logEvent(Constant.AnalyticEvents.EVENT_INTENT_TO_CREATE_BACKUP,null)
                        // The picked zip file starts the backup and then the optimization through
                        // attachToServices. Declining leaves the files approved but starts nothing.
                        backupFileRequest.launch("backup.zip")
                    }
                    .setNegativeButton(android.R.string.cancel) { dialogInterface: DialogInterface, i: Int ->
                        // backup declined, nothing to do
                    }
                    .show()

            } else {
                // A denial offers another attempt: the index is read again in the background and
                // the whole request is rebuilt, which takes the split path if the index holds more
                // than 5000 files.
                MaterialAlertDialogBuilder(this)
                    .setTitle(R.string.write_perm_required)
                    .setMessage(R.string.write_perm_required_msg)
                    .setPositiveButton(getString(R.string.approve_again)) { dialogInterface: DialogInterface, i: Int ->
                        GlobalScope.launch {
                            // we ask for write permission to the files found by the indexer
                            val allImages =
                                IndexedFilesDatabase.getInstance(this@MainActivity).indexDAO()
                                    .getAllIndexedFiles().map { img -> img.uri }
                            this@MainActivity.createMediaWriteRequest(allImages)
                        }
                    }
                    .setNegativeButton(android.R.string.cancel, null)
                    .create()
                    .show()
            }
        }


    /**
     * Lets the user pick where the backup zip goes; closing the picker gives null, which starts
     * the optimization alone.
     */
    private val backupFileRequest =
        registerForActivityResult(ActivityResultContracts.CreateDocument()) { uri ->
            attachToServices(true, uri)
        }

    /**
     * Drives the chain of split requests: each approval launches the next chunk while
     * requestsToBeApprovedCount is above 0, a denial offers a restart from the full index, and
     * approval of the last chunk leads to the backup question.
     */
    private val mediaStoreSplitWriteRequest =
        registerForActivityResult(
            ActivityResultContracts.StartIntentSenderForResult()
        ) { result -> //~~ The following code is a callback function and will be called automatically when
            // is finished. You may add your code you wish to be executed afterwards here.
            // "result" is the result which "StartIntentSenderForResult()" returned. It should
            // be "RESULT_OK" if everything is fine. Now we ask for the backup.

            if (result.resultCode == Activity.RESULT_OK && requestsToBeApprovedCount > 0) {
                // nextReq must run before the decrement, because it derives the chunk index from
                // the current count. With 3 chunks, a count of 2 launches chunk 3 − 2 = 1 and
                // leaves 1; the next approval launches chunk 2 and leaves 0.
                this.nextReq()
                requestsToBeApprovedCount--
            }
            else if (result.resultCode != Activity.RESULT_OK) {
                    // A denial of any chunk restarts from the full index, so chunks approved
                    // earlier are requested again.
                    MaterialAlertDialogBuilder(this)
                        .setTitle(R.string.write_perm_required)
                        .setMessage(R.string.write_perm_required_msg)
                        .setPositiveButton(getString(R.string.approve_again)) { dialogInterface: DialogInterface, i: Int ->
                            GlobalScope.launch {
                                val allImages =
                                    IndexedFilesDatabase.getInstance(this@MainActivity).indexDAO()
                                        .getAllIndexedFiles().map { img -> img.uri }
                                this@MainActivity.createMediaWriteRequest(allImages)
                            }
                        }
                        .setNegativeButton(android.R.string.cancel, null)
                        .create()
                        .show()
            } else if (result.resultCode == Activity.RESULT_OK && requestsToBeApprovedCount == 0) {
                // Approval with a count of 0 means every chunk was approved; choosing yes opens
                // the zip picker, whose result starts the work through backupFileRequest.
                MaterialAlertDialogBuilder(this)
                    .setMessage(R.string.backup_question)
                    .setPositiveButton(android.R.string.yes) { dialogInterface: DialogInterface, i: Int ->
                        backupFileRequest.launch("backup.zip")
                    }
                    .setNegativeButton(android.R.string.cancel, null)
                    .show()

            }

        }

    /**
     * The chunk index is the list size minus the remaining count, so it runs 1, 2 and onward to
     * the last chunk as the count falls; an empty list launches nothing.
     */
    private fun nextReq() {
        if (splitUriList.isNotEmpty()) {
            this.mediaStoreSplitWriteRequest.launch(
                this.createMediaStoreIntentSenderRequest(
                    splitUriList[splitUriList.size - requestsToBeApprovedCount]
                )
            )
        }
    }

    /**
     * MediaStore.createWriteRequest, available from API 30, returns a PendingIntent for the system
     * consent dialog over the given URIs. Wrapping its IntentSender lets the Activity Result
     * launchers start it and receive the user's decision as the result code.
     */
    fun createMediaStoreIntentSenderRequest(uriList: List<Uri>): IntentSenderRequest {
        val builder = IntentSenderRequest.Builder(
            MediaStore.createWriteRequest(
                this.contentResolver,
                uriList
            ).intentSender
        )
        return builder.build()
    }

    companion object {
        /**
         * Tag used by most log calls in this class, taken from the class's simple name.
         */
        private var LOGTAG = MainActivity::class.java.simpleName
        /**
         * Request code matched in onRequestPermissionsResult to recognise this screen's permission
         * request.
         */
        private const val CODE_PERMISSION_REQUEST = 800
        private const val CODE_SAVE_DIALOG = 900
        /**
         * Request code passed to the Play immediate update flow in checkForUpdate.
         */
        private const val IMMEDIATE_UPDATE_REQUEST_CODE = 9902
    }
}
