/*
 * Tests the picture field editor on demo bills whose picture field is "<key>_pic", driving the
 * control through the view and checking the model, page cache, image file service, shown forms and
 * client proxy. Before each test the service registered as "IAttachmentManagerService" is replaced
 * by one that logs every afterDoOperation call into ops. After each test a plain default instance
 * is registered again. JUnit creates a new test instance per method by default, so each test
 * starts with an empty ops list.
 */
package kd.bos.form.field;

import static org.junit.jupiter.api.Assertions.*;

import java.util.*;

import org.junit.jupiter.api.*;

import kd.bos.entity.ThumbnailsParameter;
import kd.bos.fileservice.*;
import kd.bos.form.*;
import kd.bos.form.attachment.util.AttachmentUrlUtil;
import kd.bos.form.control.events.*;
import kd.bos.metadata.entity.commonfield.PictureField;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.mservice.attachment.*;
import kd.bos.mvc.FormHost;
import kd.bos.mvc.form.*;
import kd.bos.service.ServiceFactory;
import kd.bos.service.attachment.DefaultAttachmentManagerService;
import kd.bos.svc.util.ImageUrlUtil;
import kd.bos.testkit.DemoBills;

class PictureEditTest {
    private final List<String> ops = new ArrayList<>();

    @BeforeEach
    void recordOps() {
        ServiceFactory.register("IAttachmentManagerService", new DefaultAttachmentManagerService() {
            @Override
            public void afterDoOperation(List<AttachmentInfo> infos, AttachmentOpType op) {
                // One call covering several files adds one entry per file, each formatted as "<op>
                // <downloadUrl>", which is what the tests compare against.
                infos.forEach(i -> ops.add(op + " " + i.getDownloadUrl()));
            }
        });
    }

    @AfterEach
    void restore() {
        // The registration is global, so without this the recording service would stay registered
        // after this test and keep appending to this test's list.
        ServiceFactory.register("IAttachmentManagerService", new DefaultAttachmentManagerService());
    }

    /**
     * Each tag adds one ThumbnailsParameter to the field metadata before FormHost.openBill builds
     * the runtime view, so the thumbnail set has to be complete before the bill opens.
     */
    private static IFormView open(String key, String... tags) {
        FormMetadata form = DemoBills.form(key);
        PictureField pic = (PictureField) form.getEntityMetadata().getItemById(key + "_pic");
        for (String tag : tags) {
            ThumbnailsParameter p = new ThumbnailsParameter();
            p.setThumbnailsTag(tag);
            pic.getThumbnailsParam().add(p);
        }
        return FormHost.openBill(form);
    }

    /**
     * Asks the control for the value it would send to the client for the current data entity; this
     * value is encrypted, which is why callers run it through AttachmentUrlUtil.decryptPath.
     */
    private static Object bound(IFormView view) {
        return ((PictureEdit) view.getControl("pic")).getBindingValue(new BindingContext(view.getModel().getDataEntity()));
    }

    @Test
    void bindsValueToPermissionEntityAndTracksUploadingUids() {
        IFormView view = open("pe_bind");
        PictureEdit edit = view.getControl("pic");
        view.getModel().setValue("pic", "/t/pe/a.png");
        // The bound URL carries "&entityNum=" for permission checks; it defaults to the bill key
        // and is replaced by the "pictureCheckPermissionEntityNumber" custom parameter, read each
        // time the value is bound.
        assertEquals("/t/pe/a.png&entityNum=pe_bind", AttachmentUrlUtil.decryptPath((String) bound(view)));
        view.getFormShowParameter().setCustomParam("pictureCheckPermissionEntityNumber", "bos_user");
        assertEquals("/t/pe/a.png&entityNum=bos_user", AttachmentUrlUtil.decryptPath((String) bound(view)));

        // beforeUpload stores the pending uids as a JSON array under this page-scoped key, and
        // each uploadResult drops the uid it reports. After the last uid is removed the entry
        // itself is gone (null), not left as "[]".
        String key = "UploadingImg:" + view.getPageId();
        edit.beforeUpload(List.of(Map.of("uid", "u1"), Map.of("uid", "u2")));
        assertEquals("[\"u1\",\"u2\"]", view.getPageCache().get(key));
        edit.uploadResult(List.of(Map.of("uid", "u1")));
        assertEquals("[\"u2\"]", view.getPageCache().get(key));
        edit.uploadResult(List.of(Map.of("uid", "u2")));
        assertNull(view.getPageCache().get(key));
    }

