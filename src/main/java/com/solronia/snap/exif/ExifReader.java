package com.solronia.snap.exif;

import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Map;
import java.util.TreeMap;

/**
 * Reads the EXIF (APP1) segment of a JPEG. The single-valued BYTE, SHORT and LONG tags of IFD0 and
 * of the Exif sub-IFD are kept by tag number; the raw segment is kept so that it can be put into
 * another JPEG.
 */
public final class ExifReader {
    public static final int TAG_ORIENTATION = 0x0112;
    private static final int TAG_EXIF_IFD = 0x8769;

    final Map<Integer, Integer> values = new TreeMap<Integer, Integer>();
    byte[] segment;

    public void readExif(String path) throws IOException {
        InputStream in = new FileInputStream(path);
        try {
            readFrom(in);
        } finally {
            in.close();
        }
    }

    /** Reads the JPEG markers up to the first EXIF segment or the image data. */
    public void readFrom(InputStream stream) throws IOException {
        DataInputStream in = new DataInputStream(stream);
        if (in.readUnsignedShort() != 0xFFD8) {
            throw new IOException("Not a JPEG");
        }
        while (true) {
            int marker = in.readUnsignedShort();
            if ((marker & 0xFF00) != 0xFF00 || marker == 0xFFDA || marker == 0xFFD9) {
                return;
            }
            byte[] data = new byte[in.readUnsignedShort() - 2];
            in.readFully(data);
            if (marker == 0xFFE1 && data.length > 14 && new String(data, 0, 6, "ISO-8859-1").equals("Exif\0\0")) {
                segment = data;
                ByteBuffer tiff = ByteBuffer.wrap(data, 6, data.length - 6).slice();
                tiff.order(tiff.getShort(0) == 0x4949 ? ByteOrder.LITTLE_ENDIAN : ByteOrder.BIG_ENDIAN);
                readDirectory(tiff, tiff.getInt(4));
                return;
            }
        }
    }

    private void readDirectory(ByteBuffer tiff, int offset) {
        int count = tiff.getShort(offset) & 0xFFFF;
        for (int i = 0; i < count; i++) {
            int entry = offset + 2 + 12 * i;
            int tag = tiff.getShort(entry) & 0xFFFF;
            int type = tiff.getShort(entry + 2);
            if (tiff.getInt(entry + 4) != 1) {
                continue;
            }
            int value;
            if (type == 1) {
                value = tiff.get(entry + 8) & 0xFF;
            } else if (type == 3) {
                value = tiff.getShort(entry + 8) & 0xFFFF;
            } else if (type == 4) {
                value = tiff.getInt(entry + 8);
            } else {
                continue;
            }
            if (tag == TAG_EXIF_IFD) {
                readDirectory(tiff, value);
            } else {
                values.put(tag, value);
            }
        }
    }

    /** The value of a single-valued integer tag, or null if the tag was not read. */
    public Integer getTagIntValue(int tag) {
        return values.get(tag);
    }

    /** The JPEG with the EXIF segment read here placed after its start marker; as given if none was read. */
    public byte[] addTo(byte[] jpeg) {
        if (segment == null) {
            return jpeg;
        }
        ByteBuffer out = ByteBuffer.allocate(jpeg.length + segment.length + 4);
        out.put(jpeg, 0, 2).putShort((short) 0xFFE1).putShort((short) (segment.length + 2)).put(segment);
        out.put(jpeg, 2, jpeg.length - 2);
        return out.array();
    }

    @Override
    public String toString() {
        return "ExifReader" + values;
    }
}
