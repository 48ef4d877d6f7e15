/* Stand-in for the host's runtime form configuration: its entity and application. */
package kd.bos.form;

public class FormConfig {
    private final String entityTypeId;
    private final String appId;

    public FormConfig(String entityTypeId, String appId) {
        this.entityTypeId = entityTypeId;
        this.appId = appId;
    }

    public String getEntityTypeId() {
        return entityTypeId;
    }

    public String getAppId() {
        return appId;
    }
}
