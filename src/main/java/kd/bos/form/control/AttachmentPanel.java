/*
 * Server side of an attachment panel on a form: it answers the client control's calls for upload,
 * remove, rename, mark, reorder, download, preview and encrypted download, and then sends the
 * results back through the client view proxy. Attachments are handled as maps keyed by "uid".
 * Those not yet tied to a saved record live as JSON in the page cache under "TampAttCache" plus
 * the page id, split by control key. Saved ones are reached through the attachment model. Each
 * operation checks permission first. It then calls the manager service's before hook where one
 * exists, fires the registered listeners, changes the data, notifies the client and calls the
 * after hook. Upload progress is tracked separately, as a list of uids under "UploadingAtt" plus
 * the page id.
 */
package kd.bos.form.control;

import java.io.IOException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.attachment.extend.service.FileServiceExtensionUtil;
import kd.bos.attachment.util.AttachmentCommonUtils;
import kd.bos.bill.IBillView;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeCacheHAPolicy;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.TypesContainer;
import kd.bos.dataentity.entity.DataEntityTypeAttribute;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.SimplePropertyAttribute;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IAttachmentModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.param.CustomParam;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.BindingContext;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormConfig;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IMobileView;
import kd.bos.form.IPageCache;
import kd.bos.form.TipsSupport;
import kd.bos.form.attachment.common.AttachmentKit;
import kd.bos.form.attachment.util.AttachmentConstant;
import kd.bos.form.attachment.util.AttachmentManageUtil;
import kd.bos.form.attachment.util.AttachmentPreviewUtil;
import kd.bos.form.attachment.util.AttachmentUrlUtil;
import kd.bos.form.control.events.AttachmentDownLoadEvent;
import kd.bos.form.control.events.AttachmentDownloadListener;
import kd.bos.form.control.events.AttachmentMarkEvent;
import kd.bos.form.control.events.AttachmentMarkListener;
import kd.bos.form.control.events.AttachmentOperaClickEvent;
import kd.bos.form.control.events.AttachmentOperaClickListener;
import kd.bos.form.control.events.AttachmentPreviewEvent;
import kd.bos.form.control.events.AttachmentPreviewListener;
import kd.bos.form.control.events.AttachmentResultListener;
import kd.bos.form.control.events.BeforeAttachmentRemoveEvent;
import kd.bos.form.control.events.BeforeAttachmentRemoveListener;
import kd.bos.form.control.events.BeforeAttachmentUploadEvent;
import kd.bos.form.control.events.BeforeAttachmentUploadListener;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.control.events.UploadResultEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mservice.attachment.AttachmentInfo;
import kd.bos.mservice.attachment.AttachmentOpType;
import kd.bos.mservice.attachment.AttachmentType;
import kd.bos.mservice.attachment.FieldType;
import kd.bos.mservice.attachment.IAttachmentManagerService;
import kd.bos.mservice.attachment.IAttachmentService;
import kd.bos.mservice.svc.attach.IAttachmentPanel;
import kd.bos.script.annotations.KSMethod;
import kd.bos.script.annotations.KSObject;
import kd.bos.service.KDDateFormatUtils;
import kd.bos.service.KDDateUtils;
import kd.bos.service.ServiceFactory;
import kd.bos.service.attachment.FileSource;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.url.UrlService;
import kd.bos.web.actions.utils.FilePremissionUtil;
import kd.sdk.annotation.ScriptDeprecated;
import kd.sdk.annotation.SdkPublic;

import org.apache.commons.collections4.CollectionUtils;

@SdkPublic
@KSObject
@DataEntityTypeAttribute(
        name = "kd.bos.form.control.AttachmentPanel"
)
public class AttachmentPanel extends TipsSupport implements IAttachmentPanel {
    /**
     * Shared by all panels. Used for upload traces, the optional bindData dump and errors that are
     * logged rather than thrown.
     */
    private static final Log log = LogFactory.getLog(AttachmentPanel.class);
    private static final String BOS_SVC_METADATA = "bos-svc-metadata";
    private static final String ATT_UID = "uid";
    private static final String ATT_URL = "url";
    private static final String ATT_STATUS = "status";
    private static final String ATT_UPLOADING = "uploading";
    private static final String ATT_CANCEL = "canceled";
    private static final String ATT_MSG = "msg";
    private static final String ATT_MD5 = "md5";
    private static final String CAN_REMOVE = "canRemove";
    private static final String I_ATTACHMENT_MANAGER_SERVICE = "IAttachmentManagerService";
    private static final String ENTITY_NUM = "entityNum";
    private static final String TAMP_ATT_CACHE = "TampAttCache";
    private static final String BILL_PK_ID = "billPkId";
    private static final String ATT_BILLNO = "billno";
    private static final String PREVIEWURL = "previewurl";
    private static final String DESCRIPTION = "description";
    private static final String NAME = "name";
    /**
     * Split on commas, this gives the substrings a renamed base name may not contain: slash,
     * backslash, asterisk, double quote, question mark, colon, angle brackets, pipe and the two
     * parent-path forms. rename returns silently when any of them appears.
     */
    private static final String[] SPECIAL_SYMBOLARRAY = "/,\\,*,\",?,:,<,>,|,..\\,../".split(",");
    /**
     * Prefix for the distributed cache key that maps a temporary file id to a localId. setLocalId
     * appends the id taken from the upload URL.
     */
    private static final String LOCAL_ID_KEY = "AttachmentAction:uploadFile:localIds:";
    private static final String DRAGSEQ = "dragseq";
    /**
     * Starts from the global mobile-upload setting when the panel is created, and a setter can
     * change it. attOuterOprClick reads the global setting directly, not this field.
     */
    private boolean isAllowMobUpload = AttachmentCommonUtils.isAllowMobUpload();
    /**
     * One distributed cache client for all panels, set up in the static block. Only setLocalId
     * reads from it.
     */
    private static DistributeSessionlessCache redisCache;
    /**
     * Created lazily by getAttachmentModel. Always use that getter, because this field stays null
     * until the first call.
     */
    private IAttachmentModel attachmentModel;
    /**
     * Each listener list is filled through its add method and walked in order of registration.
     * Listeners in the same list can see cancel flags set on a shared event by those before them.
     */
    protected List<BeforeAttachmentUploadListener> beforeUploadListeners = new ArrayList(10);
    protected List<UploadListener> uploadListeners = new ArrayList(10);
    protected List<AttachmentResultListener> resultListeners = new ArrayList(10);
    protected List<AttachmentDownloadListener> downloadListener = new ArrayList(10);
    protected List<AttachmentPreviewListener> previewListener = new ArrayList(10);
    protected List<BeforeAttachmentRemoveListener> beforeRemoveListeners = new ArrayList(10);
    protected List<AttachmentMarkListener> markListeners = new ArrayList(10);
    protected List<AttachmentOperaClickListener> operaClickListener = new ArrayList(10);
    /**
     * Name of a model field that receives the attachment count. When it is blank, every count
     * update is skipped.
     */
    private String attachmentCountField;
    private boolean defaultCollapse;
    /**
     * When true, the panel keeps attachments in the order of their "dragseq" values. This enables
     * afterReOrder and the sort done during binding.
     */
    private boolean dragAtm;
    /**
     * Passed to the attachment model when loading and removing saved attachments, and stored in
     * the page cache on upload under "AttEntityId" plus the control key.
     */
    private String entityId;
    private String extendName;
    private boolean uploadProgressBar = false;

    @KSMethod
    public void addBeforeUploadListener(BeforeAttachmentUploadListener listener) {
        this.beforeUploadListeners.add(listener);
    }

    @KSMethod
    public void addUploadListener(UploadListener listener) {
        this.uploadListeners.add(listener);
    }

    @KSMethod
    public void addResultListeners(AttachmentResultListener listener) {
        this.resultListeners.add(listener);
    }

    @KSMethod
    public void addDownloadListener(AttachmentDownloadListener listener) {
        this.downloadListener.add(listener);
    }

    @KSMethod
    public void addPreviewListener(AttachmentPreviewListener listener) {
        this.previewListener.add(listener);
    }

    @KSMethod
    public void addBeforeRemoveListener(BeforeAttachmentRemoveListener listener) {
        this.beforeRemoveListeners.add(listener);
    }

    @KSMethod
    public void addMarkListener(AttachmentMarkListener listener) {
        this.markListeners.add(listener);
    }

    @KSMethod
    public void addOperaClickListener(AttachmentOperaClickListener listener) {
        this.operaClickListener.add(listener);
    }

