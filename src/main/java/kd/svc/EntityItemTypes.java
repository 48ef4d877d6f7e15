/*
 * Registers seven attachment, picture, icon, print and conversion-record property types with
 * kd.bos.entity.EntityItemTypes. The static block runs once, when this class is first initialized.
 */
package kd.svc;

import kd.bos.entity.property.AttachmentCountProp;
import kd.bos.entity.property.AttachmentProp;
import kd.bos.entity.property.ConvertRuleRecordProp;
import kd.bos.entity.property.IconProp;
import kd.bos.entity.property.PictureProp;
import kd.bos.entity.property.PrintTimeProp;
import kd.bos.entity.property.PrintUserProp;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class EntityItemTypes
{
  private static final Log LOGGER = LogFactory.getLog(EntityItemTypes.class);

  static {
    // Types are registered one at a time in this order; a type left out of the list stays unknown
    // to the entity registry.
    kd.bos.entity.EntityItemTypes.register(AttachmentCountProp.class);

    kd.bos.entity.EntityItemTypes.register(AttachmentProp.class);

    kd.bos.entity.EntityItemTypes.register(PictureProp.class);

    kd.bos.entity.EntityItemTypes.register(IconProp.class);

    kd.bos.entity.EntityItemTypes.register(PrintUserProp.class);

    kd.bos.entity.EntityItemTypes.register(PrintTimeProp.class);

    kd.bos.entity.EntityItemTypes.register(ConvertRuleRecordProp.class);
  }
}
