// Stand-in for the library divstar.ico4a (not served by any registry here), written from the
// callers in this tree: only the members they use.
package divstar.ico4a.codec.ico;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads Windows icon (.ico) and cursor (.cur) files. Each image may be PNG data or a BMP DIB with
 * 1, 4, 8, 24 or 32 bits per pixel plus a 1-bit transparency mask.
 */
public class ICODecoder {

    private ICODecoder() {
    }

    /**
     * Decodes every image of the file, in directory order.
     *
     * @throws IOException when the data is not an ICO/CUR file or an image cannot be decoded
     */
    public static List<Bitmap> read(InputStream is) throws IOException {
        byte[] data = readAll(is);
        if (data.length < 6 || u16(data, 0) != 0 || (u16(data, 2) != 1 && u16(data, 2) != 2)) {
            throw new IOException("not an ICO file");
        }
        int count = u16(data, 4);
        if (data.length < 6 + 16 * count) {
            throw new IOException("truncated ICO directory");
        }
        List<Bitmap> images = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            int entry = 6 + 16 * i;
            int size = s32(data, entry + 8);
            int offset = s32(data, entry + 12);
            if (offset < 0 || size <= 0 || offset + size > data.length) {
                throw new IOException("image " + i + " lies outside the file");
            }
            images.add(decodeImage(data, offset, size));
        }
        return images;
    }

    private static Bitmap decodeImage(byte[] data, int offset, int size) throws IOException {
        if (size >= 8 && (data[offset] & 0xff) == 0x89 && data[offset + 1] == 'P' && data[offset + 2] == 'N' && data[offset + 3] == 'G') {
            Bitmap png = BitmapFactory.decodeByteArray(data, offset, size);
            if (png == null) {
                throw new IOException("bad PNG image");
            }
            return png;
        }
        return decodeDib(data, offset, offset + size);
    }

    private static Bitmap decodeDib(byte[] data, int start, int end) throws IOException {
        if (end - start < 40) {
            throw new IOException("bad BMP header");
        }
        int headerSize = s32(data, start);
        int width = s32(data, start + 4);
        int height = s32(data, start + 8) / 2;
        int bitCount = u16(data, start + 14);
        int compression = s32(data, start + 16);
        int colorsUsed = s32(data, start + 32);
        if (width <= 0 || height <= 0 || compression != 0) {
            throw new IOException("unsupported BMP image");
        }
        int pos = start + headerSize;
        int[] palette = null;
        if (bitCount <= 8) {
            int colors = colorsUsed != 0 ? colorsUsed : 1 << bitCount;
            palette = new int[colors];
            for (int i = 0; i < colors; i++) {
                int p = pos + 4 * i;
                palette[i] = 0xff000000 | ((data[p + 2] & 0xff) << 16) | ((data[p + 1] & 0xff) << 8) | (data[p] & 0xff);
            }
            pos += 4 * colors;
        } else if (bitCount != 24 && bitCount != 32) {
            throw new IOException("unsupported bit count " + bitCount);
        }
        int rowBytes = ((width * bitCount + 31) / 32) * 4;
        int maskRowBytes = ((width + 31) / 32) * 4;
        int maskStart = pos + rowBytes * height;
        boolean hasMask = maskStart + maskRowBytes * height <= end;
        if (maskStart > end) {
            throw new IOException("truncated BMP image");
        }
        int[] pixels = new int[width * height];
        boolean anyAlpha = false;
        for (int y = 0; y < height; y++) {
            int row = pos + (height - 1 - y) * rowBytes;
            for (int x = 0; x < width; x++) {
                int color;
                switch (bitCount) {
                    case 1:
                        color = paletteColor(palette, ((data[row + x / 8] & 0xff) >> (7 - x % 8)) & 1);
                        break;
                    case 4:
                        color = paletteColor(palette, ((data[row + x / 2] & 0xff) >> (x % 2 == 0 ? 4 : 0)) & 0xf);
                        break;
                    case 8:
                        color = paletteColor(palette, data[row + x] & 0xff);
                        break;
                    case 24: {
                        int p = row + 3 * x;
                        color = 0xff000000 | ((data[p + 2] & 0xff) << 16) | ((data[p + 1] & 0xff) << 8) | (data[p] & 0xff);
                        break;
                    }
                    default: {
                        int p = row + 4 * x;
                        int alpha = data[p + 3] & 0xff;
                        anyAlpha |= alpha != 0;
                        color = (alpha << 24) | ((data[p + 2] & 0xff) << 16) | ((data[p + 1] & 0xff) << 8) | (data[p] & 0xff);
                        break;
                    }
                }
                pixels[y * width + x] = color;
            }
        }
        boolean useMask = hasMask && (bitCount != 32 || !anyAlpha);
        for (int y = 0; y < height; y++) {
            int row = maskStart + (height - 1 - y) * maskRowBytes;
            for (int x = 0; x < width; x++) {
                int index = y * width + x;
                if (bitCount == 32 && !anyAlpha) {
                    pixels[index] |= 0xff000000;
                }
                if (useMask && (((data[row + x / 8] & 0xff) >> (7 - x % 8)) & 1) == 1) {
                    pixels[index] = 0;
                }
            }
        }
        return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
    }

    /**
     * Opaque black for an index past the end of a short palette.
     */
    private static int paletteColor(int[] palette, int index) {
        return index < palette.length ? palette[index] : 0xff000000;
    }

    private static byte[] readAll(InputStream is) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = is.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private static int u16(byte[] data, int pos) {
        return (data[pos] & 0xff) | ((data[pos + 1] & 0xff) << 8);
    }

    private static int s32(byte[] data, int pos) {
        return (data[pos] & 0xff) | ((data[pos + 1] & 0xff) << 8) | ((data[pos + 2] & 0xff) << 16) | ((data[pos + 3] & 0xff) << 24);
    }
}
