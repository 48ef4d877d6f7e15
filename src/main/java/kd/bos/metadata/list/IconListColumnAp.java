/* List-designer column element of an icon field; its simple name is the tree node type. */
package kd.bos.metadata.list;

public class IconListColumnAp {
}
