/* Stand-in for the host's standard upgrade strategy: tables keep their names. */
package kd.bos.metadata.upgrade;

public class StandUpgradeStrategy implements UpgradeStrategy {

    @Override
    public String getTableName(String tableName, String appGroup) {
        return tableName;
    }
}
