package us.brinonex.elsa.prefs.model;

import com.google.gson.annotations.SerializedName;

/**
 * An explore item kept in the continue list: its explore type and its id.
 */
public class SavedItemModel {

    @SerializedName("item_type_explore")
    private final String itemTypeExplore;
    @SerializedName("item_id")
    private final String itemId;

    public SavedItemModel(String itemTypeExplore, String itemId) {
        this.itemTypeExplore = itemTypeExplore;
        this.itemId = itemId;
    }

    public String getItemTypeExplore() {
        return itemTypeExplore;
    }

    public String getItemId() {
        return itemId;
    }
}
