/*
 * Splits text into lines measured in the platform's default font, returning them as an array, or
 * null when the text is null or empty.
 */
import java.util.Vector;

import javax.microedition.lcdui.Font;

public final class TextWrapper {
    public static String[] wrapText(String text, int maxWidth) {
        if (text == null) {
            return null;
        }
        Font font = Font.getDefaultFont();
        String[] result = null;
        Vector lines = new Vector();

        // Cut a line as soon as the current segment gets wider than maxWidth
        int start = 0;
        int end = 1;
        while (end < text.length() - start) {
            if (font.substringWidth(text, start, end) > maxWidth) {
                // A cut segment includes the character that made it too wide; whatever remains
                // when the loop ends becomes the last line.
                lines.addElement(text.substring(start, end + start));
                start += end;
                end = 1;
            }
            end++;
        }

        if (start < text.length()) {
            lines.addElement(text.substring(start));
        }

        if (!lines.isEmpty()) {
            result = new String[lines.size()];
            for (int i = 0; i < lines.size(); i++) {
                result[i] = (String) lines.elementAt(i);
            }
        }
        return result;
    }
}
