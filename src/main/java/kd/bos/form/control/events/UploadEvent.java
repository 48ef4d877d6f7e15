/*
 * Event of an upload, a removal or a reorder on an attachment panel or an image list. It carries
 * what the control sends (the uploaded or removed items, their names or indexes, or the start and
 * destination index of a move) and the control key; listeners may cancel it with a message.
 */
package kd.bos.form.control.events;

import java.util.EventObject;

import kd.sdk.annotation.SdkPublic;

@SdkPublic
public class UploadEvent extends EventObject {

    private static final long serialVersionUID = 1L;

    private Object urls;
    private Object names;
    private Object indexes;
    private String callbackKey;
    private int startIndex = -1;
    private int destinationIndex = -1;
    private boolean cancel;
    private String cancelMsg;

    /** The items (URLs or attachment maps) of an upload or a removal. */
    public UploadEvent(Object source, Object urls, String callbackKey) {
        super(source);
        this.urls = urls;
        this.callbackKey = callbackKey;
    }

    public UploadEvent(Object source, Object urls, Object indexes, String callbackKey) {
        super(source);
        this.urls = urls;
        this.indexes = indexes;
        this.callbackKey = callbackKey;
    }

    public UploadEvent(Object source, Object urls, Object names, Object indexes, String callbackKey) {
        super(source);
        this.urls = urls;
        this.names = names;
        this.indexes = indexes;
        this.callbackKey = callbackKey;
    }

    public UploadEvent(Object source, int startIndex, int destinationIndex) {
        super(source);
        this.startIndex = startIndex;
        this.destinationIndex = destinationIndex;
    }

    public Object getUrls() {
        return urls;
    }

    public Object getNames() {
        return names;
    }

    public Object getIndexes() {
        return indexes;
    }

    public String getCallbackKey() {
        return callbackKey;
    }

    public int getStartIndex() {
        return startIndex;
    }

    public int getDestinationIndex() {
        return destinationIndex;
    }

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }

    public String getCancelMsg() {
        return cancelMsg;
    }

    public void setCancelMsg(String cancelMsg) {
        this.cancelMsg = cancelMsg;
    }
}
