/*
 * Card that shows one address string; binding only copies that string into the text view.
 */
package ru.brinetia.ktotam.screens.widgets

import android.view.View
import android.widget.TextView

import com.sup.dev.android.views.cards.Card

import ru.brinetia.ktotam.R

class CardAddress(
    val address: String
) : Card(R.layout.screen_widgets_card_address) {

    override fun bindView(view: View) {
        view.findViewById<TextView>(R.id.text).text = address
    }

}
