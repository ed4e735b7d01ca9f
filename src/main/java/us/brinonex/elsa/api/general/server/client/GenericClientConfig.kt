/*
 * Builds Retrofit clients for GenericClientInterface, each call making a new Retrofit instance
 * with Gson from GsonFactory. baseInterface uses CommonServerConfig's session builder and
 * getBaseUrl, while getBranchInterface uses a session-less builder with long timeouts and no
 * redirects.
 */
package us.brinonex.elsa.api.general.server.client

import java.util.concurrent.TimeUnit

import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

import us.brinonex.elsa.BuildConfig
import us.brinonex.elsa.api.CommonServerConfig
import us.brinonex.elsa.config.AppConfig
import us.brinonex.elsa.config.AppEnvMode
import us.brinonex.elsa.config.ServerConnectionConfig
import us.brinonex.elsa.global.GlobalContext
import us.brinonex.elsa.gson.GsonFactory

class GenericClientConfig {
    companion object {
        private val defaultTimeOut = 20

        /**
         * A non-empty stored override wins only when URL editing is enabled. Missing prefs or an
         * empty value falls through to the build-time production or staging URL, chosen by
         * APP_ENV_MODE.
         */
        private fun getBaseUrl(): String {
            if (ServerConnectionConfig.isURLEditEnabled) {
                GlobalContext.get(GlobalContext.PREFS)?.getStagUrl("stag.generic.url")?.takeIf { it.isNotEmpty() }?.let { return it }
            }
            return if (AppConfig.APP_ENV_MODE == AppEnvMode.PROD) {
                BuildConfig.BASE_URL_PROD
            } else {
                BuildConfig.BASE_URL_STAG
            }
        }

        /**
         * The timeout goes to CommonServerConfig.getBuilder unchanged; callers that omit it get
         * 20.
         */
        fun baseInterface(timeOut: Int = defaultTimeOut): GenericClientInterface {
            return Retrofit.Builder()
                    .client(CommonServerConfig.getBuilder(timeOut).build())
                    .baseUrl(getBaseUrl())
                    .addConverterFactory(GsonConverterFactory.create(GsonFactory.get()))
                    .build()
                    .create(GenericClientInterface::class.java)
        }

        fun getBranchInterface(): GenericClientInterface {
            val branchInterfaceBuilder = CommonServerConfig.getBuilderNoSession()
            // Redirect responses reach the caller as they are and are not followed.
            branchInterfaceBuilder.followRedirects(false)
            branchInterfaceBuilder.connectTimeout(2, TimeUnit.MINUTES)
            branchInterfaceBuilder.readTimeout(200, TimeUnit.SECONDS)
            branchInterfaceBuilder.writeTimeout(200, TimeUnit.SECONDS)

            return Retrofit.Builder()
                    .client(branchInterfaceBuilder.build())
                    .baseUrl("http://=")
                    .addConverterFactory(GsonConverterFactory.create(GsonFactory.get()))
                    .build()
                    .create(GenericClientInterface::class.java)
        }
    }
}
