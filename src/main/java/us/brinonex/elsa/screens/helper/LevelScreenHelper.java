/*
 * Maps a numeric score to a proficiency level label using score bands that are read once, at
 * construction, from Firebase Remote Config or from a built-in JSON fallback. Gson parses the
 * bands into a list, and the lookup scans that list in order. The matched tag is turned into a
 * localized string when a resource exists for it; otherwise the tag is returned as is.
 */
package us.brinonex.elsa.screens.helper;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;

import us.brinonex.elsa.firebase.model.LevelScreenModel;
import us.brinonex.elsa.global.GlobalContext;
import us.brinonex.elsa.screens.base.ScreenBase;
import us.brinonex.elsa.utils.StringUtils;

public class LevelScreenHelper {

    private final ScreenBase screen;
    /**
     * Parsed once in the constructor and never replaced. It is null when the JSON fails to parse,
     * which makes every lookup return an empty tag.
     */
    public final ArrayList<LevelScreenModel> mLevelScreenModelList;

    public LevelScreenHelper(ScreenBase screen) {
        this.screen = screen;
        mLevelScreenModelList = parseLevelScreenModels();
    }

    // Falls back to built-in thresholds when the remote value is missing or empty.
    private String loadLevelThresholdsJson() {
        FirebaseRemoteConfig firebaseRemoteConfig = GlobalContext.get(GlobalContext.FIREBASE_REMOTE_CONFIG);
        // A missing Remote Config instance is treated the same as an empty remote value, so the
        // built-in bands below are used.
        String json = firebaseRemoteConfig != null ? firebaseRemoteConfig.getString("level_thresholds") : "";
        if (StringUtils.isNullOrEmpty(json)) {
            json = "[{\"tag\":\"Beginner\",\"start_score\":0,\"end_score\":56},{\"tag\":\"Lower Intermediate\",\"start_score\":56,\"end_score\": 67},{\"tag\":\"Intermediate\",\"start_score\": 67,\"end_score\": 78},{\"tag\":\"متوسط به بالا\",\"start_score\":78,\"end_score\":90},{\"tag\":\"Advanced\",\"start_score\":90,\"end_score\":100}]";
        }
        return json;
    }

    private ArrayList<LevelScreenModel> parseLevelScreenModels() {
        String jsonString = loadLevelThresholdsJson();
        if (!StringUtils.isNullOrEmpty(jsonString)) {
            try {
                // The anonymous TypeToken subclass keeps the generic element type, so Gson builds
                // LevelScreenModel objects rather than generic maps.
                TypeToken<ArrayList<LevelScreenModel>> itemLevelScreenModelList = new TypeToken<ArrayList<LevelScreenModel>>() {
                };
                return new Gson().fromJson(jsonString, itemLevelScreenModelList.getType());
            } catch (JsonSyntaxException e) {
                // Intentionally ignored.
            }
        }

        return null;
    }

    public ArrayList<LevelScreenModel> getLevelScreenModelList() {
        return mLevelScreenModelList;
    }

    public String getProficiencyLevel(int score) {
        String proficiencyLevelTag = getProficiencyLevelTag(score, mLevelScreenModelList);
        // An empty tag skips the resource lookup. A result of -1 means there is no string
        // resource, so the raw tag, or an empty string, is returned.
        int resourceId = !StringUtils.isNullOrEmpty(proficiencyLevelTag) ? ScoreProficiencyLevel.Companion.getStringId(proficiencyLevelTag) : -1;
        return (resourceId != -1 ? screen.getString(resourceId) : proficiencyLevelTag);
    }

    public String getProficiencyLevelTag(int score, ArrayList<LevelScreenModel> list) {
        if (list != null) {
            for (LevelScreenModel model : list) {
                // Bounds are inclusive and the first matching band wins, so with the fallback
                // bands a score of 56 matches Beginner rather than the band that starts at 56. A
                // score outside every band falls through to the empty string.
                if (score >= model.getStartScore() && score <= model.getEnd_score()) {
                    return model.getTag();
                }
            }
        }

        return "";
    }
}
