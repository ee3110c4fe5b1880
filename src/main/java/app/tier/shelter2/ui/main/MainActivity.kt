/*
 * Hosts the main screen: a navigation drawer whose header shows user and warehouse details, a list
 * of navigation rows and a location warning banner. In onCreate it forwards warehouse-selector
 * clicks to the view model and subscribes to its user, warehouse, navigation and sign-out streams
 * until destroy. In onResume it subscribes to location and warehouse-selection streams until
 * pause, and these toggle the banner. Drawer taps either navigate to a graph destination or, if
 * that item is already active, publish RELOAD_CONTENTS on the shared event bus. Sign-out runs the
 * Google sign-in client, then the view model's completion signal moves to the splash activity and
 * finishes this one.
 */
package app.tier.shelter2.ui.main

import android.Manifest
import android.app.AlertDialog
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.appcompat.app.ActionBarDrawerToggle
import androidx.appcompat.content.res.AppCompatResources
import androidx.core.content.ContextCompat
import androidx.core.content.pm.PackageInfoCompat
import androidx.core.view.GravityCompat
import androidx.navigation.NavDirections
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import app.tier.shelter2.BuildConfig
import app.tier.shelter2.MainGraphDirections
import app.tier.shelter2.R
import app.tier.shelter2.model.Warehouse
import app.tier.shelter2.ui.base.BaseActivity
import app.tier.shelter2.ui.base.EventBus
import app.tier.shelter2.ui.component.TierButton
import app.tier.shelter2.utils.color
import app.tier.shelter2.utils.dpToPx
import app.tier.shelter2.utils.hideKeyboard
import app.tier.shelter2.utils.navigateTo
import app.tier.shelter2.utils.trigger

import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.jakewharton.rxbinding3.view.clicks

import io.reactivex.android.schedulers.AndroidSchedulers

import kotlinx.android.synthetic.main.activity_main.*
import kotlinx.android.synthetic.main.item_navigation.view.*
import kotlinx.android.synthetic.main.item_warehouse_selector.view.*

import org.koin.android.ext.android.getDefaultScope

class MainActivity : BaseActivity() {

    /**
     * Published on eventBus.mainActivityEvents when a warehouse is selected or when the already
     * active drawer item is tapped again.
     */
    enum class Events {
        RELOAD_CONTENTS
    }

    companion object {
        /**
         * Top padding in dp for drawer rows: the Privacy row gets the large value and every other
         * row gets the small one.
         */
        private const val DRAWER_MENU_ITEM_SMALL_PADDING = 16f
        private const val DRAWER_MENU_ITEM_LARGE_PADDING = 48f
    }

    /**
     * Set by setupToolbar during onCreate; onPostCreate and onConfigurationChanged call syncState
     * on it, so it must be assigned before those callbacks run.
     */
    private lateinit var drawerToggle: ActionBarDrawerToggle

