/*
 * Stand-in for the host platform: runs one operation of a form on a data file and prints what
 * the host would show: the result, each error or message, and every object added, changed or
 * deleted, in the data file's form. An import (operation type "import") prints each row's messages.
 *   mvn -q compile exec:java -Dexec.args="<form> <operation key> <data file> [pk ...]"
 */
package host;

import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.servicehelper.operation.OperationServiceHelper;

/**
 * Resets the store, loads the data file and snapshots the store before running one operation. When
 * the registry's first entry for the form and key is an import, it prints the row counts and each
 * row's messages. Otherwise the targets are the $bills objects if that setting exists and no pk is
 * given, else the given pks, else every stored object of the form, and failures are the targets
 * minus the successful pks. Added, changed and deleted objects come from comparing each object's
 * JSON per entity and pk across the two snapshots.
 */
public final class Runner {

    private Runner() {
    }

    public static void main(String[] args) throws IOException {
        PrintStream out = new PrintStream(System.out, true, "UTF-8");
        if (args.length < 3) {
            out.println("usage: <form> <operation key> <data file> [pk ...]");
            System.exit(2);
        }
        String form = args[0];
        String key = args[1];
        Store.reset();
        DataFile.load(new String(Files.readAllBytes(Paths.get(args[2])), StandardCharsets.UTF_8));
        Map<String, Map<Long, DynamicObject>> before = Store.snapshot();
        String cacheBefore = String.valueOf(Store.setting("$cache"));

        List<String[]> entry = Registry.get(form, key);
        if (entry != null && "import".equals(entry.get(0)[0])) {
            ImportLogger logger = Import.run(form, key);
            int rows = Store.setting("$import") == null ? 0 : ((List<?>) Store.setting("$import")).size();
            out.println(key + " " + form + ": " + (rows - logger.getFailed().size()) + " rows imported, "
                + logger.getFailed().size() + " failed");
            logger.getMessages().forEach((row, messages) -> messages.forEach(m -> out.println("row " + row + ": " + m)));
            printChanges(out, before, Store.snapshot());
            return;
        }
        Object[] targets;
        OperationResult result;
        if (args.length <= 3 && Store.setting("$bills") != null) {
            DynamicObject[] bills = DataFile.bills(form).toArray(new DynamicObject[0]);
            targets = bills;
            result = OperationServiceHelper.executeOperate(key, form, bills, DataFile.option());
        } else {
            targets = args.length > 3 ? Arrays.stream(args, 3, args.length).map(Long::valueOf).toArray()
                : Store.all(form).stream().map(DynamicObject::getPkValue).toArray();
            result = OperationServiceHelper.executeOperate(key, form, targets, DataFile.option());
        }

        int succeeded = result.getSuccessPkIds().size();
        out.println(key + " " + form + ": " + succeeded + " succeeded, " + (targets.length - succeeded) + " failed");
        if (result.getMessage() != null) {
            out.println("Message: " + result.getMessage());
        }
        for (OperateErrorInfo info : result.getAllErrorOrValidateInfo()) {
            out.println(info.getLevel() + " " + info.getBillNo() + ": " + info.getMessage());
        }
        printChanges(out, before, Store.snapshot());
        if (!cacheBefore.equals(String.valueOf(Store.setting("$cache")))) {
            out.println("changed $cache " + Store.setting("$cache"));
        }
    }

    private static void printChanges(PrintStream out, Map<String, Map<Long, DynamicObject>> before,
        Map<String, Map<Long, DynamicObject>> after) {
        Set<String> entities = new LinkedHashSet<>(before.keySet());
        entities.addAll(after.keySet());
        for (String entity : entities) {
            Map<Long, DynamicObject> was = before.getOrDefault(entity, java.util.Collections.emptyMap());
            Map<Long, DynamicObject> now = after.getOrDefault(entity, java.util.Collections.emptyMap());
            for (Map.Entry<Long, DynamicObject> entry : now.entrySet()) {
                DynamicObject old = was.get(entry.getKey());
                String json = DataFile.toJson(entry.getValue());
                if (old == null) {
                    out.println("added " + entity + " " + json);
                } else if (!json.equals(DataFile.toJson(old))) {
                    out.println("changed " + entity + " " + json);
                }
            }
            for (Map.Entry<Long, DynamicObject> entry : was.entrySet()) {
                if (!now.containsKey(entry.getKey())) {
                    out.println("deleted " + entity + " " + DataFile.toJson(entry.getValue()));
                }
            }
        }
    }
}
