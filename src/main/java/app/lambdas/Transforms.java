/*
 * Small functions handed to Kotlin's collection helpers. Kind 2 turns one byte into its two
 * lower-case hex digits, e.g. -1 into "ff".
 */
package app.lambdas;

import kotlin.jvm.functions.Function1;

public final class Transforms implements Function1<Byte, CharSequence> {
    public final int kind;

    public Transforms(int kind) {
        this.kind = kind;
    }

    @Override
    public CharSequence invoke(Byte b) {
        return String.format("%02x", b & 0xff);
    }
}
