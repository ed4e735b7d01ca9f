package us.brinonex.elsa.api.content.server.model;

import java.util.List;

/**
 * A listening exercise: the options and the index (an item's own index, not its position) of the
 * right one.
 */
public class ListeningContent {
    private final int correctIndex;
    private final List<ListeningContentItem> items;

    public ListeningContent(int correctIndex, List<ListeningContentItem> items) {
        this.correctIndex = correctIndex;
        this.items = items;
    }

    public int getCorrectIndex() {
        return correctIndex;
    }

    /**
     * The item whose index is the correct index, or null.
     */
    public ListeningContentItem getCorrectListeningContent() {
        if (items == null) {
            return null;
        }
        for (ListeningContentItem item : items) {
            if (item != null && item.getIndex() == correctIndex) {
                return item;
            }
        }
        return null;
    }

    public List<ListeningContentItem> getItems() {
        return items;
    }
}
