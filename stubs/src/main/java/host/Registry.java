/*
 * Stand-in for the host platform's form metadata: reads the module's operation registry,
 * src/main/resources/operations.properties, lines of the form
 *   <form>.<operation key> = <operation type>: <class>[(<string arg>, ...)], ...
 */
package host;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

public final class Registry {

    private static Properties entries;

    private Registry() {
    }

    /** The operation type of form.key, then each class with its string arguments; null when absent. */
    public static List<String[]> get(String form, String key) {
        String line = entries().getProperty(form + "." + key);
        if (line == null) {
            return null;
        }
        int colon = line.indexOf(':');
        List<String[]> parts = new ArrayList<>();
        parts.add(new String[] {(colon < 0 ? line : line.substring(0, colon)).trim()});
        if (colon >= 0) {
            for (String spec : splitTopLevel(line.substring(colon + 1))) {
                int open = spec.indexOf('(');
                List<String> words = new ArrayList<>();
                words.add((open < 0 ? spec : spec.substring(0, open)).trim());
                if (open >= 0) {
                    for (String arg : spec.substring(open + 1, spec.lastIndexOf(')')).split(",")) {
                        words.add(arg.trim());
                    }
                }
                parts.add(words.toArray(new String[0]));
            }
        }
        return parts;
    }

    private static List<String> splitTopLevel(String text) {
        List<String> items = new ArrayList<>();
        int depth = 0;
        StringBuilder item = new StringBuilder();
        for (char c : text.toCharArray()) {
            depth += c == '(' ? 1 : c == ')' ? -1 : 0;
            if (c == ',' && depth == 0) {
                items.add(item.toString().trim());
                item.setLength(0);
            } else {
                item.append(c);
            }
        }
        if (item.toString().trim().length() > 0) {
            items.add(item.toString().trim());
        }
        return items;
    }

    private static synchronized Properties entries() {
        if (entries == null) {
            entries = new Properties();
            try (InputStream in = Registry.class.getResourceAsStream("/operations.properties")) {
                entries.load(new InputStreamReader(in, StandardCharsets.UTF_8));
            } catch (IOException | NullPointerException e) {
                throw new IllegalStateException("operations.properties not found", e);
            }
        }
        return entries;
    }
}
