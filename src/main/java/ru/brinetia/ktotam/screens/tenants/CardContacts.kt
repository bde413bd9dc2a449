/*
 * Renders a phone-book contact and reports the chosen number through onSelect. bindView fills the
 * name, photo and subtitle, then sets the container click by how many numbers the contact has.
 * With one number, the click passes it straight to onSelect. With several, the click opens a
 * SplashMenu that lists each number. setVisibility stores a flag that bindView turns into VISIBLE
 * or GONE, so the card can be hidden without removing it from the list.
 */
package ru.brinetia.ktotam.screens.tenants

import android.net.Uri
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.sup.dev.android.views.cards.Card
import com.sup.dev.android.views.splash.SplashMenu
import ru.brinetia.ktotam.R
import ru.brinetia.ktotam.model.entities.MContact

class CardContacts(val contact:MContact, val onSelect: (firstName:String, lastName:String, number:String)->Unit): Card(R.layout.card_contact) {
    private var visibility = true
    var isShadow = false

    override fun bindView(card: View) {
        val vContainer = card.findViewById<LinearLayout>(R.id.contact_container)
        val vImage = card.findViewById<ImageView>(R.id.contact_image)
        loadImage(vImage)
        val vTitle = card.findViewById<TextView>(R.id.contact_title)
        val vSubtitle = card.findViewById<TextView>(R.id.contact_subtitle)
        vTitle.text = contact.displayName
        card.visibility = if (visibility) View.VISIBLE else View.GONE
        // With an empty number list neither branch runs, so the subtitle keeps its layout text and
        // no click listener is set.
        if(contact.numbers.size > 1){
            vSubtitle.setText(R.string.contacts_more_than_one_number)
            vContainer.setOnClickListener {
                showDialogMenu()
            }
        }
        else if(contact.numbers.size == 1){
            vSubtitle.text = contact.numbers[0]
            vContainer.setOnClickListener {
                onSelect(contact.firstName, contact.lastName, contact.numbers[0])
            }
        }
    }

    private fun showDialogMenu(){
        val menu = SplashMenu()
        menu.setTitle(R.string.contacts_title_choose_number)
        for(n in contact.numbers){
            menu.add(n){
                onSelect(contact.firstName, contact.lastName, n)
            }
        }
        menu.asDialogShow()
    }

    private fun loadImage(image:ImageView){
        // An empty photoUri falls back to the placeholder face image.
        if(contact.photoUri.isNotEmpty())
            image.setImageURI(Uri.parse(contact.photoUri))
        else
            image.setImageResource(R.drawable.img_face_preview)
    }

    fun setVisibility(v: Boolean){
        visibility = v
        update()
    }

}