    /**
     * Resolved from the default Koin scope on first access; the synchronized lazy returns one
     * instance even if first reads race.
     */
    override val viewModel: MainActivityViewModel by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
        getDefaultScope().get<MainActivityViewModel>()
    }

    private val eventBus: EventBus by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
        getDefaultScope().get<EventBus>()
    }

    /**
     * Starts as Identify, so tapping Identify before any other item sends RELOAD_CONTENTS instead
     * of navigating; only navigateFromNavDrawer changes it, and only after a navigation.
     */
    private var currentActiveNavigationItem: NavigationItem? = NavigationItem.Identify

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_main)

        setupToolbar()
        navigationList.layoutManager = LinearLayoutManager(this)
        // The list's own size does not depend on adapter contents, so RecyclerView can skip
        // re-measuring it when a new adapter arrives.
        navigationList.setHasFixedSize(true)

        // input
        warehouseSelector.clicks()
                .subscribe(viewModel.input.warehouseSelectorClicked)
                .disposeOnDestroy()

        // output
        viewModel.output.userName
                .subscribe { userName.text = it }
                .disposeOnDestroy()
        viewModel.output.userEmail
                .subscribe { userEmail.text = it }
                .disposeOnDestroy()
        viewModel.output.userWarehouse
                .subscribe { warehouse ->
                    currentWarehouseCity.text = warehouse.city
                    currentWarehouseName.text = warehouse.name
                    // A warehouse with a null address shows the warehouse_not_found text instead.
                    currentWarehouseAddress.text = warehouse.address
                            ?: getText(R.string.warehouse_not_found)
                }
                .disposeOnDestroy()
        // This is the only output stream explicitly switched to the main thread before touching
        // views; the drawer is closed once the dialog is shown.
        viewModel.output.showWarehouseSelector
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe { (currentWarehouseId, warehouses) ->
                    showWarehouseSelector(currentWarehouseId, warehouses)
                    drawerLayout.closeDrawer(GravityCompat.START)
                }
                .disposeOnDestroy()
        // Same as above, but the third destructured value is the index of the closest warehouse,
        // which the selector highlights.
        viewModel.output.showWarehouseSelectorWithMark
                .subscribe { (currentWarehouseId, warehouses, closestWarehouseIndex) ->
                    showWarehouseSelector(currentWarehouseId, warehouses, closestWarehouseIndex)
                    drawerLayout.closeDrawer(GravityCompat.START)
                }
                .disposeOnDestroy()
        viewModel.output.navigationItems
                .subscribe {
                    // A fresh adapter is built for every emission, and each row click is routed
                    // through onNavigationItemSelected.
                    navigationList.adapter = NavigationAdapter(it) { item -> onNavigationItemSelected(item) }
                }
                .disposeOnDestroy()
        viewModel.output.signOutOptions
                .subscribe { signOut(it) }
                .disposeOnDestroy()
        // Emitted after signOut's completion listener triggers signOutFinished; finish removes
        // this activity so Back does not return to it.
        viewModel.output.signOutFinished
                .subscribe {
                    navigateTo(MainGraphDirections.actionGlobalSplashActivity())
                    finish()
                }
                .disposeOnDestroy()
        val packageInfo: PackageInfo = packageManager.getPackageInfo(packageName, 0)
        // PackageInfoCompat gives a Long version code on every API level, which fills the
        // version_info format together with versionName.
        val versionCode: Long = PackageInfoCompat.getLongVersionCode(packageInfo)
        versionInfo.text = getString(R.string.version_info, packageInfo.versionName, versionCode)
    }

    override fun onResume() {
        super.onResume()
        // Subscriptions made here are disposed on pause and recreated on each resume, so the
        // permission check uses the state at that moment, for example after returning from the
        // settings screen.
        viewModel.output.locationNotAvailable
                .subscribe {
                    var isLocationPermissionGranted = ContextCompat.checkSelfPermission(
                            this,
                            Manifest.permission.ACCESS_FINE_LOCATION
                    ) == PackageManager.PERMISSION_GRANTED

                    // Granted hides the banner (the argument is false). Denied shows it with a tap
                    // action that opens this app's system details page.
                    if (isLocationPermissionGranted) {
                        updateNavDrawer(!isLocationPermissionGranted)
                    } else {
                        updateNavDrawer(
                            !isLocationPermissionGranted,
                            R.string.warehouse_selector_location_warning
                        ) {
                            startActivity(
                                Intent(
                                    Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                    Uri.parse("package:${BuildConfig.APPLICATION_ID}")
                                )
                            )
                        }
                    }
                }
                .disposeOnPause()
        // Emits whether the current warehouse is the closest one; if it is not, the banner offers
        // an update whose tap triggers warehouseSelectorClicked, the same path as tapping the
        // selector.
        viewModel.output.locationAvailable
                .subscribe { isWarehouseClosest ->
                    if (isWarehouseClosest) {
                        updateNavDrawer(!isWarehouseClosest)
                    } else {
                        updateNavDrawer(!isWarehouseClosest, R.string.warehouse_selector_location_update) {
                            viewModel.input.warehouseSelectorClicked.trigger()
                        }
                    }
                }
                .disposeOnPause()

        viewModel.output.warehouseSelected
                .subscribe {
                    // Tells event-bus listeners to reload once the view model confirms a warehouse
                    // selection.
                    eventBus.mainActivityEvents.accept(Events.RELOAD_CONTENTS)
                }
                .disposeOnPause()
    }

    override fun onPostCreate(savedInstanceState: Bundle?) {
        super.onPostCreate(savedInstanceState)

        // Syncs the toggle after state restore, so the indicator matches whether the drawer is
        // open.
        drawerToggle.syncState()
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)

        drawerToggle.syncState()
    }

    /**
     * Back first closes an open drawer; otherwise it asks for confirmation before finishing.
     */
    override fun onBackPressed() {
        if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawerLayout.closeDrawer(GravityCompat.START)
        } else {
            showQuitDialog()
        }
    }

    private fun showQuitDialog() {
        AlertDialog.Builder(this, R.style.Shelter_AlertDialog)
                .setTitle(R.string.dialog_quit_title)
                .setMessage(R.string.dialog_quit_message)
                .setPositiveButton(R.string.dialog_button_quit) { dialog, _ ->
                    dialog.dismiss()
                    finish()
                }
                .setNegativeButton(R.string.dialog_button_cancel) { dialog, _ -> dialog.dismiss() }
                .show()
    }

    private fun showWarehouseSelector(
        currentWarehouseId: Int,
        warehouses: List<Warehouse>,
        closestWarehouseIndex: Int? = null
    ) {
        // With zero or one warehouse there is nothing to choose between, so no dialog is shown.
        if (warehouses.size < 2) return

        // The view is inflated with a null parent because the dialog supplies its own container.
        val view = LayoutInflater.from(this).inflate(R.layout.dialog_warehouse_selector, null)

        // If currentWarehouseId is not in the list, the name label keeps its layout default.
        warehouses.firstOrNull { it.id == currentWarehouseId }?.let {
            view.findViewById<TextView>(R.id.currentWarehouseName).text = it.name
        }

        val dialog = AlertDialog.Builder(this)
                .setView(view)
                .create()

        view.findViewById<TierButton>(R.id.cancelButton).setOnClickListener {
            dialog.dismiss()
        }

        view.findViewById<RecyclerView>(R.id.warehouseList).apply {
            layoutManager = LinearLayoutManager(context)
            adapter = WarehouseAdapter(
                currentWarehouseId,
                warehouses,
                closestWarehouseIndex
            ) { warehouse ->
                viewModel.input.selectWarehouse.accept(warehouse)
                // Hides the location banner as soon as a choice is made; a later location emission
                // can show it again.
                updateNavDrawer(false)

                dialog.dismiss()
            }
        }

        dialog.show()
    }

    /**
     * Each case navigates, opens the privacy page or triggers sign-out, and the drawer is closed
     * afterwards in every case.
     */
    internal fun onNavigationItemSelected(item: NavigationItem) {
        when (item) {
            is NavigationItem.Identify -> navigateFromNavDrawer(
                    item,
                    MainGraphDirections.actionGlobalIdentifyMainFragment()
            )
            is NavigationItem.Mechanics -> navigateFromNavDrawer(
                    item,
                    MainGraphDirections.actionGlobalAccessControlPagerFragment()
            )
            is NavigationItem.OutfleetingRequests -> navigateFromNavDrawer(
                    item,
                    MainGraphDirections.actionGlobalOutfleetingFragment()
            )
            is NavigationItem.Insights -> navigateFromNavDrawer(
                    item,
                    MainGraphDirections.actionGlobalInsightsMainFragment()
            )
            is NavigationItem.MyFleet -> navigateFromNavDrawer(
                    item,
                    MainGraphDirections.actionGlobalMyFleetMainFragment()
            )
            is NavigationItem.Privacy -> showPrivacyPolicy()
            is NavigationItem.SignOut -> viewModel.input.signOut.trigger()
        }
        drawerLayout.closeDrawer(GravityCompat.START)
    }

    private fun navigateFromNavDrawer(
        navigationItem: NavigationItem,
        destination: NavDirections
    ) {
        // Re-tapping the active item reloads its contents instead of navigating to it again; the
        // active item changes only after a real navigation.
        if (navigationItem == currentActiveNavigationItem) {
            eventBus.mainActivityEvents.accept(Events.RELOAD_CONTENTS)
        } else {
            navigateTo(destination)
            currentActiveNavigationItem = navigationItem
        }
    }

    private fun showPrivacyPolicy() {
        // Hands the policy URL to whichever app handles ACTION_VIEW for it.
        Intent(Intent.ACTION_VIEW).apply {
            data = Uri.parse("https://www.company.example/privacy-policy/")
            startActivity(this)
        }
    }

    private fun setupToolbar() {
        setSupportActionBar(toolbar)

        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        // An anonymous subclass hides the soft keyboard whenever the drawer opens, before the
        // default open handling.
        drawerToggle = object : ActionBarDrawerToggle(
                this, drawerLayout, toolbar, R.string.app_name, R.string.app_name
        ) {
            override fun onDrawerOpened(drawerView: View) {
                baseContext.hideKeyboard(drawerView)
                super.onDrawerOpened(drawerView)
            }
        }

        drawerToggle.isDrawerIndicatorEnabled = true
        drawerToggle.drawerArrowDrawable.color = ContextCompat.getColor(this, android.R.color.white)
        // Registering the toggle as a drawer listener lets it animate the indicator while the
        // drawer slides; syncState then sets the initial state.
        drawerLayout.addDrawerListener(drawerToggle)
        drawerToggle.syncState()
    }

    private fun signOut(options: GoogleSignInOptions) {
        // The completion listener fires whether sign-out succeeds or fails, so signOutFinished is
        // triggered in both cases.
        GoogleSignIn.getClient(this, options).signOut()
                .addOnCompleteListener {
                    viewModel.input.signOutFinished.trigger()
                }
    }

    /**
     * A null resId keeps the previous banner text. The click listener is always replaced, so a
     * call with the default action clears any earlier tap action.
     */
    private fun updateNavDrawer(
        isLocationWarningVisible: Boolean,
        resId: Int? = null,
        action: () -> Unit = {}
    ) {
        resId?.let { locationWarning.text = locationWarning.context.getString(it) }
        locationWarning.setOnClickListener { action() }
        locationWarning.visibility =
                if (isLocationWarningVisible) View.VISIBLE else View.GONE
    }

    /**
     * Renders the drawer rows from a list that is fixed at construction, forwarding each click to
     * the listener.
     */
    private class NavigationAdapter(
        private val items: List<NavigationItem>,
        private val listener: (NavigationItem) -> Unit
    ) : RecyclerView.Adapter<NavigationAdapter.NavigationViewHolder>() {

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): NavigationViewHolder {
            val v = LayoutInflater.from(parent.context)
                    .inflate(R.layout.item_navigation, parent, false)
            return NavigationViewHolder(v, listener)
        }

        override fun getItemCount(): Int {
            return items.size
        }

        override fun onBindViewHolder(holder: NavigationViewHolder, position: Int) {
            holder.bind(items[position])
        }

        class NavigationViewHolder(
            itemView: View,
            private val listener: (NavigationItem) -> Unit
        ) : RecyclerView.ViewHolder(itemView) {

            fun bind(item: NavigationItem) {
                itemView.textView.setText(item.text)
                itemView.textView.setCompoundDrawablesWithIntrinsicBounds(
                        AppCompatResources.getDrawable(itemView.context, item.icon), null, null, null
                )
                itemView.setOnClickListener { listener(item) }

                // Only the top padding changes; the left, right and bottom values are read back
                // from the row. The dp value goes through dpToPx and is truncated to Int, so 96.7
                // px becomes 96.
                val itemPadding = when (item) {
                    is NavigationItem.Privacy -> DRAWER_MENU_ITEM_LARGE_PADDING
                    else -> DRAWER_MENU_ITEM_SMALL_PADDING
                }
                itemView.context.dpToPx(itemPadding).toInt()
                        .run {
                            itemView.setPadding(
                                itemView.paddingLeft,
                                this,
                                itemView.paddingRight,
                                itemView.paddingBottom
                            )
                        }
            }
        }
    }

    /**
     * Checks the row whose id equals currentWarehouseId and highlights the row whose position
     * equals closestWarehouseIndex.
     */
    private class WarehouseAdapter(
        private val currentWarehouseId: Int,
        private val items: List<Warehouse>,
        private val closestWarehouseIndex: Int? = null,
        private val selectionListener: (Warehouse) -> Unit
    ) : RecyclerView.Adapter<WarehouseAdapter.WarehouseViewHolder>() {

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): WarehouseViewHolder {
            val v = LayoutInflater.from(parent.context)
                    .inflate(R.layout.item_warehouse_selector, parent, false)
            return WarehouseViewHolder(v, selectionListener)
        }

        override fun getItemCount(): Int {
            return items.size
        }

        override fun onBindViewHolder(holder: WarehouseViewHolder, position: Int) {
            val item = items[position]
            // For example, closestWarehouseIndex 2 marks only the third row, and a null index
            // matches no position, so no row is highlighted.
            holder.bind(
                item,
                item.id == currentWarehouseId,
                closestWarehouseIndex == position
            )
        }

        class WarehouseViewHolder(
            itemView: View,
            private val selectionListener: (Warehouse) -> Unit
        ) : RecyclerView.ViewHolder(itemView) {

            /**
             * Both branches set the background and icon visibility explicitly, because a recycled
             * row keeps whatever its previous binding set.
             */
            fun bind(item: Warehouse, isCurrent: Boolean, isClosest: Boolean = false) {
                itemView.apply {
                    if (isClosest) itemView.setBackgroundColor(context.color(R.color.tierLightGray))
                    else itemView.setBackgroundColor(context.color(R.color.white))

                    warehouseSelected.isChecked = isCurrent
                    warehouseCity.text = item.city
                    warehouseName.text = item.name
                    if (isClosest) currentWarehouseIcon.visibility = View.VISIBLE
                    else currentWarehouseIcon.visibility = View.GONE
                    // A null address falls back to the warehouse_not_found text, as in the drawer
                    // header.
                    warehouseAddress.text = item.address
                            ?: resources.getText(R.string.warehouse_not_found)
                    setOnClickListener { selectionListener(item) }
                }
            }
        }
    }
}
