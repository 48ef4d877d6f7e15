/*
 * Contract of the attachment file-row service: register stored files, resolve a number to its
 * path, remove a row with its reference information and look a row up.
 */
package kd.bos.attachment.manage;

import java.util.List;

public interface IAttachManageService {

    List<String> saveAttach(List<AttachInfo> attachList);

    String getAttachPath(String attachOriNo);

    AttachIdentify removeAttach(String fileNo);

    AttachInfo getAttachInfo(String attachNo);
}
