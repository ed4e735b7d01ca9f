/*
 * Selects the first-day flow variant from a stored version string.
 */
package us.brinonex.elsa.screens.ftue.d0

import us.brinonex.elsa.utils.StringUtils

enum class FTUED0Version(val version: String) {
    REGULAR("version_a"),
    CHAT("version_c");

    override fun toString(): String = version

    companion object {
        /**
         * An unmatched string such as "version_b" yields REGULAR rather than an error.
         */
        fun fromVersion(version: String?): FTUED0Version {
            return FTUED0Version.values()
                .filter {
                    StringUtils.equals(it.version, version)
                }
                .firstOrNull() ?: REGULAR
        }
    }
}
