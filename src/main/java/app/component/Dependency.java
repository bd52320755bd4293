/*
 * Describes one dependency as an interface key plus two int codes: dependencyType 1 required, 0
 * optional and anything else a set, and injection 0 direct, 1 provider or 2 deferred. Equality and
 * hashing use all three fields, so instances work as map keys or set members.
 */
package app.component;

public final class Dependency {

    public final TypeKey anInterface;
    public final int dependencyType;
    public final int injection;

    public Dependency(Class anInterface, int dependencyType, int injection) {
        this(TypeKey.of(anInterface), dependencyType, injection);
    }

    public Dependency(TypeKey anInterface, int dependencyType, int injection) {
        this.anInterface = anInterface;
        this.dependencyType = dependencyType;
        this.injection = injection;
    }

    /* Pflicht-Abhängigkeit mit direkter Übergabe. */
    public static Dependency required(Class anInterface) {
        // Gives dependencyType 1 and injection 0, which toString shows as required and direct.
        return new Dependency(anInterface, 1, 0);
    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof Dependency) {
            Dependency other = (Dependency) o;
            return this.anInterface.equals(other.anInterface) && this.dependencyType == other.dependencyType
                    && this.injection == other.injection;
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Each field is folded in by XOR and then multiplied by 1000003, so instances that differ
        // in any field usually hash apart.
        int h = anInterface.hashCode() ^ 1000003;
        h *= 1000003;
        h ^= dependencyType;
        h *= 1000003;
        h ^= injection;
        return h;
    }

    @Override
    public String toString() {
        String injectionName;
        if (injection == 0) {
            injectionName = "direct";
        } else if (injection == 1) {
            injectionName = "provider";
        } else if (injection == 2) {
            injectionName = "deferred";
        } else {
            // An injection code outside 0 to 2 fails here even though the constructor accepts it,
            // so such a dependency cannot be printed.
            throw new AssertionError("Unsupported injection: " + injection);
        }
        return "Dependency{" + "anInterface="
                + anInterface + ", type="
                + (dependencyType == 1 ? "required" : dependencyType == 0 ? "optional" : "set") + ", injection="
                + injectionName
                + "}";
    }
}
