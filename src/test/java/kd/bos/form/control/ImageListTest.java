/*
 * Tests the server-side handlers of ImageList on demo bills opened through the test kit. The open
 * helper adds the control to the form view, attaches an upload listener and registers an
 * attachment manager service. Both the listener and the service append to the shared seen list, so
 * each test asserts one ordered trace of callbacks. The tests cover upload tracking in the page
 * cache, file-mapping rows and temp-file check entries, removal on a new bill versus a saved one,
 * reordering, image URLs, watermark options and preview URLs. restore registers the default
 * manager service again after each test.
 */
package kd.bos.form.control;

import static org.junit.jupiter.api.Assertions.*;

import java.util.*;

import org.junit.jupiter.api.*;

import kd.bos.cache.*;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.fileservice.*;
import kd.bos.form.IFormView;
import kd.bos.form.control.events.*;
import kd.bos.mservice.attachment.*;
import kd.bos.mvc.FormHost;
import kd.bos.mvc.form.*;
import kd.bos.orm.query.QFilter;
import kd.bos.service.ServiceFactory;
import kd.bos.service.attachment.DefaultAttachmentManagerService;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.svc.util.ImageUrlUtil;
import kd.bos.testkit.DemoBills;
import kd.bos.url.UrlService;

class ImageListTest {
    /**
     * Holds each listener and manager-service callback as a short string in call order; tests
     * compare the whole list, so the order of the strings matters as well as their content.
     */
    private final List<String> seen = new ArrayList<>();
    /**
     * Set by open; tests read the page id, page cache and client proxy through it.
     */
    private IFormView view;

    @AfterEach
    void restore() {
        // A ServiceFactory registration is global and outlives the test, so the recording service
        // set in open would otherwise stay in place for later tests.
        ServiceFactory.register("IAttachmentManagerService", new DefaultAttachmentManagerService());
    }

    /**
     * The control is added to the view before listeners are attached, and the recording manager
     * service is registered last, after the bill is open.
     */
    private ImageList open(String key) {
        view = DemoBills.open(key);
        ImageList list = new ImageList();
        list.setKey("imagelist");
        ((FormView) view).addControl(list);
        list.addUploadListener(new UploadListener() {
            public void upload(UploadEvent e) {
                // Arrays.toString renders the event's URL and name arrays, e.g. "upload
                // [url][a.png]", which the assertions match exactly.
                seen.add("upload " + Arrays.toString((Object[]) e.getUrls()) + Arrays.toString((Object[]) e.getNames()));
            }

            public void remove(UploadEvent e) {
                seen.add("remove " + Arrays.toString((Object[]) e.getUrls()) + Arrays.toString((Object[]) e.getIndexes()));
            }

            public void afterReOrder(UploadEvent e) {
                seen.add("move " + e.getStartIndex() + ">" + e.getDestinationIndex());
            }
        });
        // Keeps the default service behaviour and only logs each attachment as the operation type
        // followed by its download URL, e.g. "Upload " + url.
        ServiceFactory.register("IAttachmentManagerService", new DefaultAttachmentManagerService() {
            @Override
            public void afterDoOperation(List<AttachmentInfo> infos, AttachmentOpType op) {
                infos.forEach(i -> seen.add(op + " " + i.getDownloadUrl()));
            }
        });
        return list;
    }

    /**
     * Finds the bos_billfilemapping row whose path equals the given value; tests expect null when
     * no such row exists.
     */
    private static DynamicObject mapping(String path) {
        return BusinessDataServiceHelper.loadSingle("bos_billfilemapping", new QFilter("path", "=", path).toArray());
    }

    /**
     * Copied into a HashMap so the image map is mutable, unlike the map Map.of returns.
     */
    private static Map<String, Object> image(String uid, String url, String name) {
        return new HashMap<>(Map.of("uid", uid, "url", url, "name", name));
    }

