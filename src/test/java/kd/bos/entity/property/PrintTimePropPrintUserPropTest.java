/*
 * Checks that createNewData fills in default values for a plain date-time property and a user
 * property, but leaves print-time, print-user and convert-rule-record properties empty even though
 * each one has a default set. The two add overloads differ only in that the basedata one points
 * the property at bos_user, so the user default can be loaded as an object.
 */
package kd.bos.entity.property;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Date;

import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;
import kd.bos.mvc.bill.BillModel;
import kd.bos.testkit.DemoBills;

class PrintTimePropPrintUserPropTest {

    private static void add(MainEntityType type, String name, FieldProp prop, Object defValue) {
        prop.setName(name);
        prop.setDefValue(defValue);
        type.addProperty(prop);
    }

    private static void add(MainEntityType type, String name, BasedataProp prop, Object defValue) {
        prop.setName(name);
        prop.setBaseEntityId("bos_user");
        prop.setDefValue(defValue);
        type.addProperty(prop);
    }

    @Test
    void newDataGetsDefaultsOnlyFromPlainFields() {
        // The current user must exist so that the basedata default at 626 can load it.
        DemoBills.ensureUser();
        Date now = new Date();
        long user = RequestContext.get().getCurrUserId();
        MainEntityType type = new MainEntityType("h10_printprops");
        add(type, "plaintime", new DateTimeProp(), now);
        add(type, "printtime", new PrintTimeProp(), now);
        add(type, "plainuser", new UserProp(), user);
        add(type, "printuser", new PrintUserProp(), user);
        add(type, "convrec", new ConvertRuleRecordProp(), user);

        DynamicObject bill = new BillModel(type).createNewData();
        assertEquals(now, bill.get("plaintime"));
        // A user default is stored as the id under the _id name and also resolved to the loaded
        // object.
        assertEquals(user, bill.get("plainuser_id"));
        assertEquals(user, bill.getDynamicObject("plainuser").getPkValue());
        assertNull(bill.get("printtime"));
        assertNull(bill.get("printuser"));
        assertNull(bill.get("convrec"));
    }
}
