/*
 * Declares the attachment SDK module for the kd.bos.servicehelper package; it has no members.
 */
package kd.bos.servicehelper;

import kd.sdk.annotation.SdkModule;
import kd.sdk.module.Module;

@SdkModule(name = "kd.bos.svc.attachment", desc = "附件模块", includePackages = {"kd.bos.servicehelper"})
public class AttachmentModule implements Module {
}
