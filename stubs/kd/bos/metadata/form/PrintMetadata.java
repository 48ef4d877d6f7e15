/* Stand-in for the host's print template metadata: template id, number, name, root Ap, the form it prints and its developer (isv). */
package kd.bos.metadata.form;

import kd.bos.metadata.AbstractMetadata;

public class PrintMetadata extends AbstractMetadata {
    private PrintFormAp rootAp = new PrintFormAp();
    private String entityId;
    private String isv;

    public PrintFormAp getRootAp() {
        return rootAp;
    }

    public void setRootAp(PrintFormAp rootAp) {
        this.rootAp = rootAp;
    }

    public String getEntityId() {
        return entityId;
    }

    public void setEntityId(String entityId) {
        this.entityId = entityId;
    }

    public String getIsv() {
        return isv;
    }

    public void setIsv(String isv) {
        this.isv = isv;
    }
}
