/*
 * Mobile upload of attachments: the system switch that allows it, the "upload from phone" button
 * on a control and the QR-code page that a phone scans to upload into this page.
 */
package kd.bos.attachment.util;

import java.util.Collections;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.param.CustomParam;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.AttachBtnOption;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;

public class AttachmentCommonUtils {

    /** Custom system parameter that allows uploading from a phone. */
    private static final String ALLOW_MOB_UPLOAD = "allowMobUpload";
    /** Form that shows the QR code of the mobile upload. */
    private static final String QR_FORM_ID = "bos_attachment_mobupload_qr";

    /** Reads the global switch; false when it is not set. Needs no form context. */
    public static boolean isAllowMobUpload() {
        Map<String, String> params = SystemParamServiceHelper.loadCustomParameterFromCache(new CustomParam());
        return params != null && Boolean.parseBoolean(params.get(ALLOW_MOB_UPLOAD));
    }

    /** Asks the client to show the "upload from phone" button on the control. */
    public static void addAttOuterOprBtn(IClientViewProxy proxy, String controlKey) {
        AttachBtnOption button = new AttachBtnOption("mobupload",
                ResManager.loadKDString("手机上传", "AttachmentCommonUtils_0", "bos-svc-metadata"));
        proxy.invokeControlMethod(controlKey, "addAttOuterOprBtn", Collections.singletonList(button));
    }

    /** Opens the QR-code page for uploading into this page from a phone. */
    public static void showQRPage(IFormView view) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(QR_FORM_ID);
        parameter.setCustomParam("pageId", view.getPageId());
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        view.showForm(parameter);
    }
}
