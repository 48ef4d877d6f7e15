/*
 * One row of the bos_svc_attachment entity: id, number (hex of the id), name, extension, size,
 * source, MD5 identify, storage path, creator, org, business app, enable status and disk type.
 * Null ids and texts mean "not given"; AttachManageService.saveAttach fills them in. The bean is
 * part of the recovery snapshot, so every property has a plain getter and setter.
 */
package kd.bos.attachment.manage;

import java.io.Serializable;

public class AttachInfo implements Serializable {

    private static final long serialVersionUID = 2618337409624815337L;

    private Long id;
    private String number;
    private String name;
    private String ext;
    private long size;
    private Long creatorid;
    private Long orgId;
    private String bizAppId;
    private String status;
    private String source;
    private String identify;
    private String path;
    private String diskType;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getExt() {
        return ext;
    }

    public void setExt(String ext) {
        this.ext = ext;
    }

    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public Long getCreatorid() {
        return creatorid;
    }

    public void setCreatorid(Long creatorid) {
        this.creatorid = creatorid;
    }

    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    public String getBizAppId() {
        return bizAppId;
    }

    public void setBizAppId(String bizAppId) {
        this.bizAppId = bizAppId;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public String getIdentify() {
        return identify;
    }

    public void setIdentify(String identify) {
        this.identify = identify;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getDiskType() {
        return diskType;
    }

    public void setDiskType(String diskType) {
        this.diskType = diskType;
    }
}