    @ScriptDeprecated
    public void beforeUpload(List<Map<String, Object>> attachs) {
        // A null or empty batch skips everything, including the permission check, so no uploading
        // list is created.
        if (!CollectionUtils.isEmpty(attachs)) {
            String entityNum = AttachmentKit.getPermissionEntityNum(this.getView());
            Object billPkId = AttachmentKit.getPermissionBillPkId(this.getView());
            FilePremissionUtil.hasAttachmentOpPermission((String) null, entityNum, billPkId, "2NJ5SR4NUEJ=", this.getView(), false, this.getKey(), this.clientViewProxy);
            BeforeAttachmentUploadEvent evt = new BeforeAttachmentUploadEvent(this, attachs);
            AttachmentKit.fireBeforeUpload(this.getKey(), evt, this.beforeUploadListeners, this.clientViewProxy, this.getView());
            String cacheKey = "UploadingAtt" + this.getView().getPageId();
            IPageCache cache = this.getView().getService(IPageCache.class);
            String uploadingAttJson = cache.get(cacheKey);
            List uploadingAttList;
            // When no list is cached yet, a fresh one is started. Otherwise the existing uids are
            // kept, so several batches can be in flight on one page.
            if (uploadingAttJson != null) {
                uploadingAttList = SerializationUtils.fromJsonStringToList(uploadingAttJson, String.class);
            } else {
                uploadingAttList = new ArrayList(attachs.size());
            }

            Iterator iterator = attachs.iterator();

            while (iterator.hasNext()) {
                Map<String, Object> attach = (Map) iterator.next();
                // Uids are added only once, so a batch sent again does not make duplicate entries
                // that a single removal would leave behind.
                if (!uploadingAttList.contains((String) attach.get("uid"))) {
                    uploadingAttList.add((String) attach.get("uid"));
                }
            }

            cache.put(cacheKey, SerializationUtils.toJsonString(uploadingAttList));
        }
    }

    @ScriptDeprecated
    public void uploadResult(List<Map<String, Object>> attachs) {
        log.info("kd.bos.form.control.AttachmentPanel.uploadResult attachs : " + SerializationUtils.toJsonString(attachs));
        Iterator listenerIterator = this.resultListeners.iterator();

        while (listenerIterator.hasNext()) {
            AttachmentResultListener resultListener = (AttachmentResultListener) listenerIterator.next();
            // Each listener gets its own copy of the list, so adding or removing items there does
            // not change what later listeners or this method see. The maps inside are still
            // shared.
            List<Map<String, Object>> evtList = new ArrayList();
            evtList.addAll(attachs);
            UploadResultEvent evt = new UploadResultEvent(this, evtList);
            resultListener.uploadResult(evt);
        }

        String cacheKey = "UploadingAtt" + this.getView().getPageId();
        IPageCache cache = this.getView().getService(IPageCache.class);
        String uploadingAttJson = cache.get(cacheKey);
        // Without an uploading list nothing is tracked for this page, so temp file parameters are
        // not cached either.
        if (uploadingAttJson != null) {
            List<String> uploadingAttList = SerializationUtils.fromJsonStringToList(uploadingAttJson, String.class);
            Iterator attachIterator = attachs.iterator();

            while (attachIterator.hasNext()) {
                Map<String, Object> attach = (Map) attachIterator.next();
                // Only entries whose status is not "uploading" count as finished. For example,
                // statuses uploading, done and error for uids a, b, c leave just "a" in the list.
                if (!ATT_UPLOADING.equals(attach.get(ATT_STATUS))) {
                    uploadingAttList.remove(attach.get("uid"));
                }

                AttachmentKit.cacheTempFileParam(attach, this.getView());
            }

            // An empty list removes the cache key altogether, so a missing key and an empty upload
            // state mean the same thing to the other methods.
            if (uploadingAttList.size() == 0) {
                cache.remove(cacheKey);
            } else {
                cache.put(cacheKey, SerializationUtils.toJsonString(uploadingAttList));
            }
        }

    }

    @ScriptDeprecated
    public void upload(List<Map<String, Object>> attachs) {
        log.info("kd.bos.form.control.AttachmentPanel.upload attachs : " + SerializationUtils.toJsonString(attachs));
        IAttachmentManagerService managerService = (IAttachmentManagerService) ServiceFactory.getService(I_ATTACHMENT_MANAGER_SERVICE);
        Iterator attachIterator = attachs.iterator();

        while (attachIterator.hasNext()) {
            Map<String, Object> attach = (Map) attachIterator.next();
            // Missing "filesource" defaults to 1, and any value the client sent is kept.
            if (!attach.containsKey("filesource")) {
                attach.put("filesource", 1);
            }

            FormConfig formConfig = FormMetadataCache.getFormConfig(this.getModel().getDataEntityType().getName());
            String entityNum = formConfig.getEntityTypeId();
            attach.put(ENTITY_NUM, entityNum);
            Object pkValue = this.getModel().getDataEntity().getPkValue();
            attach.put(BILL_PK_ID, pkValue == null ? "" : pkValue.toString());
            String billno = "";
            MainEntityType dataEntityType = this.getModel().getDataEntityType();
            if (dataEntityType instanceof BillEntityType && StringUtils.isNotBlank(((BillEntityType) dataEntityType).getBillNo())) {
                billno = this.getModel().getDataEntity().getString(((BillEntityType) dataEntityType).getBillNo());
            }

            attach.put(ATT_BILLNO, billno);
            // A request counts as mobile if either the request context's client is "mobile" or the
            // view is a mobile view. Only when neither holds is "web" used.
            boolean isWeb = !"mobile".equals(RequestContext.get().getClient()) && !(this.getView() instanceof IMobileView);
            attach.put("client", isWeb ? "web" : "mobile");
            // The part after the first "id=" in the URL is used as the temp file id for the
            // localId lookup. For example, "…?id=abc" looks up the prefix plus "abc". A URL
            // without "id=" skips the lookup, while a null URL would throw here.
            String url = (String) attach.get("url");
            String[] split = url.split("id=");
            if (split.length >= 2) {
                this.setLocalId(attach, split[1]);
            }
        }

        List<AttachmentInfo> infos = this.packageAttachmentInfoList(attachs);
        UploadEvent evt = new UploadEvent(this, attachs.toArray(), this.getKey());
        Iterator listenerIterator = this.uploadListeners.iterator();

        while (listenerIterator.hasNext()) {
            UploadListener listener = (UploadListener) listenerIterator.next();
            listener.upload(evt);
        }

        // Once a listener cancels, none of the attachments in the batch are stored. Their uids
        // leave the uploading list, a tip is shown for 3000 ms (the listener's message, or else a
        // default) and the client is asked to cancel those uids.
        if (evt.isCancel()) {
            this.removeCacheUploadingAttachs(attachs);
            String cancelMsg = ResManager.loadKDString("系统不允许上传该文件，请联系管理员处理。", "AttachmentPanel_1", BOS_SVC_METADATA);
            if (StringUtils.isNotBlank(evt.getCancelMsg())) {
                cancelMsg = evt.getCancelMsg();
            }

            this.getView().showTipNotification(cancelMsg, 3000);
            ArrayList uidList = new ArrayList();

            String uid;
            for (Iterator uidIterator = attachs.iterator(); uidIterator.hasNext(); uidList.add(uid)) {
                Map<String, Object> attach = (Map) uidIterator.next();
                uid = (String) attach.get("uid");
            }

            this.clientViewProxy.invokeControlMethod(this.getKey(), "cancelUploadAttachment", uidList);
        } else {
            IDataModel model = this.getModel();
            ISimpleProperty pKey = model.getDataEntityType().getPrimaryKey();
            List tempAtts;
            // With a primary key property, setAttachmentCountFieldByPk decides between the saved
            // list and the temp list for the count. Without one, the count always comes from the
            // temp list.
            if (pKey != null) {
                Object pkId = model.getDataEntity().get(pKey);
                tempAtts = this.updateAttachListCacheForUpload(attachs);
                this.setAttachmentCountFieldByPk(pkId, tempAtts);
            } else {
                tempAtts = this.updateAttachListCacheForUpload(attachs);
                if (StringUtils.isNotBlank(this.attachmentCountField)) {
                    this.getModel().setValue(this.attachmentCountField, tempAtts.size());
                }

                // Creator and create date are stamped only in this branch. A client-supplied
                // "uploadTime" wins over the server time, and the creator falls back to the bare
                // user name when no user record is found.
                Date time = new Date();
                DynamicObject currentUser = UserServiceHelper.getCurrentUser(RequestContext.get().getUserName());
                Iterator attIterator = attachs.iterator();

                while (attIterator.hasNext()) {
                    Map<String, Object> att = (Map) attIterator.next();
                    att.put("createdate", time.getTime());
                    if (att.containsKey("uploadTime")) {
                        att.put("createdate", att.get("uploadTime"));
                    }

                    att.put("creator", currentUser == null ? new LocaleString(RequestContext.get().getUserName()) : currentUser.getLocaleString("name"));
                }
            }

            // Must run after the date stamping above, because it formats only a Long "createdate".
            this.addCreateTimeStr(attachs);
            Iterator resultIterator = attachs.iterator();

            while (resultIterator.hasNext()) {
                Map<String, Object> att = (Map) resultIterator.next();
                String fileName = String.valueOf(att.get("name"));
                // Names without a dot get no "type", preview URL or file paths. For
                // "report.final.pdf" the type is "pdf", taken after the last dot.
                if (fileName.lastIndexOf('.') >= 0) {
                    String ext = fileName.substring(fileName.lastIndexOf('.') + 1);
                    att.put("type", ext);
                    this.setPreviewUrl(att);
                    Object downloadUrl = att.get("url");
                    if (null != downloadUrl) {
                        att.put("downloadFilePath", AttachmentManageUtil.getPath(downloadUrl.toString(), true));
                    }

                    Object previewUrl = att.get(PREVIEWURL);
                    if (null != previewUrl) {
                        att.put("previewFilePath", AttachmentManageUtil.getPath(previewUrl.toString(), false));
                    }
                }
            }

            IClientViewProxy clientViewProxy = this.view.getService(IClientViewProxy.class);
            log.info("kd.bos.form.control.AttachmentPanel.upload addAttachment --- " + SerializationUtils.toJsonString(attachs));
            // The client receives the fully enriched maps. The manager's after hook and the
            // afterUpload listeners then see the same batch that was shown.
            clientViewProxy.invokeControlMethod(this.getKey(), "addAttachment", attachs);
            managerService.afterDoOperation(infos, AttachmentOpType.Upload);
            Iterator afterIterator = this.uploadListeners.iterator();

            while (afterIterator.hasNext()) {
                UploadListener listener = (UploadListener) afterIterator.next();
                listener.afterUpload(evt);
            }

            this.uploadResult(attachs);
        }

    }

