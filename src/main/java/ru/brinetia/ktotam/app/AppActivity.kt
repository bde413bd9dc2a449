/*
 * Main activity with bottom navigation. onCreate registers items that open device list, archive,
 * journal and tenant screens, plus settings, RFID and about entries. Events about the device cache
 * or the user refresh whether the RFID entry is visible. parseIntent takes over when a new
 * positive app-widget id arrives and switches to widget mode. onFirstStart picks the policy screen
 * or the start screen from the stored privacy flag, and onStop finishes the activity once widget
 * mode is set.
 */
package ru.brinetia.ktotam.app

import android.appwidget.AppWidgetManager
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.View

import com.sup.dev.android.app.SupAndroid
import com.sup.dev.android.libs.screens.activity.SActivity
import com.sup.dev.android.libs.screens.activity.SActivityType
import com.sup.dev.android.libs.screens.activity.SActivityTypeBottomNavigation
import com.sup.dev.android.libs.screens.navigator.Navigator
import com.sup.dev.android.tools.ToolsResources
import com.sup.dev.android.tools.ToolsStorage
import com.sup.dev.java.libs.eventBus.EventBus

import ru.brinetia.ktotam.R
import ru.brinetia.ktotam.controllers.ControllerSmsReader
import ru.brinetia.ktotam.controllers.ControllerUser
import ru.brinetia.ktotam.model.events.EventDevicesCashUpdate
import ru.brinetia.ktotam.model.events.EventUserUpdated
import ru.brinetia.ktotam.screens.archive.day.ScreenArchiveDay
import ru.brinetia.ktotam.screens.archive.folders.ScreenArchiveFolders
import ru.brinetia.ktotam.screens.archive.views.ScreenArchiveView
import ru.brinetia.ktotam.screens.auth.ScreenStart
import ru.brinetia.ktotam.screens.device_list.ScreenDeviceList
import ru.brinetia.ktotam.screens.journal.ScreenJournal
import ru.brinetia.ktotam.screens.menu.ScreenMenu
import ru.brinetia.ktotam.screens.splash.ScreenPrivatePolicy
import ru.brinetia.ktotam.screens.tenants.ScreenTenantAddNew
import ru.brinetia.ktotam.screens.tenants.ScreenTenants
import ru.brinetia.ktotam.screens.tenants.ScreenTenantsApartments
import ru.brinetia.ktotam.screens.tenants.ScreenTenantsContacts
import ru.brinetia.ktotam.screens.tenants.ScreenTenantsContactsRegistration
import ru.brinetia.ktotam.screens.widgets.ScreenWidgets

class AppActivity : SActivity() {

    /**
     * Both subscriptions are made when the activity is constructed, before onCreate. An event
     * arriving that early finds vRfid null, and the ?. calls in updateMenu then do nothing.
     */
    private val eventBus = EventBus.subscribe(EventDevicesCashUpdate::class) { updateMenu() }.subscribe(EventUserUpdated::class) { updateMenu() }

    private var vHome: SActivityType.NavigationItem? = null
    private var vArchive: SActivityType.NavigationItem? = null
    private var vEvents: SActivityType.NavigationItem? = null
    private var vTenants: SActivityType.NavigationItem? = null
    private var vSettings: SActivityType.NavigationItem? = null
    private var vRfid: SActivityType.NavigationItem? = null
    private var vAbout: SActivityType.NavigationItem? = null

    private var backButtonCount = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        type.setIconsColor(ToolsResources.getColor(R.color.navigation_icons_color))
        type.setIconsColorTarget(Color.WHITE)

        vHome = type.addNavigationItem(R.drawable.ic_home_black_24dp, R.string.devices_title, false, true) {
            // Navigator.set is used here, not Navigator.to, and only when the list is not already
            // showing, so a repeated tap does nothing.
            if(Navigator.getCurrent() !is ScreenDeviceList) Navigator.set(ScreenDeviceList())
        }.setTargetScreen(ScreenDeviceList::class)
        vArchive = type.addNavigationItem(R.drawable.ic_folder_black_24dp, R.string.archive_error_delete_day_group, false, true) {
            if(Navigator.getCurrent() !is ScreenArchiveFolders) {
                // Existing ScreenArchiveFolders entries go through removeAll before a fresh one is
                // pushed. The day and view screens are listed as targets so this item also counts
                // for them.
                Navigator.removeAll(ScreenArchiveFolders::class)
                Navigator.to(ScreenArchiveFolders())
            }
        }.setTargetScreen(ScreenArchiveFolders::class, ScreenArchiveDay::class, ScreenArchiveView::class)
        vEvents = type.addNavigationItem(R.drawable.ic_notifications_active_black_24dp, R.string.archive_title, false, true) {
            if(Navigator.getCurrent() !is ScreenJournal) {
                Navigator.removeAll(ScreenJournal::class)
                Navigator.to(ScreenJournal())
            }
        }.setTargetScreen(ScreenJournal::class)
        vTenants = type.addNavigationItem(R.drawable.ic_group_black_24dp, R.string.tenants_title, false, true) {
            // The tap does nothing while either tenant screen is current; otherwise both classes
            // are removed and the apartments screen is pushed.
            if(Navigator.getCurrent() !is ScreenTenantsApartments && Navigator.getCurrent() !is ScreenTenants) {
                Navigator.removeAll(ScreenTenantsApartments::class)
                Navigator.removeAll(ScreenTenants::class)
                Navigator.to(ScreenTenantsApartments())
            }
        }.setTargetScreen(ScreenTenantsApartments::class,ScreenTenantsContactsRegistration::class, ScreenTenantsContacts::class, ScreenTenants::class, ScreenTenantAddNew::class)

