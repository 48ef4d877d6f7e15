/* Stand-in for the host's ORM exception. */
package kd.bos.dataentity.exception;

import kd.bos.exception.KDException;

public class OrmException extends KDException {
    private static final long serialVersionUID = 1L;

    public OrmException(String message) {
        super(message);
    }
}
