/*
 * Stands in for the native DNG writer behind android.hardware.camera2.DngCreator, which Robolectric
 * lacks (its constructor fails there and its writes write nothing). Writes the RAW_SENSOR data as
 * an uncompressed DNG (little-endian TIFF): size, colour filter arrangement, white level and colour
 * matrix from the camera's characteristics; ISO, exposure time and white-balance gains from the
 * frame's capture result.
 */
package com.solronia.stubs;

import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.DngCreator;
import android.hardware.camera2.params.ColorSpaceTransform;
import android.hardware.camera2.params.RggbChannelVector;
import android.os.Build;
import android.util.Rational;
import android.util.Size;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Writes a RAW frame as a little-endian DNG. Each tag is held as a long array of tag, type, count
 * and values. After the 8-byte header come the main directory and then an EXIF directory. Values
 * longer than four bytes follow them, each padded to an even length, and the strip and EXIF
 * offsets are patched into their entries before the block is written. The 16-bit samples then
 * follow, copied packed: 2 × width × height bytes taken from the given offset. The constructor
 * must run first, since the writer reads the characteristics and capture result it keeps.
 */
@Implements(DngCreator.class)
public class StandInDngCreator {
    private static final int BYTE = 1, ASCII = 2, SHORT = 3, LONG = 4, RATIONAL = 5, SRATIONAL = 10;
    /** CFA patterns of SENSOR_INFO_COLOR_FILTER_ARRANGEMENT 0..3 (RGGB, GRBG, GBRG, BGGR). */
    private static final long[][] CFA = {{0, 1, 1, 2}, {1, 0, 2, 1}, {1, 2, 0, 1}, {2, 1, 1, 0}};

    private CameraCharacteristics characteristics;
    private CaptureResult result;

    @Implementation
    protected void __constructor__(CameraCharacteristics characteristics, CaptureResult result) {
        if (characteristics == null || result == null) {
            throw new IllegalArgumentException("Null argument to DngCreator constructor");
        }
        this.characteristics = characteristics;
        this.result = result;
    }

