/*
 * Pairs a TypeKey with a nullable flag as a value key; two keys are equal only when both parts
 * match.
 */
package app.component;

public final class ScopedKey {
    public final TypeKey type;
    public final boolean nullable;

    public ScopedKey(TypeKey type, boolean nullable) {
        this.type = type;
        this.nullable = nullable;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof ScopedKey k && k.type.equals(type) && k.nullable == nullable;
    }

    @Override
    public int hashCode() {
        // Mixes the type hash and the flag with the constant 1000003, so the same type with
        // differing flags usually hashes differently.
        return (type.hashCode() ^ 1000003) * 1000003 ^ Boolean.valueOf(nullable).hashCode();
    }
}
