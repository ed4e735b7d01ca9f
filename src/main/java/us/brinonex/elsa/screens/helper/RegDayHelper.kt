/*
 * Derives registration details from the stored profile: the raw registration value as an Int and
 * the whole days elapsed since it. getRegDetails returns null when the preference, profile or date
 * is missing or empty, or when parsing fails.
 */
package us.brinonex.elsa.screens.helper

import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import us.brinonex.elsa.prefs.Preference

class RegDayHelper {

    fun getRegDetails(preference: Preference?) : RegistrationDetails? {
        val profile = preference?.userProfile
        val regDate = profile?.registrationDate

        if (regDate == null || regDate.isEmpty()) return null

        val dateFormat = SimpleDateFormat("yyyyMMdd", Locale.ENGLISH)
        // Only the first eight characters are parsed as yyyyMMdd.
        val dateString = if (regDate.length > 8) regDate.substring(0, 8) else regDate

        try {
            val dateNow = Date(System.currentTimeMillis())
            val startDate = dateFormat.parse(dateString)
            // toInt uses the whole string, so a value too large for Int throws
            // NumberFormatException and returns null.
            val registerationDate = regDate.toInt()

            val diff = dateNow.time - startDate.time
            // Integer division drops partial days: a diff of 216,000,000 ms (2.5 days) gives 2.
            val daysSinceRegistered = (diff / (1000 * 60 * 60 * 24)).toInt()

            return RegistrationDetails(registerationDate, daysSinceRegistered)
        } catch (e: ParseException) {
            return null
        } catch (e: java.lang.NumberFormatException) {
            return null
        }
    }

    data class RegistrationDetails(val registerationDate: Int = -1, val daysSinceRegistered: Int = -1)
}
