/*
 * Maps account-type strings to enum constants and falls back to BASIC.
 */
package us.brinonex.elsa.api.user.server.model;

public enum Type {

    GUEST("guest"),
    BASIC("basic"),
    FACEBOOK("facebook");

    private final String type;

    Type(String type) {
        this.type = type;
    }

    /**
     * Matches the stored string exactly and case-sensitively, so null or unknown text such as
     * "Guest" yields BASIC.
     */
    public static Type getType(String type) {
        for (Type t : Type.values()) {
            if (t.type.equals(type)) {
                return t;
            }
        }
        return BASIC;
    }

    public String getType() {
        return type;
    }

}
