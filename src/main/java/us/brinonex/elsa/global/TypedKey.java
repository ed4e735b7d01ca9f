package us.brinonex.elsa.global;

/**
 * Key of a GlobalContext binding; the type parameter is the type of the bound value. Keys compare
 * by identity.
 */
public final class TypedKey<T> {
    private final String name;

    public TypedKey(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        return name;
    }
}
