/* List-designer column element of a picture field; its simple name is the tree node type. */
package kd.bos.metadata.list;

public class PictureListColumnAp {
}
