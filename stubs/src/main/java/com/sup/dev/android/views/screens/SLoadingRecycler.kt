// Stand-in for com.sup.dev's SLoadingRecycler: an SLoading whose RecyclerView pages items in through a loading card adapter.
package com.sup.dev.android.views.screens

import android.graphics.drawable.GradientDrawable
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import androidx.annotation.LayoutRes
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.sup.dev.android.views.cards.Card
import com.sup.dev.android.views.support.adapters.recycler_view.RecyclerCardAdapterLoading
import kotlin.reflect.KClass

abstract class SLoadingRecycler<C : Card, V>(@LayoutRes layoutRes: Int = 0) : SLoading(layoutRes) {

    val adapter = RecyclerCardAdapterLoading<C, V>({ classOfCard() }, { map(it) })
    /** The list: the layout's RecyclerView, or one of its own without a layout. */
    private val vList: RecyclerView = findList(this) ?: RecyclerView(context).also {
        addView(it, 0, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
    }
    /** A round action button at the bottom end, hidden until a screen shows it. */
    val vFab = ImageView(context)
    /** Pull-to-refresh (SwipeRefreshLayout) is not on the class path of this stand-in. */
    val vRefresh: View? = null

    abstract fun classOfCard(): KClass<C>

    abstract fun map(item: V): C

    init {
        if (vList.layoutManager == null) vList.layoutManager = LinearLayoutManager(context)
        vList.adapter = adapter
        adapter.onLoadStart = { if (adapter.isEmpty()) setState(State.PROGRESS) }
        adapter.onLoadEnd = { error ->
            setState(if (!adapter.isEmpty()) State.NONE else if (error) State.ERROR else State.EMPTY)
        }

        val size = dp(56)
        vFab.visibility = View.GONE
        vFab.scaleType = ImageView.ScaleType.CENTER
        val accent = TypedValue()
        vFab.background = GradientDrawable().apply {
            shape = GradientDrawable.OVAL
            setColor(if (context.theme.resolveAttribute(android.R.attr.colorAccent, accent, true)) accent.data else 0xFF2196F3.toInt())
        }
        addView(vFab, FrameLayout.LayoutParams(size, size, Gravity.BOTTOM or Gravity.END).apply { setMargins(0, 0, dp(16), dp(16)) })

        // The first page is asked for once the screen is attached (the subclass sets the loader first).
        post { adapter.loadBottom() }
    }

    /** Clears the list and loads it again from the first page. */
    fun reload() {
        adapter.reloadBottom()
    }

    override fun onReloadClicked() {
        reload()
    }

    private fun findList(v: View): RecyclerView? {
        if (v is RecyclerView) return v
        if (v is ViewGroup) for (i in 0 until v.childCount) findList(v.getChildAt(i))?.let { return it }
        return null
    }

    private fun dp(v: Int) = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, v.toFloat(), resources.displayMetrics).toInt()
}
