/*
 * Plays the host: sets the request context and a user, declares a demo bill in designer terms and
 * opens it through the host stand-in, puts the files named on the command line into the
 * temporary-file cache and hands them to the attachment panel as the client does, saves the bill,
 * binds the panel, and prints what the client was sent and where the files were stored.
 */
package kd.bos.demo;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import kd.bos.cache.CacheFactory;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.BindingContext;
import kd.bos.form.IFormView;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.commonfield.AttachmentCountField;
import kd.bos.metadata.entity.commonfield.AttachmentField;
import kd.bos.metadata.entity.commonfield.IconField;
import kd.bos.metadata.entity.commonfield.PictureField;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.metadata.form.control.AttachmentPanelAp;
import kd.bos.mvc.FormHost;
import kd.bos.mvc.form.ClientViewProxy;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class AttachmentDemoHost {

    /**
     * Each argument is a file path. I/O errors from reading a file are not caught, so they end the
     * run.
     */
    public static void main(String[] args) throws Exception {
        // The id is set as the text "1001" and looked up below as 1001L, so both refer to the same
        // user.
        RequestContext.get().setUserId("1001");
        RequestContext.get().setUserName("demo");
        // The user row is saved only when it is missing, so repeated runs do not try to insert id
        // 1001 again.
        if (BusinessDataServiceHelper.loadSingle(1001L, "bos_user") == null) {
            DynamicObject user = BusinessDataServiceHelper.newDynamicObject("bos_user");
            user.set("id", 1001L);
            user.set("name", "Demo User");
            SaveServiceHelper.save(new DynamicObject[]{user});
        }

        EntityMetadata entity = new EntityMetadata();
        entity.setKey("demo_bill");
        // The panel is linked to this field by its id "demo_count", while the model value is read
        // later by its key "attcount".
        AttachmentCountField count = new AttachmentCountField();
        count.setId("demo_count");
        count.setKey("attcount");
        entity.addItem(count);
        AttachmentField field = new AttachmentField();
        field.setKey("attfield");
        // The attachment field's rows go to their own table, tk_demo_attfield.
        field.setTableName("tk_demo_attfield");
        entity.addItem(field);
        PictureField picture = new PictureField();
        picture.setKey("pic");
        entity.addItem(picture);
        IconField icon = new IconField();
        icon.setKey("icon");
        entity.addItem(icon);
        FormMetadata form = new FormMetadata();
        form.setKey("demo_bill");
        form.setAppId("demoapp");
        form.setEntityMetadata(entity);
        AttachmentPanelAp panelAp = new AttachmentPanelAp();
        panelAp.setKey("attachmentpanel");
        panelAp.setAttachmentCount(count.getId());
        form.addItem(panelAp);
        // The panel is fetched by the same key "attachmentpanel" that panelAp was given.
        IFormView view = FormHost.openBill(form);
        AttachmentPanel panel = view.getControl("attachmentpanel");

        List<Map<String, Object>> attachments = new ArrayList<>();
        // An argument that is not a regular file is reported and skipped, and the remaining files
        // are still handled.
        for (String name : args) {
            Path file = Paths.get(name);
            if (!Files.isRegularFile(file)) {
                System.out.println("missing file: " + name);
                continue;
            }
            byte[] bytes = Files.readAllBytes(file);
            Map<String, Object> attachment = new HashMap<>();
            // Each upload gets its own uid, built from a random UUID behind the prefix.
            attachment.put("uid", "rc-upload-" + UUID.randomUUID());
            attachment.put("name", file.getFileName().toString());
            // The length is cast so the map holds a Long, not an Integer.
            attachment.put("size", (long) bytes.length);
            // The panel receives the url returned by the temporary-file cache in place of the file
            // bytes, the same kind of entry the client posts.
            attachment.put("url", CacheFactory.getCommonCacheFactory().getTempFileCache()
                    .saveAsUrl(file.getFileName().toString(), bytes, 3600));
            attachment.put("status", "success");
            attachments.add(attachment);
        }
        // With no readable files, none of the three upload calls is made.
        if (!attachments.isEmpty()) {
            // The calls run in the order beforeUpload, upload, uploadResult, the same list being
            // passed to each.
            panel.beforeUpload(attachments);
            panel.upload(attachments);
            panel.uploadResult(attachments);
        }
        // The bill is saved before bindData, so the data entity has the primary key that the query
        // below filters on.
        FormHost.save(view);
        panel.bindData(new BindingContext(view.getModel().getDataEntity()));

        // The cast assumes openBill returned a FormView; any other IFormView throws
        // ClassCastException here.
        ClientViewProxy proxy = ((FormView) view).getClientViewProxy();
        System.out.println("Sent to the client:");
        for (ClientViewProxy.ClientCall call : proxy.getCalls()) {
            System.out.println("  " + call);
        }
        System.out.println("Attachment count field: " + view.getModel().getValue("attcount"));
        System.out.println("Stored files (under " + FileServiceFactory.getAttachmentFileService().getRoot() + "):");
        Object pk = view.getModel().getDataEntity().getPkValue();
        // finterid is compared with the primary key turned into text, so only rows of this bill
        // are listed.
        for (DynamicObject row : BusinessDataServiceHelper.load("bos_attachment", "fattachmentname,ffileid",
                new QFilter[]{new QFilter("finterid", "=", String.valueOf(pk))})) {
            System.out.println("  " + row.getString("fattachmentname") + " -> " + row.getString("ffileid"));
        }
    }
}
