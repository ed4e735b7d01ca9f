/*
 * Names the word bank buckets and maps each one to a string id such as elsa-mastered, which is
 * read through fromName and written through toString.
 */
package us.brinonex.elsa.learning;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import us.brinonex.elsa.prefs.model.WordBankDataFetchStaus;
import us.brinonex.elsa.utils.StringUtils;

public enum BucketID {
    MASTERED("elsa-mastered"),
    NEEDWORK("elsa-needwork"),
    FAVOURITES("elsa-favourites");

    private final String name;

    BucketID(String name) {
        this.name = name;
    }

    /**
     * Only MASTERED and NEEDWORK are considered, so FAVOURITES is never returned, and a bucket
     * already fetched is left out.
     */
    public static List<BucketID> filterWithFetchStatus(WordBankDataFetchStaus fetchStatus) {
        List<BucketID> bucketIDList = new ArrayList<>();
        if (!fetchStatus.isFetched(MASTERED)) {
            bucketIDList.add(MASTERED);
        }

        if (!fetchStatus.isFetched(NEEDWORK)) {
            bucketIDList.add(NEEDWORK);
        }

        return bucketIDList;
    }

    /**
     * Matches the string id ignoring case, so ELSA-NeedWork gives NEEDWORK; name() still returns
     * the constant's own name.
     */
    public static BucketID fromName(String name) {
        if (StringUtils.isNullOrEmpty(name)) {
            return null;
        }

        for (BucketID value : values()) {
            if (value.name.equalsIgnoreCase(name)) {
                return value;
            }
        }

        return null;
    }

    public static List<BucketID> getAll() {
        // Arrays.asList gives a fixed-size list, so add and remove throw.
        return Arrays.asList(values());
    }

    @Override
    public String toString() {
        return name;
    }
}
