// Stand-in for the app's server: a small multipart/form-data parser (parts with name, optional filename, bytes).
package standin.server;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

class Multipart {
    static class Part {
        String name;
        String filename;
        byte[] bytes;
    }

    //====================================================================================================================================
    static List<Part> parse(String content_type, byte[] body) {
        List<Part> parts = new ArrayList<>();
        Matcher boundary = Pattern.compile("(?i)boundary=\"?([^\";]+)\"?").matcher(content_type);
        if (!boundary.find()) return parts;
        byte[] delimiter = ("--" + boundary.group(1)).getBytes(ISO_8859_1);
        byte[] blank_line = "\r\n\r\n".getBytes(ISO_8859_1);
        int start = index_of(body, delimiter, 0);
        while (start >= 0) {
            int from = start + delimiter.length + 2;
            int next = index_of(body, delimiter, from);
            int header_end = index_of(body, blank_line, from);
            if (next < 0 || header_end < 0 || header_end > next) break;
            Part part = new Part();
            for (String line : new String(body, from, header_end - from, UTF_8).split("\r\n")) {
                if (line.toLowerCase().startsWith("content-disposition:")) {
                    part.name = attribute(line, "name");
                    part.filename = attribute(line, "filename");
                }
            }
            part.bytes = Arrays.copyOfRange(body, header_end + 4, Math.max(header_end + 4, next - 2));
            if (part.name != null) parts.add(part);
            start = next;
        }
        return parts;
    }

    //====================================================================================================================================
    private static String attribute(String line, String key) {
        Matcher matcher = Pattern.compile("(?i)[;\\s]" + key + "=\"([^\"]*)\"").matcher(line);
        return matcher.find() ? matcher.group(1) : null;
    }

    private static int index_of(byte[] data, byte[] what, int from) {
        for (int i = Math.max(from, 0); i <= data.length - what.length; i++) {
            int j = 0;
            while (j < what.length && data[i + j] == what[j]) j++;
            if (j == what.length) return i;
        }
        return -1;
    }
    //====================================================================================================================================
}
