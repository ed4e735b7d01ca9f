package us.brinonex.elsa.sound;

import android.content.Context;

import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import us.brinonex.elsa.global.GlobalContext;

/**
 * Sample sounds of the ARPAbet phonemes, shipped as raw resources named "arpabet_" plus the
 * lower-case phoneme (for example R.raw.arpabet_ae for "AE"). Only the phonemes whose sound is
 * packaged are in the map, so callers can test for a sound with containsKey.
 */
public class CachedSounds {
    private static final String[] ARPABET_PHONEMES = {
            "AA", "AE", "AH", "AO", "AW", "AY", "B", "CH", "D", "DH", "EH", "ER", "EY", "F", "G",
            "HH", "IH", "IY", "JH", "K", "L", "M", "N", "NG", "OW", "OY", "P", "R", "S", "SH", "T",
            "TH", "UH", "UW", "V", "W", "Y", "Z", "ZH"
    };

    private static Map<String, Integer> arpabetSounds;

    private CachedSounds() {
    }

    public static synchronized Map<String, Integer> getArpabetSoundMapList() {
        if (arpabetSounds != null) {
            return arpabetSounds;
        }
        Context context = GlobalContext.getContext();
        if (context == null) {
            return Collections.emptyMap();
        }
        Map<String, Integer> sounds = new HashMap<>();
        for (String phoneme : ARPABET_PHONEMES) {
            int resId = context.getResources().getIdentifier(
                    "arpabet_" + phoneme.toLowerCase(Locale.ROOT), "raw", context.getPackageName());
            if (resId != 0) {
                sounds.put(phoneme, resId);
            }
        }
        arpabetSounds = Collections.unmodifiableMap(sounds);
        return arpabetSounds;
    }
}
