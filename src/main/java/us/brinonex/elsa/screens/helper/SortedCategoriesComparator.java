/*
 * Orders categories by ascending numeric id.
 */
package us.brinonex.elsa.screens.helper;

import java.util.Comparator;

import us.brinonex.elsa.api.content.server.model.Category;

public class SortedCategoriesComparator implements Comparator<Category> {
    @Override
    public int compare(Category first, Category second) {
        // Integer.compare cannot overflow the way subtracting the ids could for values far apart.
        return Integer.compare(first.getId(), second.getId());
    }
}
