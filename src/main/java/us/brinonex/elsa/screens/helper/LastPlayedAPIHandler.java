/*
 * Stores a capped list of LastPlayedBody entries, newest first, as one Gson JSON string under a
 * single preferences key. updateOrAddLastPlayedItem loads the list, drops entries that share the
 * new body's theme or topic id, puts the body at the front, trims to MAX_ITEMS and saves.
 * fetchLastPlayedItems hands the stored list to the content holder once, guarded by a flag in the
 * content prefs. reset removes the key and clears the saved items. Preference is taken from the
 * global context when the handler is built; when it is null, saving and resetting do nothing and
 * loading gives an empty list.
 */
package us.brinonex.elsa.screens.helper;

import android.content.SharedPreferences;

import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

import us.brinonex.elsa.api.firebase.firestore.model.lastplayed.LastPlayedBody;
import us.brinonex.elsa.content.holder.ContentHolder;
import us.brinonex.elsa.global.GlobalContext;
import us.brinonex.elsa.gson.GsonFactory;
import us.brinonex.elsa.prefs.Preference;
import us.brinonex.elsa.utils.StringUtils;

/**
 * Keeps the user's last played themes and topics, newest first, in the user's preferences, and
 * hands them to the content holder to rebuild the explore "continue" list.
 */
public class LastPlayedAPIHandler {
    private static final String LAST_PLAYED_KEY = "last.played.items";
    private static final int MAX_ITEMS = 10;

    private final Preference preference;

    public LastPlayedAPIHandler() {
        this.preference = GlobalContext.get(GlobalContext.PREFS);
    }

    @SuppressWarnings("unchecked")
    private List<LastPlayedBody> load() {
        if (preference == null) {
            return new ArrayList<>();
        }
        String json = preference.getPrefs().getString(LAST_PLAYED_KEY, null);
        List<LastPlayedBody> items = StringUtils.isNullOrEmpty(json) ? null
                : (List<LastPlayedBody>) GsonFactory.fromJson(json, new TypeToken<List<LastPlayedBody>>() {}.getType());
        return items != null ? new ArrayList<>(items) : new ArrayList<>();
    }

    private void save(List<LastPlayedBody> items) {
        if (preference != null) {
            SharedPreferences.Editor editor = preference.getPrefs().edit();
            editor.putString(LAST_PLAYED_KEY, GsonFactory.get().toJson(items)).apply();
        }
    }

    public void updateOrAddLastPlayedItem(LastPlayedBody body) {
        if (body == null) {
            return;
        }
        List<LastPlayedBody> items = load();
        // Walks backwards so that removing index i does not shift entries not yet visited.
        for (int i = items.size() - 1; i >= 0; i--) {
            LastPlayedBody item = items.get(i);
            // A null or empty id on the new body never matches, so two entries with no theme id
            // are not treated as the same theme. A body can still match an entry on topic alone.
            boolean sameTheme = !StringUtils.isNullOrEmpty(body.getThemeId()) && body.getThemeId().equals(item.getThemeId());
            boolean sameTopic = !StringUtils.isNullOrEmpty(body.getTopicId()) && body.getTopicId().equals(item.getTopicId());
            if (sameTheme || sameTopic) {
                items.remove(i);
            }
        }
        // Newest goes first. For example, 10 stored entries plus one unmatched body gives 11, and
        // the loop below drops the last one, leaving 10.
        items.add(0, body);
        while (items.size() > MAX_ITEMS) {
            items.remove(items.size() - 1);
        }
        save(items);
    }

    public void fetchLastPlayedItems() {
        // The fetched flag makes this a one-time handoff until something clears it.
        if (preference == null || preference.getContentPrefs().isLastPlayedItemsFetched()) {
            return;
        }
        ContentHolder contentHolder = GlobalContext.get(GlobalContext.CONTENT_HOLDER);
        if (contentHolder == null) {
            return;
        }
        // The flag is set only after the holder receives the list. If no holder exists, the method
        // returns early and a later call tries again.
        contentHolder.onLoginPlayedItemsFetch(load());
        preference.getContentPrefs().setIsLastPlayedItemsFetched(true);
    }

    public void reset() {
        if (preference != null) {
            preference.getPrefs().edit().remove(LAST_PLAYED_KEY).apply();
            preference.getContentPrefs().clearSavedItems();
        }
    }
}
