/*
 * Loads a resource into a buffer with a two-byte length prefix that readUtf can decode, and pulls
 * semicolon-terminated values out of text.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;

public final class ResourceUtil {
    /**
     * Returns null on any error, such as a prefix longer than the data or malformed modified
     * UTF-8.
     */
    public static String readUtf(byte[] data) {
        try {
            ByteArrayInputStream stream = new ByteArrayInputStream(data);
            DataInputStream dataStream = new DataInputStream(stream);
            return dataStream.readUTF();
        } catch (Exception error) {
            return null;
        }
    }

    /**
     * Returns null if the resource is missing or a read fails. The buffer grows by 2048 bytes on
     * each pass, with the old contents copied over, until the stream reports its end.
     */
    public static byte[] readResourceBytes(String path, Canvas canvas) {
        InputStream inputStream = canvas.getClass().getResourceAsStream(path);
        if (inputStream == null) {
            return null;
        } else {
            DataInputStream dataInputStream = new DataInputStream(inputStream);
            int totalRead = 0;
            int chunkIndex = 0;
            int read = 0;

            try {
                byte[] buffer = new byte[0];
                while (read >= 0) {
                    byte[] grown = new byte[2048 * (chunkIndex + 1)];
                    System.arraycopy(buffer, 0, grown, 0, buffer.length);
                    System.gc();
                    buffer = grown;
                    read = dataInputStream.read(buffer, totalRead, buffer.length - totalRead);
                    if (read < 0) {
                        break;
                    }

                    totalRead += read;
                    ++chunkIndex;
                }

                // Prefix the data with its 16-bit big-endian length so it can be parsed with readUTF.
                byte[] result = new byte[totalRead + 2];
                // readUTF can only decode up to 65535 bytes, the most this two-byte prefix can
                // express.
                int highByte = totalRead >> 8;
                int lowByte = totalRead & 255;
                result[0] = (byte) highByte;
                result[1] = (byte) lowByte;
                System.arraycopy(buffer, 0, result, 2, totalRead);
                return result;
            } catch (Exception error) {
                System.out.println("getUTFByteArrayFromFile exception!");
                return null;
            } finally {
                try {
                    dataInputStream.close();
                } catch (Exception error) {
                }
            }
        }
    }

    /**
     * Takes the text after the first occurrence of key up to the next ';' (character 59). For
     * example, "hp=10;mp=5;" with key "mp=" gives "5". Returns null if the key or the closing ';'
     * is missing.
     */
    public static String extractField(String source, String key) {
        int keyIndex;
        if ((keyIndex = source.indexOf(key)) < 0) {
            return null;
        } else {
            int valueStart = keyIndex + key.length();
            int valueEnd;
            if ((valueEnd = source.indexOf(59, valueStart)) < 0) {
                return null;
            } else {
                return source.substring(valueStart, valueEnd);
            }
        }
    }
}
