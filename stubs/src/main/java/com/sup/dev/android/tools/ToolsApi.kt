// Stand-in for com.sup.dev's ToolsApi: sends an API request behind a progress splash that closes when it finishes.
package com.sup.dev.android.tools

import com.sup.dev.android.app.SupAndroid
import com.sup.dev.android.views.splash.SplashProgressTransparent
import com.sup.dev.java.libs.api.ApiRequest

object ToolsApi {

    fun sendProgressDialog(request: ApiRequest) {
        // Without a live activity there is nothing to show the progress on.
        if (SupAndroid.activity == null || SupAndroid.activityIsDestroy) request.send()
        else sendProgressDialog(ToolsView.showProgressDialog(), request)
    }

    fun sendProgressDialog(dialog: SplashProgressTransparent, request: ApiRequest) {
        request.onFinish { dialog.hide() }
        request.send()
    }
}
