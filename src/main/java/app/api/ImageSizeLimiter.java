/*
 * ImageDecoder calls this listener after reading the header and before decoding pixels, so the
 * target size set here applies to that decode.
 */
package app.api;

import android.graphics.ImageDecoder;

/**
 * Haelt jedes dekodierte Bild auf der laengsten Seite bei hoechstens 2560 Pixeln und dekodiert
 * es in Software-Speicher.
 */
public final class ImageSizeLimiter implements ImageDecoder.OnHeaderDecodedListener {

    @Override
    public final void onHeaderDecoded(ImageDecoder d, ImageDecoder.ImageInfo info, ImageDecoder.Source source) {
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(d, "d");
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(info, "info");
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(source, "<unused var>");
        int max = Math.max(info.getSize().getWidth(), info.getSize().getHeight());
        // Both sides are scaled by 2560/max with integer division, which keeps the aspect ratio,
        // e.g. 4000x3000 becomes 2560x1920; images up to 2560 keep their size.
        if (max > 2560) {
            d.setTargetSize(
                    (info.getSize().getWidth() * 2560) / max,
                    (info.getSize().getHeight() * 2560) / max);
        }
        d.setAllocator(ImageDecoder.ALLOCATOR_SOFTWARE);
    }
}
