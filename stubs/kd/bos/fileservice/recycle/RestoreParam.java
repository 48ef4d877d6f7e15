/* Stand-in for the host file recycler's restore request: put the backup copy back at its path. */
package kd.bos.fileservice.recycle;

public class RestoreParam {
    private final String name;
    private final String path;
    private final String backupPath;

    public RestoreParam(String name, String path, String backupPath) {
        this.name = name;
        this.path = path;
        this.backupPath = backupPath;
    }

    public String getName() {
        return name;
    }

    public String getPath() {
        return path;
    }

    public String getBackupPath() {
        return backupPath;
    }
}
