/*
 * Close-callback handler of the encrypt-confirm form opened before an attachment panel download.
 * With the password the form returns, it puts the chosen attachment ("encryptDownload", by uid) or
 * all attachments ("encryptDownloadAll") of the control into a password-protected zip, keeps the
 * zip in the temporary-file cache and sends its url to the control's "encryptDownload" method.
 * Closing the form without return data downloads nothing.
 */
package kd.bos.form.control;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.attachment.util.BillFileMappingWriter;
import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.servicehelper.AttachmentServiceHelper;
import net.lingala.zip4j.io.outputstream.ZipOutputStream;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.model.enums.EncryptionMethod;

public class AttachmentPanelEncrypt {

    private static final int ZIP_TIMEOUT_SECONDS = 7200;

    @SuppressWarnings("unchecked")
    public void closedCallBack(ClosedCallBackEvent e) {
        if (!(e.getReturnData() instanceof Map)) {
            return;
        }
        Map<String, Object> data = (Map<String, Object>) e.getReturnData();
        String password = (String) data.get("password");
        String methodKey = (String) data.get("methodKey");
        if (StringUtils.isBlank(password) || StringUtils.isBlank(methodKey)) {
            return;
        }
        IFormView view = (IFormView) e.getSource();
        boolean all = "encryptDownloadAll".equals(e.getActionId());
        String uid = String.valueOf(data.get("uid"));
        List<Map<String, Object>> files = new ArrayList<>();
        for (Map<String, Object> att : getAttachments(view, methodKey)) {
            if (all || uid.equals(String.valueOf(att.get("uid")))) {
                files.add(att);
            }
        }
        if (files.isEmpty()) {
            return;
        }
        String zipName = (all ? methodKey : String.valueOf(files.get(0).get("name"))) + ".zip";
        String url = CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(zipName,
                zip(files, password), ZIP_TIMEOUT_SECONDS);
        view.getService(IClientViewProxy.class).invokeControlMethod(methodKey, "encryptDownload", url);
    }

    /** The attachment maps (uid, name, url) of the control named methodKey. */
    protected List<Map<String, Object>> getAttachments(IFormView view, String methodKey) {
        AttachmentPanel panel = view.getControl(methodKey);
        return panel.getAttachmentData();
    }

    private static byte[] zip(List<Map<String, Object>> files, String password) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes, password.toCharArray())) {
            for (Map<String, Object> file : files) {
                ZipParameters parameters = new ZipParameters();
                parameters.setEncryptFiles(true);
                parameters.setEncryptionMethod(EncryptionMethod.AES);
                parameters.setFileNameInZip(String.valueOf(file.get("name")));
                zip.putNextEntry(parameters);
                try (InputStream in = open(String.valueOf(file.get("url")))) {
                    in.transferTo(zip);
                }
                zip.closeEntry();
            }
        } catch (IOException ex) {
            throw new KDException(BosErrorCode.bOS, ex.getMessage());
        }
        return bytes.toByteArray();
    }

    /** The stored bytes: from the temporary-file cache, or from the attachment file service by path. */
    private static InputStream open(String url) {
        if (url.contains(AttachmentServiceHelper.TEMP_URL)) {
            return CacheFactory.getCommonCacheFactory().getTempFileCache().getInputStream(url);
        }
        return FileServiceFactory.getAttachmentFileService().getInputStream(BillFileMappingWriter.filePath(url));
    }
}
