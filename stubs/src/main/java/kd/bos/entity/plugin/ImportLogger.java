/* Stand-in for the host platform's import log (kd.bos): the messages of each sheet row, and which rows failed. */
package kd.bos.entity.plugin;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

public class ImportLogger {

    private final Map<Integer, List<String>> messages = new TreeMap<>();
    private final Set<Integer> failed = new TreeSet<>();
    private Integer last;

    public ImportLogger log(Integer index, String message) {
        messages.computeIfAbsent(index, k -> new ArrayList<>()).add(message);
        last = index;
        return this;
    }

    /** Marks the row of the last message as failed. */
    public ImportLogger fail() {
        failed.add(last);
        return this;
    }

    public Map<Integer, List<String>> getMessages() {
        return messages;
    }

    public Set<Integer> getFailed() {
        return failed;
    }
}
