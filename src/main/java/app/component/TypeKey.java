/*
 * Names a type as a key for the component helpers; two keys of the same class are equal.
 */
package app.component;

public final class TypeKey {
    public final Class<?> type;

    private TypeKey(Class<?> type) {
        this.type = type;
    }

    public static TypeKey of(Class<?> type) {
        return new TypeKey(type);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof TypeKey k && k.type.equals(type);
    }

    @Override
    public int hashCode() {
        return type.hashCode();
    }

    @Override
    public String toString() {
        return type.getName();
    }
}
