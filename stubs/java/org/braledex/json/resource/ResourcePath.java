/*
 * Stand-in for the resource library's resource path: the decoded segments of a path such as "users/bob";
 * the text form has each segment percent-encoded.
 */
package org.braledex.json.resource;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class ResourcePath {
    private static final ResourcePath EMPTY = new ResourcePath(Collections.emptyList());

    private final List<String> segments;

    private ResourcePath(List<String> segments) {
        this.segments = Collections.unmodifiableList(segments);
    }

    public ResourcePath(String... segments) {
        List<String> list = new ArrayList<>();
        Collections.addAll(list, segments);
        this.segments = Collections.unmodifiableList(list);
    }

    public static ResourcePath empty() {
        return EMPTY;
    }

    public static ResourcePath valueOf(String path) {
        List<String> list = new ArrayList<>();
        if (path != null) {
            for (String segment : path.split("/")) {
                if (!segment.isEmpty()) {
                    list.add(decode(segment));
                }
            }
        }
        return list.isEmpty() ? EMPTY : new ResourcePath(list);
    }

    public static ResourcePath resourcePath(String path) {
        return valueOf(path);
    }

    public int size() {
        return segments.size();
    }

    public String get(int index) {
        return segments.get(index);
    }

    public String leaf() {
        return segments.isEmpty() ? null : segments.get(segments.size() - 1);
    }

    public ResourcePath parent() {
        return segments.isEmpty() ? null : subSequence(0, segments.size() - 1);
    }

    public ResourcePath child(String segment) {
        List<String> list = new ArrayList<>(segments);
        list.add(segment);
        return new ResourcePath(list);
    }

    public ResourcePath tail(int count) {
        return subSequence(count, segments.size());
    }

    private ResourcePath subSequence(int from, int to) {
        return new ResourcePath(new ArrayList<>(segments.subList(from, to)));
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ResourcePath && segments.equals(((ResourcePath) o).segments);
    }

    @Override
    public int hashCode() {
        return segments.hashCode();
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        for (String segment : segments) {
            if (sb.length() > 0) {
                sb.append('/');
            }
            sb.append(encode(segment));
        }
        return sb.toString();
    }

    public static String encode(String segment) {
        StringBuilder sb = new StringBuilder();
        for (byte b : segment.getBytes(StandardCharsets.UTF_8)) {
            char c = (char) (b & 0xff);
            if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')
                    || c == '-' || c == '.' || c == '_' || c == '~' || c == '@' || c == ':') {
                sb.append(c);
            } else {
                sb.append('%').append(String.format("%02X", b & 0xff));
            }
        }
        return sb.toString();
    }

    private static String decode(String segment) {
        if (segment.indexOf('%') < 0) {
            return segment;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int i = 0;
        while (i < segment.length()) {
            int c = segment.codePointAt(i);
            if (c == '%' && i + 2 < segment.length() && isHex(segment.charAt(i + 1)) && isHex(segment.charAt(i + 2))) {
                out.write(Integer.parseInt(segment.substring(i + 1, i + 3), 16));
                i += 3;
            } else {
                byte[] bytes = new String(Character.toChars(c)).getBytes(StandardCharsets.UTF_8);
                out.write(bytes, 0, bytes.length);
                i += Character.charCount(c);
            }
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    private static boolean isHex(char c) {
        return Character.digit(c, 16) >= 0;
    }
}
