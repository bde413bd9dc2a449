// Stand-in for com.sup.dev's paging card adapter: pages of items come from a bottom loader and are mapped to cards.
package com.sup.dev.android.views.support.adapters.recycler_view

import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ProgressBar
import com.sup.dev.android.views.cards.Card
import kotlin.reflect.KClass

class RecyclerCardAdapterLoading<C : Card, V>(
    private val cardClass: () -> KClass<C>,
    private val mapper: (V) -> C
) : RecyclerCardAdapter() {

    /** Told when a page starts loading and when it ended (error = the loader reported null). */
    internal var onLoadStart: () -> Unit = {}
    internal var onLoadEnd: (error: Boolean) -> Unit = {}

    /** A progress card under the list while a page loads. */
    @set:JvmName("setShowLoadingCardProp")
    var showLoadingCard = true

    var isShowLoadingCard: Boolean
        @JvmName("isShowLoadingCardProp") get() = showLoadingCard
        @JvmName("setIsShowLoadingCardProp") set(value) {
            showLoadingCard = value
        }

    fun setShowLoadingCard(b: Boolean) {
        showLoadingCard = b
    }

    private var loader: ((onLoad: (Array<out V?>?) -> Unit, cards: ArrayList<C>) -> Unit)? = null
    private val onLoadedNotEmpty = ArrayList<() -> Unit>()
    private val loadingCard = CardLoading()
    private var locked = false
    private var loading = false
    /** Raised by reloadBottom, so a page requested before it is dropped. */
    private var generation = 0

    /** The loader gets a callback for the next page (null = error, empty = no more) and the cards so far. */
    fun setBottomLoader(loader: (onLoad: (Array<out V?>?) -> Unit, cards: ArrayList<C>) -> Unit) {
        this.loader = loader
    }

    /** No further pages are requested (until reloadBottom). */
    fun lockBottom() {
        locked = true
    }

    /** Clears the cards and loads from the first page again. */
    fun reloadBottom() {
        generation++
        loading = false
        locked = false
        footer = null
        clear()
        loadBottom()
    }

    fun addOnLoadedPack_NotEmpty(callback: () -> Unit) {
        onLoadedNotEmpty.add(callback)
    }

    /** Requests the next page unless one is loading or the bottom is locked. */
    fun loadBottom() {
        val loader = loader ?: return
        if (locked || loading) return
        loading = true
        val requested = generation
        if (showLoadingCard) footer = loadingCard
        onLoadStart()
        loader({ result -> if (requested == generation) onLoaded(result) }, get(cardClass()))
    }

    private fun onLoaded(result: Array<out V?>?) {
        loading = false
        footer = null
        if (result != null) {
            if (result.isEmpty()) locked = true
            for (item in result) if (item != null) add(mapper(item))
            if (result.isNotEmpty()) for (callback in ArrayList(onLoadedNotEmpty)) callback()
        }
        onLoadEnd(result == null)
    }

    override fun onBindViewHolder(holder: Holder, position: Int) {
        super.onBindViewHolder(holder, position)
        // Reaching the end of the list asks for the next page.
        if (position >= size() - 1) holder.itemView.post { loadBottom() }
    }

    private class CardLoading : Card(0) {
        override fun instanceView(parent: ViewGroup): View = FrameLayout(parent.context).apply {
            addView(ProgressBar(parent.context), FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, android.view.Gravity.CENTER))
            layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        }
    }
}
