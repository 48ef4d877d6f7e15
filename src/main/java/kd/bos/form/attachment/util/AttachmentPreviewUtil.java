/*
 * Helpers for the read-only document preview mode. They tag download URLs with the bill id and a
 * fromOnlyOffice flag, detect that flag on incoming requests, and rebase URLs onto a configured
 * proxy address. setOnlyOfficeDownloadUrl chains these steps: it makes sure the URL carries an
 * auth parameter, adds the tags, then rewrites the host.
 */
package kd.bos.form.attachment.util;

import java.net.URL;

import javax.servlet.http.HttpServletRequest;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 附件预览工具类
 */
public class AttachmentPreviewUtil {
    private static final Log log = LogFactory.getLog(AttachmentPreviewUtil.class);


    /**
     * 是否启用只读预览方式
     * */
    public static boolean isOnlyOfficePreView(){
        return "3".equals(ParamUtil.getPreviewType());
    }

    /**
     * onlyoffice 塞入的点击下载URL需要加入单据名，onlyoffice 只读预览需要用到
     * */
    public static String addFileIdParam(String url, String formId){
        // A blank form id leaves the URL untouched. Otherwise the parameters are appended with
        // '&', so the URL must already contain a query string.
        if (StringUtils.isBlank(formId))
            return url;
        return url + "&fId=" +formId + "&fromOnlyOffice=1";
    }

    /**
     * 判断是否从只读预览下载
     * */
    public static boolean fromOnlyOfficeDownLoad(HttpServletRequest request){
        boolean isOnlyOffice = false;
        String isFromOnlyOffice = request.getParameter("fromOnlyOffice");
        // Only the exact value "1" counts; an absent parameter is null and yields false.
        if (StringUtils.equals(isFromOnlyOffice,"1"))
            isOnlyOffice = true;
        return isOnlyOffice;
    }

    /**
     * 构建只读预览所需要的URL 加入单据标识参数： fId  ,URL需要具备临时授权码kd_auth_code
     * */
    public static String setOnlyOfficeDownloadUrl(String url, String entityNumber){
        // 需要重置点击下载的URL
        String onlyOfficeDownloadUrl = url;
        // Secure guest parameters are appended only when neither auth marker is present, so a URL
        // that already carries one is not signed again.
        if (!url.contains("&kd_auth_code=") && !url.contains("&kdedcba=")){
            onlyOfficeDownloadUrl = addFileIdParam(AttachmentUrlUtil.appendFileUrlSecureGuestParam(url),entityNumber);
        }else {
            onlyOfficeDownloadUrl = addFileIdParam(onlyOfficeDownloadUrl,entityNumber);
        }
        return getReplaceUrl(onlyOfficeDownloadUrl, "0", true);
    }


    public static String getReplaceUrl(String toReplaceUrl,String urlType,boolean isPreview){
        try{
            // Reads the proxy base for the given URL type and preview flag; a blank value means no
            // rewriting.
            String proxyUrl = ParamUtil.getParamByType(urlType,isPreview);
            if (!StringUtils.isNotBlank(proxyUrl)){
                log.info("get proxy url is empty");
                return toReplaceUrl;
            }
            log.info("start replace url");
            URL url = new URL(toReplaceUrl);
            String host = url.getHost();
            int port  = url.getPort();
            // URL.getPort() gives -1 when no port is written, so the port is added only when
            // explicit, which matches the host text as it appears in the string.
            if (port != -1)
                host = host+":"+port;
            String[] urlSplit = toReplaceUrl.split(host);
            if (urlSplit.length < 2){
                log.error("replaceUrl failed");
                return toReplaceUrl;
            }
            return proxyUrl+urlSplit[1];
        }catch (Exception e){
            log.error("replace url failed:",e);
        }
        return toReplaceUrl;
    }

}
