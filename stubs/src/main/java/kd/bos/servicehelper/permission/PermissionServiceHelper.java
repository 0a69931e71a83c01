/*
 * Stand-in for the host platform's permission service (kd.bos): the orgs where a user may use a
 * form are the stored permission records perm_userorg (user, org, form; a record without form
 * covers every form).
 */
package kd.bos.servicehelper.permission;

import java.util.List;
import java.util.stream.Collectors;

import host.Query;
import kd.bos.orm.query.QFilter;

public class PermissionServiceHelper {

    public static List<Long> getAllPermOrgs(long userId, String formId) {
        return Query.rows("perm_userorg", "org, form", new QFilter("user", "=", userId).toArray(), null, -1).stream()
            .filter(r -> r.getString("form").isEmpty() || r.getString("form").equals(formId)).map(r -> r.getLong("org"))
            .distinct().collect(Collectors.toList());
    }
}
