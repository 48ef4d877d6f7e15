/* Stand-in for the host file recycler's delete item: the path of the file to delete. */
package kd.bos.fileservice.recycle;

import java.io.Serializable;

public class FileDeleteItem implements Serializable {
    private static final long serialVersionUID = 1L;
    private String path;

    public FileDeleteItem() {
    }

    public FileDeleteItem(String path) {
        this.path = path;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }
}