    private void setAttachmentCountFieldByPk(Object pkId, List<Map<String, Object>> tempAtts) {
        // A Long pk counts as saved only when it is above 0, and any other pk when it is not
        // blank. For a saved record the count is the full list from getListData, saved plus temp.
        // For an unsaved one it is the temp list just updated.
        if (pkId instanceof Long ? (Long) pkId > 0L : StringUtils.isNotBlank(pkId)) {
            if (StringUtils.isNotBlank(this.attachmentCountField)) {
                this.getModel().setValue(this.attachmentCountField, this.getListData().size());
            }
        } else if (StringUtils.isNotBlank(this.attachmentCountField)) {
            this.getModel().setValue(this.attachmentCountField, tempAtts.size());
        }

    }

    private List<Map<String, Object>> updateAttachListCacheForUpload(List<Map<String, Object>> attachs) {
        // The attachment model merges the new attachments into the page's temp cache JSON, and the
        // result is written back before getAttPageCache reads it, so the returned list includes
        // this batch.
        IPageCache cache = this.getView().getService(IPageCache.class);
        String cacheJsonString = cache.get(TAMP_ATT_CACHE + this.getView().getPageId());
        cacheJsonString = this.getAttachmentModel().getCacheJsonString(this.getKey(), attachs, cacheJsonString);
        cache.put(TAMP_ATT_CACHE + this.getView().getPageId(), cacheJsonString);
        cache.put("AttEntityId" + this.getKey(), this.getEntityId());
        return this.getAttPageCache();
    }

    @ScriptDeprecated
    public void afterReOrder(Map<String, Object> reOrderInfo) {
        if (this.getDragAtm()) {
            if (reOrderInfo.get("sortList") != null) {
                List<Map<String, Object>> attachmentData = this.getAttachmentData();
                List sortList = (List) reOrderInfo.get("sortList");
                // Uids missing from sortList get index -1 and so sort to the front. After sorting,
                // dragseq is renumbered 0, 1, 2, … in list order.
                attachmentData.sort(Comparator.comparingInt((o) -> {
                    return sortList.indexOf(o.get("uid"));
                }));

                for (int i = 0; i < attachmentData.size(); ++i) {
                    ((Map) attachmentData.get(i)).put("dragseq", i);
                }

                this.refreshAttDragSeq(attachmentData);
            } else if (reOrderInfo.get("startIndex") != null && reOrderInfo.get("destinationIndex") != null) {
                int startIndex = (Integer) reOrderInfo.get("startIndex");
                int destinationIndex = (Integer) reOrderInfo.get("destinationIndex");
                List<Map<String, Object>> attachmentData = this.getAttachmentData();
                // Every entry must carry an Integer "dragseq" for this sort. A null value would
                // fail when unboxed.
                attachmentData.sort(Comparator.comparingInt((o) -> {
                    return (Integer) o.get("dragseq");
                }));
                int i;
                Map attMap;
                // Moving down: items strictly between start and destination shift up by one, and
                // the moved item takes destination-1. For example, with seqs 0..3 and a move from
                // 0 to 3, item 0 becomes 2, items 1 and 2 become 0 and 1, and item 3 stays 3.
                if (destinationIndex > startIndex) {
                    for (i = 0; i < attachmentData.size(); ++i) {
                        attMap = (Map) attachmentData.get(i);
                        if (startIndex < i && i < destinationIndex) {
                            attMap.put("dragseq", i - 1);
                        } else if (i == startIndex) {
                            attMap.put("dragseq", destinationIndex - 1);
                        }
                    }
                }

                // Moving up: the moved item takes the destination, and items from the destination
                // up to start shift down by one. For example, a move from 3 to 1 gives item 3 the
                // seq 1, items 1 and 2 become 2 and 3, and item 0 keeps 0.
                if (destinationIndex < startIndex) {
                    for (i = 0; i < attachmentData.size(); ++i) {
                        attMap = (Map) attachmentData.get(i);
                        if (i == startIndex) {
                            attMap.put("dragseq", destinationIndex);
                        } else if (i >= destinationIndex && i < startIndex) {
                            attMap.put("dragseq", i + 1);
                        }
                    }
                }

                this.refreshAttDragSeq(attachmentData);
            }
        }
    }

    private void refreshAttDragSeq(List<Map<String, Object>> attachmentData) {
        // Splits the list by whether "attPkId" is null. Entries with an id (key false) are saved
        // through the service. Those without one (key true) exist only in the page cache and are
        // written back there.
        Map groupByAttPkId = (Map) attachmentData.stream().collect(Collectors.groupingBy((att) -> {
            return att.get("attPkId") == null;
        }));
        AttachmentServiceHelper.saveDragSeq((List) groupByAttPkId.get(false));
        if (CollectionUtils.isNotEmpty((List) groupByAttPkId.get(true))) {
            this.setAttPageCache((List) groupByAttPkId.get(true));
        }

    }

    /**
     * Fills "previewurl" only when the map has none and the attachment model says the file can be
     * previewed. Mobile views get extra parameters, and for any previewable file with a URL an
     * extra download URL is added when isOnlyOfficePreView is on.
     */
    private void setPreviewUrl(Map<String, Object> attachMap) {
        String previewUrl = null;
        boolean enablePreView = this.getAttachmentModel().ablePreView(attachMap);

        boolean enableYzjPreview = this.enableYzjPreview();
        String url = String.valueOf(attachMap.get("url"));
        if (StringUtils.isBlank(attachMap.get(PREVIEWURL))) {
            if (enablePreView) {
                previewUrl = this.getAttachmentModel().getTempFilePreviewUrl(url);
                if (enableYzjPreview && this.getView() instanceof IMobileView) {
                    previewUrl = this.genYzjMobPreviewUrl(previewUrl);
                }

                // The check for "&kdedcba=" keeps the guest parameter from being added a second
                // time when the URL already has it.
                if (this.getView() instanceof IMobileView && !String.valueOf(previewUrl).contains("&kdedcba=")) {
                    previewUrl = AttachmentUrlUtil.appendFileUrlSecureGuestParam(previewUrl);
                }
            }
        }

        if (StringUtils.isNotBlank(url) && enablePreView && AttachmentPreviewUtil.isOnlyOfficePreView()) {
            attachMap.put("onlyOfficeDownloadUrl", AttachmentPreviewUtil.setOnlyOfficeDownloadUrl(url, String.valueOf(attachMap.get(ENTITY_NUM))));
        }

        // A blank result is never written, so an existing preview URL is left in place.
        if (!StringUtils.isBlank(previewUrl)) {
            attachMap.put(PREVIEWURL, previewUrl);
        }

    }

    private void setLocalId(Map<String, Object> attach, String tempFileId) {
        // The localId was stored in the distributed cache under the temp file id, so it can come
        // from a different node than this one. A missing entry leaves the map without "localId".
        String localId = redisCache.get(LOCAL_ID_KEY + tempFileId);
        if (localId != null) {
            attach.put("localId", localId);
        }

    }

    /**
     * Used when an upload is cancelled. It removes every uid in the batch from the page's
     * uploading list, whatever its status, and removes the key when the list ends up empty.
     */
    private void removeCacheUploadingAttachs(List<Map<String, Object>> attachs) {
        String cacheKey = "UploadingAtt" + this.getView().getPageId();
        List uploadingAttList = new ArrayList();
        IPageCache cache = this.getView().getService(IPageCache.class);
        String uploadingAttJson = cache.get(cacheKey);
        if (uploadingAttJson != null) {
            uploadingAttList = SerializationUtils.fromJsonStringToList(uploadingAttJson, String.class);
        }

        Map attach;
        for (Iterator iterator = attachs.iterator(); iterator.hasNext(); uploadingAttList.remove(attach.get("uid"))) {
            attach = (Map) iterator.next();
        }

        if (uploadingAttList.size() == 0) {
            cache.remove(cacheKey);
        } else {
            cache.put(cacheKey, SerializationUtils.toJsonString(uploadingAttList));
        }

    }