    /** Writes 16-bit samples of a size.getWidth() x size.getHeight() frame, rows packed. */
    @Implementation
    protected void writeByteBuffer(OutputStream out, Size size, ByteBuffer pixels, long offset)
            throws IOException {
        int width = size.getWidth();
        int height = size.getHeight();
        Integer arrangement = characteristics.get(CameraCharacteristics.SENSOR_INFO_COLOR_FILTER_ARRANGEMENT);
        Integer white = characteristics.get(CameraCharacteristics.SENSOR_INFO_WHITE_LEVEL);
        ColorSpaceTransform matrix = characteristics.get(CameraCharacteristics.SENSOR_COLOR_TRANSFORM1);
        RggbChannelVector gains = result.get(CaptureResult.COLOR_CORRECTION_GAINS);
        long[] colorMatrix = {1, 1, 0, 1, 0, 1, 0, 1, 1, 1, 0, 1, 0, 1, 0, 1, 1, 1};
        for (int i = 0; matrix != null && i < 9; i++) {
            Rational r = matrix.getElement(i % 3, i / 3);
            colorMatrix[2 * i] = r.getNumerator();
            colorMatrix[2 * i + 1] = r.getDenominator();
        }
        List<long[]> ifd = new ArrayList<>();
        List<long[]> exif = new ArrayList<>();
        ifd.add(entry(254, LONG, 0));
        ifd.add(entry(256, LONG, width));
        ifd.add(entry(257, LONG, height));
        ifd.add(entry(258, SHORT, 16));
        ifd.add(entry(259, SHORT, 1));
        ifd.add(entry(262, SHORT, 32803));
        long[] stripOffset = entry(273, LONG, 0);
        ifd.add(stripOffset);
        // Orientation here is always 1 (normal), whatever setOrientation was given; DngCreator
        // itself writes the orientation set through setOrientation.
        ifd.add(entry(274, SHORT, 1));
        ifd.add(entry(277, SHORT, 1));
        ifd.add(entry(278, LONG, height));
        ifd.add(entry(279, LONG, 2L * width * height));
        ifd.add(entry(284, SHORT, 1));
        ifd.add(entry(33421, SHORT, 2, 2));
        ifd.add(entry(33422, BYTE, CFA[arrangement == null || arrangement > 3 ? 0 : arrangement]));
        long[] exifOffset = entry(34665, LONG, 0);
        ifd.add(exifOffset);
        ifd.add(entry(50706, BYTE, 1, 4, 0, 0));
        byte[] model = (Build.MANUFACTURER + " " + Build.MODEL + "\0").getBytes(StandardCharsets.US_ASCII);
        long[] modelEntry = new long[3 + model.length];
        modelEntry[0] = 50708;
        modelEntry[1] = ASCII;
        modelEntry[2] = model.length;
        for (int i = 0; i < model.length; i++) {
            modelEntry[3 + i] = model[i];
        }
        ifd.add(modelEntry);
        ifd.add(entry(50717, LONG, white == null ? 1023 : white));
        ifd.add(entry(50721, SRATIONAL, colorMatrix));
        if (gains != null) {
            float green = (gains.getGreenEven() + gains.getGreenOdd()) / 2;
            ifd.add(entry(50728, RATIONAL, 1000, Math.round(1000 * gains.getRed()), 1000,
                    Math.round(1000 * green), 1000, Math.round(1000 * gains.getBlue())));
        }
        Long exposure = result.get(CaptureResult.SENSOR_EXPOSURE_TIME);
        Integer iso = result.get(CaptureResult.SENSOR_SENSITIVITY);
        if (exposure != null) {
            exif.add(entry(33434, RATIONAL, exposure, 1_000_000_000L));
        }
        if (iso != null) {
            exif.add(entry(34855, SHORT, iso));
        }
        // Header, the two directories, the values longer than 4 bytes, then the pixels.
        int exifStart = 8 + 6 + 12 * ifd.size();
        int extraStart = exifStart + 6 + 12 * exif.size();
        int extraSize = extraSize(ifd) + extraSize(exif);
        exifOffset[3] = exifStart;
        stripOffset[3] = extraStart + extraSize;
        ByteBuffer file = ByteBuffer.allocate(extraStart + extraSize).order(ByteOrder.LITTLE_ENDIAN);
        file.put((byte) 'I').put((byte) 'I').putShort((short) 42).putInt(8);
        int extra = writeIfd(file, ifd, extraStart);
        writeIfd(file, exif, extra);
        out.write(file.array());
        byte[] data = new byte[2 * width * height];
        ByteBuffer source = pixels.duplicate();
        source.position((int) offset);
        source.get(data);
        out.write(data);
    }

    /** An entry: tag, type, count, then one number per value (numerator, denominator for rationals). */
    private static long[] entry(long tag, long type, long... values) {
        long[] entry = new long[3 + values.length];
        entry[0] = tag;
        entry[1] = type;
        entry[2] = type == RATIONAL || type == SRATIONAL ? values.length / 2 : values.length;
        System.arraycopy(values, 0, entry, 3, values.length);
        return entry;
    }

    private static int size(long[] entry) {
        int type = (int) entry[1];
        return (int) entry[2] * (type == SHORT ? 2 : type == LONG ? 4 : type == BYTE || type == ASCII ? 1 : 8);
    }

    private static int extraSize(List<long[]> entries) {
        int total = 0;
        for (long[] entry : entries) {
            total += size(entry) > 4 ? (size(entry) + 1) & ~1 : 0;
        }
        return total;
    }

    /** Writes the directory where the buffer stands and its long values from extra on. */
    private static int writeIfd(ByteBuffer file, List<long[]> entries, int extra) {
        file.putShort((short) entries.size());
        for (long[] entry : entries) {
            file.putShort((short) entry[0]).putShort((short) entry[1]).putInt((int) entry[2]);
            int size = size(entry);
            int at = file.position() + 4;
            if (size > 4) {
                file.putInt(extra);
                file.position(extra);
            }
            for (int i = 3; i < entry.length; i++) {
                int type = (int) entry[1];
                if (type == SHORT) {
                    file.putShort((short) entry[i]);
                } else if (type == BYTE || type == ASCII) {
                    file.put((byte) entry[i]);
                } else {
                    file.putInt((int) entry[i]);
                }
            }
            if (size > 4) {
                extra += (size + 1) & ~1;
            }
            file.position(at);
        }
        file.putInt(0);
        return extra;
    }
}
