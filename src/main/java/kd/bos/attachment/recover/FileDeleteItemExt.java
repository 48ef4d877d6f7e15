/*
 * Extends a file-service delete item with attachment business details, so one serializable object
 * carries both the file path and the deletion context.
 */
package kd.bos.attachment.recover;

import java.io.Serializable;

import kd.bos.fileservice.recycle.FileDeleteItem;

/**
 * 文件删除结构，带有业务信息
 */
public class FileDeleteItemExt extends FileDeleteItem implements Serializable {
	private static final long serialVersionUID = -7228123804312551601L;

	/**
	 * Starts as an empty AttachmentDeleteInfo so the path-only constructor never leaves it null;
	 * the three-argument constructor and the setter replace it with whatever they are given, null
	 * included.
	 */
	private AttachmentDeleteInfo attachmentDeleteInfo = new AttachmentDeleteInfo();
	private boolean isOnlyRecord;

	public FileDeleteItemExt(String path) {
		super(path);
	}

	public FileDeleteItemExt(String path, AttachmentDeleteInfo attachmentDeleteInfo,
                             boolean isOnlyRecord) {
		super(path);
		this.attachmentDeleteInfo = attachmentDeleteInfo;
		this.isOnlyRecord = isOnlyRecord;
	}

	public AttachmentDeleteInfo getAttachmentDeleteInfo() {
		return attachmentDeleteInfo;
	}

	public void setAttachmentDeleteInfo(AttachmentDeleteInfo attachmentDeleteInfo) {
		this.attachmentDeleteInfo = attachmentDeleteInfo;
	}

	public boolean isOnlyRecord() {
		return isOnlyRecord;
	}

	public void setOnlyRecord(boolean isOnlyRecord) {
		this.isOnlyRecord = isOnlyRecord;
	}

}