    /**
     * Builds one AttachmentInfo per map for the manager service. Each map must hold a "size" whose
     * text parses as a long, and any "attPkId" must be a Long, or this throws. The entity number
     * comes from form metadata, and the map's "entityNum" is used only when the metadata gives
     * none.
     */
    private List<AttachmentInfo> packageAttachmentInfoList(List<Map<String, Object>> attachs) {
        List<AttachmentInfo> resultList = new ArrayList(attachs.size());
        Date now = new Date();
        RequestContext rc = RequestContext.get();

        for (int i = 0; i < attachs.size(); ++i) {
            Map<String, Object> attMap = (Map) attachs.get(i);
            AttachmentInfo attachmentInfo = new AttachmentInfo();
            attachmentInfo.setAttSourceType(AttachmentType.attachmentpanel);
            attachmentInfo.setAttKey(this.getKey());
            FormConfig formConfig = FormMetadataCache.getFormConfig(this.getModel().getDataEntityType().getName());
            String entityNum = formConfig.getEntityTypeId();
            String appId = formConfig.getAppId();
            attachmentInfo.setEntityNum(entityNum != null ? entityNum : (String) attMap.get(ENTITY_NUM));
            attachmentInfo.setBillPkId((String) attMap.get(BILL_PK_ID));
            attachmentInfo.setAttPkId((Long) attMap.get("attPkId"));
            attachmentInfo.setExt((String) attMap.get("type"));
            attachmentInfo.setFileName((String) attMap.get("name"));
            attachmentInfo.setFileSize(Long.parseLong(attMap.get("size").toString()));
            attachmentInfo.setDownloadUrl(attMap.get("url") == null ? "" : (String) attMap.get("url"));
            // The preview URL is derived from the download URL, for example "…/download.do?path=x"
            // becomes "…/preview.do?path=x". A URL without "download.do" is copied unchanged.
            attachmentInfo.setPreviewUrl(attachmentInfo.getDownloadUrl().replace("download.do", "preview.do"));
            attachmentInfo.setMark(attMap.get(DESCRIPTION) == null ? "" : (String) attMap.get(DESCRIPTION));
            attachmentInfo.setAppId(appId);
            attachmentInfo.setFieldType(FieldType.AttachmentPanel);
            attachmentInfo.setFieldKey(this.getKey());
            // "createdate" may be a Date or a Long of epoch millis, and any other type falls back
            // to now. A "uploadTime" (epoch millis) is checked afterwards and so overrides it.
            if (attMap.containsKey("createdate")) {
                now = new Date();
                Object createdate = attMap.get("createdate");
                if (createdate instanceof Date) {
                    now = (Date) createdate;
                }

                if (createdate instanceof Long) {
                    now = new Date((Long) createdate);
                }
            }

            if (attMap.containsKey("uploadTime")) {
                now = new Date((Long) attMap.get("uploadTime"));
            }

            attachmentInfo.setCreateTime(now);
            attachmentInfo.setCreateUserId(rc.getUserId());
            attachmentInfo.setModifyTime(now);
            String billno = "";
            MainEntityType dataEntityType = this.getModel().getDataEntityType();
            if (dataEntityType instanceof BillEntityType && StringUtils.isNotBlank(((BillEntityType) dataEntityType).getBillNo())) {
                billno = this.getModel().getDataEntity().getString(((BillEntityType) dataEntityType).getBillNo());
            }

            attachmentInfo.setBillno(billno);
            boolean isWeb = !"mobile".equals(RequestContext.get().getClient()) && !(this.getView() instanceof IMobileView);
            attachmentInfo.setClient(isWeb ? "web" : "mobile");
            resultList.add(attachmentInfo);
        }

        return resultList;
    }

    private List<Map<String, Object>> packageAttachmentMapList(List<AttachmentInfo> attachmentInfoList, List<Map<String, Object>> data) {
        // Applies the service's per-attachment decisions. Maps are paired with infos by position,
        // and only when both lists have the same size.
        boolean visible = true;
        boolean enable = true;

        for (int i = 0; i < attachmentInfoList.size(); ++i) {
            AttachmentInfo attachmentInfo = attachmentInfoList.get(i);
            if (data != null && data.size() == attachmentInfoList.size()) {
                Map<String, Object> attachmentMap = (Map) data.get(i);
                String visiablePreview = attachmentInfo.isVisiablePreview() ? "1" : "0";
                String visiableDownload = attachmentInfo.isVisiableDownload() ? "1" : "0";
                String visiableRename = attachmentInfo.isVisiableRename() ? "1" : "0";
                String visiableDelete = attachmentInfo.isVisiableDelete() ? "1" : "0";
                // Four flag characters in the order preview, download, rename, delete. For
                // example, preview and rename allowed but download and delete not gives "1010".
                attachmentMap.put("visible", visiablePreview + visiableDownload + visiableRename + visiableDelete);
                attachmentMap.put("hiddenBtn", attachmentInfo.getHiddenBtn());
                Object attPkId = attachmentMap.get("attPkId");
                attachmentMap.put("attPkIdStr", attPkId == null ? null : attPkId.toString());
            }

            // The first info that reports the panel hidden or disabled changes the whole control
            // once. Later infos cannot turn it back on.
            if (visible && !attachmentInfo.isVisible()) {
                visible = false;
                this.getView().setVisible(visible, attachmentInfo.getAttKey());
            }

            if (enable && !attachmentInfo.isEnable()) {
                enable = false;
                this.getView().setEnable(enable, attachmentInfo.getAttKey());
            }
        }

        return data;
    }

    /**
     * Asks permission and the before-remove listeners whether one attachment may go, then replies
     * to the client's "beforeRemove" with canRemove, the uid and any cancel message. Nothing is
     * removed here, and without permission no reply is sent from this method.
     */
    public void beforeRemove(Map<String, Object> attach) {
        String entityNum = AttachmentKit.getPermissionEntityNum(this.getView());
        Object billPkId = AttachmentKit.getPermissionBillPkId(this.getView());
        boolean hasPermission = FilePremissionUtil.hasAttachmentOpPermission((String) null, entityNum, billPkId, "2NJ5YJOIS+MJ", this.getView(), true, this.getKey(), this.clientViewProxy);
        if (hasPermission) {
            BeforeAttachmentRemoveEvent evt = new BeforeAttachmentRemoveEvent(this, attach);
            Iterator listenerIterator = this.beforeRemoveListeners.iterator();

            while (listenerIterator.hasNext()) {
                BeforeAttachmentRemoveListener l = (BeforeAttachmentRemoveListener) listenerIterator.next();
                l.beforeAttachmentRemove(evt);
            }

            Map removeResult = new HashMap();
            if (evt.isCancel()) {
                removeResult.put(CAN_REMOVE, Boolean.FALSE);
                removeResult.put("uid", attach.get("uid"));
                if (StringUtils.isNotBlank(evt.getMsg())) {
                    removeResult.put(ATT_MSG, evt.getMsg());
                }

                this.clientViewProxy.invokeControlMethod(this.getKey(), "beforeRemove", removeResult);
            } else {
                removeResult.put(CAN_REMOVE, Boolean.TRUE);
                removeResult.put("uid", attach.get("uid"));
                this.clientViewProxy.invokeControlMethod(this.getKey(), "beforeRemove", removeResult);
            }

        }
    }

    @ScriptDeprecated
    public void attachOperationCount(Map<String, Object> args) {
        String operationType = (String) args.get("operationType");
        String entityNum = AttachmentKit.getPermissionEntityNum(this.getView());
        Object billPkId = AttachmentKit.getPermissionBillPkId(this.getView());
        List<String> uids = (List) args.get("uid");
        List<Map<String, Object>> targetAttachments = new ArrayList();
        List<Map<String, Object>> atts = this.getAttachmentData();
        Iterator attIterator = atts.iterator();

        while (attIterator.hasNext()) {
            Map<String, Object> attach = (Map) attIterator.next();
            // Only attachments listed in "uid" are included. The lookup covers both saved and temp
            // attachments, through getAttachmentData.
            if (uids.contains(attach.get("uid"))) {
                targetAttachments.add(attach);
            }
        }

        AttachmentOpType attachmentOpType = AttachmentOpType.Download;
        if ("preview".equals(operationType)) {
            attachmentOpType = AttachmentOpType.PreView;
        }

        IAttachmentManagerService managerService = (IAttachmentManagerService) ServiceFactory.getService(I_ATTACHMENT_MANAGER_SERVICE);
        List infos = this.packageAttachmentInfoList(targetAttachments);
        boolean hasPermission;
        Iterator iterator;
        Map att;
        // Any operation type containing "download" takes this branch, while preview needs an exact
        // "preview". For any other value no listeners fire, but the after hook still runs with the
        // Download type.
        if (operationType.contains("download")) {
            hasPermission = this.checkControlPermission(entityNum, billPkId, targetAttachments, "2NJ5XVVCMBCL");
            // A failed check returns before the after hook, so denied operations are not reported
            // to the manager service.
            if (!hasPermission) {
                return;
            }

            AttachmentDownLoadEvent evt = new AttachmentDownLoadEvent(this, targetAttachments);
            Iterator listenerIterator = this.downloadListener.iterator();

            while (listenerIterator.hasNext()) {
                AttachmentDownloadListener l = (AttachmentDownloadListener) listenerIterator.next();
                l.attachmentAfterDownload(evt);
            }

            StringBuilder sb = new StringBuilder();
            // The storage existence check runs only for non-mobile views. It takes the text after
            // "path=", URL-decodes it as UTF-8 and asks the attachment file service whether it
            // exists.
            if (!(this.getView() instanceof IMobileView)) {
                for (iterator = targetAttachments.iterator(); iterator.hasNext(); ) {
                    att = (Map) iterator.next();
                    String[] urlArr = ((String) att.get("url")).split("path=");

                    try {
                        if (urlArr.length > 1 && !FileServiceFactory.getAttachmentFileService().exists(URLDecoder.decode(urlArr[1], "utf-8"))) {
                            sb.append('[').append(att.get("name")).append(']');
                        }
                    } catch (Exception e) {
                        throw new KDException(BosErrorCode.storageFileNotExist, e.getMessage());
                    }
                }

                // Missing files are joined into one tip, for example "[a.txt][b.pdf]" placed into
                // the localized "no longer exists" message.
                if (sb.length() > 0) {
                    this.getView().showTipNotification(String.format(ResManager.loadKDString("附件%s已不存在", "AttachmentPanel_0", BOS_SVC_METADATA), sb.toString()));
                }
            }
        } else if ("preview".equals(operationType)) {
            hasPermission = this.checkControlPermission(entityNum, billPkId, targetAttachments, "2NJ5VA7D2ONF");
            if (!hasPermission) {
                return;
            }

            AttachmentPreviewEvent evt = new AttachmentPreviewEvent(this, targetAttachments);
            iterator = this.previewListener.iterator();

            while (iterator.hasNext()) {
                AttachmentPreviewListener l = (AttachmentPreviewListener) iterator.next();
                l.attachmentAfterPreview(evt);
            }
        }

        managerService.afterDoOperation(infos, attachmentOpType);
    }

