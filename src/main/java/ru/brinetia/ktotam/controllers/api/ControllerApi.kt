/*
 * Turns an exception from an API call into a toast for the user. showError first asks getMessageS
 * for formatted text, which exists for one server error code only. Otherwise getMessage maps the
 * exception to a fixed string resource: a known server error code, one of several network
 * exception types, or a generic fallback. isLong picks the toast duration separately from the
 * text, so text and duration are chosen independently.
 */
package ru.brinetia.ktotam.controllers.api

import com.sup.dev.android.tools.ToolsResources
import com.sup.dev.android.tools.ToolsToast

import java.net.SocketTimeoutException
import java.net.UnknownHostException

import ru.brinetia.ktotam.R
import ru.brinetia.ktotam.app.Constants
import ru.brinetia.ktotam.controllers.api._root.ApiExceptionKtoTam
import ru.brinetia.ktotam.model.exception.IncorrectSipAddressException
import ru.brinetia.ktotam.model.exception.NetworkConnectionException
import ru.brinetia.ktotam.model.exception.TimeOutConnectionServerException

object ControllerApi {

    /**
     * Read through on every access, so it always reflects Constants.SERVER.
     */
    val server: String
        get() = Constants.SERVER

    /**
     * Always returns false. The toast shows the API-specific text when there is one, otherwise the
     * fixed string for the exception. A server timeout gets the long toast.
     */
    fun showError(e: Exception) : Boolean {
        // getMessageS returns null for every case but one, so the fixed resource from getMessage
        // is used unless formatted text exists.
        val s = getMessageS(e) ?: ToolsResources.s(getMessage(e))
        ToolsToast.show(s, isLong(e))
        return false
    }

    /**
     * Only "TimeoutLimitSendEnterConfirmationCode" produces text, formatted with "lefttime" from
     * errordata (0 when absent); for example, lefttime 45 yields the retry string built with 45.
     */
    private fun getMessageS(e: Exception): String? {
        if (e is ApiExceptionKtoTam) {
            when (e.errorcode) {
                "TimeoutLimitSendEnterConfirmationCode" -> return ToolsResources.s(
                    R.string.auth_try_to_get_sms_code_later,
                    e.errordata.getInt("lefttime", 0)
                )
            }
        }
        return null
    }

    /**
     * Only the server-timeout type counts; a plain SocketTimeoutException still gets the short
     * toast.
     */
    private fun isLong(e:Exception): Boolean{
        return e is TimeOutConnectionServerException
    }

    /**
     * ApiExceptionKtoTam is checked first and always returns from its when, so its codes never
     * reach the network branches. An unlisted code, including the one getMessageS handles, falls
     * to the generic resource.
     */
    private fun getMessage(e:Exception): Int{
        if(e is ApiExceptionKtoTam){
            return when (e.errorcode) {
                "ResidentTheOwnerApartment" -> {
                    R.string.app_error_resident_the_owner_apartment
                }
                "UserForThisPhoneNotFound" -> {
                    R.string.auth_error_user_for_phone_not_found
                }
                "ResidentNotTheOwnerApartment" -> {
                    R.string.app_error_resident_not_the_owner_apartment
                }
                "ResidentTheTenantApartment" -> {
                    R.string.app_error_resident_the_tenant_apartment
                }
                "ResidentCanNotBeTenantsHisApartment" -> {
                    R.string.app_error_resident_can_not_be_tenants_his_apartment
                }
                "ResidentDoesNotHaveAssociatedDevice" -> {
                    R.string.app_error_resident_does_not_have_associated_device_exception
                }

                "LimitMaxTenantsInApartment" -> {
                    R.string.app_error_max_tenants_in_apartment
                }
                "ResidentIsNotAllowedToAddRfidKeysByMobile" -> {
                    R.string.app_error_rfid
                }
                "AccountWithSuchPhoneNumberAlreadyExists" -> {
                    R.string.app_error_account_with_such_phone_number_already_exists
                }
                "ApartmentHasNoResident" -> {
                    R.string.app_error_apartment_has_no_resident
                }
                "InvalidEnterConfirmationCode" -> {
                    R.string.auth_error_sms_code_not_valid
                }
                "UserIsNotResident" -> {
                    R.string.app_error_user_is_not_resident
                }
                "AppartmentNotFound" -> {
                    R.string.app_error_appartment_not_found
                }
                "AppartmentActivationPasswordAlreadyActivated",
                "ActivationPasswordAlreadyActivated" -> {
                    R.string.app_error_apartment_activation_password_already_activated
                }
                "InvalidAppartmentActivationPassword" -> {
                    R.string.app_error_invalid_apartment_activation_password
                }
                "SipAccountNotFound" -> {
                    R.string.app_error_sip_account_not_found
                }
                else -> {
                    R.string.app_error_something_went_wrong
                }
            }
        }else if (e is NetworkConnectionException || e is UnknownHostException){
            return R.string.app_error_internet
        }else if (e is TimeOutConnectionServerException){
            return R.string.app_error_conection
        }else if(e is IncorrectSipAddressException){
            return R.string.app_error_incorrect_sip_address
        }else if(e is SocketTimeoutException){
            return R.string.app_error_service_temporarily_unavailable
        }

        // Any exception type not matched above, for example a plain Exception, lands here.
        return R.string.app_error_something_went_wrong
    }
}
