// Stand-in for com.sup.dev's PagerCardOnlineAdapter: an "endless" ViewPager adapter cycling through its Cards.
package com.sup.dev.android.views.support.adapters.pager

import android.view.View
import android.view.ViewGroup
import androidx.viewpager.widget.PagerAdapter
import com.sup.dev.android.views.cards.Card
import com.sup.dev.android.views.support.adapters.CardAdapter

class PagerCardOnlineAdapter : PagerAdapter(), CardAdapter {

    private val cards = ArrayList<Card>()
    /** Views by pager position (a card may be on several pages at once). */
    private val pages = HashMap<Int, View>()
    /** The position each card was last bound at. */
    private val boundPositions = HashMap<Card, Int>()

    /** A middle position that shows the first card; the pager can go far both ways from it. */
    val center: Int
        get() = cards.size * (LAPS / 2)

    fun add(card: Card) {
        card.adapter = this
        cards.add(card)
        notifyDataSetChanged()
    }

    override fun remove(card: Card) {
        if (cards.remove(card)) notifyDataSetChanged()
    }

    override fun size() = cards.size

    /** Rebinds every page the pager holds. */
    fun updateAll() {
        for ((position, view) in HashMap(pages)) bindAt(position, view)
    }

    /** Whether the card is (being) bound at that pager position. */
    fun isItemPosition(card: Card, position: Int) = boundPositions[card] == position

    private fun cardAt(position: Int) = cards[position % cards.size]

    private fun bindAt(position: Int, view: View) {
        val card = cardAt(position)
        boundPositions[card] = position
        card.bind(view)
    }

    override fun getCount() = cards.size * LAPS

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val view = cardAt(position).instanceView(container)
        container.addView(view)
        pages[position] = view
        bindAt(position, view)
        return position
    }

    override fun destroyItem(container: ViewGroup, position: Int, item: Any) {
        val view = pages.remove(position) ?: return
        container.removeView(view)
        if (cards.isNotEmpty()) cardAt(position).unbind(view)
    }

    override fun isViewFromObject(view: View, item: Any) = pages[item as Int] === view

    override fun getItemPosition(item: Any): Int = POSITION_NONE

    private companion object {
        const val LAPS = 1000
    }
}