    /**
     * A single attachment is checked against its own file path. A temp file URL is used as-is, and
     * any other URL is first reduced to its "path" parameter. Zero or several attachments fall
     * back to a bill-level check. Any exception is logged and counts as denied, and a blank URL is
     * denied at once.
     */
    private boolean checkControlPermission(String entityNum, Object billPkId, List<Map<String, Object>> targetAttachments, String permItem) {
        boolean hasPermission = false;

        try {
            if (CollectionUtils.isNotEmpty(targetAttachments) && targetAttachments.size() == 1) {
                Object url = ((Map) targetAttachments.get(0)).get("url");
                if (StringUtils.isBlank(url)) {
                    return false;
                }

                String path = url.toString();
                if (!path.contains("tempfile/download.do?configKey")) {
                    path = (String) AttachmentServiceHelper.parseUrl(path).get("path");
                }

                hasPermission = FilePremissionUtil.hasAttachmentOpPermission(entityNum, permItem, this.getView(), this.getKey(), path);
            } else {
                hasPermission = FilePremissionUtil.hasAttachmentOpPermission((String) null, entityNum, billPkId, permItem, this.getView(), true, this.getKey(), this.clientViewProxy);
            }
        } catch (Exception e) {
            log.error(e);
        }

        return hasPermission;
    }

    @ScriptDeprecated
    public void remove(Map<String, Object> attach) {
        Object billPkId = AttachmentKit.getPermissionBillPkId(this.getView());
        boolean hasPermission = FilePremissionUtil.hasAttachmentOpPermission((String) null, AttachmentKit.getPermissionEntityNum(this.getView()), billPkId, "2NJ5YJOIS+MJ", this.getView(), true, this.getKey(), this.clientViewProxy);
        if (hasPermission) {
            IAttachmentManagerService managerService = (IAttachmentManagerService) ServiceFactory.getService(I_ATTACHMENT_MANAGER_SERVICE);
            List attachs = new ArrayList();
            attachs.add(attach);
            Iterator attachIterator = attachs.iterator();

            String entityNum;
            // The list always has one element. Entity number, bill pk and bill number are written
            // into the same map, so packageAttachmentInfoList can read them.
            while (attachIterator.hasNext()) {
                Map<String, Object> attachMap = (Map) attachIterator.next();
                entityNum = FormMetadataCache.getFormConfig(this.getModel().getDataEntityType().getName()).getEntityTypeId();
                attachMap.put(ENTITY_NUM, entityNum);
                Object pkValue = this.getModel().getDataEntity().getPkValue();
                attach.put(BILL_PK_ID, pkValue == null ? "" : pkValue.toString());
                String billno = "";
                MainEntityType dataEntityType = this.getModel().getDataEntityType();
                if (dataEntityType instanceof BillEntityType && StringUtils.isNotBlank(((BillEntityType) dataEntityType).getBillNo())) {
                    billno = this.getModel().getDataEntity().getString(((BillEntityType) dataEntityType).getBillNo());
                }

                attach.put(ATT_BILLNO, billno);
            }

            List infos = this.packageAttachmentInfoList(attachs);
            Map result = managerService.beforeDoOperation(infos, AttachmentOpType.Remove);
            // The service result must contain a Boolean "enable". Its message is read from the key
            // "cancleMsg" exactly as spelled here.
            boolean enable = (Boolean) result.get("enable");
            if (!enable) {
                this.getView().showErrorNotification((String) result.get("cancleMsg"));
                return;
            }

            UploadEvent evt = new UploadEvent(this, attach, this.getKey());
            Iterator listenerIterator = this.uploadListeners.iterator();

            Object pkId;
            while (listenerIterator.hasNext()) {
                UploadListener listener = (UploadListener) listenerIterator.next();
                listener.remove(evt);
            }

            if (evt.isCancel()) {
                return;
            }

            IDataModel model = this.getModel();
            DynamicObject dataEntity = model.getDataEntity();
            pkId = dataEntity.getPkValue();
            boolean isTemp = false;
            List tempAtts = this.getAttPageCache();
            if (tempAtts != null) {
                Iterator tempIterator = tempAtts.iterator();

                while (tempIterator.hasNext()) {
                    Map<String, Object> tempAtt = (Map) tempIterator.next();
                    // The client-sent map must have a "uid", or this comparison throws. The break
                    // right after removing the entry is needed, because moving the iterator on
                    // after the list has changed would fail.
                    if (attach.get("uid").equals(tempAtt.get("uid"))) {
                        tempAtts.remove(tempAtt);
                        Object url = tempAtt.get("url");
                        // A temp file still held in the temp file cache is evicted as well, so the
                        // removed upload cannot be fetched by its temp URL afterwards.
                        if (StringUtils.isNotBlank(url) && url.toString().contains("tempfile/download.do?configKey")) {
                            CacheFactory.getCommonCacheFactory().getTempFileCache().remove(url.toString());
                        }

                        isTemp = true;
                        break;
                    }
                }
            }

            if (isTemp) {
                this.setAttPageCache(tempAtts);
            } else if (this.getView() instanceof IBillView) {
                this.getAttachmentModel().remove(model, attach, this.getEntityId());
            }

            // Runs for both temp and saved removals. For a saved record the count is taken again
            // from the full list, and otherwise it is the temp list after removal.
            this.setAttachmentCountFieldByPk(pkId, tempAtts);
            IClientViewProxy clientViewProxy = this.view.getService(IClientViewProxy.class);
            Map removeResult = new HashMap();
            removeResult.put("remove", Boolean.TRUE);
            removeResult.put("uid", attach.get("uid"));
            clientViewProxy.invokeControlMethod(this.getKey(), "removeAttachment", removeResult);
            managerService.afterDoOperation(infos, AttachmentOpType.Remove);
            Iterator afterIterator = this.uploadListeners.iterator();

            while (afterIterator.hasNext()) {
                UploadListener listener = (UploadListener) afterIterator.next();
                listener.afterRemove(evt);
            }

        }
    }

    @ScriptDeprecated
    public void mark(String uid, String description) {
        Map params = new HashMap();
        params.put("uid", uid);
        params.put("content", description);
        this.mark(params);
    }

