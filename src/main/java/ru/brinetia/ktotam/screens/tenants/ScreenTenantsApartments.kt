/*
 * Lists apartments in a loading recycler, fetched with one apartments-list request from the bottom
 * loader. Each EventHideLoading hides the progress view for two seconds and stamps a new time key,
 * so only the newest event's timer turns it back on. A card's callback reloads the whole list.
 */
package ru.brinetia.ktotam.screens.tenants

import com.sup.dev.android.views.cards.CardSpace
import com.sup.dev.android.views.screens.SLoadingRecycler
import com.sup.dev.java.libs.eventBus.EventBus
import com.sup.dev.java.tools.ToolsThreads

import ru.brinetia.ktotam.R
import ru.brinetia.ktotam.controllers.api.building.RBuildingGetApartmentsList
import ru.brinetia.ktotam.model.entities.MApartment
import ru.brinetia.ktotam.model.events.EventHideLoading

class ScreenTenantsApartments() : SLoadingRecycler<CardApartments, MApartment>() {

    private val eventBus = EventBus.subscribe(EventHideLoading::class) {
        val key = System.currentTimeMillis()
        progressViewDisabledKey = key

        setProgressViewDisabled(true)
        // Re-enable only if no newer event has arrived in the meantime
       ToolsThreads.main(2000) {
           if(progressViewDisabledKey == key) setProgressViewDisabled(false)
        }
    }
    private var progressViewDisabledKey: Long = 0

    init {

        setHasToolbarBackIcon(false)
        setTitle(R.string.tenants_title_address)
        setTextErrorNetwork(R.string.app_error_internet)
        setTextRetry(R.string.app_repeat)

        adapter.showLoadingCard = false
        adapter.setBottomLoader { onLoad, _ ->
            reloadApartments(onLoad)
            // Locking after the first request means the list is fetched once instead of paging
            // further.
            adapter.lockBottom()
        }
        adapter.addOnLoadedPack_NotEmpty {
            // Removes any earlier spacer before adding a 72-unit one, so repeated non-empty loads
            // keep exactly one at the end.
            adapter.remove(CardSpace::class)
            adapter.add(CardSpace(72))
        }

    }

    override fun classOfCard() = CardApartments::class

    override fun map(item: MApartment) = CardApartments(item) {
        reload()
    }

    private fun reloadApartments(onLoad: (Array<MApartment>?) -> Unit) {
        RBuildingGetApartmentsList()
                .onResponse { onLoad(it.list.toTypedArray())}
                .onError { onLoad(null) }
                .send()
    }
}
