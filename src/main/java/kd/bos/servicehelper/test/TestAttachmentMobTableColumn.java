/*
 * Form plugin that wires a mobile table and its attachment column to one attachment value read
 * from the cached custom system parameter "TestAttachmentMobTableColumn". initialize hooks column
 * creation on "mobtableap" and swaps in MyMobTablePackageDataHandler. That handler packs the
 * "entryentity" rows and then stamps the parameter value into every row's attachment cell.
 * registerListener subscribes to the attachment column, so a tap opens that same value parsed as
 * an attachment id. Both paths look the parameter up in the cache on every call rather than
 * keeping a copy.
 */
package kd.bos.servicehelper.test;

import java.util.Collections;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.param.CustomParam;
import kd.bos.form.control.events.BeforeShowAttachmentsArgs;
import kd.bos.form.control.events.IAttachmentMobTableColumnListener;
import kd.bos.form.mcontrol.mobtable.MobTable;
import kd.bos.form.mcontrol.mobtable.MobTablePackageDataHandler;
import kd.bos.form.mcontrol.mobtable.MobTableRowData;
import kd.bos.form.mcontrol.mobtable.events.BeforeCreateMobTableColumnsEvent;
import kd.bos.form.mcontrol.mobtable.events.IBeforeCreateMobTableColumnsListener;
import kd.bos.form.mcontrol.mobtable.events.IMobTablePackageDataHandlerListener;
import kd.bos.form.mcontrol.mobtable.events.MobTableHandleResult;
import kd.bos.form.mcontrol.mobtable.events.MobTablePackageDataHandlerArgs;
import kd.bos.form.mcontrol.mobtable.events.MobTablePackageDataHandlerEvent;
import kd.bos.form.mcontrol.mobtable.tablecolumn.AttachmentMobTableColumn;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;

/**
 * 测试移动条目附件列插件
 * 1.测试移动条目添加附件列
 * 2.测试附件列缓存
 * 3.测试打包数据
 */
@Deprecated
public class TestAttachmentMobTableColumn extends AbstractFormPlugin implements IBeforeCreateMobTableColumnsListener, IAttachmentMobTableColumnListener {

    @Override
    public void initialize() {
        // The control key must match the mobile table on the form, or the listener calls below
        // have no control to attach to.
        MobTable mobTable = this.getControl("mobtableap");
        /**
         * 添加自定义动态移动条目打包数据处理器
         */
        mobTable.addBeforeCreateMobTableColumnsListener(this);
        // Each time the table asks for a packing handler, a fresh MyMobTablePackageDataHandler is
        // supplied, so no row state carries over between packings.
        mobTable.addMobTablePackageDataHandlerListener(new IMobTablePackageDataHandlerListener() {
            @Override
            public void createMobTablePackageDataHandler(MobTablePackageDataHandlerEvent mobTablePackageDataHandlerEvent) {
                mobTablePackageDataHandlerEvent.setMobTablePackageDataHandler(new MyMobTablePackageDataHandler());
            }
        });
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Subscribing here is what routes beforeShowAttachments on "attachmentmobtablecolumna" to
        // this plugin.
        AttachmentMobTableColumn control = this.getControl("attachmentmobtablecolumna");
        control.addAttachmentMobTableColumnListener(this);
    }

    /**
     * Leaves the created columns unchanged; no column is added, removed or edited.
     */
    @Override
    public void beforeCreateMobTableColumns(BeforeCreateMobTableColumnsEvent event) {

    }

    /**
     * Set the attachment ids to be opened
     */
    @Override
    public void beforeShowAttachments(BeforeShowAttachmentsArgs showAttachmentsArgs) {
        // The parameter map is loaded from cache on each call, so a changed value takes effect on
        // the next tap.
        Map<String, String> parameter = SystemParamServiceHelper.loadCustomParameterFromCache(new CustomParam());
        String column = parameter.get("TestAttachmentMobTableColumn");
        // Long.parseLong throws NumberFormatException when the value is absent or not numeric. A
        // value of "1001" opens exactly one attachment, id 1001.
        showAttachmentsArgs.setAttachmentIds(Collections.singletonList(Long.parseLong(column)));
    }

    static class MyMobTablePackageDataHandler extends MobTablePackageDataHandler {

        @Override
        public MobTableHandleResult handleData(MobTablePackageDataHandlerArgs args) {
            // The entry key is set before delegating, so the base handler packs rows from
            // "entryentity" whatever key the caller passed.
            args.setEntryKey("entryentity");
            MobTableHandleResult mobTableHandleResult = super.handleData(args);
            List<MobTableRowData> mobTableRowDataList = mobTableHandleResult.getMobTableRowDataList();
            Map<String, String> parameter = SystemParamServiceHelper.loadCustomParameterFromCache(new CustomParam());
            String column = parameter.get("TestAttachmentMobTableColumn");
            for (MobTableRowData mobTableRowData : mobTableRowDataList) {
                // Every row gets the same one-element list holding the raw string. With three
                // packed rows and a value of "1001", all three cells hold ["1001"].
                mobTableRowData.setValue("attachmentmobtablecolumna", Collections.singletonList(column));
            }
            return mobTableHandleResult;
        }

        /**
         * Returns a collection with exactly one empty DynamicObject, so any caller sees a single
         * blank row.
         */
        public DynamicObjectCollection getData(MobTablePackageDataHandlerArgs args) {
            DynamicObjectCollection dynamicObjects = new DynamicObjectCollection();
            DynamicObject dynamicObject = new DynamicObject();
            dynamicObjects.add(dynamicObject);
            return dynamicObjects;
        }

    }
}
