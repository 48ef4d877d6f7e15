/*
 * Tests how AttachmentPersistenceUtil builds storage paths and resolves mock upload ids. Stored
 * paths start with the tenant and account from RequestContext and the current yyyyMM month, and
 * PREFIX rebuilds that start for the assertions. dealMockUrl is checked end to end. A file is
 * uploaded and registered as unusable, and its path is cached under a mock id. The call must then
 * return the path and mark the row usable with the file's digest.
 */
package kd.bos.servicehelper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.UUID;

import org.apache.commons.codec.digest.DigestUtils;
import org.junit.jupiter.api.Test;

import kd.bos.attachment.manage.AttachInfo;
import kd.bos.attachment.manage.AttachManageService;
import kd.bos.attachment.manage.AttachStatus;
import kd.bos.cache.CacheFactory;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.attachment.AttachmentFieldSaveDto;
import kd.bos.svc.thread.SvcThreadPools;

class AttachmentPersistenceUtilTest {
    /**
     * The month segment is formatted from the current date when the class loads, matching the
     * prefix the path builders are expected to use.
     */
    private static final String PREFIX = "/" + RequestContext.get().getTenantId() + "/" + RequestContext.get().getAccountId()
            + "/" + new SimpleDateFormat("yyyyMM").format(new Date()) + "/";

    @Test
    void attachmentPathHasSegmentsDefaultsAndCleanNames() {
        // Each segment is cleaned. In the pk 12+3/4 the + and / are dropped, giving 1234. In the
        // file name, %, = and + each become _, so a%b=c+d.txt ends as a_b_c_d.txt.
        String path = AttachmentPersistenceUtil.getAttachmentPath("app", "form", "panel", "12+3/4", "a%b=c+d.txt");
        assertTrue(path.startsWith(PREFIX + "app/form/panel/1234/"), path);
        assertTrue(path.endsWith("/a_b_c_d.txt"), path);

        // Blank or null app, form, key and pk each fall back to a default segment name; a single
        // space counts as blank.
        String defaults = AttachmentPersistenceUtil.getAttachmentPath(" ", null, "", null, "x.txt");
        assertTrue(defaults.startsWith(PREFIX + "defaultAppid/defaultFormId/defaultKey/defaultPkId/"), defaults);
        // A blank file name throws KDBizException instead of producing a path.
        assertThrows(KDBizException.class, () -> AttachmentPersistenceUtil.getAttachmentPath("a", "f", "k", 1L, " "));
    }

    @Test
    void attachmentFieldPathUsesTheAttachmentPk() {
        AttachmentFieldSaveDto dto = new AttachmentFieldSaveDto();
        dto.setFormId("bill");
        dto.setBillPk(7L);
        dto.setAttPk(99L);
        dto.setFileName("f.doc");
        // Expected layout: prefix, default app, form bill, bill pk 7, default attachment key,
        // attachment pk 99, then the file name.
        assertEquals(PREFIX + "defaultAppid/bill/7/defaultAttKey/99/f.doc", AttachmentPersistenceUtil.generateAttachmentFieldPath(dto));
        dto.setFileName("");
        assertThrows(KDBizException.class, () -> AttachmentPersistenceUtil.generateAttachmentFieldPath(dto));
    }

    @Test
    void dealMockUrlMakesTheCachedFileUsableAndStoresItsDigest() throws Exception {
        FileService files = FileServiceFactory.getAttachmentFileService();
        byte[] bytes = "mock upload".getBytes(StandardCharsets.UTF_8);
        String path = PREFIX + "app/form/key/1/" + UUID.randomUUID() + "/m.txt";
        files.upload(path, bytes);
        AttachInfo info = new AttachInfo();
        info.setName("m.txt");
        info.setPath(path);
        // Registered as unusable first, so the test can see dealMockUrl switch the row to usable.
        info.setStatus(String.valueOf(AttachStatus.UNUSABLE.getCode()));
        new AttachManageService().saveAttach(info);
        String mockId = "mock-" + UUID.randomUUID();
        // Maps the mock id to the stored path in the empty-named region for 60 seconds; this is
        // the entry dealMockUrl is expected to look up.
        CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("", null).put(mockId, path, 60);

        assertEquals(path, AttachmentPersistenceUtil.dealMockUrl(files, mockId));
        // The status and digest update is expected to run on a service thread pool, so the test
        // waits for the pools to go idle before reading the row.
        SvcThreadPools.awaitIdle();
        DynamicObject row = BusinessDataServiceHelper.loadSingle("bos_svc_attachment", new QFilter("path", "=", path).toArray());
        assertEquals(String.valueOf(AttachStatus.USABLE.getCode()), row.getString("enable"));
        // identify must hold the MD5 hex digest of the uploaded bytes.
        assertEquals(DigestUtils.md5Hex(bytes), row.getString("identify"));

        // An id that is absent from the cache raises KDException.
        assertThrows(KDException.class, () -> AttachmentPersistenceUtil.dealMockUrl(files, "no-such-id"));
    }
}