    @Test
    void postBackReportsStoredImageAndRemoveDeletesNewOrQueuesSaved() {
        IFormView view = open("pe_rm");
        PictureEdit edit = view.getControl("pic");
        FileService files = FileServiceFactory.getImageFileService();
        String a = "/t/pe_rm/a.png", b = "/t/pe_rm/b.png";
        files.upload(a, new byte[]{1});
        files.upload(b, new byte[]{2});
        // Posting back a path the file service does not hold changes nothing, so only the postBack
        // for a sets the value and logs "Upload", which leaves exactly one entry.
        edit.postBack("/t/pe_rm/none.png", -1, -1);
        edit.postBack(a, -1, -1);
        assertEquals(a, view.getModel().getValue("pic"));
        assertEquals(List.of("Upload " + a), ops);

        // The url given to remove is the encrypted bound value, not the raw path. Because a was
        // posted back but never saved, its file is deleted at once.
        edit.remove(new HashMap<>(Map.of("url", bound(view))));
        assertFalse(files.exists(a));
        assertEquals("Remove " + a, ops.get(1));

        // Once the bill is saved, removing b only queues it: the file survives until the next save
        // deletes it and logs the third entry.
        FormHost.save(view);
        edit.remove(new HashMap<>(Map.of("url", b)));
        assertTrue(files.exists(b));
        FormHost.save(view);
        assertFalse(files.exists(b));
        assertEquals("Remove " + b, ops.get(2));
    }

    @Test
    void thumbnailsShowPicClickAndClientCalls() {
        IFormView view = open("pe_thumb", "s", "m");
        PictureEdit edit = view.getControl("pic");
        // With tags "s" and "m", a value ending in "_thumbnails_s.png" maps back to the original
        // "/t/p/a.png" and to one sibling URL per tag.
        view.getModel().setValue("pic", "/t/p/a_thumbnails_s.png");
        assertEquals("/t/p/a.png", edit.getOriginalPictrue());
        assertEquals(Map.of("s", "/t/p/a_thumbnails_s.png", "m", "/t/p/a_thumbnails_m.png"), edit.getThumbnailsURLs());

        // showPic opens "ide_showPic" as a modal and passes the current value, here the thumbnail
        // path rather than the original, as "value".
        edit.showPic();
        FormShowParameter shown = ((FormView) view).getShownForms().get(0);
        assertEquals("ide_showPic", shown.getFormId());
        assertEquals("/t/p/a_thumbnails_s.png", shown.getCustomParam("value"));
        assertEquals(ShowType.Modal, shown.getOpenStyle().getShowType());

        List<String> clicks = new ArrayList<>();
        edit.addClickListener(new ClickListener() {
            public void beforeClick(BeforeClickEvent e) {
                clicks.add("before");
                // Cancellation depends on the list size. On the first click the list is ["before"]
                // (size 1), so the click goes ahead. On the second it already has 3 entries, so
                // the click is cancelled and click() is not called.
                e.setCancel(clicks.size() > 1);
            }

            public void click(ClickEvent e) {
                clicks.add("click");
            }
        });
        edit.click();
        edit.click();
        assertEquals(List.of("before", "click", "before"), clicks);

        // getWaterMarkInfos sends the options collected from the listener to the client as
        // setWaterMarkInfos. getImagePreviewUrl sends the result of ImageUrlUtil.getImageFreeUrl
        // as imageFreeUrl. The proxy records both by control key and method, and [0] is the first
        // argument.
        edit.addWaterMarkListener(e -> e.addDataOption("user", "u1"));
        edit.getWaterMarkInfos();
        edit.getImagePreviewUrl(List.of("http://h/a.png"));
        ClientViewProxy proxy = DemoBills.proxy(view);
        assertEquals(Map.of("user", "u1"), proxy.getInvocations("pic", "setWaterMarkInfos").get(0)[0]);
        assertEquals(ImageUrlUtil.getImageFreeUrl(List.of("http://h/a.png")), proxy.getInvocations("pic", "imageFreeUrl").get(0)[0]);
    }
}
