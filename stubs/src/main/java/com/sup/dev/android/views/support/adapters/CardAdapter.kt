// Stand-in for com.sup.dev's common type of the card adapters, as a Card sees its adapter.
package com.sup.dev.android.views.support.adapters

import com.sup.dev.android.views.cards.Card

interface CardAdapter {

    fun size(): Int

    fun remove(card: Card)
}
