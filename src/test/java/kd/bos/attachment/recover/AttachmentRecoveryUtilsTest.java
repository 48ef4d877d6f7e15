package kd.bos.attachment.recover;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.Test;

import kd.bos.attachment.manage.AttachIdentify;
import kd.bos.attachment.manage.AttachInfo;
import kd.bos.attachment.manage.AttachManageService;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.mservice.attachment.AttachmentRecoverParam;
import kd.bos.mservice.attachment.AttachmentRemoveSource;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.attachment.AttachmentPropTableData;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

class AttachmentRecoveryUtilsTest {
    private static final String RELATION_TABLE = "t_test_recover_att";
    private final FileService files = FileServiceFactory.getAttachmentFileService();

    /** Stores a file and its file-management row, deletes both the way the module does and returns the snapshot. */
    private <T extends AttachmentDeleteInfo> T deleteStored(T info, String path, DynamicObject row) {
        files.upload(path, "kept bytes".getBytes(StandardCharsets.UTF_8));
        AttachInfo manage = new AttachInfo();
        manage.setName("k.txt");
        manage.setPath(path);
        new AttachManageService().saveAttach(manage);
        AttachIdentify identify = new AttachManageService().removeAttach(path);
        info.setAttachManageInfo(identify.getAttachInfo());
        info.setBackupPath(files.delete(path));
        DeleteServiceHelper.delete(row.getDataEntityType().getName(), new QFilter("id", "=", row.getPkValue()).toArray());
        AttachmentRecoveryUtils.recordDeleteAttachmentsInfo(new FileDeleteItemExt(path, info, false));
        return info;
    }

    private static DynamicObject record(String billPkId) {
        return BusinessDataServiceHelper.loadSingle("bos_backup_data_record", new QFilter("billpkid", "=", billPkId).toArray());
    }

    private static boolean exists(String entity, Object id) {
        return QueryServiceHelper.exists(entity, new QFilter("id", "=", id).toArray());
    }

    @Test
    void panelDeleteIsRecordedAndRecoveredOnce() {
        long billPk = System.nanoTime();
        String path = "/t/a/" + UUID.randomUUID() + "/k.txt";
        DynamicObject row = BusinessDataServiceHelper.newDynamicObject("bos_attachment");
        row.set("fattachmentname", "k.txt");
        row.set("fnumber", "uid-" + billPk);
        row.set("ffileid", path);
        row.set("finterid", String.valueOf(billPk));
        row.set("fbilltype", "demo_bill");
        row.set("fattachmentpanel", "attachmentpanel");
        SaveServiceHelper.save(new DynamicObject[]{row});
        AttachmentPanelDeleteInfo info = deleteStored(AttachmentRecoveryUtils.buildAttachmentPanelDeleteInfo(row), path, row);

        DynamicObject record = record(String.valueOf(billPk));
        assertEquals("0", record.getString("status"));
        assertEquals("attachmentPanel", record.getString("source"));
        assertEquals("demo_bill", record.getString("billnumber"));
        assertEquals(path, record.getString("data"));
        AttachmentPanelDeleteInfo snapshot = SerializationUtils.fromJsonString(record.getString("data_tag"), AttachmentPanelDeleteInfo.class);
        assertEquals(info.getBackupPath(), snapshot.getBackupPath());
        assertEquals(path, snapshot.getAttachManageInfo().getPath());
        assertFalse(files.exists(path));

        AttachmentRecoverParam param = new AttachmentRecoverParam();
        param.setEntityNumber("demo_bill");
        param.setBillPkIds(Collections.singletonList(billPk));
        param.setAttachmentPanelIds(Collections.singletonList(info.getId()));
        AttachmentRecoveryUtils.recover(param);

        DynamicObject restored = BusinessDataServiceHelper.loadSingle("bos_attachment", new QFilter("id", "=", info.getId()).toArray());
        assertEquals("attachmentpanel", restored.getString("fattachmentpanel"));
        assertTrue(files.exists(path));
        assertTrue(QueryServiceHelper.exists("bos_svc_attachment", new QFilter("path", "=", path).toArray()));
        assertEquals("2", record(String.valueOf(billPk)).getString("status"));

        DeleteServiceHelper.delete("bos_attachment", new QFilter("id", "=", info.getId()).toArray());
        AttachmentRecoveryUtils.recover(param);
        assertFalse(exists("bos_attachment", info.getId()));
    }

    @Test
    void fieldDeleteRecoversRelationRowsByRecordIdsOrOnlyFiles() {
        DB.execute(DBRoute.base, "CREATE TABLE IF NOT EXISTS " + RELATION_TABLE + " (FPKID BIGINT, FENTRYID VARCHAR(64), FBASEDATAID BIGINT)", null);
        long entryPk = System.nanoTime();
        String path = "/t/f/" + UUID.randomUUID() + "/k.txt";
        DynamicObject row = BusinessDataServiceHelper.newDynamicObject("bd_attachment");
        row.set("name", "k.txt");
        row.set("uid", "fuid-" + entryPk);
        row.set("url", path);
        row.set("createtime", new Date());
        SaveServiceHelper.save(new DynamicObject[]{row});
        AttachmentPropTableData numeric = new AttachmentPropTableData();
        numeric.setId(entryPk + 1);
        numeric.setBillPkId(String.valueOf(entryPk));
        numeric.setAttachmentId((Long) row.getPkValue());
        AttachmentPropTableData text = new AttachmentPropTableData();
        text.setId(entryPk + 2);
        text.setBillPkId("A-" + entryPk);
        text.setAttachmentId((Long) row.getPkValue());
        List<AttachmentPropTableData> relations = Arrays.asList(numeric, text);
        AttachmentPropDeleteInfo info = AttachmentRecoveryUtils.buildAttachmentPropDeleteInfo(row, relations,
                AttachmentRemoveSource.ENTRY, "bd_attachment", entryPk);
        info.setTableName(RELATION_TABLE);
        deleteStored(info, path, row);
        DynamicObject record = record(String.valueOf(entryPk));
        assertEquals("attachmentProp", record.getString("source"));

        AttachmentRecoveryUtils.recover(new HashSet<>(Collections.singletonList((Long) record.getPkValue())), true);
        assertTrue(files.exists(path));
        assertFalse(exists("bd_attachment", row.getPkValue()));
        assertEquals("1", record(String.valueOf(entryPk)).getString("status"));

        AttachmentRecoveryUtils.recover(new HashSet<>(Collections.singletonList((Long) record.getPkValue())), false);
        assertTrue(exists("bd_attachment", row.getPkValue()));
        assertEquals("2", record(String.valueOf(entryPk)).getString("status"));
        List<String> owners = DB.query(DBRoute.base, "select FENTRYID from " + RELATION_TABLE + " where FBASEDATAID = ? order by FPKID",
                new Object[]{row.getPkValue()}, rs -> {
                    List<String> ids = new java.util.ArrayList<>();
                    while (rs.next()) {
                        ids.add(rs.getString(1));
                    }
                    return ids;
                });
        assertEquals(Arrays.asList(String.valueOf(entryPk), "A-" + entryPk), owners);
    }
}
