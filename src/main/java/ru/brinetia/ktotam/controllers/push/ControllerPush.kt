/*
 * Receives push payloads from the services started in init and logs them. When a confirmation
 * token is present, it deduplicates by the id field against a stored list and confirms receipt to
 * the server for each service code. Payloads carrying sipAddress go to parseCall, which hands the
 * caller, mac and time to ControllerCall.onCall; payloads that pass deduplication or lack a token
 * or id get there. A separate request stores the difference between the local clock and server
 * time for pushServerTimeDif.
 */
package ru.brinetia.ktotam.controllers.push

import com.sup.dev.android.tools.ToolsStorage
import com.sup.dev.java.libs.debug.err
import com.sup.dev.java.libs.debug.info
import com.sup.dev.java.libs.json.Json
import com.sup.dev.java.libs.json.JsonArray
import com.sup.dev.java.tools.ToolsDate

import java.text.SimpleDateFormat

import ru.brinetia.ktotam.app.ForkJPush
import ru.brinetia.ktotam.controllers.api.push.RPushConfirm
import ru.brinetia.ktotam.controllers.api.push.RPushGetServerTime
import ru.brinetia.ktotam.controllers.call.ControllerCall

object ControllerPush {

    /**
     * Service code whose confirmation of the current id last completed; it is reset to 0 when a
     * new id arrives.
     */
    var confirmedFirstPush = 0

    fun init() {
        ForkJPush.init();
        ControllerPushGoogle.init();
    }

    fun onJPushTokenRefresh() {

    }

    fun onFnsTokenRefresh() {

    }

    fun onPush(data: Map<String, String>, token: String?, serviceCode:Int) {

        var content = ""
        for (n in data.keys) content += n + "=" + data[n] + " "
        info("XPush", "ServiceCode[$serviceCode] content:$content")

        val dataParsed = HashMap<String, Any>()
        for (n in data.keys) dataParsed.put(n, data[n]!!)

        if (!data.containsKey("id")) {
            err("-----------------------------------------")
            err("-----------------------------------------")
            err("------------ XPush without ID ------------")
            err("-----------------------------------------")
            err("-----------------------------------------")
        } else {

            var pushId = data["id"] ?: System.currentTimeMillis().toString()

            // Without a token, no deduplication or confirmation happens and the payload goes
            // straight to call parsing.
            if (token != null && token.length > 0) {

                // Example: id A arriving via service 1 is unseen, so the confirm is sent, A is
                // stored, the call is parsed, and confirmedFirstPush becomes 1 on success. A via
                // service 2 then takes the second branch and is confirmed without parsing. A again
                // via service 1 is logged as a repeat.
                if(!containsPushId(pushId)){
                    confirmedFirstPush = 0
                    info("XPush CLEAR")
                }

                if (!containsPushId(pushId)){

                    RPushConfirm(token, pushId, serviceCode)
                        .onComplete {
                            confirmedFirstPush = serviceCode
                            info("XPush $serviceCode", "Получение пуша подтверждено")
                        }
                        .onError { err("XPush", "Ошибка подтверждения пуша $it") }
                        .send()

                    // The id is stored right after sending, not on success, so a repeat arriving
                    // before the reply still counts as seen.
                    addPushId(pushId)

                }else if(confirmedFirstPush != serviceCode){

                    RPushConfirm(token, pushId, serviceCode)
                        .onComplete { info("XPush $serviceCode", "Получение пуша подтверждено") }
                        .onError { err("XPush", "Ошибка подтверждения пуша $it") }
                        .send()
                    return

                }else {
                    info("XPush $serviceCode", "Пуш получен повторно. [$pushId]")
                    return
                }

            }
        }
        if (dataParsed.containsKey("sipAddress")) {
            parseCall(dataParsed)
        }

    }

    fun parseCall(data: HashMap<String, Any>) {
       if (data.containsKey("mac") && data.containsKey("sipAddress")) {

           val dateTime = data.get("dateTime")?.toString() ?: ""
           val mac = data.get("mac")?.toString() ?: ""
           val sip = data.get("sipAddress")?.toString() ?: ""
           // sipAddress holds a JSON array text, and its first element is used as the phone.
           val phone = JsonArray(sip).getString(0)

           val format = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
           // The time is parsed in the device's default zone, then ToolsDate.timeZone is added; an
           // empty or malformed dateTime makes parse throw.
           val date = format.parse(dateTime).time + ToolsDate.timeZone
           ControllerCall.onCall(phone, mac, date)

       }
    }

    fun addPushId(id: String) {
        val list = (ToolsStorage.getJsonArray("ControllerPush.push_ids") ?: JsonArray()).getStrings()
        val listNew = ArrayList<String>()
        for (s in list) listNew.add(s ?: "")

        // Trims to 500 before adding, so the stored list holds at most 501 ids, with the oldest
        // removed first.
        while (listNew.size > 500) listNew.removeAt(0)

        listNew.add(id)
        ToolsStorage.put("ControllerPush.push_ids", JsonArray().put(*listNew.toTypedArray()))

    }

    fun containsPushId(id: String): Boolean {
        // Linear scan of the same stored list that addPushId writes.
        val list = (ToolsStorage.getJsonArray("ControllerPush.push_ids") ?: JsonArray()).getStrings()
        for (s in list) {
            if (s == id) return true
        }
        return false
    }

    fun updatePushServerTime(onFinish:()->Unit) {
        RPushGetServerTime()
                .onComplete {
                    val timeZone = ToolsDate.timeZone
                    // Server time is parsed with the same pattern and zone shift as in parseCall.
                    val dateTime = SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(Json(it.text).getString("dateTime", "")).time + timeZone
                    // Positive when the local clock is ahead of the server. Until this is stored,
                    // pushServerTimeDif reads 0.
                    val dif = System.currentTimeMillis() - dateTime
                    info("XPush new server time dif [$dif]")
                    ToolsStorage.put("ControllerPush.PushServerTimeDif", dif)
                }
            .onError {
                err("XPush", "request new server error: " + it)
            }
            .onFinish(onFinish)
            .send()
    }

    val pushServerTimeDif: Long get() {
        return ToolsStorage.getLong("ControllerPush.PushServerTimeDif", 0)
    }

}
