/* Stand-in for the host's task kinds of the service thread pools. */
package kd.bos.svc.thread;

public enum SvcTaskType {
    ATTACHMENT_COMMON_TASK
}