    @ScriptDeprecated
    public void mark(Map<String, Object> params) {
        String entityNum = AttachmentKit.getPermissionEntityNum(this.getView());
        Object billPkId = AttachmentKit.getPermissionBillPkId(this.getView());
        boolean hasPermission = FilePremissionUtil.hasAttachmentOpPermission((String) null, entityNum, billPkId, "2NJ5ZK67OB2T", this.getView(), true, this.getKey(), this.clientViewProxy);
        if (hasPermission) {
            // The map must contain "uid" and "content", or toString on null throws. "attPkId" is
            // optional and is forwarded as null when absent.
            String uid = params.get("uid").toString();
            String description = params.get("content").toString();
            String attPkId = null;
            if (null != params.get("attPkId")) {
                attPkId = params.get("attPkId").toString();
            }

            List attachs = new ArrayList();
            boolean isTemp = false;
            List tempAtts = this.getAttPageCache();
            Iterator iterator;
            Map attach;
            if (tempAtts != null && tempAtts.size() > 0) {
                iterator = tempAtts.iterator();

                while (iterator.hasNext()) {
                    attach = (Map) iterator.next();
                    if (uid.equals(attach.get("uid"))) {
                        attach.put(DESCRIPTION, description);
                        isTemp = true;
                        attachs.add(attach);
                        break;
                    }
                }
            }

            if (!isTemp) {
                iterator = this.getAttachmentData().iterator();

                while (iterator.hasNext()) {
                    attach = (Map) iterator.next();
                    if (uid.equals(attach.get("uid"))) {
                        attach.put(DESCRIPTION, description);
                        attachs.add(attach);
                        break;
                    }
                }
            }

            List infos = this.packageAttachmentInfoList(attachs);
            IAttachmentManagerService managerService = (IAttachmentManagerService) ServiceFactory.getService(I_ATTACHMENT_MANAGER_SERVICE);
            Map result = managerService.beforeDoOperation(infos, AttachmentOpType.Mark);
            boolean enable = (Boolean) result.get("enable");
            if (!enable) {
                this.getView().showErrorNotification((String) result.get("cancleMsg"));
            } else {
                AttachmentMarkEvent evt = new AttachmentMarkEvent(this, uid, description);
                Iterator listenerIterator = this.markListeners.iterator();

                while (listenerIterator.hasNext()) {
                    AttachmentMarkListener l = (AttachmentMarkListener) listenerIterator.next();
                    l.mark(evt);
                }

                // A temp change is saved by writing the whole temp list back. A saved attachment
                // is updated through the attachment model by uid and attPkId.
                if (isTemp) {
                    this.setAttPageCache(tempAtts);
                } else {
                    this.getAttachmentModel().mark(uid, description, attPkId);
                }

                Map parameters = new HashMap();
                parameters.put("uid", uid);
                parameters.put(DESCRIPTION, description);
                parameters.put("attPkId", attPkId);
                IClientViewProxy clientViewProxy = this.view.getService(IClientViewProxy.class);
                clientViewProxy.invokeControlMethod(this.getKey(), "mark", parameters);
                managerService.afterDoOperation(infos, AttachmentOpType.Mark);
            }
        }
    }

    @ScriptDeprecated
    public void rename(String uid, String name) {
        Map params = new HashMap();
        params.put("uid", uid);
        params.put("content", name);
        this.rename(params);
    }

    @ScriptDeprecated
    public void rename(Map<String, Object> params) {
        String entityNum = AttachmentKit.getPermissionEntityNum(this.getView());
        Object billPkId = AttachmentKit.getPermissionBillPkId(this.getView());
        boolean hasPermission = FilePremissionUtil.hasAttachmentOpPermission((String) null, entityNum, billPkId, "2NJ5W8AA040D", this.getView(), true, this.getKey(), this.clientViewProxy);
        if (hasPermission) {
            String name = params.get("content").toString();
            String uid = params.get("uid").toString();
            String attPkId = null;
            if (null != params.get("attPkId")) {
                attPkId = params.get("attPkId").toString();
            }

            if (name.contains(".")) {
                String speSymbol = this.getAttachmentModel().checkSpeSymbol(name);
                if (StringUtils.isNotBlank(speSymbol)) {
                    this.getView().showTipNotification(String.format(ResManager.loadKDString("文件名不能包含下列任何字符：%s。", "AttachmentPanel_18", BOS_SVC_METADATA), speSymbol));
                } else {
                    // The extension is what follows the last dot, and the base name is everything
                    // before it, trimmed. For example, " draft .docx" gives base "draft" and ext
                    // "docx", but name itself keeps the spaces unless it is rebuilt below.
                    String ext = name.substring(name.lastIndexOf('.') + 1);
                    String fileName = name.substring(0, name.lastIndexOf('.'));
                    fileName = fileName.trim();
                    String[] symbols = SPECIAL_SYMBOLARRAY;
                    int symbolCount = symbols.length;

                    int index;
                    for (index = 0; index < symbolCount; ++index) {
                        String symbol = symbols[index];
                        if (fileName.contains(symbol)) {
                            return;
                        }
                    }

                    if (!StringUtils.isBlank(fileName)) {
                        // Names longer than 255 characters are cut so that base, dot and extension
                        // total 255. For example, with ext "pdf" the base is cut to 251
                        // characters.
                        if (name.length() > 255) {
                            fileName = fileName.substring(0, 255 - ext.length() - 1);
                            name = fileName + "." + ext;
                        }

                        List attachs = new ArrayList();
                        boolean isTemp = false;
                        List tempAtts = this.getAttPageCache();
                        Iterator iterator;
                        Map attach;
                        String oldName;
                        if (tempAtts != null && tempAtts.size() > 0) {
                            iterator = tempAtts.iterator();

                            while (iterator.hasNext()) {
                                attach = (Map) iterator.next();
                                if (uid.equals(attach.get("uid"))) {
                                    oldName = (String) attach.get("name");
                                    // The old extension includes its dot, so renaming "a.pdf" to
                                    // "b.PDF" or to "b.txt" is rejected by this endsWith check.
                                    String oldExt = oldName.substring(oldName.lastIndexOf('.'));
                                    if (!name.endsWith(oldExt)) {
                                        return;
                                    }

                                    attach.put("name", name);
                                    isTemp = true;
                                    attachs.add(attach);
                                    break;
                                }
                            }
                        }

                        if (!isTemp) {
                            iterator = this.getAttachmentData().iterator();

                            while (iterator.hasNext()) {
                                attach = (Map) iterator.next();
                                if (uid.equals(attach.get("uid"))) {
                                    oldName = (String) attach.get("name");
                                    String oldExt = oldName.substring(oldName.lastIndexOf('.'));
                                    if (!name.endsWith(oldExt)) {
                                        return;
                                    }

                                    attach.put("name", name);
                                    attachs.add(attach);
                                    break;
                                }
                            }
                        }

                        List infos = this.packageAttachmentInfoList(attachs);
                        IAttachmentManagerService managerService = (IAttachmentManagerService) ServiceFactory.getService(I_ATTACHMENT_MANAGER_SERVICE);
                        Map result = managerService.beforeDoOperation(infos, AttachmentOpType.Rename);
                        boolean enable = (Boolean) result.get("enable");
                        if (!enable) {
                            this.getView().showErrorNotification((String) result.get("cancleMsg"));
                        } else {
                            // As in mark, a temp attachment is saved by writing back the temp
                            // list, and a saved one goes through the attachment model. Then the
                            // client's "rename" is called with the final, possibly shortened,
                            // name.
                            if (isTemp) {
                                this.setAttPageCache(tempAtts);
                            } else {
                                this.getAttachmentModel().rename(uid, name, attPkId);
                            }

                            Map parameters = new HashMap();
                            parameters.put("uid", uid);
                            parameters.put("name", name);
                            parameters.put("attPkId", attPkId);
                            IClientViewProxy clientViewProxy = this.view.getService(IClientViewProxy.class);
                            clientViewProxy.invokeControlMethod(this.getKey(), "rename", parameters);
                            managerService.afterDoOperation(infos, AttachmentOpType.Rename);
                        }
                    }
                }
            }
        }
    }

    @KSMethod
    @ScriptDeprecated
    public void bindData(List<Map<String, Object>> data) {
        IAttachmentManagerService managerService = (IAttachmentManagerService) ServiceFactory.getService(I_ATTACHMENT_MANAGER_SERVICE);
        Object infos;
        if (data != null && data.size() > 0) {
            infos = this.packageAttachmentInfoList(data);
        } else {
            infos = new ArrayList(1);
            AttachmentInfo attachmentInfo = new AttachmentInfo();
            attachmentInfo.setAttSourceType(AttachmentType.attachmentpanel);
            String entityNum = FormMetadataCache.getFormConfig(this.getModel().getDataEntityType().getName()).getEntityTypeId();
            attachmentInfo.setEntityNum(entityNum);
            attachmentInfo.setAttKey(this.getKey());
            Object pkValue = this.getModel().getDataEntity().getPkValue();
            attachmentInfo.setBillPkId(pkValue == null ? "" : pkValue.toString());
            boolean isWeb = !"mobile".equals(RequestContext.get().getClient()) && !(this.getView() instanceof IMobileView);
            attachmentInfo.setClient(isWeb ? "web" : "mobile");
            attachmentInfo.setWriteMapping(false);
            ((List) infos).add(attachmentInfo);
        }

        // The infos returned by the service, not those built above, decide the visibility flags
        // and the control's visible and enabled state.
        infos = managerService.beforeSendData((List) infos);
        this.packageAttachmentMapList((List) infos, data);
        if (data != null) {
            Iterator iterator = data.iterator();

            while (iterator.hasNext()) {
                Map<String, Object> attachmentMap = (Map) iterator.next();
                dealBotpUrl(attachmentMap);
                this.getMd54Mobile(attachmentMap);
            }

            this.addCreateTimeStr(data);
        }

        IClientViewProxy clientViewProxy = this.view.getService(IClientViewProxy.class);
        Map<String, String> customParameterFromCache = SystemParamServiceHelper.loadCustomParameterFromCache(new CustomParam());
        // The full data dump is logged only when the custom system parameter "Attachment_LOG_EXT"
        // parses as true.
        if (Boolean.parseBoolean(customParameterFromCache.get("Attachment_LOG_EXT"))) {
            log.info("kd.bos.form.control.AttachmentPanel.bindData() --- " + SerializationUtils.toJsonString(data));
        }

        clientViewProxy.setEntryProperty(this.getKey(), "data", data);
        // When encryption applies to this view, the encryption action is also registered on the
        // client.
        if (AttachmentManageUtil.needEncrypt(this.view, false)) {
            AttachmentManageUtil.addAction(clientViewProxy, this.getView());
        }

    }

