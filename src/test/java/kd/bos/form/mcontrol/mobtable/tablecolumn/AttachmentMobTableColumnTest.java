/*
 * Tests the attachment column of a mobile table, which opens an upload form for one row. tap calls
 * openMobEntryUploadView and asserts what every opening shares: a modal MobileFormShowParameter
 * for "bos_mobtb_attfield_upload" whose "attKey" names the column. It then returns the custom
 * parameters so each test can check the rest. One test binds the column to an attachment entry
 * field; the other leaves it unbound and supplies ids through a listener.
 */
package kd.bos.form.mcontrol.mobtable.tablecolumn;

import static org.junit.jupiter.api.Assertions.*;

import java.util.*;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.*;
import kd.bos.form.control.events.*;
import kd.bos.form.mcontrol.mobtable.MobTable;
import kd.bos.metadata.entity.commonfield.AttachmentField;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.mvc.FormHost;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.testkit.DemoBills;

class AttachmentMobTableColumnTest {

    private static Map<String, Object> tap(IFormView view, int row, boolean lock) {
        ((AttachmentMobTableColumn) view.getControl("attachmentmobtablecolumna")).openMobEntryUploadView(row, lock);
        // Only the first shown form is read, so each test must open exactly one upload view on a
        // fresh bill.
        FormShowParameter shown = ((FormView) view).getShownForms().get(0);
        assertInstanceOf(MobileFormShowParameter.class, shown);
        assertEquals("bos_mobtb_attfield_upload", shown.getFormId());
        assertEquals(ShowType.Modal, shown.getOpenStyle().getShowType());
        assertEquals("attachmentmobtablecolumna", shown.getCustomParam("attKey"));
        return shown.getCustomParams();
    }

    @Test
    void boundColumnSendsFieldIdsAndLimitsWithBill() {
        FormMetadata form = DemoBills.mobileForm("amc_bound", "entryatt");
        AttachmentField field = (AttachmentField) form.getEntityMetadata().getItemById("amc_bound_entryatt");
        // These settings go on the field metadata before openMobileBill. The bill is saved so it
        // has the pk and billno that are later expected in the parameters.
        field.setMaxAtmCount(3);
        field.setExtendName("png");
        field.setCheckDuplicateFileName(true);
        IFormView view = FormHost.openMobileBill(form);
        DynamicObject a = BusinessDataServiceHelper.newDynamicObject("bd_attachment");
        DynamicObject b = BusinessDataServiceHelper.newDynamicObject("bd_attachment");
        SaveServiceHelper.save(new DynamicObject[]{a, b});
        view.getModel().setValue("billno", "MB-1");
        view.getModel().createNewEntryRow("entryentity");
        view.getModel().setValue("entryatt", new Object[]{b.getPkValue(), a.getPkValue()}, 0);
        FormHost.save(view);

        assertEquals("attachmentfield", ((MobTable) view.getControl("mobtableap")).createColumns().get(0).get("type"));
        Map<String, Object> p = tap(view, 0, true);
        // attIds keep the order the row value was set in (b then a), not the order the records
        // were saved in.
        assertEquals(List.of(b.getPkValue(), a.getPkValue()), p.get("attIds"));
        assertEquals(true, p.get("lock"));
        assertEquals(3, p.get("maxAtmCount"));
        assertEquals("png", p.get("extendName"));
        assertEquals(true, p.get("checkDuplicateFileName"));
        assertEquals("amc_bound", p.get("logEntityNum"));
        assertEquals("demoapp", p.get("logAppId"));
        assertEquals(view.getModel().getDataEntity().getPkValue().toString(), p.get("billPkId"));
        assertEquals("MB-1", p.get("billno"));
    }

    @Test
    void unboundColumnSendsWhatListenersPutIntoArgs() {
        // With no bound field the column has no row value, so attIds and maxAtmCount come only
        // from the listener. getRow() carries the tapped row, giving [7, 4] for row 4, while
        // sortField falls back to "uploadTime".
        IFormView view = FormHost.openMobileBill(DemoBills.mobileForm("amc_free", null));
        ((AttachmentMobTableColumn) view.getControl("attachmentmobtablecolumna")).addAttachmentMobTableColumnListener(
                new IAttachmentMobTableColumnListener() {
                    public void beforeShowAttachments(BeforeShowAttachmentsArgs args) {
                        args.setAttachmentIds(List.of(7L, (long) args.getRow()));
                        args.setMaxAtmCount(2);
                    }
                });
        Map<String, Object> p = tap(view, 4, false);
        assertEquals(List.of(7L, 4L), p.get("attIds"));
        assertEquals(2, p.get("maxAtmCount"));
        assertEquals("uploadTime", p.get("sortField"));
        assertEquals(false, p.get("lock"));
    }
}
