/* Stand-in for the host's metadata DAO plug-in: told of every metadata save and delete. */
package kd.bos.metadata.dao;

import kd.bos.metadata.AbstractMetadata;
import kd.bos.metadata.upgrade.UpgradeStrategy;

public interface IMetadataDaoPlugIn {
    void save(AbstractMetadata[] metadatas);

    default void saveRuntimeMeta(AbstractMetadata[] metadatas) {
    }

    void delete(String id);

    default void setAppGroup(String appGroup) {
    }

    default void setUpgradeStrategy(UpgradeStrategy upgradeStrategy) {
    }
}