    private void addCreateTimeStr(List<Map<String, Object>> data) {
        // The time is formatted in the current user's time zone. Only a Long "createdate" is
        // formatted, so Date values get no "createtimestr".
        for (Map attachmentMap : data) {
            Object time = attachmentMap.get("createdate");
            if (time instanceof Long) {
                String createTimeStr = KDDateFormatUtils.getDateTimeFormat(KDDateUtils.getUserTimeZone()).format(time);
                attachmentMap.put("createtimestr", createTimeStr);
            }
        }

    }

    private void getMd54Mobile(Map<String, Object> att) {
        // Only for mobile views: it adds "md5" and replaces "url" with the download URL built from
        // the old one. If reading the MD5 fails, this is logged and the map may keep its original
        // URL.
        if (this.getView() instanceof IMobileView) {
            try {
                String path = (String) att.get("url");
                att.put(ATT_MD5, AttachmentManageUtil.getAttMd5(att, FileSource.ATTACHMENT_PANEL.getCode()));
                att.put("url", FileServiceExtensionUtil.getDownloadUrl(path));
            } catch (IOException e) {
                log.error("获取文件MD5值失败 ： " + att.get("url"));
            }

        }
    }

    private static void dealBotpUrl(Map<String, Object> attachmentMap) {
        // Applies only to maps flagged with a Boolean true "tempBotpAttachment". URLs that already
        // carry a "path" parameter are left alone. Otherwise relative URLs are turned into full
        // download or preview URLs, unless they already contain "download.do" or "preview.do".
        if (null != attachmentMap.get("tempBotpAttachment") && attachmentMap.get("tempBotpAttachment") instanceof Boolean && (Boolean) attachmentMap.get("tempBotpAttachment")) {
            log.info("attachment data is from botp");
            String url = (String) attachmentMap.get("url");
            String previewUrl = (String) attachmentMap.get(PREVIEWURL);
            String path = UrlUtil.getParam(url, "path");
            if (StringUtils.isEmpty(path)) {
                if (StringUtils.isNotBlank(url) && !url.contains("download.do")) {
                    attachmentMap.put("url", UrlService.getAttachmentFullUrl(url));
                }

                if (StringUtils.isNotBlank(previewUrl) && !previewUrl.contains("preview.do")) {
                    attachmentMap.put(PREVIEWURL, UrlService.getAttachmentPreviewUrl(previewUrl));
                }
            }
        }

    }

    @Override
    @ScriptDeprecated
    public void bindData(BindingContext bctx) {
        IPageCache pageCache = this.getView().getPageCache();
        long currUserId = RequestContext.get().getCurrUserId();
        String entityNum = AttachmentKit.getPermissionEntityNum(this.getView());
        FilePremissionUtil.allPermissionQuery(pageCache, this.getKey(), currUserId, entityNum, this.clientViewProxy, this.getView());
        if (AttachmentKit.isShowMobUploadBtn(this.isAllowMobUpload(), this.getView(), this.getKey(), this.clientViewProxy)) {
            AttachmentCommonUtils.addAttOuterOprBtn(this.clientViewProxy, this.getKey());
        }

        boolean hasPermission = FilePremissionUtil.hasAttachmentOpPermission(entityNum, "2NJ6+I0X0CJ8", this.getView(), false, this.getKey(), this.clientViewProxy);
        if (hasPermission) {
            // Order matters: dragseq must be set up before sorting, and both must be done before
            // bindData(List) sends the list to the client.
            List data = this.getListData();
            this.setInitDragSeq(data);
            this.resortAtt(data);
            this.bindData(data);
            // The panel starts collapsed only when default collapse is on and there are no
            // attachments.
            this.clientViewProxy.invokeControlMethod(this.getKey(), "setCollapse", this.isDefaultCollapse() && data.isEmpty());
            super.bindData(bctx);
        }
    }

    /**
     * Sorting only when dragging is enabled. It needs an Integer "dragseq" on every entry.
     */
    private void resortAtt(List<Map<String, Object>> data) {
        if (this.dragAtm) {
            data.sort(Comparator.comparingInt((o) -> {
                return (Integer) o.get("dragseq");
            }));
        }

    }

    private void setInitDragSeq(List<Map<String, Object>> data) {
        // more than one attachment with sequence 0 means the order was never initialised
        boolean needInitSeq = data.stream().filter((att) -> {
            return att.get("dragseq") != null && Integer.parseInt(att.get("dragseq").toString()) == 0;
        }).limit(2L).count() > 1L;
        if (needInitSeq) {
            for (int i = 0; i < data.size(); ++i) {
                ((Map) data.get(i)).put("dragseq", i);
            }

            AttachmentServiceHelper.saveDragSeq(data);
        }

    }

    @KSMethod
    public void addAttachOperaBtn(List<AttachBtnOption> buttons) {
        this.clientViewProxy.invokeControlMethod(this.getKey(), "addAttachOperaBtn", buttons);
    }

    @KSMethod
    @ScriptDeprecated
    public void attachOperaClick(Map<String, Object> paras) {
        String operaKey = (String) paras.get("operaKey");
        Object attachmentInfo = paras.get("args");
        AttachmentOperaClickEvent evt = new AttachmentOperaClickEvent(this, operaKey, attachmentInfo);
        Iterator iterator = this.operaClickListener.iterator();

        while (iterator.hasNext()) {
            AttachmentOperaClickListener l = (AttachmentOperaClickListener) iterator.next();
            l.attachmentOperaClick(evt);
        }

    }

    /**
     * For a saved record, this returns the saved attachments from the model followed by the temp
     * ones from the page cache. For an unsaved record (no primary key property, a blank pk or a
     * Long pk of 0) only the temp list is returned.
     */
    public List<Map<String, Object>> getAttachmentData() {
        IDataModel model = this.getModel();
        ISimpleProperty priKey = model.getDataEntityType().getPrimaryKey();
        Object pkId = priKey == null ? 0L : model.getDataEntity().get(priKey);
        if (!StringUtils.isBlank(pkId) && (!(pkId instanceof Long) || (Long) pkId != 0L)) {
            boolean isMobileView = this.getView() instanceof IMobileView;
            List data = this.getAttachmentModel().getData(model, this.getKey(), this.entityId, isMobileView, this.getDragAtm());
            List tempAtts = this.getAttPageCache();
            // The temp attachments are added at the end, so appended uploads come after saved ones
            // until something sorts the list.
            data.addAll(tempAtts);
            IAttachmentService service = ServiceFactory.getService(IAttachmentService.class);
            Map setting = service.getAttSetting();
            Iterator iterator;
            Map att;
            // On mobile, when the setting read here is true, every non-blank preview URL gets the
            // mobile client flag appended.
            if (Boolean.parseBoolean(String.valueOf(setting.get("yzjpreview"))) && isMobileView) {
                iterator = data.iterator();

                while (iterator.hasNext()) {
                    att = (Map) iterator.next();
                    if (!StringUtils.isBlank(att.get(PREVIEWURL))) {
                        att.put(PREVIEWURL, this.genYzjMobPreviewUrl(att.get(PREVIEWURL).toString()));
                    }
                }
            }

            return data;
        } else {
            return this.getAttPageCache();
        }
    }

    private String genYzjMobPreviewUrl(String url) {
        // Only appends the flag, so the URL must already have a query string for "&" to be
        // correct. For example, "…/preview.do?id=1" becomes "…/preview.do?id=1&isMobClient=true".
        return url + "&isMobClient=true";
    }

    private List<Map<String, Object>> getListData() {
        // The count field is set from one call to getAttachmentData, and the list returned is from
        // a second call, so both reads happen.
        if (StringUtils.isNotBlank(this.attachmentCountField)) {
            this.getModel().setValue(this.attachmentCountField, this.getAttachmentData().size());
        }

        List listData = this.getAttachmentData();
        Iterator iterator = listData.iterator();

        while (true) {
            while (true) {
                Map att;
                Object name;
                do {
                    if (!iterator.hasNext()) {
                        return listData;
                    }

                    att = (Map) iterator.next();
                    name = att.get("name");
                } while (StringUtils.isBlank(name));

                String fileName = String.valueOf(name);
                if (fileName.lastIndexOf('.') >= 0) {
                    String ext = fileName.substring(fileName.lastIndexOf('.') + 1);
                    att.put("type", ext);
                    this.setPreviewUrl(att);
                }
            }
        }
    }

    private boolean enableYzjPreview() {
        IAttachmentService service = ServiceFactory.getService(IAttachmentService.class);
        Map setting = service.getAttSetting();
        return Boolean.parseBoolean(String.valueOf(setting.get("yzjpreview")));
    }

