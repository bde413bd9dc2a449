package ru.brinetia.ktotam.screens.about

import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.text.Spannable
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.view.View
import android.widget.TextView

import com.sup.dev.android.app.SupAndroid
import com.sup.dev.android.tools.ToolsIntent
import com.sup.dev.android.tools.ToolsResources
import com.sup.dev.android.tools.ToolsToast
import com.sup.dev.android.tools.ToolsView
import com.sup.dev.android.views.splash.Splash
import com.sup.dev.android.views.views.ViewText
import com.sup.dev.java.libs.debug.err

import ru.brinetia.ktotam.R
import ru.brinetia.ktotam.app.App

class DialogAbout : Splash(R.layout.dialog_about) {

    /**
     * Property initialisers and init blocks run in declaration order, so this is set before
     * initPrivacyPolicy uses it.
     */
    val vPrivacyPolicy: ViewText = findViewById(R.id.tvPrivacyPolicy)

    init {
        if (App.isRelease()) findViewById<View>(R.id.debug).visibility = View.GONE

        findViewById<View>(R.id.close).setOnClickListener { hide() }

        initFeedback()
        initSupport()
        initPrivacyPolicy()
        initCopyright()
        initVersion()
    }

    /**
     * The span offsets come from the view's current text, but the span is laid over the
     * about_feedback string, so the email must sit at the same offset in both.
     */
    fun initFeedback() {

        val email = ToolsResources.s(R.string.about_email)

        val view = findViewById<TextView>(R.id.contacts)
        val span =
            Spannable.Factory.getInstance().newSpannable(ToolsResources.s(R.string.about_feedback))
        span.setSpan(
            object : ClickableSpan() {
                override fun onClick(v: View) {
                    // ACTION_SENDTO with a mailto: URI targets apps that handle email addresses;
                    // if none exist, the error is only logged.
                    val intent = Intent(Intent.ACTION_SENDTO)
                    intent.data = Uri.parse("mailto:$email")
                    try {
                        SupAndroid.activity!!.startActivity(
                            Intent.createChooser(intent, "")
                        )
                    } catch (e: ActivityNotFoundException) {
                        err(e)
                    }
                }
            },
            view.text.toString().indexOf(email),
            view.text.toString().indexOf(email) + email.length,
            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        )
        view.text = span
        view.movementMethod = LinkMovementMethod.getInstance()
    }

    private fun initSupport() {
        val view = findViewById<TextView>(R.id.support)
        val phone = ToolsResources.s(R.string.about_phone)
        val phoneFormatted = ToolsResources.s(R.string.about_phone_formatted)
        // The formatted number is appended to the label, and that part is what becomes clickable;
        // the unformatted phone string is what gets dialled. For example, a 9-character label and
        // a 5-character number give a span from 9 to 14.
        val text = ToolsResources.s(R.string.about_support) + phoneFormatted

        val span =
            Spannable.Factory.getInstance().newSpannable(text)
        span.setSpan(
            object : ClickableSpan() {
                override fun onClick(v: View) {
                    ToolsIntent.startPhone(
                        phone,
                        { ToolsToast.show(R.string.app_error_appropriate_app) })
                }
            },
            text.indexOf(phoneFormatted),
            text.indexOf(phoneFormatted) + phoneFormatted.length,
            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        )
        view.text = span
        view.movementMethod = LinkMovementMethod.getInstance()
    }

    private fun initPrivacyPolicy() {

        vPrivacyPolicy.setText(R.string.about_privacy_policy)

        // The whole label is passed as the link text, so all of it opens the
        // about_privacy_policy_link URL, with a toast as the fallback.
        ToolsView.addLink(vPrivacyPolicy, vPrivacyPolicy.text.toString())
        {
            ToolsIntent.startWeb(
                ToolsResources.s(R.string.about_privacy_policy_link),
                { ToolsToast.show(R.string.app_error_appropriate_app) })
        }
    }

    private fun initCopyright() {
        val view = findViewById<TextView>(R.id.tvCopyright)
        // GONE also removes the empty line from the layout, so it takes no space.
        if (view.text.toString().isEmpty()) view.visibility = View.GONE
    }

    private fun initVersion() {

        try {
            val view = findViewById<TextView>(R.id.tvVersion)

            // Reads this app's own package info. If that lookup fails, the error is only logged
            // and the layout's version text stays as it was.
            val packageInfo = SupAndroid.activity!!.packageManager.getPackageInfo(
                SupAndroid.activity!!.packageName, 0
            )
            view.text = "${SupAndroid.activity!!.getString(
                R.string.about_version
            )} ${packageInfo.versionName}"
        } catch (e: PackageManager.NameNotFoundException) {
            err(e)
        }
    }

}
