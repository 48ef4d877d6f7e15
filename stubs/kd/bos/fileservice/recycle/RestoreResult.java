/* Stand-in for the host file recycler's restore outcome. */
package kd.bos.fileservice.recycle;

public class RestoreResult {
    private final boolean result;
    private final String msg;
    private final String path;
    private final String uploadedPath;

    public RestoreResult(boolean result, String msg, String path, String uploadedPath) {
        this.result = result;
        this.msg = msg;
        this.path = path;
        this.uploadedPath = uploadedPath;
    }

    public boolean getResult() {
        return result;
    }

    public String getMsg() {
        return msg;
    }

    public String getPath() {
        return path;
    }

    public String getUploadedPath() {
        return uploadedPath;
    }
}
