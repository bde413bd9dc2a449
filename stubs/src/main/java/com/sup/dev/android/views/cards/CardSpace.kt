// Stand-in for com.sup.dev's CardSpace: an empty card of a fixed height (dp).
package com.sup.dev.android.views.cards

import android.util.TypedValue
import android.view.View
import android.view.ViewGroup

class CardSpace(private val heightDp: Int) : Card(0) {

    override fun instanceView(parent: ViewGroup): View = View(parent.context)

    override fun bindView(view: View) {
        val px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, heightDp.toFloat(), view.resources.displayMetrics).toInt()
        view.layoutParams = (view.layoutParams ?: ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, px)).apply { height = px }
    }
}
