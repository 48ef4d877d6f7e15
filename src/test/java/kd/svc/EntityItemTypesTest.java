/*
 * Checks that the host's EntityItemTypes registry resolves each of the module's seven property
 * types by both simple and fully qualified class name, returning the same class object in both
 * cases.
 */
package kd.svc;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.entity.property.AttachmentCountProp;
import kd.bos.entity.property.AttachmentProp;
import kd.bos.entity.property.ConvertRuleRecordProp;
import kd.bos.entity.property.IconProp;
import kd.bos.entity.property.PictureProp;
import kd.bos.entity.property.PrintTimeProp;
import kd.bos.entity.property.PrintUserProp;

class EntityItemTypesTest {

    @Test
    void hostRegistryResolvesTheSevenModuleTypes() {
        for (Class<?> type : List.of(AttachmentCountProp.class, AttachmentProp.class, PictureProp.class, IconProp.class,
                PrintUserProp.class, PrintTimeProp.class, ConvertRuleRecordProp.class)) {
            assertEquals(type, kd.bos.entity.EntityItemTypes.getType(type.getSimpleName()));
            assertEquals(type, kd.bos.entity.EntityItemTypes.getType(type.getName()));
        }
    }
}
