/* Stand-in for the host's entity-tree node that list designers build columns under. */
package kd.bos.entity.property;

public class EntityTreeNode {
    private final String id;

    public EntityTreeNode(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
