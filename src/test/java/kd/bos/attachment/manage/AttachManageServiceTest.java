/*
 * Checks AttachManageService against real storage: saving attachment info, resolving paths by
 * number, through the legacy mapping table or not at all, computing and keeping the file digest,
 * removing rows and counting references. Every test builds its paths from a random UUID, so runs
 * never share rows or files and need no cleanup. The service instance holds no state that the
 * tests rely on. Rows are read back from bos_svc_attachment to check what was actually stored, not
 * only what the service returned.
 */
package kd.bos.attachment.manage;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import org.apache.commons.codec.digest.DigestUtils;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

class AttachManageServiceTest {
    private final AttachManageService service = new AttachManageService();

    /**
     * Size is fixed at 3 and ext and identify are left unset, so any values the tests later see
     * for them were filled in by the service.
     */
    private static AttachInfo info(String name, String path) {
        AttachInfo info = new AttachInfo();
        info.setName(name);
        info.setPath(path);
        info.setSize(3);
        return info;
    }

    /**
     * Returns null when no row has that number, which the mapping test relies on before the first
     * lookup.
     */
    private static DynamicObject row(String number) {
        return BusinessDataServiceHelper.loadSingle("bos_svc_attachment", new QFilter("number", "=", number).toArray());
    }

    @Test
    void saveAttachWritesGeneratedIdentityBackAndStoresDefaults() {
        // The first name carries its extension and the second has none, so the first checks that
        // ext is derived from the name and the second checks that an explicit ext is kept.
        AttachInfo one = info("report.pdf", "/t/a/" + UUID.randomUUID() + "/report.pdf");
        AttachInfo two = info("noext", "/t/a/" + UUID.randomUUID() + "/noext");
        two.setExt("bin");
        List<String> numbers = service.saveAttach(Arrays.asList(one, two));

        // The number is the id in hex, so an id of 255 gives the number "ff"; saveAttach writes
        // both back into the passed objects.
        assertEquals(Long.toHexString(one.getId()), one.getNumber());
        assertEquals(Arrays.asList(one.getNumber(), two.getNumber()), numbers);
        assertEquals("pdf", one.getExt());
        DynamicObject stored = row(one.getNumber());
        assertEquals(RequestContext.get().getCurrUserId(), stored.getLong("creator_id"));
        assertEquals(RequestContext.get().getOrgId(), stored.getLong("org"));
        assertEquals(1, stored.getInt("refcount"));
        assertEquals("bin", row(two.getNumber()).getString("ext"));
        // getAttachInfo resolves either a number or a path to the same row.
        assertEquals(one.getPath(), service.getAttachInfo(one.getNumber()).getPath());
        assertEquals(one.getNumber(), service.getAttachInfo(one.getPath()).getNumber());
    }

    @Test
    void getAttachPathResolvesNumbersMappingsAndUnknowns() {
        AttachInfo saved = info("a.txt", "/t/a/" + UUID.randomUUID() + "/a.txt");
        service.saveAttach(saved);
        assertEquals(saved.getPath(), service.getAttachPath(saved.getNumber()));

        String fileId = "map" + UUID.randomUUID().toString().replace("-", "");
        String mapped = "/legacy/" + fileId + "/old.doc";
        // The mapping row goes straight into the table, with no attachment row yet; the first
        // getAttachPath creates that row (null before, present after), and the second call reads
        // it back.
        DB.execute(DBRoute.base, "insert into t_bas_filepathmapping (ffileid, fpath) values (?, ?)", new Object[]{fileId, mapped});
        assertNull(row(fileId));
        assertEquals(mapped, service.getAttachPath(fileId));
        assertEquals(mapped, row(fileId).getString("path"));
        assertEquals(mapped, service.getAttachPath(fileId));

        // An unknown key comes back unchanged rather than as null.
        assertEquals("nowhere-number", service.getAttachPath("nowhere-number"));
    }

    @Test
    void queryIdentifyWithSaveComputesTheDigestOnce() {
        byte[] bytes = "digest me".getBytes(StandardCharsets.UTF_8);
        String path = "/t/a/" + UUID.randomUUID() + "/d.txt";
        // The file has to exist in storage before the first query, because the digest is computed
        // from its bytes.
        FileServiceFactory.getAttachmentFileService().upload(path, bytes);

        String md5 = service.queryIdentifyWithSave(info("d.txt", null), path);
        assertEquals(DigestUtils.md5Hex(bytes), md5);
        DynamicObject stored = BusinessDataServiceHelper.loadSingle("bos_svc_attachment", new QFilter("path", "=", path).toArray());
        assertEquals(md5, stored.getString("identify"));
        // Once the file is deleted the same digest still returns, so the second call reads the
        // identify saved on the row and does not hash the file again.
        FileServiceFactory.getAttachmentFileService().delete(path);
        assertEquals(md5, service.queryIdentifyWithSave(info("d.txt", null), path));

        // With neither a row nor a file, the result is null.
        assertNull(service.queryIdentifyWithSave(info("gone.txt", null), "/t/a/" + UUID.randomUUID() + "/gone.txt"));
    }

    @Test
    void removeAttachDeletesTheRowAndReportsIt() {
        AttachInfo saved = info("r.txt", "/t/a/" + UUID.randomUUID() + "/r.txt");
        saved.setIdentify(DigestUtils.md5Hex("r"));
        service.saveAttach(saved);
        AttachIdentify before = service.getAttachIdentify(saved.getPath());
        assertEquals(saved.getId(), before.getAttachInfo().getId());
        assertEquals(1, before.getCount());

        AttachIdentify removed = service.removeAttach(saved.getNumber());
        assertEquals(saved.getPath(), removed.getPath());
        assertNull(row(saved.getNumber()));
        // After removal an AttachIdentify is still returned, but it holds no attachment info.
        assertNull(service.getAttachIdentify(saved.getPath()).getAttachInfo());
        service.deleteAttachInfo(null);
    }

    @Test
    void handleRefCountCountsUpAndNeverBelowOne() {
        AttachInfo saved = info("c.txt", "/t/a/" + UUID.randomUUID() + "/c.txt");
        service.saveAttach(saved);
        // Each call returns the count as it was before the change: 1 becomes 2, 2 becomes 3, then
        // decrementing returns 3 and stores 2.
        assertEquals(1, service.handleRefCount(saved.getPath(), true));
        assertEquals(2, service.handleRefCount(saved.getPath(), true));
        assertEquals(3, service.handleRefCount(saved.getPath(), false));
        assertEquals(2, row(saved.getNumber()).getInt("refcount"));
        // The count drops from 2 to 1 here; the next decrement returns 1 and leaves it at 1, so it
        // never goes below one.
        service.handleRefCount(saved.getPath(), false);
        assertEquals(1, service.handleRefCount(saved.getPath(), false));
        assertEquals(1, row(saved.getNumber()).getInt("refcount"));
        // An unknown path also reports 1.
        assertEquals(1, service.handleRefCount("/t/a/unknown/file.txt", true));
    }
}
