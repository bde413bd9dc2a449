// Stand-in for com.sup.dev's Card: a list/pager item that creates its view from a layout and binds its data to it.
package com.sup.dev.android.views.cards

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.annotation.LayoutRes
import com.sup.dev.android.views.support.adapters.CardAdapter

abstract class Card(@LayoutRes private val layoutRes: Int) {

    /** The adapter the card was last added to. */
    lateinit var adapter: CardAdapter

    private var boundView: View? = null

    /** The view the card is bound to now, if any. */
    val view: View?
        @JvmName("getViewProp") get() = boundView

    fun getView(): View? = boundView

    open fun instanceView(parent: ViewGroup): View = LayoutInflater.from(parent.context).inflate(layoutRes, parent, false)

    open fun bindView(view: View) {}

    /** Binds the card's data to its current view again. */
    fun update() {
        boundView?.let { bindView(it) }
    }

    internal fun bind(view: View) {
        boundView = view
        bindView(view)
    }

    internal fun unbind(view: View) {
        if (boundView === view) boundView = null
    }
}
