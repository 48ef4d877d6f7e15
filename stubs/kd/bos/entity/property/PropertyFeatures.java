/* Stand-in for the host's property feature bits. */
package kd.bos.entity.property;

public class PropertyFeatures {
    public static final int COPYABLE = 1;
    public static final int IMPORTABLE = 2;
    public static final int EXPORTABLE = 4;
    public static final int DEFAULT = COPYABLE | IMPORTABLE | EXPORTABLE;
}
