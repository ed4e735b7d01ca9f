/*
 * Null-safe list checks: contains is false for a null or empty value or list, and isNullOrEmpty
 * treats null as empty.
 */
package us.brinonex.elsa.utils;

import java.util.Collection;
import java.util.List;

public class ListUtils {

    public static boolean contains(String value, List<String> list){
        return !StringUtils.isNullOrEmpty(value) && !isNullOrEmpty(list) && list.contains(value);

    }

    public static boolean isNullOrEmpty(Collection list){
        return list == null || list.isEmpty();
    }
}
