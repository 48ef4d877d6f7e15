/* Stand-in for the host's row cache of a table; the stand-in ORM reads the database directly, so there is nothing to evict. */
package kd.bos.orm.datamanager;

public class DataEntityCacheManager {
    private final String tableName;

    public DataEntityCacheManager(String tableName) {
        this.tableName = tableName;
    }

    public void removeByPrimaryKey(Object... pks) {
    }

    public String getTableName() {
        return tableName;
    }
}
