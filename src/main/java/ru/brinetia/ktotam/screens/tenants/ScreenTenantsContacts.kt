/*
 * Shows an apartment's contacts as cards with a search bar, and opens a registration screen for a
 * new or chosen contact. The init block wires the views, search listeners, add buttons and bottom
 * loader. loadContacts feeds the adapter from ControllerContacts, and map turns each MContact into
 * a card. Typing, the enter key and closing the search all end in searchNow, which filters the
 * cards already loaded. searchSubscription holds the pending delayed search.
 */
package ru.brinetia.ktotam.screens.tenants

import android.view.View
import android.view.ViewGroup
import android.widget.EditText

import com.sup.dev.android.libs.screens.navigator.Navigator
import com.sup.dev.android.tools.ToolsView
import com.sup.dev.android.views.cards.CardSpace
import com.sup.dev.android.views.screens.SLoadingRecycler
import com.sup.dev.android.views.support.watchers.TextWatcherChanged
import com.sup.dev.android.views.views.ViewIcon
import com.sup.dev.java.classes.Subscription
import com.sup.dev.java.libs.debug.err
import com.sup.dev.java.tools.ToolsCollections
import com.sup.dev.java.tools.ToolsThreads

import ru.brinetia.ktotam.R
import ru.brinetia.ktotam.controllers.ControllerContacts
import ru.brinetia.ktotam.model.entities.MContact

class ScreenTenantsContacts(val apartmentId : String, val title : String) : SLoadingRecycler<CardContacts, MContact>(R.layout.screen_contacts) {

    private lateinit var searchContainer : ViewGroup
    private lateinit var searchButton : ViewIcon
    private lateinit var closeSearch : ViewIcon
    private lateinit var searchField : EditText

    private var isSearch = false
    var searchSubscription : Subscription? = null
    var searchText = ""

    init {

        searchContainer = findViewById<ViewGroup>(R.id.contacts_view_search_container)
        searchButton = findViewById<ViewIcon>(R.id.contacts_view_search_btn)
        closeSearch = findViewById<ViewIcon>(R.id.contacts_view_close_search_btn)
        searchField = findViewById<EditText>(R.id.contacts_view_search_field)

        disableNavigation()

        setTitle(R.string.contacts_title)
        setTextEmpty(R.string.contacts_no_contacts_found)
        // The action and the FAB both pass empty first name, last name and phone, so registration
        // starts blank.
        setAction(R.string.contacts_add_contact) { Navigator.to(ScreenTenantsContactsRegistration(apartmentId, title, "", "", "")) }
        // With the text cleared, searchNow only makes every card visible again.
        closeSearch.setOnClickListener {
            searchField.setText("")
            setSearchMode(false)
            searchNow()
            ToolsView.hideKeyboard(searchField)
        }

        searchField.setText(searchText)
        ToolsView.onFieldEnterKey(searchField) { searchNow() }
        // Run the search 500 ms after the last change of the text
        searchField.addTextChangedListener(TextWatcherChanged {
            searchText = it
            // Cancelling the earlier timer first means three keys typed within 500 ms start just
            // one search.
            searchSubscription?.unsubscribe()
            searchSubscription = ToolsThreads.main(500) { searchNow() }
        })
        searchButton.setOnClickListener {
            setSearchMode(true)
            ToolsView.showKeyboard(searchField)
        }

        vFab!!.visibility = View.VISIBLE
        vFab!!.setImageResource(R.drawable.ic_add_white_24dp)
        vFab!!.setOnClickListener { Navigator.to(ScreenTenantsContactsRegistration(apartmentId, title, "", "", "")) }

        setSearchMode(false)
        adapter!!.showLoadingCard = false
        // The loader ignores its cards argument and calls lockBottom right after loading, so the
        // whole list arrives as one pack with no further page requests.
        adapter!!.setBottomLoader { onLoad, cards ->
            loadContacts { onLoad(it) }
            adapter!!.lockBottom()
        }

        // Removing any old spacer before adding the 72 one keeps a single spacer at the end.
        adapter!!.addOnLoadedPack_NotEmpty {
            adapter!!.remove(CardSpace::class)
            adapter!!.add(CardSpace(72))
        }
    }

    private fun setSearchMode(mode: Boolean) {
        isSearch = mode
        // Pull-to-refresh stays off while the search bar is open.
        vRefresh?.isEnabled = !mode
        searchContainer.visibility = if (mode) View.VISIBLE else View.GONE
        searchButton.visibility = if (mode) View.GONE else View.VISIBLE
    }

    private fun loadContacts(onLoad: (Array<MContact>?) -> Unit) {
        ControllerContacts.getContacts(
            { contacts: ArrayList<MContact> ->
                ToolsCollections.removeIf(contacts) { contact -> contact.numbers.isEmpty() || contact.displayName.length == 0 }
                onLoad(contacts.toTypedArray())
            },
            { ex: Exception ->
                err(ex)
                onLoad(null)
            }
        )
    }

    override fun map(item : MContact) : CardContacts {
        // Picking a phone on a card opens registration prefilled with that first name, last name
        // and phone.
        return CardContacts(item) { fn, ln, phone ->
            Navigator.to(ScreenTenantsContactsRegistration(apartmentId, title, fn, ln, phone))
        }
    }

    override fun classOfCard() = CardContacts::class

    fun searchNow() {
        searchSubscription?.unsubscribe()

        if (adapter!!.isEmpty()) return

        val cards = adapter!![CardContacts::class]

        // This first pass restores the full list, showing every card and dropping shadow cards, so
        // each search starts fresh.
        for (card in cards) {
            card.setVisibility(true)
            if (card.isShadow) adapter!!.remove(card)
        }

        // Whitespace-only text counts as empty and leaves all cards shown.
        if(searchText.trim().isEmpty()) return

        cards@ for (card in cards) {
            // Name matching ignores case, while number matching below is a plain substring test,
            // so "12" matches "+7123".
            if(card.contact.displayName.toLowerCase().contains(searchText.toLowerCase())) {
                card.setVisibility(true)
                continue@cards
            }

            if(card.contact.numbers.isNotEmpty()) {
                val items = ArrayList<String>()
                for(item in card.contact.numbers) if(item.contains(searchText)) items.add(item)
                if (items.isNotEmpty()) {
                    // The copy keeps only the matching numbers: numbers "111" and "222" searched
                    // with "22" give just "222".
                    val contact = MContact()
                    contact.firstName = card.contact.firstName
                    contact.lastName = card.contact.lastName
                    contact.numbers = items
                    contact.photoUri = card.contact.photoUri

                    CardContacts(contact) { fn, ln, phone ->
                        Navigator.to(ScreenTenantsContactsRegistration(apartmentId, title, fn, ln, phone))
                    }.isShadow = true
                    continue@cards

                } else {
                    // A card whose name and numbers both miss is hidden.
                    card.setVisibility(false)
                    continue@cards
                }
            } else {
                card.setVisibility(false)
                continue@cards
            }

        }
    }

}
