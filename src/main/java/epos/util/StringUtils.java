package epos.util;

import java.util.Collection;
import java.util.Iterator;

public class StringUtils {

    /**
     * The elements' strings with the separator between them.
     */
    public static String join(Collection<?> parts, String separator) {
        StringBuilder b = new StringBuilder();
        // The separator goes only between elements. An empty collection gives "", and a null
        // element appears as "null".
        for (Iterator<?> i = parts.iterator(); i.hasNext();) {
            b.append(i.next());
            if (i.hasNext())
                b.append(separator);
        }
        return b.toString();
    }

    /**
     * @return true if the text holds more than white space
     */
    public static boolean isSet(String text) {
        // trim drops every character up to the space, so a text of tabs and newlines is not set.
        return text != null && text.trim().length() > 0;
    }

    /**
     * @return the text, or "" for null
     */
    public static String getText(String text) {
        return text == null ? "" : text;
    }
}
