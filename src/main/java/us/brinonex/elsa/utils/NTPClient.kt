/*
 * Fetches the current time from an NTP server on a background thread using Apache Commons Net,
 * optionally behind a progress dialog. Each attempt opens a UDP client with a 3-second timeout and
 * resolves the server. It returns the server's transmit time, or -1 on any exception. The result
 * is handled on the main thread: success closes the dialog and calls the listener. Failure retries
 * until three attempts in a row have failed, then just closes the dialog, since the listener has
 * no failure callback.
 */
package us.brinonex.elsa.utils

import android.annotation.SuppressLint
import android.app.Activity
import android.os.AsyncTask
import org.apache.commons.net.ntp.NTPUDPClient
import us.brinonex.elsa.R
import us.brinonex.elsa.config.ServerConnectionConfig
import us.brinonex.elsa.global.GlobalContext
import java.net.InetAddress

class NTPClient(private val activity: Activity?) {
    /**
     * Counts consecutive failures across retries; it is reset after a success or after the third
     * failure.
     */
    private var failureCount: Int = 0
    private var progressDialog: CustomProgressDialog? = null

    interface OnNTPTimeFetchListener {
        fun fetchSuccess(currentTimeMillis: Long)
    }

    @SuppressLint("StaticFieldLeak")
    fun fetchNTPTime(listener: OnNTPTimeFetchListener, showProgress: Boolean = false) {
        // A dialog that is already showing is reused, so retries and overlapping calls do not
        // stack dialogs.
        if (showProgress && progressDialog?.isShowing() != true) {
            progressDialog = AlertUtils.getCustomProgressDialog(activity, activity?.getString(R.string.loading))
            progressDialog?.show()
        }
        val ntpClient = NTPUDPClient()
        ntpClient.setDefaultTimeout(3000)

        object : AsyncTask<Void, Void, Long>() {
            override fun doInBackground(vararg params: Void?): Long {
                return try {
                    ntpClient.open()
                    // The URL-override setting (host:port) replaces the default time server.
                    val (host, port) = (if (ServerConnectionConfig.isURLEditEnabled) GlobalContext.get(GlobalContext.PREFS)?.getStagUrl("stag.ntp.url") else null)
                            ?.takeIf { it.isNotEmpty() }?.split(":") ?: listOf("ntp.vendor.example", "123")
                    // An override without a colon makes the destructuring throw. That, like a
                    // failed lookup, a bad port or a timeout, becomes -1 in the catch.
                    val inetAddress = InetAddress.getByName(host)
                    val timeInfo = ntpClient.getTime(inetAddress, port.toInt())
                    // Server transmit timestamp converted to epoch milliseconds.
                    timeInfo.message.transmitTimeStamp.time
                } catch (e: Exception) {
                    -1L
                } finally {
                    ntpClient.close()
                }
            }

            override fun onPostExecute(currentTimeMillis: Long) {
                super.onPostExecute(currentTimeMillis)
                if (currentTimeMillis != -1L) {
                    if (progressDialog?.isShowing() == true) {
                        progressDialog?.cancel()
                    }
                    listener.fetchSuccess(currentTimeMillis)
                    failureCount = 0
                } else {
                    // First and second failures retry; the third stops. That gives three attempts
                    // in all. Retries omit `showProgress`, so they keep the existing dialog rather
                    // than opening one.
                    failureCount++
                    if (failureCount < 3) {
                        fetchNTPTime(listener)
                    } else {
                        failureCount = 0
                        if (progressDialog?.isShowing() == true) {
                            progressDialog?.cancel()
                        }
                    }
                }
            }
        }.execute()
    }
}