        type.extraNavigationItem
        // Settings, RFID and about items get icon 0 and empty click handlers; only vRfid is
        // changed later, by updateMenu.
        vSettings = type.addNavigationItem(0, R.string.settings_title, true, false) { }

        vRfid = type.addNavigationItem(0, R.string.rfid_title_menu, true, false) { }

        vAbout = type.addNavigationItem(0, R.string.about_title, true, false) { }

        // If extraNavigationItem is null, this call is skipped.
        type.extraNavigationItem?.makeDefaultTargetItem()


        /*
        Сохраняем плотность дисплея
         */
        val displayMetrics = this.resources.displayMetrics
        // Density is stored as text, e.g. a density of 2.0f is saved as "2.0".
        val dens = displayMetrics.density.toString()
        ToolsStorage.put("DISPLAY_DENSITY", dens)

    }

    override fun parseIntent(intent: Intent?): Boolean {
        if (super.parseIntent(intent)) return true

        // This is reached only when super.parseIntent returned false; the !! throws on a null
        // intent.
        val extras = intent!!.extras
        if (extras != null) {
            val newVal = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, 0)
            // A missing widget id defaults to 0 and is ignored. Example: id 5 arrives with 0
            // stored, so 5 is saved, widget mode starts and true is returned. A second intent with
            // id 5 matches the stored value and falls through to false.
            if (newVal > 0) {
                val oldVal = ToolsStorage.getInt("WIDGET_MODE_HACK", 0)
                if (newVal != oldVal) {
                    ToolsStorage.put("WIDGET_MODE_HACK", newVal)
                    setResult(RESULT_CANCELED)
                    ScreenWidgets.activateMode(newVal)
                    return true
                }
            }
        }
        return false
    }

    override fun onResume() {
        super.onResume()
        // These shared texts are reloaded from resources on every resume.
        SupAndroid.TEXT_ERROR_NETWORK = ToolsResources.s(R.string.app_error_server)
        SupAndroid.TEXT_APP_RETRY = ToolsResources.s(R.string.app_repeat)
        SupAndroid.TEXT_ERROR_NO_CONTACTS = ToolsResources.s(R.string.contacts_no_contacts_found)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // The SMS reader result is processed only for its request code with RESULT_OK and non-null
        // data.
        if(requestCode == ControllerSmsReader.REQUEST_CODE &&resultCode == RESULT_OK && data != null) ControllerSmsReader.processingSmsReader(data)
    }

    override fun getNavigationType(): SActivityType {

        // A new bottom navigation is built on each call. Its extra item opens ScreenMenu the same
        // way the other items open their screens.
        val navigation = SActivityTypeBottomNavigation(this)
        navigation.setOnExtraNavigationItemClicked {
            if (Navigator.getCurrent() !is ScreenMenu) {
                Navigator.removeAll(ScreenMenu::class)
                Navigator.to(ScreenMenu())
            }
        }
        return navigation
    }

    override fun onFirstStart() {
        // When GLOBAL_SET_SCREEN_ON_START is false, no screen is set here.
        if(GLOBAL_SET_SCREEN_ON_START) {
            if (ToolsStorage.getBoolean(ScreenPrivatePolicy.KEY_PRIVACY_SHOW, false))
                // A stored privacy flag of true leads to ScreenStart. Otherwise the policy screen
                // opens with no animation, and the same flag also decides whether App starts
                // ControllerPush.
                Navigator.set(ScreenStart())
            else
                Navigator.set(ScreenPrivatePolicy(), Navigator.Animation.NONE)
        }
    }

    /**
     * Left empty, so a request for the main screen does nothing.
     */
    override fun toMainScreen() {}

    override fun onStop() {
        // The flag is cleared before finish, so only the first stop after widget mode was set ends
        // the activity.
        if(App.WIDGETS_MODE) {
            App.WIDGETS_MODE = false
            finish()
        }
        super.onStop()
    }

    fun updateMenu() {
        // GONE removes the RFID entry from the layout instead of only hiding it.
        vRfid?.view?.visibility = if(ControllerUser.canAddRfid) View.VISIBLE else View.GONE
    }

    companion object {
        var GLOBAL_SET_SCREEN_ON_START = true
    }

}
