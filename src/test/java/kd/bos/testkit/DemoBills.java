/*
 * Builds demo bill metadata in memory, opens it through FormHost and fakes the attachments a
 * client would send. form() is the base that mobileForm() and open() build on. clientAttachment()
 * uses tempFile(), so each map's url points at bytes held in the temp-file cache. ensureUser()
 * runs before each form is built, so the request's current user has a bos_user row.
 */
package kd.bos.testkit;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import kd.bos.cache.CacheFactory;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.bos.form.mcontrol.mobtable.tablecolumn.AttachmentMobTableColumn;
import kd.bos.form.mcontrol.mobtable.tablecolumn.MobTableColumn;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.EntryEntity;
import kd.bos.metadata.entity.commonfield.AttachmentCountField;
import kd.bos.metadata.entity.commonfield.AttachmentField;
import kd.bos.metadata.entity.commonfield.IconField;
import kd.bos.metadata.entity.commonfield.PictureField;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.metadata.form.control.AttachmentPanelAp;
import kd.bos.metadata.form.control.EntryAp;
import kd.bos.metadata.form.mcontrol.MobTableAp;
import kd.bos.metadata.form.mcontrol.MobTableColumnAp;
import kd.bos.mvc.FormHost;
import kd.bos.mvc.form.ClientViewProxy;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Declares demo bills in designer terms (panel "attachmentpanel" counting into "attcount", header
 * attachment field "attfield", entry "entryentity" shown by grid "entrygrid" with attachment field
 * "entryatt", picture "pic", icon "icon") and makes client-side attachments in the temp-file cache.
 */
public final class DemoBills {

    private DemoBills() {
    }

    public static FormMetadata form(String formKey) {
        ensureUser();
        EntityMetadata entity = new EntityMetadata();
        // Element ids are formKey plus a suffix, while field keys are the same on every form, so
        // tests can address fields by fixed keys.
        entity.setId(formKey + "_E");
        entity.setKey(formKey);
        entity.setBill(true);
        entity.setBillNo("billno");
        AttachmentCountField count = new AttachmentCountField();
        count.setId(formKey + "_count");
        count.setKey("attcount");
        entity.addItem(count);
        AttachmentField header = new AttachmentField();
        header.setId(formKey + "_att");
        header.setKey("attfield");
        // Each attachment field gets its own table named after the form key: tk_<formKey>_att here
        // and tk_<formKey>_entryatt for the entry field.
        header.setTableName("tk_" + formKey + "_att");
        entity.addItem(header);
        PictureField picture = new PictureField();
        picture.setId(formKey + "_pic");
        picture.setKey("pic");
        entity.addItem(picture);
        IconField icon = new IconField();
        icon.setId(formKey + "_icon");
        icon.setKey("icon");
        entity.addItem(icon);
        EntryEntity entry = new EntryEntity();
        entry.setId(formKey + "_entry");
        entry.setKey("entryentity");
        entity.addItem(entry);
        AttachmentField entryField = new AttachmentField();
        entryField.setId(formKey + "_entryatt");
        entryField.setKey("entryatt");
        // The parent id ties this field to the entry, making it an entry-level attachment field
        // rather than a header one.
        entryField.setParentId(entry.getId());
        entryField.setTableName("tk_" + formKey + "_entryatt");
        entity.addItem(entryField);

        FormMetadata form = new FormMetadata();
        form.setId(formKey + "_F");
        form.setKey(formKey);
        form.setAppId("demoapp");
        form.setEntityMetadata(entity);
        AttachmentPanelAp panel = new AttachmentPanelAp();
        panel.setId(formKey + "_panel");
        panel.setKey("attachmentpanel");
        // The panel is linked to the count field by the field's id, not by its key.
        panel.setAttachmentCount(count.getId());
        form.addItem(panel);
        EntryAp grid = new EntryAp();
        grid.setId(formKey + "_grid");
        grid.setKey("entrygrid");
        grid.setEntryKey("entryentity");
        form.addItem(grid);
        return form;
    }

    /** form(formKey) plus mobile table "mobtableap" on the entry with attachment column "attachmentmobtablecolumna" bound to field (or none). */
    public static FormMetadata mobileForm(String formKey, String field) {
        FormMetadata form = form(formKey);
        MobTableAp table = new MobTableAp();
        table.setKey("mobtableap");
        table.setEntryKey("entryentity");
        form.addItem(table);
        // Anonymous subclass so that the runtime control this column creates is an
        // AttachmentMobTableColumn.
        MobTableColumnAp column = new MobTableColumnAp() {
            @Override
            protected MobTableColumn createRuntimeControl() {
                return new AttachmentMobTableColumn();
            }
        };
        column.setKey("attachmentmobtablecolumna");
        column.setMobTableKey("mobtableap");
        column.setMobTableField(field);
        form.addItem(column);
        return form;
    }

    public static IFormView open(String formKey) {
        // Each call builds fresh metadata and opens a new bill view.
        return FormHost.openBill(form(formKey));
    }

    public static ClientViewProxy proxy(IFormView view) {
        // Precondition: the view must be a FormView, otherwise the cast throws ClassCastException.
        return ((FormView) view).getClientViewProxy();
    }

    /** Puts the bytes into the temp-file cache as the host's upload action does and returns the temp URL. */
    public static String tempFile(String name, String content) {
        // Passes a time-out of 3600 seconds and returns the URL under which the cache keeps the
        // bytes.
        return CacheFactory.getCommonCacheFactory().getTempFileCache()
                .saveAsUrl(name, content.getBytes(StandardCharsets.UTF_8), 3600);
    }

    /** An attachment map as the client sends it after uploading a file to the temp-file cache. */
    public static Map<String, Object> clientAttachment(String name, String content) {
        Map<String, Object> att = new HashMap<>();
        // A random UUID after the rc-upload- prefix gives every call a distinct uid, which the
        // tests use to find stored rows.
        att.put("uid", "rc-upload-" + UUID.randomUUID());
        att.put("name", name);
        // The size is the UTF-8 byte count as a long, so the content 22 gives 2.
        att.put("size", (long) content.getBytes(StandardCharsets.UTF_8).length);
        att.put("url", tempFile(name, content));
        att.put("status", "success");
        att.put("uploadTime", System.currentTimeMillis());
        return att;
    }

    public static void ensureUser() {
        long userId = RequestContext.get().getCurrUserId();
        // The user is looked up by id. A new bos_user row is saved only when none exists, using
        // the request's user name as number and username, so calls after the first find the row
        // and save nothing.
        if (BusinessDataServiceHelper.loadSingle(userId, "bos_user") == null) {
            DynamicObject user = BusinessDataServiceHelper.newDynamicObject("bos_user");
            user.set("id", userId);
            user.set("number", RequestContext.get().getUserName());
            user.set("username", RequestContext.get().getUserName());
            user.set("name", "Administrator");
            SaveServiceHelper.save(new DynamicObject[]{user});
        }
    }
}
