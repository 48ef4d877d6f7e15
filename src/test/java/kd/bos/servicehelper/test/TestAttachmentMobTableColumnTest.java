/*
 * Verifies the TestAttachmentMobTableColumn plugin on a mobile demo bill whose attachment column
 * is bound to no field. The custom parameter TestAttachmentMobTableColumn is set to 1001. Each of
 * the two entry rows must then carry that value in the column as a one-element string list.
 * Opening the entry upload view for row 1 must show a form whose attIds parameter holds 1001 as a
 * Long. The parameter is reset to null in the finally block.
 */
package kd.bos.servicehelper.test;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.form.IFormView;
import kd.bos.form.mcontrol.mobtable.*;
import kd.bos.form.mcontrol.mobtable.tablecolumn.AttachmentMobTableColumn;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.mvc.FormHost;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.bos.testkit.DemoBills;

class TestAttachmentMobTableColumnTest {

    @Test
    void packsParameterIntoEveryRowAndOpensItAsTheAttachmentId() {
        FormMetadata form = DemoBills.mobileForm("tamc_plugin", null);
        form.addPlugin(TestAttachmentMobTableColumn.class.getName());
        SystemParamServiceHelper.setCustomParameter("TestAttachmentMobTableColumn", "1001");
        try {
            IFormView view = FormHost.openMobileBill(form);
            view.getModel().createNewEntryRow("entryentity");
            view.getModel().createNewEntryRow("entryentity");
            List<MobTableRowData> rows = ((MobTable) view.getControl("mobtableap")).packageData().getMobTableRowDataList();
            assertEquals(2, rows.size());
            for (MobTableRowData row : rows) {
                assertEquals(List.of("1001"), row.getValue("attachmentmobtablecolumna"));
            }
            ((AttachmentMobTableColumn) view.getControl("attachmentmobtablecolumna")).openMobEntryUploadView(1, false);
            assertEquals(List.of(1001L), ((FormView) view).getShownForms().get(0).getCustomParam("attIds"));
        } finally {
            SystemParamServiceHelper.setCustomParameter("TestAttachmentMobTableColumn", null);
        }
    }
}
