// Stand-in for com.sup.dev's RecyclerCardAdapter: a RecyclerView adapter over Cards (one view type per card class).
package com.sup.dev.android.views.support.adapters.recycler_view

import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.sup.dev.android.views.cards.Card
import com.sup.dev.android.views.support.adapters.CardAdapter
import kotlin.reflect.KClass

open class RecyclerCardAdapter : RecyclerView.Adapter<RecyclerCardAdapter.Holder>(), CardAdapter {

    class Holder(view: View) : RecyclerView.ViewHolder(view) {
        var card: Card? = null
    }

    private val cards = ArrayList<Card>()
    /** One card of each view type, used to create that type's views. */
    private val typeCards = ArrayList<Card>()
    /** A card shown after all the others (the paging adapter's loading card); not one of the adapter's cards. */
    internal var footer: Card? = null
        set(value) {
            if (field === value) return
            val had = field != null
            field = value
            if (had && value == null) notifyItemRemoved(cards.size)
            else if (!had && value != null) notifyItemInserted(cards.size)
            else notifyItemChanged(cards.size)
        }

    private fun cardAt(position: Int) = if (position < cards.size) cards[position] else footer!!

    override fun getItemCount() = cards.size + (if (footer != null) 1 else 0)

    override fun getItemViewType(position: Int): Int {
        val card = cardAt(position)
        val type = typeCards.indexOfFirst { it.javaClass == card.javaClass }
        if (type >= 0) return type
        typeCards.add(card)
        return typeCards.size - 1
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = Holder(typeCards[viewType].instanceView(parent))

    override fun onBindViewHolder(holder: Holder, position: Int) {
        holder.card?.unbind(holder.itemView)
        val card = cardAt(position)
        holder.card = card
        card.bind(holder.itemView)
    }

    override fun onViewRecycled(holder: Holder) {
        holder.card?.unbind(holder.itemView)
        holder.card = null
    }

    fun add(card: Card) = add(cards.size, card)

    fun add(index: Int, card: Card) {
        card.adapter = this
        cards.add(index, card)
        notifyItemInserted(index)
    }

    override fun remove(card: Card) {
        val index = cards.indexOf(card)
        if (index < 0) return
        cards.removeAt(index)
        notifyItemRemoved(index)
    }

    fun remove(cardClass: KClass<out Card>) {
        for (card in cards.filter { cardClass.isInstance(it) }) remove(card)
    }

    /** The cards of that class, in order. */
    operator fun <T : Card> get(cardClass: KClass<T>): ArrayList<T> {
        val list = ArrayList<T>()
        for (card in cards) if (cardClass.isInstance(card)) @Suppress("UNCHECKED_CAST") list.add(card as T)
        return list
    }

    fun indexOf(card: Card) = cards.indexOf(card)

    override fun size() = cards.size

    val isEmpty: Boolean
        @JvmName("isEmptyProp") get() = cards.isEmpty()

    fun isEmpty() = cards.isEmpty()

    fun clear() {
        cards.clear()
        notifyDataSetChanged()
    }

    /** Binds every card to its current view again. */
    fun updateAll() {
        for (card in ArrayList(cards)) card.update()
    }
}
