package kd.scmc.im;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Scanner;
import java.util.stream.Collectors;

import host.DataFile;
import host.Import;
import host.Store;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.servicehelper.operation.OperationServiceHelper;

/** Runs a job as the host does: data files into the store, then the registered operation. */
public abstract class JobTest {

    /** Empties the store and loads base.json, then the given files of src/test/resources. */
    protected static void load(String... files) {
        Store.reset();
        DataFile.load(read("base.json"));
        for (String file : files) {
            DataFile.load(read(file));
        }
    }

    /** Runs the operation on the stored bills with these pks, or on the file's $bills when none are given. */
    protected static OperationResult run(String form, String key, Object... pks) {
        if (pks.length > 0) {
            return OperationServiceHelper.executeOperate(key, form, pks, DataFile.option());
        }
        return OperationServiceHelper.executeOperate(key, form, DataFile.bills(form).toArray(new DynamicObject[0]), DataFile.option());
    }

    /** Runs the form's import on the file's $import rows. */
    protected static ImportLogger importRows(String form) {
        return Import.run(form, "import");
    }

    protected static DynamicObject stored(String entity, long pk) {
        return Store.load(entity, pk);
    }

    /** Each message of the result as "level billno: text". */
    protected static List<String> messages(OperationResult result) {
        return result.getAllErrorOrValidateInfo().stream()
            .map(i -> i.getLevel() + " " + i.getBillNo() + ": " + i.getMessage()).collect(Collectors.toList());
    }

    private static String read(String file) {
        try (InputStream in = JobTest.class.getResourceAsStream("/" + file);
            Scanner scanner = new Scanner(in, "UTF-8")) {
            return scanner.useDelimiter("\\A").next();
        } catch (IOException | NullPointerException e) {
            throw new IllegalStateException("test data " + file, e);
        }
    }
}
