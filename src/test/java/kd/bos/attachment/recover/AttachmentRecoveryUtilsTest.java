/*
 * Shows that a relation row whose owner column is text survives a remove-and-recover round trip.
 * The test creates a relation table with a VARCHAR owner id, saves a bd_attachment row and links
 * it to the text owner "A-" plus a number. It removes the link through batchRemoveAtt and finds
 * the backup record by that owner text. Recovery must restore both the attachment row and the
 * relation row with the owner still as text.
 */
package kd.bos.attachment.recover;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.mservice.attachment.AttachmentRemoveSource;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.attachment.AttachmentFieldServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

class AttachmentRecoveryUtilsTest {
    private static final String RELATION_TABLE = "t_test_recover_att";

    private static List<String> owners(Object attId) {
        return DB.query(DBRoute.base, "select FENTRYID from " + RELATION_TABLE + " where FBASEDATAID = ?", new Object[]{attId}, rs -> {
            List<String> ids = new ArrayList<>();
            while (rs.next()) {
                ids.add(rs.getString(1));
            }
            return ids;
        });
    }

    @Test
    void relationRowWithTextOwnerIdIsRecoveredAsText() {
        // IF NOT EXISTS lets repeated runs reuse the table, and the unique values below keep their
        // rows apart.
        DB.execute(DBRoute.base, "CREATE TABLE IF NOT EXISTS " + RELATION_TABLE + " (FPKID BIGINT, FENTRYID VARCHAR(64), FBASEDATAID BIGINT)", null);
        // nanoTime gives one number per run that makes the pk, uid, url and owner id unique.
        long pk = System.nanoTime();
        String owner = "A-" + pk;
        DynamicObject row = BusinessDataServiceHelper.newDynamicObject("bd_attachment");
        row.set("name", "k.txt");
        row.set("uid", "fuid-" + pk);
        row.set("url", "/t/f/" + pk + "/k.txt");
        row.set("createtime", new Date());
        SaveServiceHelper.save(new DynamicObject[]{row});
        DB.execute(DBRoute.base, "INSERT INTO " + RELATION_TABLE + " VALUES (?, ?, ?)", new Object[]{pk, owner, row.getPkValue()});
        AttachmentFieldServiceHelper.batchRemoveAtt("bd_attachment", RELATION_TABLE, new Object[]{row.getPkValue()},
                new Object[]{owner}, AttachmentRemoveSource.ENTRY, false);
        // The relation is gone after removal, so the owner that returns at 464 must come from
        // recovery.
        assertEquals(List.of(), owners(row.getPkValue()));

        // The record is keyed by the owner text, which is why the owner id has to round-trip as
        // text.
        DynamicObject record = BusinessDataServiceHelper.loadSingle("bos_backup_data_record", new QFilter("billpkid", "=", owner).toArray());
        AttachmentRecoveryUtils.recover(new HashSet<>(Collections.singletonList((Long) record.getPkValue())), false);
        assertTrue(QueryServiceHelper.exists("bd_attachment", new QFilter("id", "=", row.getPkValue()).toArray()));
        assertEquals(List.of(owner), owners(row.getPkValue()));
    }
}
