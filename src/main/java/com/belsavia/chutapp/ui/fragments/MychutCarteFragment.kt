/*
 * Shows a member's carte screen with two tabs: a size profile card with a browsable fitting
 * history, and a concierge list. The ViewModelMyChut instance is shared with the host activity,
 * and LiveData observers push its data into the views. Incoming concierge lists are compared
 * against a Realm snapshot, written asynchronously, and then shown with badges. Adding a concierge
 * runs from the camera permission through QRCaptureActivity and onActivityResult to a register
 * request, whose success reloads the list. The profile picture is copied into app storage and
 * reloaded without Picasso's memory cache, and an EventBus subscription between onStart and onStop
 * resets the screen to the size tab.
 */
package com.belsavia.chutapp.ui.fragments

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.LiveData
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager
import com.belsavia.chutapp.R
import com.belsavia.chutapp.data.TfConciergeRealm
import com.belsavia.chutapp.data.TfConciergeSize
import com.belsavia.chutapp.data.TfMySize
import com.belsavia.chutapp.enums.CarteTab
import com.belsavia.chutapp.misc.Event
import com.belsavia.chutapp.misc.EventObserver
import com.belsavia.chutapp.misc.chutSharedPrefs
import com.belsavia.chutapp.misc.encrypt
import com.belsavia.chutapp.network.response.MemberDetails
import com.belsavia.chutapp.ui.activities.MychutActivity
import com.belsavia.chutapp.ui.activities.QRCaptureActivity
import com.belsavia.chutapp.ui.adapters.MyChutConciergeAdapter
import com.belsavia.chutapp.ui.adapters.MyChutCounselingDateAdapter
import com.belsavia.chutapp.viewmodel.ViewModelMyChut
import com.squareup.picasso.MemoryPolicy
import com.squareup.picasso.Picasso
import io.realm.RealmAsyncTask
import java.io.File
import kotlinx.android.synthetic.main.fragment_mychut_carte.*
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class MychutCarteFragment : Fragment(), View.OnClickListener {

    /**
     * Both adapters are created in initView, which onViewCreated runs before observeViewModelData,
     * because observers can fire at once and call into these adapters.
     */
    private lateinit var counselingDateAdapter: MyChutCounselingDateAdapter
    private lateinit var conciergeAdapter: MyChutConciergeAdapter
    lateinit var viewModel: ViewModelMyChut

    /**
     * Starts as one expanded placeholder entry, so the adapter and the fitting card have an
     * element before real data arrives. setInitialCounselingDateData ignores empty lists, so this
     * list never becomes empty, and the arrow guards can rely on size - 1 being at least 0.
     */
    private var counselingDateList = listOf(TfConciergeSize().apply { isExpanded = true })
    /**
     * Position of the fitting card within counselingDateList, kept between 0 and size - 1; 0 is
     * the newest entry, and the index resets to 0 whenever the list is replaced.
     */
    private var currentFittingDataIndex = 0
    /**
     * Records which tab selectTabCarte or selectTabMyStylist last selected.
     */
    private var currentTab: CarteTab = CarteTab.MY_SIZE
    private var isMySizesShown = false
    /**
     * Handle for the pending Realm write started by the concierge observer, kept so onDestroyView
     * can cancel it; each new emission overwrites it.
     */
    private var conciergeWriteTask: RealmAsyncTask? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.fragment_mychut_carte, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The view model must exist first, because initView passes it to the concierge adapter and
        // the observers read it.
        initViewModels()
        initView()
        setClickEvents()
        observeViewModelData()
        selectTabCarte()
    }

    override fun onStart() {
        super.onStart()
        // EventBus throws if the same subscriber is registered twice, so registration is guarded;
        // onStop removes it, so bus events reach this fragment only while it is started.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this)
        }
    }

    override fun onStop() {
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this)
        }
        super.onStop()
    }

    override fun onDestroyView() {
        // Cancelling here keeps the success callback from running updateViewData against views
        // that no longer exist.
        conciergeWriteTask?.cancel()
        super.onDestroyView()
    }

    /**
     * Any CarteTab posted on the bus brings the screen back to the size tab, whatever its value;
     * MAIN delivery makes the view changes run on the UI thread.
     */
    @Suppress("UNUSED_PARAMETER")
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun resetView(tab: CarteTab) {
        selectTabCarte()
    }

    private fun initViewModels() {
        // Scoping to the activity returns the same view model to everything else scoped to that
        // activity; activity!! throws if the fragment is not attached.
        viewModel = ViewModelProviders.of(activity!!).get(ViewModelMyChut::class.java)
    }

    /**
     * This function is the landing pattern for the ChutCarte fragment
     */
    private fun initView() {

        conciergeAdapter = MyChutConciergeAdapter(viewModel, activity!!)
        rvConcierges.layoutManager = LinearLayoutManager(context)
        // Nested scrolling is turned off on both lists, so they scroll together with their
        // enclosing scroll container instead of on their own.
        rvConcierges.isNestedScrollingEnabled = false
        rvConcierges.adapter = conciergeAdapter

        rvCounselingDate.layoutManager = LinearLayoutManager(context)
        rvCounselingDate.isNestedScrollingEnabled = false
        counselingDateAdapter = MyChutCounselingDateAdapter()
        rvCounselingDate.adapter = counselingDateAdapter
        // Fills the fitting card from the placeholder list until the view model's
        // counselingDataList delivers real entries.
        setInitialCounselingDateData(counselingDateList)

        loadUserImage()
    }

    /**
     * This function defines all the click events interaction for this fragment
     */
    private fun setClickEvents() {

        tvMySize.setOnClickListener(this)
        tvConcierge.setOnClickListener(this)
        userImage.setOnClickListener{ getNewUserImage() }
        editProfileClickView.setOnClickListener { openWebView(getString(R.string.url_edit_account)) }
        editMySizeClickView.setOnClickListener {
            // The session token may be null; it is formatted into the token-only JSON template and
            // encrypted. The answer comes back through viewModel.mySize, whose observer opens
            // MychutCarteMySizeFragment.
            val token = chutSharedPrefs(it.context).getString("sessionToken", null)
            viewModel.getMySize(getString(R.string.token_only_json, token).encrypt(), true)
        }
        showMoreLayout.setOnClickListener { loadMoreCounselingDateData() }
        measureAgainView.setOnClickListener {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.url_measure_again))))
        }
        fittingOnlineConsultation.setOnClickListener { openWebView(getString(R.string.url_online_reservation_list)) }
        fittingShopConsultation.setOnClickListener { openWebView(getString(R.string.url_shop_reservation_list)) }
        reservationOnlineConsultation.setOnClickListener { openWebView(getString(R.string.url_online_reservation_list)) }
        reservationShopConsultation.setOnClickListener { openWebView(getString(R.string.url_shop_reservation_list)) }
        // The card and the button both start the same camera permission and QR scan flow.
        listOf(cvCarteConciergeAdd, btnConciergeAdd).forEach {
            it.setOnClickListener { openCameraWithPermission() }
        }
        tvCarteConciergeRedirect.setOnClickListener { openWebView(getString(R.string.url_concierge_redirection)) }
        // The left arrow steps to older fittings (higher index) and the right arrow to newer ones
        // (lower index).
        leftFittingArrowLayout.setOnClickListener { moveToOlderFittingData() }
        rightFittingArrowLayout.setOnClickListener { moveToNewerFittingData() }
    }

    /**
     * This function observes all viewModel observable variables
     * Every viewModel specific logic is processed here in the fragment
     */
    private fun observeViewModelData() {
        viewModel.realmConcierges.observe(viewLifecycleOwner, object: Observer<List<TfConciergeRealm>> {
            override fun onChanged(newConciergesList: List<TfConciergeRealm>?) {
                newConciergesList?.let {
                    // This return leaves onChanged, so an empty list starts no write and leaves
                    // the badges and the empty-state views as they were.
                    if (newConciergesList.isEmpty()) return
                    // The stored rows are copied into unmanaged objects that hold only the id and
                    // sendDate, so the comparison uses the state from before this write.
                    val realmConcierges = viewModel.realm.where(TfConciergeRealm::class.java).findAll()
                        .map {
                            TfConciergeRealm().apply {
                                userConciergeId = it.userConciergeId
                                sendDate = it.sendDate
                            }
                        }
                    // For example, if Realm holds A and B and the incoming list is A, B and C,
                    // with only C passing isNewerThan, badgeIds is [C] and only A and B are
                    // written below.
                    val badgeIds = newConciergesList.filter { it.isNewerThan(realmConcierges) }.map { it.userConciergeId }
                    conciergeWriteTask = viewModel.realm.executeTransactionAsync(
                        {
                            // Entries with a badge are left out of this write.
                            it.insertOrUpdate(newConciergesList.filter { !badgeIds.contains(it.userConciergeId) })
                        },
                        {
                            // The success callback runs on the thread that started the
                            // transaction, so views can be updated here; onDestroyView cancels it.
                            updateViewData(badgeIds)
                        },
                        {
                            // A failed write is only printed, so updateViewData does not run and
                            // the badges stay as they were.
                            it.printStackTrace()
                        }
                    )
                }
            }
        })
        // After a QR registration succeeds, the concierge list is requested again; its answer
        // arrives through realmConcierges. The token is null if the fragment has no activity.
        viewModel.isRegisterSuccess.observe(viewLifecycleOwner, object: Observer<Boolean> {
            override fun onChanged(success: Boolean) {
                if (success) {
                    val token = activity?.let {
                        chutSharedPrefs(it)
                    }?.getString("sessionToken", null)
                    viewModel.getConciergeList(getString(R.string.token_only_json, token).encrypt())
                }
            }
        })
        viewModel.isConciergeExist.observe(viewLifecycleOwner, object: Observer<Boolean> {
            override fun onChanged(isConciergeExist: Boolean) {
                if (!isConciergeExist) {
                    showDialogMessage(getString(R.string.qr_concierge_not_exist), getString(R.string.qr_concierge_not_exist_title))
                }
            }
        })
        viewModel.isTokenExpired.observe(viewLifecycleOwner, object: Observer<Boolean> {
            override fun onChanged(isTokenExpired: Boolean) {
                if (isTokenExpired) {
                    showDialogMessage(getString(R.string.qr_register_concierge_failure), getString(R.string.qr_register_concierge_failure_title))
                }
            }
        })
        (viewModel.mySize as LiveData<Event<TfMySize>>).observe(viewLifecycleOwner, EventObserver {
            // fragmentManager is null when the fragment is detached, and then no size dialog is
            // shown.
            fragmentManager?.let { fm ->
                MychutCarteMySizeFragment.newInstance(it).show(fm, "MychutCarteMySizeFragment")
            }
        })
        // Each new list replaces the current one and moves the fitting card back to the newest
        // entry.
        viewModel.counselingDataList.observe(viewLifecycleOwner, object: Observer<List<TfConciergeSize>> {
            override fun onChanged(dataList: List<TfConciergeSize>) {
                setInitialCounselingDateData(dataList)
            }
        })
        viewModel.mySizeSalon.observe(viewLifecycleOwner, object: Observer<Event<TfMySize>?> {
            override fun onChanged(tfMySizeEvent: Event<TfMySize>?) {
                // A value is applied only while getContentIfNotHandled returns content.
                tfMySizeEvent?.getContentIfNotHandled()?.let { updateMySize(it) }
            }
        })
        viewModel.membersCard.observe(viewLifecycleOwner, object: Observer<MemberDetails?> {
            override fun onChanged(details: MemberDetails?) {
                details?.let { updateNameAndBirthday(it.name, it.birthday) }
            }
        })
    }

    /**
     * Stores the badge ids on the view model before notifying the adapter, which was built with
     * the same view model. Emptiness is judged from viewModel.concierges, not from the Realm rows,
     * and a null value counts as empty.
     */
    fun updateViewData(badgeIds: List<String>) {
        viewModel.badgeConcierges.value = badgeIds
        conciergeAdapter.notifyDataSetChanged()
        val isListEmpty = viewModel.concierges.value
            ?.let { it.isEmpty() }
            ?: true
        if (isListEmpty) {
            emptyListContainerView.visibility = View.VISIBLE
            listContainerView.visibility = View.GONE
        } else {
            emptyListContainerView.visibility = View.GONE
            listContainerView.visibility = View.VISIBLE
        }
    }

    private fun updateNameAndBirthday(name: String?, birthday: String?) {
        nameTextView.text = name
        birthdayTextView.text = birthday
    }

    private fun updateMySize(tfMySize: TfMySize) {
        // A null field leaves the text that was shown before.
        tfMySize.personal_color?.let {
            personalColorTextView.text = it
        }
        tfMySize.bone_check?.let {
            boneAnalysisTextView.text = it
        }
        tfMySize.body_type?.let {
            bodyTypeTextView.text = it
        }
        tfMySize.bra?.let {
            braRegularTextView.text = it

        }
        tfMySize.dress_easy_bra?.let {
            braDressEasyTextView.text = it
        }
    }

    private fun setInitialCounselingDateData(counselingDateElements: List<TfConciergeSize>) {
        // An empty list is ignored, so the previous entries, first the placeholder, stay on
        // screen.
        if (counselingDateElements.isEmpty()) return

        counselingDateElements.getOrNull(0)?.run {
            isExpanded = true
        }

        counselingDateList = counselingDateElements
        // The adapter's callback decides whether the show-more row is visible.
        counselingDateAdapter.resetData(counselingDateList) { showMore ->
            showMoreLayout.visibility = if (showMore) View.VISIBLE else View.GONE
        }
        currentFittingDataIndex = 0
        setFittingData(0)
        // At index 0 only older entries can exist, so the right arrow is hidden; for example, 3
        // entries leave the left arrow visible and 1 entry hides both.
        leftFittingArrowLayout.visibility = if (counselingDateElements.size <= 1) View.GONE else View.VISIBLE
        rightFittingArrowLayout.visibility = View.GONE
    }

    /**
     * This function loads more counselingDate data elements on the list
     */
    private fun loadMoreCounselingDateData() {
        // Passes the whole list and 10 to the adapter; the show-more row is hidden once the
        // callback reports false.
        counselingDateAdapter.refreshData(counselingDateList, 10) { showMore ->
            showMoreLayout.visibility = if (showMore) View.VISIBLE else View.GONE
        }
    }

    /**
     * This function updates the fittings data card
     */
    private fun setFittingData(index: Int) {
        // An index outside the list changes nothing. A null, blank or "-" measurement is shown as
        // the no_data string, and the west field fills the waist view.
        counselingDateList.getOrNull(index)?.run {
            val noData = getString(R.string.no_data)
            bustSizeTextView.text = when {
                bust.isNullOrBlank() || bust == "-" -> noData
                else -> bust
            }
            underSizeTextView.text = when {
                under.isNullOrBlank() || under == "-" -> noData
                else -> under
            }
            waistSizeTextView.text = when {
                west.isNullOrBlank() || west == "-" -> noData
                else -> west
            }
            hipSizeTextView.text = when {
                hip.isNullOrBlank() || hip == "-" -> noData
                else -> hip
            }
            lastConsultationDate.text = visitedDateFormatted
            lastConsultationStore.text = followShopName
        }
    }

    /**
     * This function sets the current view to move to older Fitting data
     */
    private fun moveToOlderFittingData() {

        // You are at the last fitting
        if (currentFittingDataIndex == counselingDateList.size - 1) return

        // Trace with 3 entries: from 0 the index goes to 1, which shows both arrows; from 1 it
        // goes to 2, which hides the left arrow.
        currentFittingDataIndex++

        rightFittingArrowLayout.visibility =
            View.VISIBLE

        leftFittingArrowLayout.visibility =
            if (currentFittingDataIndex == counselingDateList.size - 1)
                View.GONE
            else
                View.VISIBLE

        setFittingData(currentFittingDataIndex)
    }

    /**
     * This function sets the current view to move back to newer Fittings data
     */
    private fun moveToNewerFittingData() {

        // Case:: You are at the newest fitting data
        if (currentFittingDataIndex == 0) return

        // Mirrors moveToOlderFittingData: reaching index 0 hides the right arrow, and the left
        // arrow always shows, because an older entry now exists.
        currentFittingDataIndex--

        rightFittingArrowLayout.visibility =
            if (currentFittingDataIndex == 0)
                View.GONE
            else
                View.VISIBLE

        leftFittingArrowLayout.visibility = View.VISIBLE

        setFittingData(currentFittingDataIndex)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Result codes other than RESULT_OK and RESULT_CODE_QR_NO_DATA, such as a cancel, are
        // ignored.
        if (requestCode == REQUEST_CODE_QR) {
            when (resultCode) {
                Activity.RESULT_OK -> {
                    data?.getStringExtra("EXTRA_QR_RESULT")?.let { qrString ->
                        try {
                            // The QR payload must be a whole number that fits in an Int; for
                            // example, "12345" registers code 12345, while "12a" or a value too
                            // large throws and shows the invalid-data dialog.
                            val conciergeCode = qrString.toInt()
                            val token = activity?.let {
                                chutSharedPrefs(it)
                            }?.getString("sessionToken", null)
                            // The outcome comes back through the isRegisterSuccess,
                            // isConciergeExist and isTokenExpired observers.
                            viewModel.registerConcierge(getString(R.string.put_register_concierge_data, token, conciergeCode).encrypt())
                        } catch (e: NumberFormatException) {
                            showDialogMessage(getString(R.string.qr_invalid_data), getString(R.string.qr_invalid_data_title))
                        }
                    }
                }
                // QR code could not be read
                QRCaptureActivity.RESULT_CODE_QR_NO_DATA -> showDialogMessage(getString(R.string.qr_can_not_read), getString(R.string.qr_can_not_read_title))
            }

        }
        if (resultCode == Activity.RESULT_OK && requestCode == REQUEST_CODE_PROFILE_PICTURE) {
            // The picked image is copied into app storage, and the avatar is reloaded only after
            // the copy succeeds.
            saveNewUserImage(data?.data, context) { loadUserImage() }
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        when (requestCode) {
            REQUEST_CODE_PERMISSION_CAMERA -> {
                // Only CAMERA is requested, so only the first result is checked; a denial or an
                // empty result does nothing.
                if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startActivityForResult(QRCaptureActivity.getIntent(activity!!), REQUEST_CODE_QR)
                }
            }
            else -> {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults)
            }
        }
    }

    /**
     * Handles only the two tab labels that setClickEvents registers with this listener.
     */
    override fun onClick(view: View?) {
        when (view?.id) {
            R.id.tvConcierge -> selectTabMyStylist()
            R.id.tvMySize -> selectTabCarte()
        }
    }

    /**
     * This function loads the CarteTab onto the current fragment
     */
    private fun selectTabCarte() {
        currentTab = CarteTab.MY_SIZE

        // Each tab switch scrolls both containers to the top, so either tab opens at its start;
        // the selected label gets the grey style and the other the transparent one.
        myStylistLayout.apply {
            scrollTo(0, 0)
            visibility = View.GONE
        }

        // Operation for user profile card
        profileNestedScrollView.apply {
            scrollTo(0, 0)
            visibility = View.VISIBLE
        }

        tvMySize.apply {
            setTextAppearance(R.style.TvChutRoundedGreyLS)
            setBackgroundResource(R.drawable.tv_rounded_corners_grey)
        }
        tvConcierge.apply {
            setTextAppearance(R.style.TvChutRoundedTransLS)
            setBackgroundResource(R.drawable.tv_rounded_corners_transparent)
        }

    }

    /**
     * This function loads the myStylistTab onto the current fragment
     */
    private fun selectTabMyStylist() {
        currentTab = CarteTab.CONCIERGE

        // Mirrors selectTabCarte with the visibility and the styles swapped.
        myStylistLayout.apply {
            scrollTo(0, 0)
            visibility = View.VISIBLE
        }

        // Operation for user profile card
        profileNestedScrollView.apply {
            scrollTo(0, 0)
            visibility = View.GONE
        }

        tvConcierge.apply {
            setTextAppearance(R.style.TvChutRoundedGreyLS)
            setBackgroundResource(R.drawable.tv_rounded_corners_grey)
        }
        tvMySize.apply {
            setTextAppearance(R.style.TvChutRoundedTransLS)
            setBackgroundResource(R.drawable.tv_rounded_corners_transparent)
        }

    }

    /**
     * This function starts camera if permission is granted or requests for permission
     * Require: Permissions have been set in app manifest
     */
    private fun openCameraWithPermission() {
        // activity!! throws if the fragment is detached when the button is pressed.
        val permissionStatus = ContextCompat.checkSelfPermission(activity!!, Manifest.permission.CAMERA)
        if (permissionStatus == PackageManager.PERMISSION_GRANTED) {
            startActivityForResult(QRCaptureActivity.getIntent(activity!!), REQUEST_CODE_QR)
        } else {
            requestListPermissions()
        }
    }

    /**
     * This function requests for permissions needed for camera access
     */
    private fun requestListPermissions() {
        // The answer arrives in onRequestPermissionsResult, which opens the scanner if the
        // permission was granted.
        requestPermissions(
            arrayOf(Manifest.permission.CAMERA),
            REQUEST_CODE_PERMISSION_CAMERA
        )
    }

    /**
     * Expects the host to be a MychutActivity; with no activity the dialog is skipped.
     */
    private fun showDialogMessage(displayMessage: String, dialogTitle: String) {
        (activity as MychutActivity?)?.showQrErrorDialog(displayMessage, dialogTitle)
    }

    companion object {

        /**
         * These codes must stay distinct, because onActivityResult and onRequestPermissionsResult
         * tell the flows apart by them.
         */
        private const val REQUEST_CODE_QR = 107
        private const val REQUEST_CODE_PERMISSION_CAMERA = 108
        private const val REQUEST_CODE_PROFILE_PICTURE = 109

        /**
         * The avatar is kept as one file, filesDir/profile_images/current_user_image, which each
         * new pick overwrites.
         */
        private const val IMAGE_DIRECTORY_PATH_NAME = "profile_images"
        private const val CURRENT_USER_IMAGE_NAME = "current_user_image"

        /**
         * This function creates a new instance of myChutCarteFragment
         */
        fun newInstance(): MychutCarteFragment {
            return MychutCarteFragment()
        }
    }

    private fun openWebView(urlToHit: String) {
        // Replaces the full-screen overlay container and adds the change to the back stack, so
        // Back returns to this screen.
        activity?.supportFragmentManager
            ?.beginTransaction()
            ?.addToBackStack("simpleWebview")
            ?.replace(R.id.frameMychutEntireOverlay, SimpleWebViewFragment.newInstance(urlToHit))
            ?.commit()
    }

    private fun getNewUserImage() {
        // GET_CONTENT with CATEGORY_OPENABLE asks for content that contentResolver.openInputStream
        // can read; any image type is accepted.
        val intent = Intent(Intent.ACTION_GET_CONTENT)
        intent.addCategory(Intent.CATEGORY_OPENABLE)
        intent.type = "image/*"
        startActivityForResult(intent, REQUEST_CODE_PROFILE_PICTURE)
    }

    private fun saveNewUserImage(imageUri: Uri?, context: Context?, onFinish: () -> Unit) {
        try {
            // A null uri, context or stream skips the copy, and then onFinish is not called.
            imageUri?.let { uri ->
                context?.contentResolver
                    ?.openInputStream(uri)
                    ?.let { inputStream ->
                        val directory = File(context.filesDir, IMAGE_DIRECTORY_PATH_NAME)
                        if (!directory.exists()) {
                            // mkdir creates a single level, which is enough because filesDir
                            // already exists.
                            directory.mkdir()
                        }
                        val targetFile = File(directory, CURRENT_USER_IMAGE_NAME)
                        // use closes both streams even if the copy throws.
                        inputStream.use { input ->
                            targetFile.outputStream().use { output ->
                                input.copyTo(output)
                            }
                        }
                        // Runs only after a complete copy; any exception is swallowed and skips
                        // it.
                        onFinish()
                    }
            }
        } catch (ex: Exception) {
            // The image is simply not saved
        }
    }

    private fun loadUserImage() {
        context?.filesDir?.let {
            // Creates the directory if needed before the image path inside it is built.
            File(it, IMAGE_DIRECTORY_PATH_NAME).apply {
                if (!exists()) {
                    mkdir()
                }
            }.let {
                // NO_CACHE and NO_STORE make Picasso read the file each time, so a picture saved
                // under the same path is not replaced by a cached bitmap; the placeholder shows
                // while it loads.
                Picasso.get()
                    .load(File(it, CURRENT_USER_IMAGE_NAME))
                    .memoryPolicy(MemoryPolicy.NO_CACHE, MemoryPolicy.NO_STORE)
                    .placeholder(R.drawable.img_default_user_profile)
                    .into(userImage)
            }
        }
    }
}
