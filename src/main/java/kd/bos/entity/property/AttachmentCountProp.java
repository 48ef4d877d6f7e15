package kd.bos.entity.property;

import kd.bos.dataentity.entity.DataEntityTypeAttribute;
import kd.bos.script.annotations.KSObject;
import kd.sdk.annotation.SdkPublic;

/**
 * 附件个数字段
 *
 */
@KSObject
@DataEntityTypeAttribute(name = "kd.bos.entity.property.AttachmentCountProp")
@SdkPublic
public class AttachmentCountProp extends IntegerProp {
 
}
