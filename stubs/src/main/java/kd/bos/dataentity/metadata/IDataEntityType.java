/* Stand-in for the host platform's metadata API (kd.bos): the type of a data entity. */
package kd.bos.dataentity.metadata;

import kd.bos.dataentity.entity.LocaleString;

public interface IDataEntityType {

    String getName();

    LocaleString getDisplayName();
}
