/* Stand-in for the host's predefined error codes. */
package kd.bos.exception;

public class BosErrorCode {
    public static final ErrorCode bOS = new ErrorCode("bos.bOS", "%s");
    public static final ErrorCode sQL = new ErrorCode("bos.sQL", "%s");
    public static final ErrorCode storageFileNotExist = new ErrorCode("bos.storageFileNotExist", "file does not exist: %s");
}
