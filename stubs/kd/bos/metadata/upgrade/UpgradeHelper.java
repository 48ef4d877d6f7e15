/* Stand-in for the host's upgrade helper: physical table names and entity types under an upgrade strategy. */
package kd.bos.metadata.upgrade;

import kd.bos.dataentity.metadata.IDataEntityType;

public class UpgradeHelper {

    public static String getTableName(String tableName, UpgradeStrategy strategy, String appGroup) {
        return strategy == null ? tableName : strategy.getTableName(tableName, appGroup);
    }

    /** The entity type as stored: under every strategy here, the type itself. */
    public static IDataEntityType getDataEntityType(IDataEntityType type, UpgradeStrategy strategy, String appGroup) {
        return type;
    }
}
