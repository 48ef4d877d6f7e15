/* Stand-in for the host's referenced-property descriptor of a base-data field. */
package kd.bos.entity.property;

public class RefProp {
    private String name;

    public RefProp() {
    }

    public RefProp(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
