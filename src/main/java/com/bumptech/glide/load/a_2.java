/*
 * Runs a list of image header parsers in order and returns the first definite answer. a reads
 * orientation from a stream, b reads image type from a stream, and c reads image type from a byte
 * buffer. The stream methods mark the stream, let each parser read from that point, then reset it
 * so the next parser sees the same bytes.
 */
package com.bumptech.glide.load;

import com.bumptech.glide.load.engine.bitmap_recycle.ArrayPool;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.List;

import com.bumptech.glide.load.resource.bitmap.RecyclableBufferedInputStream;

public abstract class a_2 {

    public static int a(List<ImageHeaderParser> parsers, InputStream stream, ArrayPool pool) throws IOException {
        // A null stream gives -1 without asking any parser; an empty parser list also ends with
        // -1.
        if (stream == null) {
            return -1;
        }
        // reset needs mark support, so a stream without it is wrapped in a buffered stream that
        // draws from the pool.
        if (!stream.markSupported()) {
            stream = new RecyclableBufferedInputStream(stream, pool);
        }

        // Each parser reads from the marked position and the stream is rewound afterwards.
        stream.mark(5242880);
        int size = parsers.size();

        for (int i = 0; i < size; ++i) {
            ImageHeaderParser parser = (ImageHeaderParser) parsers.get(i);

            try {
                int orientation = parser.getOrientation(stream, pool);
                // -1 means the parser could not tell; the loop stops at the first other value.
                if (orientation != -1) {
                    return orientation;
                }
            } finally {
                // Runs even when a parser throws, though the exception still propagates; reading
                // past the mark limit would make reset fail.
                stream.reset();
            }
        }

        return -1;
    }

    public static ImageHeaderParser.ImageType b(List<ImageHeaderParser> parsers, InputStream stream, ArrayPool pool) throws IOException {
        if (stream == null) {
            return ImageHeaderParser.ImageType.UNKNOWN;
        }
        if (!stream.markSupported()) {
            stream = new RecyclableBufferedInputStream(stream, pool);
        }

        // Each parser reads from the marked position and the stream is rewound afterwards.
        stream.mark(5242880);
        int size = parsers.size();

        for (int i = 0; i < size; ++i) {
            ImageHeaderParser parser = (ImageHeaderParser) parsers.get(i);

            try {
                ImageHeaderParser.ImageType type = parser.getType(stream);
                if (type != ImageHeaderParser.ImageType.UNKNOWN) {
                    return type;
                }
            } finally {
                stream.reset();
            }
        }

        return ImageHeaderParser.ImageType.UNKNOWN;
    }

    public static ImageHeaderParser.ImageType c(List<ImageHeaderParser> parsers, ByteBuffer buffer) throws IOException {
        if (buffer == null) {
            return ImageHeaderParser.ImageType.UNKNOWN;
        }

        int size = parsers.size();
        for (int i = 0; i < size; ++i) {
            // The buffer is handed over as is; unlike the stream methods, nothing restores its
            // state between parsers.
            ImageHeaderParser.ImageType type = ((ImageHeaderParser) parsers.get(i)).getType(buffer);
            if (type != ImageHeaderParser.ImageType.UNKNOWN) {
                return type;
            }
        }

        return ImageHeaderParser.ImageType.UNKNOWN;
    }
}