    @Test
    void uploadTracksUidsWritesMappingAndPermissionAndTellsListeners() {
        ImageList list = open("il_up");
        list.addBeforeUploadListener(e -> seen.add("before " + e.getSourceImages().size()));
        String temp = DemoBills.tempFile("a.png", "img");
        String stored = "/t/il_up/b.png";
        String url = UrlService.getAttachmentDownloadUrl(stored);
        // Page-cache key under which the uids of images still being uploaded are kept as a JSON
        // array.
        String key = "ImageList_UploadingImg:" + view.getPageId();
        // beforeUpload stores both uids; each upload then drops its own uid: ["u1","u2"], then
        // ["u2"], and after the last upload the key is absent.
        list.beforeUpload(List.of(image("u1", temp, "a.png"), image("u2", url, "b.png")));
        assertEquals("[\"u1\",\"u2\"]", view.getPageCache().get(key));
        list.upload(List.of(image("u1", temp, "a.png")));
        assertEquals("[\"u2\"]", view.getPageCache().get(key));
        list.upload(List.of(image("u2", url, "b.png")));
        assertNull(view.getPageCache().get(key));

        // The before-listener fires once with 2 source images; for each upload, the
        // manager-service callback is logged before the upload listener.
        assertEquals(List.of("before 2", "Upload " + temp, "upload [" + temp + "][a.png]", "Upload " + url,
                "upload [" + url + "][b.png]"), seen);
        // Mappings are written for the temp-file URL and for the stored path, carrying the entity
        // number, field key and field type "image".
        assertEquals("il_up", mapping(temp).getString("entitynum"));
        assertEquals("imagelist", mapping(stored).getString("fieldkey"));
        assertEquals("image", mapping(stored).getString("fieldtype"));
        // The temp-file check entry is keyed by the temp URL's id parameter and must mention the
        // bill's entity number.
        String check = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("", new DistributeCacheHAPolicy(true, true))
                .get("TempFileCheckId:" + UrlUtil.getParam(temp, "id"));
        assertTrue(check.contains("il_up"), check);
    }

    @Test
    void removeDeletesOnNewBillAndQueuesOnSavedBill() {
        ImageList list = open("il_rm");
        FileService files = FileServiceFactory.getImageFileService();
        String a = "/t/il_rm/a.png", b = "/t/il_rm/b.png";
        files.upload(a, new byte[]{1});
        files.upload(b, new byte[]{2});
        String urlA = UrlService.getAttachmentDownloadUrl(a);
        list.upload(List.of(image("u1", urlA, "a.png")));
        assertNotNull(mapping(a));

        // On a bill not yet saved, remove deletes the file and its mapping at once and notifies
        // the listener with the URL and index.
        list.remove(List.of(new HashMap<>(Map.of("url", urlA, "index", 0))));
        assertFalse(files.exists(a));
        assertNull(mapping(a));
        assertEquals("remove [" + urlA + "][0]", seen.get(seen.size() - 1));

        // After a save, removing b only queues it: the file survives until the next save, where
        // the manager service logs "Remove " + b. Here b is passed as a plain path, not a download
        // URL.
        FormHost.save(view);
        list.remove(List.of(new HashMap<>(Map.of("url", b, "index", 1))));
        assertTrue(files.exists(b));
        FormHost.save(view);
        assertFalse(files.exists(b));
        assertTrue(seen.contains("Remove " + b));
    }

    @Test
    void reorderImageUrlsWatermarkAndPreview() {
        ImageList list = open("il_ui");
        // afterReOrder reads startIndex and destinationIndex from the map and passes them to the
        // listener.
        list.afterReOrder(Map.of("startIndex", 0, "destinationIndex", 2));
        assertEquals(List.of("move 0>2"), seen);

        String[] urls = {"http://h/a.png"};
        list.setImageUrls(urls);
        list.addWaterMarkListener(e -> e.addDataOption("user", "u1"));
        // Fires the watermark listener and sends the collected data options to the client as
        // setWaterMarkInfos.
        list.getWaterMarkInfos();
        list.getImagePreviewUrl(List.of(urls));
        ClientViewProxy proxy = DemoBills.proxy(view);
        // The client-side "v" property of the control holds the URLs given to setImageUrls.
        assertArrayEquals(urls, (Object[]) proxy.getFieldProperty("imagelist", "v"));
        assertEquals(Map.of("user", "u1"), proxy.getInvocations("imagelist", "setWaterMarkInfos").get(0)[0]);
        assertEquals(ImageUrlUtil.getImageFreeUrl(List.of(urls)), proxy.getInvocations("imagelist", "imageFreeUrl").get(0)[0]);
    }
}
