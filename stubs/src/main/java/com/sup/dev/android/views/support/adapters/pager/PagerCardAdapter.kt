// Stand-in for com.sup.dev's PagerCardAdapter: a ViewPager adapter with one page per Card.
package com.sup.dev.android.views.support.adapters.pager

import android.view.View
import android.view.ViewGroup
import androidx.viewpager.widget.PagerAdapter
import com.sup.dev.android.views.cards.Card
import com.sup.dev.android.views.support.adapters.CardAdapter

open class PagerCardAdapter : PagerAdapter(), CardAdapter {

    private val cards = ArrayList<Card>()
    /** Pages the ViewPager holds now. */
    private val pages = LinkedHashMap<Card, View>()

    val views: List<View>
        get() = ArrayList(pages.values)

    val isEmpty: Boolean
        get() = cards.isEmpty()

    fun add(card: Card) {
        card.adapter = this
        cards.add(card)
        notifyDataSetChanged()
    }

    override fun remove(card: Card) {
        if (cards.remove(card)) notifyDataSetChanged()
    }

    fun clear() {
        cards.clear()
        notifyDataSetChanged()
    }

    override fun size() = cards.size

    operator fun get(index: Int): Card = cards[index]

    fun getViewIfVisible(index: Int): View? = cards.getOrNull(index)?.let { pages[it] }

    override fun getCount() = cards.size

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val card = cards[position]
        val view = card.instanceView(container)
        container.addView(view)
        pages[card] = view
        card.bind(view)
        return card
    }

    override fun destroyItem(container: ViewGroup, position: Int, item: Any) {
        val card = item as Card
        val view = pages.remove(card) ?: return
        container.removeView(view)
        card.unbind(view)
    }

    override fun isViewFromObject(view: View, item: Any) = pages[item as Card] === view

    override fun getItemPosition(item: Any): Int {
        val index = cards.indexOf(item as Card)
        return if (index < 0) POSITION_NONE else index
    }
}