    /**
     * The page cache holds one JSON map for all attachment panels on the page, keyed by control
     * key. A missing entry gives a new empty list, and changes to that list are lost unless
     * setAttPageCache writes it back.
     */
    private List<Map<String, Object>> getAttPageCache() {
        IPageCache cache = this.getView().getService(IPageCache.class);
        String cacheJsonString = cache.get(TAMP_ATT_CACHE + this.getView().getPageId());
        if (!StringUtils.isEmpty(cacheJsonString)) {
            Map attachmentInfo = SerializationUtils.fromJsonString(cacheJsonString, Map.class);
            List tempAtts = (List) attachmentInfo.get(this.getKey());
            if (tempAtts != null) {
                return tempAtts;
            }
        }

        return new ArrayList();
    }

    /**
     * Reads the shared map, replaces only this control's list and writes it back, so other panels'
     * temp attachments on the same page are kept.
     */
    private void setAttPageCache(List<Map<String, Object>> tempAtts) {
        IPageCache cache = this.getView().getService(IPageCache.class);
        String cacheJsonString = cache.get(TAMP_ATT_CACHE + this.getView().getPageId());
        Map attachmentInfo = new HashMap();
        if (!StringUtils.isEmpty(cacheJsonString)) {
            attachmentInfo = SerializationUtils.fromJsonString(cacheJsonString, Map.class);
        }

        attachmentInfo.put(this.getKey(), tempAtts);
        cacheJsonString = SerializationUtils.toJsonString(attachmentInfo);
        cache.put(TAMP_ATT_CACHE + this.getView().getPageId(), cacheJsonString);
    }

    @KSMethod
    @ScriptDeprecated
    public IAttachmentModel getAttachmentModel() {
        // Created by class name through TypesContainer on first use, then reused for the life of
        // this control.
        if (this.attachmentModel == null) {
            this.attachmentModel = (IAttachmentModel) TypesContainer.createInstance("kd.bos.mvc.list.AttachmentModel");
        }

        return this.attachmentModel;
    }

    @KSMethod
    @SimplePropertyAttribute
    public String getAttachmentCountField() {
        return this.attachmentCountField;
    }

    @KSMethod
    public void setAttachmentCountField(String attachmentCountField) {
        this.attachmentCountField = attachmentCountField;
    }

    @KSMethod
    @SimplePropertyAttribute(
            name = "DefaultCollapse"
    )
    public boolean isDefaultCollapse() {
        return this.defaultCollapse;
    }

    @KSMethod
    public void setDefaultCollapse(boolean defaultCollapse) {
        this.defaultCollapse = defaultCollapse;
    }

    @SimplePropertyAttribute
    public String getEntityId() {
        return this.entityId;
    }

    @ScriptDeprecated
    public void setEntityId(String entityId) {
        this.entityId = entityId;
    }

    @SimplePropertyAttribute
    @ScriptDeprecated
    public boolean getDragAtm() {
        return this.dragAtm;
    }

    @ScriptDeprecated
    public void setDragAtm(boolean dragAtm) {
        this.dragAtm = dragAtm;
    }

    @KSMethod
    @ScriptDeprecated
    public void setCollapse(boolean value) {
        this.clientViewProxy.invokeControlMethod(this.getKey(), "setCollapse", value);
    }

    @KSMethod
    @ScriptDeprecated
    public void setCollapseable(boolean value) {
        // Changes the control's metadata, so this sets whether the user can collapse the panel at
        // all.
        Map data = new HashMap();
        data.put("collapsible", value);
        this.getView().updateControlMetadata(this.getKey(), data);
    }

    @SimplePropertyAttribute
    @ScriptDeprecated
    public String getExtendName() {
        return this.extendName;
    }

    @ScriptDeprecated
    public void setExtendName(String extendName) {
        this.extendName = extendName;
    }

    @ScriptDeprecated
    public boolean isAllowMobUpload() {
        return this.isAllowMobUpload;
    }

    @ScriptDeprecated
    public void setAllowMobUpload(boolean isAllowMobUpload) {
        this.isAllowMobUpload = isAllowMobUpload;
    }

    @SimplePropertyAttribute(
            name = "UploadProgressBar"
    )
    public boolean isUploadProgressBar() {
        return this.uploadProgressBar;
    }

    public void setUploadProgressBar(boolean uploadProgressBar) {
        this.uploadProgressBar = uploadProgressBar;
    }

    @ScriptDeprecated
    public void permissionQuery(Map<String, Object> args) {
        AttachmentKit.permissionQuery(this.getKey(), args, this.getView(), this.clientViewProxy);
    }

    @ScriptDeprecated
    public void beforeDownload(Map<String, Object> attach) {
        if (AttachmentManageUtil.needEncrypt(this.getView(), false)) {
            FormShowParameter showParameter = AttachmentManageUtil.getFormParameterForEncrypt("0");
            Object fileInfo = attach.get("fileInfo");
            Object uid;
            if (null != fileInfo) {
                showParameter.setCloseCallBack(new CloseCallBack("kd.bos.form.control.AttachmentPanelEncrypt", "encryptDownloadAll"));
                showParameter.setCustomParam("encryptType", "3");
            } else {
                uid = attach.get("uid");
                showParameter.setCloseCallBack(new CloseCallBack("kd.bos.form.control.AttachmentPanelEncrypt", "encryptDownload"));
                showParameter.setCustomParam("uid", uid);
            }

            showParameter.setCustomParam("methodKey", this.getKey());
            this.getView().showForm(showParameter);
        }

    }

    @ScriptDeprecated
    public void previewByNewTab(Map<String, Object> params) {
        int activedIndex = (Integer) params.get("activedIndex");
        List attDatas = (List) params.get("panelData");
        Map requestParams = (Map) params.get("requestParams");
        // The permission result does not block the call. It is passed to the new-tab form, which
        // opens in any case, with the same item code used for download checks elsewhere.
        boolean hasPermission = FilePremissionUtil.hasAttachmentOpPermission((String) null, AttachmentKit.getPermissionEntityNum(this.getView()), AttachmentKit.getPermissionBillPkId(this.getView()), "2NJ5XVVCMBCL", this.getView(), false, this.getKey(), this.clientViewProxy);
        FormShowParameter formParameterForNewTab = AttachmentKit.getFormParameterForNewTab(attDatas, requestParams, activedIndex, hasPermission);
        this.getView().showForm(formParameterForNewTab);
    }

    @ScriptDeprecated
    public void getDisposableUrl(Map<String, Object> params) {
        String url = (String) params.get("url");

        try {
            // If generation fails, the error is logged and the original URL is sent back under the
            // same uid, so the client always gets a reply.
            url = AttachmentUrlUtil.generateDisposableUrl(url, AttachmentKit.getPermissionEntityNum(this.getView()), AttachmentKit.getPermissionBillPkId(this.getView()));
        } catch (Exception e) {
            log.error("生成一次性链接出错。", e);
        }

        Map resultMap = new HashMap(2);
        resultMap.put("url", url);
        resultMap.put("uid", params.get("uid"));
        this.clientViewProxy.invokeControlMethod(this.getKey(), "setDisposableUrl", resultMap);
    }

    @ScriptDeprecated
    public void attOuterOprClick(Map<String, Object> params) {
        // Reads the global mobile-upload setting directly, so turning off the instance flag with
        // setAllowMobUpload does not block this path.
        if (!AttachmentCommonUtils.isAllowMobUpload()) {
            this.getView().showTipNotification(ResManager.loadKDString("操作失败。请前往公共设置-系统参数-附件图片参数-附件上传限制-手机上传附件开启手机上传附件功能。", "Attachment_0", BOS_SVC_METADATA));
        } else {
            String entityNum = AttachmentKit.getPermissionEntityNum(this.getView());
            Object billPkId = AttachmentKit.getPermissionBillPkId(this.getView());
            boolean hasPermission = FilePremissionUtil.hasAttachmentOpPermission((String) null, entityNum, billPkId, "2NJ5SR4NUEJ=", this.getView(), true, this.getKey(), this.clientViewProxy);
            if (hasPermission) {
                IPageCache pageCache = this.getView().getPageCache();
                // Records which control and which field type should receive the mobile upload
                // before the QR page opens, so that callBack can find the target later.
                pageCache.put("redis_key_mobile_upload_control_key", this.getKey());
                pageCache.put("redis_key_upload_source", FieldType.AttachmentPanel.getValue());
                AttachmentCommonUtils.showQRPage(this.getView());
            }
        }
    }

    public void callBack() {
        // Completes a sync upload that another flow put in the page cache. The entry is removed
        // before it is processed, so a repeated callback does not add the same attachments twice.
        // A blank entry does nothing.
        IPageCache pageCache = this.getView().getPageCache();
        String syncAttachStr = pageCache.get(AttachmentConstant.CACHE_KEY_SYNC_ATTACH);
        pageCache.remove(AttachmentConstant.CACHE_KEY_SYNC_ATTACH);
        if (!StringUtils.isBlank(syncAttachStr)) {
            List syncAttach = SerializationUtils.fromJsonStringToList(syncAttachStr, Map.class);
            AttachmentKit.callBack(this.getView(), syncAttach, this, AttachmentKit.isCancelUpload(this, syncAttach, this.beforeUploadListeners));
        }
    }

    static {
        // Runs once per class load. All panels share this client, and it is configured with the
        // two HA policy flags set to true.
        redisCache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("", new DistributeCacheHAPolicy(true, true));
    }
}
