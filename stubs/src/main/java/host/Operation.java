/*
 * Stand-in for the host platform's operation service: runs an operation of a form as the host
 * does, from the module's registry: plug-ins (prepare, add validators), the registered then the
 * added validators on the bills still valid, before, then in one transaction begin, the operation
 * type's own work and end, then after. An exception rolls the store back; one from after, which
 * runs once the transaction has committed, keeps the work and becomes the result's message.
 */
package host;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.kdtx.sdk.session.ec.ECGlobalSession;

public final class Operation {

    private static final List<String> TYPES = Arrays.asList("save", "submit", "unsubmit", "audit", "unaudit", "delete");

    private Operation() {
    }

    /** Runs operation key on the form for the given objects, or for the stored objects of the given pks. */
    public static OperationResult execute(String key, String form, Object[] targets, boolean byPk, OperateOption option) {
        OperationResult result = new OperationResult();
        List<String[]> entry = Registry.get(form, key);
        if (entry == null && !TYPES.contains(key)) {
            result.setSuccess(false);
            result.setMessage("operation " + key + " is not registered on " + form);
            return result;
        }
        String type = entry == null ? key : entry.get(0)[0];
        OperateOption opt = option == null ? OperateOption.create() : option;
        Map<String, Map<Long, DynamicObject>> snapshot = Store.snapshot();
        try {
            run(key, type, form, entry == null ? new ArrayList<>() : entry.subList(1, entry.size()), bills(form, targets, byPk), opt, result);
        } catch (RuntimeException e) {
            ECGlobalSession.rollback();
            Store.restore(snapshot);
            result.getSuccessPkIds().clear();
            fail(result, form, key, e);
        }
        return result;
    }

    private static void run(String key, String type, String form, List<String[]> classes, DynamicObject[] bills,
        OperateOption option, OperationResult result) {
        MainEntityType entityType = Store.type(form);
        Map<String, Object> meta = new HashMap<>();
        meta.put("key", key);
        meta.put("type", type);
        List<AbstractOperationServicePlugIn> plugIns = new ArrayList<>();
        List<AbstractValidator> validators = new ArrayList<>();
        for (String[] spec : classes) {
            Object instance = instantiate(spec);
            if (instance instanceof AbstractOperationServicePlugIn) {
                ((AbstractOperationServicePlugIn) instance).initialize(entityType, meta, option);
                plugIns.add((AbstractOperationServicePlugIn) instance);
            } else {
                validators.add((AbstractValidator) instance);
            }
        }
        PreparePropertysEventArgs prepare = new PreparePropertysEventArgs();
        plugIns.forEach(p -> p.onPreparePropertys(prepare));
        AddValidatorsEventArgs added = new AddValidatorsEventArgs();
        plugIns.forEach(p -> p.onAddValidators(added));
        validators.addAll(added.getValidators());

        List<ExtendedDataEntity> valid = new ArrayList<>();
        for (int i = 0; i < bills.length; i++) {
            valid.add(new ExtendedDataEntity(bills[i], i));
        }
        for (AbstractValidator validator : validators) {
            if (valid.isEmpty()) {
                break;
            }
            validator.preparePropertys();
            validator.initialize(valid.toArray(new ExtendedDataEntity[0]), form, key, option);
            validator.validate();
            List<OperateErrorInfo> infos = validator.getValidateResult().getAllErrorInfo();
            result.getAllErrorOrValidateInfo().addAll(infos);
            Set<Integer> failed = infos.stream().filter(i -> i.getLevel() != ErrorLevel.Warning)
                .map(OperateErrorInfo::getDataEntityIndex).collect(Collectors.toSet());
            valid.removeIf(e -> failed.contains(e.getDataEntityIndex()));
        }
        result.setSuccess(valid.size() == bills.length);

        BeforeOperationArgs before = new BeforeOperationArgs(key, valid);
        for (AbstractOperationServicePlugIn plugIn : plugIns) {
            plugIn.beforeExecuteOperationTransaction(before);
            if (before.isCancel()) {
                result.setSuccess(false);
                result.setMessage(before.getCancelMessage());
                return;
            }
        }
        DynamicObject[] objects = before.getValidExtDataEntities().stream().map(ExtendedDataEntity::getDataEntity)
            .toArray(DynamicObject[]::new);
        if (objects.length == 0) {
            return;
        }
        plugIns.forEach(p -> p.beginOperationTransaction(new BeginOperationTransactionArgs(key, objects)));
        work(type, form, objects);
        plugIns.forEach(p -> p.endOperationTransaction(new EndOperationTransactionArgs(key, objects)));
        ECGlobalSession.commit();
        for (DynamicObject obj : objects) {
            result.getSuccessPkIds().add(obj.getPkValue());
        }
        try {
            plugIns.forEach(p -> p.afterExecuteOperationTransaction(new AfterOperationArgs(key, objects)));
        } catch (RuntimeException e) {
            fail(result, form, key, e);
        }
    }

    /** The exception's message becomes the result's. */
    private static void fail(OperationResult result, String form, String key, RuntimeException e) {
        result.setSuccess(false);
        result.setMessage(e.getMessage() == null ? e.toString() : e.getMessage());
        System.err.println(form + "." + key + ": " + e);
    }

    /** The operation type's own work. */
    private static void work(String type, String form, DynamicObject[] objects) {
        for (DynamicObject obj : objects) {
            switch (type) {
                case "save":
                    if (obj.getDataEntityType().getProperty("billstatus") != null && obj.getString("billstatus").isEmpty()) {
                        obj.set("billstatus", "A");
                    }
                    break;
                case "submit":
                    obj.set("billstatus", "B");
                    break;
                case "unsubmit":
                case "unaudit":
                    obj.set("billstatus", "A");
                    break;
                case "audit":
                    obj.set("billstatus", "C");
                    obj.set("auditor", new Ref("bos_user", Store.setting("$user")));
                    obj.set("auditdate", new Date());
                    break;
                case "delete":
                    Store.delete(form, obj.getPkValue());
                    continue;
                default:
                    continue;
            }
            Store.save(obj);
        }
    }

    private static DynamicObject[] bills(String form, Object[] targets, boolean byPk) {
        List<DynamicObject> bills = new ArrayList<>();
        for (Object target : targets == null ? new Object[0] : targets) {
            DynamicObject bill = byPk ? Store.load(form, target) : (DynamicObject) target;
            if (bill != null) {
                bills.add(bill);
            }
        }
        return bills.toArray(new DynamicObject[0]);
    }

    static Object instantiate(String[] spec) {
        try {
            Class<?> cls = Class.forName(spec[0]);
            Class<?>[] params = new Class<?>[spec.length - 1];
            Arrays.fill(params, String.class);
            Constructor<?> constructor = cls.getConstructor(params);
            return constructor.newInstance((Object[]) Arrays.copyOfRange(spec, 1, spec.length));
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot create " + String.join(",", spec), e);
        }
    }
}
