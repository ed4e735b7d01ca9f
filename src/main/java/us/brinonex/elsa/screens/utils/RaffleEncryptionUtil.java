package us.brinonex.elsa.screens.utils;

import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import us.brinonex.elsa.api.CommonServerConfig;

/**
 * Signs the raffle share and invite values so the cloud functions can check that they come from
 * the app: HMAC-SHA256 of the value keyed with the app's server access token, as lower-case hex.
 */
public class RaffleEncryptionUtil {
    private static final String ALGORITHM = "HmacSHA256";

    private RaffleEncryptionUtil() {
    }

    public static String encrypt(String value) {
        try {
            Mac mac = Mac.getInstance(ALGORITHM);
            mac.init(new SecretKeySpec(CommonServerConfig.ACCESS_TOKEN.getBytes(StandardCharsets.UTF_8), ALGORITHM));
            byte[] digest = mac.doFinal(value.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder(digest.length * 2);
            for (byte b : digest) {
                hex.append(Character.forDigit((b >> 4) & 0xf, 16)).append(Character.forDigit(b & 0xf, 16));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException | InvalidKeyException e) {
            throw new IllegalStateException(e);
        }
    }
}
