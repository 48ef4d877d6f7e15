/* Stand-in for the host's metadata upgrade strategy: maps a table name for an app group. */
package kd.bos.metadata.upgrade;

public interface UpgradeStrategy {
    String getTableName(String tableName, String appGroup);
}
