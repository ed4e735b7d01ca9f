package us.brinonex.elsa.config;

/**
 * When enabled, the URLs stored in Preference under stag.user.url, stag.content.url and
 * stag.socket.url replace the environment's server URLs.
 */
public class ServerConnectionConfig {
    public static boolean isURLEditEnabled = false;
}
