/*
 * Describes how an attachment panel control is configured at design time, and turns that
 * configuration into what the form needs at runtime. Each setting lives in a field reached through
 * a getter and setter pair, and the annotated getters mark which ones are stored as metadata
 * properties. createControl builds the client-side map from those fields, writing most optional
 * flags only when they differ from their defaults; it also folds the comma-separated file-source
 * names into one integer through getFileSourceValue. createRuntimeControl builds an
 * AttachmentPanel instead, using the inherited form metadata to resolve the stored
 * attachment-count item id into a field key and MetadataDao to turn the entity id into a number.
 */
package kd.bos.metadata.form.control;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import kd.bos.attachment.extend.service.FileServiceExtensionUtil;
import kd.bos.dataentity.entity.ComplexPropertyAttribute;
import kd.bos.dataentity.entity.DefaultValueAttribute;
import kd.bos.dataentity.entity.SimplePropertyAttribute;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.Tips;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.entity.EntityItem;
import kd.bos.metadata.form.ControlAp;
import kd.sdk.annotation.ScriptDeprecated;
import kd.sdk.annotation.SdkPublic;

/**
 * 附件面板
 * 
 * @see AttachmentPanel
 */
@SdkPublic
public class AttachmentPanelAp extends ControlAp<AttachmentPanel>
{
    /** 是否可折叠 **/
    private boolean collapsible = false;
	/**
	 * Read through isDefaultCollapse and copied only onto the runtime panel in
	 * createRuntimeControl; createControl does not emit it.
	 */
	private boolean defaultcollapse = false;
    /**
     * Holds an entity item id, not a field key; createRuntimeControl looks it up in the form's
     * entity metadata and passes that item's key to the panel.
     */
    private String attachmentCount;
    /**附件面板关联的附件列表扩展类名**/
    private String extendName;
    /**
     * Stores a metadata id; createRuntimeControl converts it with MetadataDao.getNumberById before
     * giving it to the panel, and skips that step when the id is blank.
     */
    private String entityId;
    /**
     * These three flags default to true and are written to the client map as "sct", "scd" and
     * "smk" only while they are true.
     */
    private boolean showCreator = true;
    private boolean showCreateDate = true;
    private boolean showMark = true;
    /**附件上传文件大小值**/
    private int maxAtmSize = 20;
    /**附件上传个数**/
    private int maxAtmCount = 0;
    /**附件大小上传限制**/
    private int fileSizeLimit = 0;
    /**
     * Comma-separated source names such as "clouddrive,album,photo"; the getter replaces null with
     * that list and the setter replaces blank input with it.
     */
    private String attachmentFileSource;
    /**附件面板是否显示总数**/
    private boolean showAttachmentCount;
    /**图片是否显示缩略图**/
    private boolean imgShowThumbnail;
    /**附件上传重名检测**/
    private boolean checkDuplicateFileName = false;
	
    /**
     * Written to the client as "sti" on every call, true or false, unlike the flags that are
     * omitted when false.
     */
    private boolean showTitle = true;
    
    private boolean showAttachmentTips = true;
	/**附件面板是否使用-更多，默认false**/
	private boolean expandMore = false;
    
	
    /**
     * Emitted unchanged as "sortField"; together with sortType ("ASC" by default), it sets how the
     * client orders the attachment list.
     */
    private String sortField = "uploadTime";
    
    /**
     * Sent to the client as "btnpos" on every call; the default value is "default".
     */
    private String uploadButtonPosition = "default";
	//图片压缩阈值
    private int compressionThreshold = 0;
    
    /**附件排序类型：顺序（ASC）,倒序（DESC）**/
    private String sortType = "ASC";
    
    /**
     * Used by both outputs: emitted as "dragAtm" only when true, and always copied onto the
     * runtime panel.
     */
    private boolean dragAtm=false;
    
    /**
     * Emitted as "upb" only when true, and always copied onto the runtime panel by
     * createRuntimeControl.
     */
    private boolean uploadProgressBar = false;
    
    /*附件来源*/
    private static  final String ATTACHMENT_FILE_SOURCE = "afs";
    //附件面板是否显示总数参数名
    private static final String SHOW_ATTACHMENT_COUNT = "san";
    /**
     * Short keys for the client map; "istn" is written only when thumbnails are enabled.
     */
    private static final String IMG_SHOW_THUMBNAIL = "istn";
	private static final String IS_DRAG_ATM = "dragAtm";
	private static final String UPLOAD_DOMAIN_URL = "uploadDomainUrl";

	
    public AttachmentPanelAp()
    {
    }
    
    /**
     * Optional tips object; createControl adds it under "tips" only when it is not null.
     */
    private Tips ctlTips;
    
    /**
     * Marked as a complex property because Tips is a nested object rather than a single value.
     */
    @ComplexPropertyAttribute
    @ScriptDeprecated
    public Tips getCtlTips() {
		return ctlTips;
	}
    @ScriptDeprecated
	public void setCtlTips(Tips ctlTips) {
		this.ctlTips = ctlTips;
	}

    /**
     * 附件面板是否显示总数set
     * @param showAttachmentCount 是否显示总数
     */
    @ScriptDeprecated
	public void setShowAttachmentCount(boolean showAttachmentCount) {
		this.showAttachmentCount = showAttachmentCount;
	}
	/**
	 * 附件面板是否显示总数get
	 * @return boolean
	 */
	@SimplePropertyAttribute(name = "ShowAttachmentCount")
    @ScriptDeprecated
	public boolean isShowAttachmentCount() {
		return showAttachmentCount;
	}
	/**
	 * 图片是否显示缩略图set
	 * @param imgShowThumbnail 是否显示缩略图
	 */
	@ScriptDeprecated
	public void setImgShowThumbnail(boolean imgShowThumbnail) {
		this.imgShowThumbnail = imgShowThumbnail;
	}
	/**
	 * 图片是否显示缩略图get
	 * @return boolean
	 */
	@DefaultValueAttribute("false")
	@SimplePropertyAttribute(name = "ImgShowThumbnail")
    @ScriptDeprecated
	public boolean isImgShowThumbnail() {
		return imgShowThumbnail;
	}

    /**
     * 附件面板是否可折叠get
     * @return boolean
     */
	@SimplePropertyAttribute(name = "Collapsible")
    public boolean isCollapsible()
    {
        return collapsible;
    }

    public void setCollapsible(boolean collapsible)
    {
        this.collapsible = collapsible;
    }


    @SimplePropertyAttribute(name = "ShowTitle")
    @DefaultValueAttribute("true") 
    public boolean isShowTitle() {
		return showTitle;
	}
    /**
     * 是否展示“上传区域”标题 true/false
     * @param showTitle
     */
	public void setShowTitle(boolean showTitle) {
		this.showTitle = showTitle;
	}
	
	@SimplePropertyAttribute(name = "ShowAttachmentTips")
	@DefaultValueAttribute("true")
	public boolean isShowAttachmentTips() {
		return showAttachmentTips;
	}
	/**
	 * 是否展示 单个附件文件大小超过、不能超过附件总数 提示文字
	 * @param showAttachmentTips
	 */
	public void setShowAttachmentTips(boolean showAttachmentTips) {
		this.showAttachmentTips = showAttachmentTips;
	}
	
	/**
	 * The threshold is always emitted as "imgCompThr", including its default of 0.
	 */
	@SimplePropertyAttribute
	@ScriptDeprecated
	public int getCompressionThreshold() {
		return compressionThreshold;
	}
	/**
	 * 图片附件压缩阈值
	 * @param compressionThreshold
	 */
	@ScriptDeprecated
	public void setCompressionThreshold(int compressionThreshold) {
		this.compressionThreshold = compressionThreshold;
	}
	
	@SimplePropertyAttribute(name = "ExpandMore")
	@DefaultValueAttribute("false")
    public boolean isExpandMore() {
		return expandMore;
	}
    /**
     *  附件面板是否使用-更多
     * @param expandMore
     */
	public void setExpandMore(boolean expandMore) {
		this.expandMore = expandMore;
	}
	
	
	@SimplePropertyAttribute(name = "UploadButtonPosition")
	@DefaultValueAttribute("default")
	@ScriptDeprecated
	public String getUploadButtonPosition() {
		return uploadButtonPosition;
	}
	@ScriptDeprecated
	public void setUploadButtonPosition(String uploadButtonPosition) {
		this.uploadButtonPosition = uploadButtonPosition;
	}
	
	/**
     * 附件面板是否默认收起get
     * @return boolean
     */
	@SimplePropertyAttribute(
            name = "DefaultCollapse"
	)
    public boolean isDefaultCollapse() {
		// The field is spelled defaultcollapse while the accessors use DefaultCollapse; the
		// property name in the annotation above follows the accessors.
		return defaultcollapse;
	}
    public void setDefaultCollapse(boolean defaultcollapse) {
		this.defaultcollapse = defaultcollapse;
	}
    /**
     * 获取附件数量绑定的字段
     *
     * @return
     */
    @SimplePropertyAttribute
    public String getAttachmentCount() {
        return attachmentCount;
    }

    public void setAttachmentCount(String attachmentCount) {
        this.attachmentCount = attachmentCount;
    }
    
    /**
     * 附件面板关联的附件列表扩展类名get
     * @return
     */
    @SimplePropertyAttribute
    public String getExtendName() {
		return extendName;
	}
    /**
     * 附件面板关联的附件列表扩展类名set
     * @param extendName 附件面板关联的附件列表扩展类名
     */
    @ScriptDeprecated
    public void setExtendName(String extendName) {
		this.extendName = extendName;
	}

    /**
     * @return the showCreator
     */
    @DefaultValueAttribute("true")
    @SimplePropertyAttribute(name = "ShowCreator")
    @ScriptDeprecated
    public boolean isShowCreator() {
        return showCreator;
    }

    /**
     * @param showCreator the showCreator to set
     */
    @ScriptDeprecated
    public void setShowCreator(boolean showCreator) {
        this.showCreator = showCreator;
    }

    /**
     * 是否显示创建时间
     * 
     * @return
     */
    @DefaultValueAttribute("true")
    @SimplePropertyAttribute(name = "ShowCreateDate")
    @ScriptDeprecated
    public boolean isShowCreateDate() {
        return showCreateDate;
    }
    @ScriptDeprecated
    public void setShowCreateDate(boolean showCreateDate) {
        this.showCreateDate = showCreateDate;
    }

    /**
     * @return the showMark
     */
    @DefaultValueAttribute("true")
    @SimplePropertyAttribute(name = "ShowMark")
    @ScriptDeprecated
    public boolean isShowMark() {
        return showMark;
    }

    /**
     * @param showMark the showMark to set
     */
    @ScriptDeprecated
    public void setShowMark(boolean showMark) {
        this.showMark = showMark;
    }

    /**
     * <p>附件面板上传大小get方法；设置了getFileSizeLimit()时以其为准</p>
     * @return
     */
    @SimplePropertyAttribute
    public int getMaxAtmSize()
    {
        // In createControl this value is used only when getFileSizeLimit() returns 0, and even
        // then only when it is neither 0 nor the default 20.
        return maxAtmSize;
    }

    /**
     * <p>附件面板上传大小set方法；设置了setFileSizeLimit(int)时以其为准</p>
     * @param maxAtmSize 附件面板上传大小值（单位：MB）
     */
    @ScriptDeprecated
    public void setMaxAtmSize(int maxAtmSize)
    {
        this.maxAtmSize = maxAtmSize;
    }
    
    /**
     * 附件面板上传大小限制get方法
     * @return size
     */
    @SimplePropertyAttribute
    public int getFileSizeLimit() {
    	// A non-zero value here takes precedence over getMaxAtmSize() for the "maxatmsize" key.
    	return fileSizeLimit;
    }
    
    /**
	 * 附件面板上传大小限制set方法
     * @param fileSizeLimit 附件面板上传大小值（单位：MB）
	 */
    @ScriptDeprecated
	public void setFileSizeLimit(int fileSizeLimit) {
		this.fileSizeLimit = fileSizeLimit;
	}
    
    /**
     * 附件面板上传个数限制get方法
     * @return maxAtmCount
     */
    @SimplePropertyAttribute
    public int getMaxAtmCount() {
		// A value of 0 means no count is sent, so "maxatmcount" is left out of the client map.
		return maxAtmCount;
	}

	/**
     * 附件面板上传个数限制set方法
     * @param maxAtmCount 附件面板上传个数值
     */
    @ScriptDeprecated
	public void setMaxAtmCount(int maxAtmCount) {
		this.maxAtmCount = maxAtmCount;
	}
    
    /**
	 * 获取附件重名检查开关
	 * @return checkDuplicateFileName
	 */
    @SimplePropertyAttribute(name = "checkDuplicateFileName")
    @ScriptDeprecated
    public boolean getCheckDuplicateFileName() {
		return checkDuplicateFileName;
	}

    /**
	 * 设置附件重名检查开关
	 * @param checkDuplicateFileName 默认不检查
	 */
    @ScriptDeprecated
	public void setCheckDuplicateFileName(boolean checkDuplicateFileName) {
		this.checkDuplicateFileName = checkDuplicateFileName;
	}
	
	 /**
     * <p>附件排序字段</p>
     * @return sortField 附件排序字段
     */
    @SimplePropertyAttribute
    @ScriptDeprecated
	public String getSortField() {
		return sortField;
	}
    /**
     * <p>附件排序字段</p>
     * @param sortField 字段名
     */
    @ScriptDeprecated
	public void setSortField(String sortField) {
		this.sortField = sortField;
	}
	
	/**
	 * 获取排序类型
	 * @return
	 */
    @SimplePropertyAttribute
    @ScriptDeprecated
	public String getSortType() {
		return sortType;
	}

	/**
	 * 设置排序类型
	 * @param sortType
	 */
	@ScriptDeprecated
	public void setSortType(String sortType) {
		this.sortType = sortType;
	}


	@ScriptDeprecated
	@Override
    public Map<String, Object> createControl()
    {
        // Starts from the base control map and adds the attachment-specific keys to it; later puts
        // overwrite any base entry that uses the same key.
        Map<String, Object> ctl = super.createControl();
        ctl.put("type", "attachmentpanel");
        ctl.put("text", getName());	
        ctl.put("ext", getExtendName());
        // The file sources are sent as one integer bitmask rather than the raw name string; see
        // getFileSourceValue.
        ctl.put(AttachmentPanelAp.ATTACHMENT_FILE_SOURCE, getFileSourceValue());
        ctl.put("sortField", getSortField());
        ctl.put("sortType", getSortType());
        ctl.put("checkDuplicateFileName", getCheckDuplicateFileName());
        // Looked up from FileServiceExtensionUtil on every call instead of being stored in a
        // field, so it always reflects the service's current value.
        ctl.put(UPLOAD_DOMAIN_URL, FileServiceExtensionUtil.getUploadDomainUrl());
        ctl.put("btnpos", getUploadButtonPosition());
        //可折叠
        if(isCollapsible()){
			ctl.put("collapsible", Boolean.TRUE);
		}

        if(isShowCreator())
        {
			ctl.put("sct", Boolean.TRUE);
		}
        if(isShowCreateDate())
        {
			ctl.put("scd", Boolean.TRUE);
		}
        if(isShowMark())
        {
			ctl.put("smk", Boolean.TRUE);
		}
        if(getCtlTips() !=null){
			ctl.put("tips", getCtlTips());
		}
        // Chooses the size limit: fileSizeLimit 30 sends 30; fileSizeLimit 0 with maxAtmSize 50
        // sends 50; fileSizeLimit 0 with maxAtmSize 20 or 0 sends no "maxatmsize" at all.
        if(getFileSizeLimit() != 0){
			ctl.put("maxatmsize", getFileSizeLimit());
        } else if( getMaxAtmSize() != 0 && getMaxAtmSize() != 20){
			ctl.put("maxatmsize", getMaxAtmSize());
		}
        if(isShowAttachmentCount()){
			ctl.put(AttachmentPanelAp.SHOW_ATTACHMENT_COUNT, this.isShowAttachmentCount());
		}
        if(getMaxAtmCount() != 0){
			ctl.put("maxatmcount", getMaxAtmCount());
		}
        if(isImgShowThumbnail()){
			ctl.put(AttachmentPanelAp.IMG_SHOW_THUMBNAIL, this.isImgShowThumbnail());
		}
		if (getDragAtm()) {
			ctl.put(IS_DRAG_ATM, getDragAtm());
		}
		
	   if (isUploadProgressBar()) {
		   ctl.put("upb", isUploadProgressBar());
	   }
        
		// These four keys are always present, so the client sees explicit false and zero values
		// for them.
		ctl.put("sti", isShowTitle());
        ctl.put("sat", isShowAttachmentTips());
		ctl.put("emo", isExpandMore());
        ctl.put("imgCompThr", getCompressionThreshold());
        return ctl;
    }

	
	/**
	 * Turns the source-name list into a bitmask in which clouddrive=1, album=2, photo=4,
	 * localfile=8 and recordvideo=16, falling back to 7 (the first three) when the list is blank.
	 */
	private int getFileSourceValue(){
		if (StringUtils.isBlank(this.getAttachmentFileSource())) {
			return (1|2|4);
		}
		Map<String, Integer> map_fileSource = new HashMap<String, Integer>(5);
		map_fileSource.put("clouddrive", 1);
		map_fileSource.put("album", 2);
		map_fileSource.put("photo", 4);
		map_fileSource.put("localfile", 8);
		map_fileSource.put("recordvideo", 16);
		// Removes every name that does not appear in the string; the check is a substring test, so
		// the separators themselves are never parsed.
		for (Iterator<String> i = map_fileSource.keySet().iterator(); i.hasNext();) {
			if(!this.getAttachmentFileSource().contains(i.next()))
			{
				i.remove();
			}
		}
		// Adding distinct powers of two gives the same result as OR-ing them; for example,
		// "album,localfile" gives 2+8=10.
		if(map_fileSource.size()>0){
			int v = 0;
			Collection<Integer> values = map_fileSource.values();
			for(Iterator<Integer> j = values.iterator(); j.hasNext();){
				v+=j.next();
			}
			return v;
		}
		// Reached when no known name matched, such as "foo", and gives the same default of 7 as a
		// blank list.
		return (1|2|4);
	}
	
	@ScriptDeprecated
    @Override
    protected AttachmentPanel createRuntimeControl()
    {
        // Unlike createControl, this copies only the settings the runtime panel carries: the count
        // field, default collapse, entity, drag, extension name and progress bar.
        AttachmentPanel panel = new AttachmentPanel();
        if (StringUtils.isNotBlank(getAttachmentCount()))
        {
            // Depends on the inherited formMetadata already holding entity metadata; an id that is
            // not found leaves the panel's count field unset.
            EntityItem<?> entityItem = formMetadata.getEntityMetadata().getItemById(getAttachmentCount());
            if (entityItem != null)
            {
                panel.setAttachmentCountField(entityItem.getKey());
            }
        }
		
		panel.setDefaultCollapse(this.isDefaultCollapse());
		
		if(StringUtils.isNotBlank(getEntityId()) ){
			panel.setEntityId(MetadataDao.getNumberById(getEntityId()));
		}
		
		panel.setDragAtm(this.dragAtm);
		//附件面板扩展属性。
		panel.setExtendName(this.extendName);
		
		panel.setUploadProgressBar(isUploadProgressBar());
		
        return panel;
    }
    
	
    @SimplePropertyAttribute
    @ScriptDeprecated
	public String getEntityId() {
		return entityId;
	}

    @ScriptDeprecated
	public void setEntityId(String entityId) {
		this.entityId = entityId;
	}
    
    @SimplePropertyAttribute
    @DefaultValueAttribute("clouddrive,album,photo")
    @ScriptDeprecated
	public String getAttachmentFileSource() {
    	// The read has a side effect: the first access stores the default list into the field, so
    	// a later serialization sees it as explicitly set.
    	if(attachmentFileSource==null){
    		attachmentFileSource="clouddrive,album,photo";
    	}
		return attachmentFileSource;
	}
    @ScriptDeprecated
	public void setAttachmentFileSource(String attachmentFileSource) {
		// A blank argument becomes the default list, so after any set the field is never blank.
		this.attachmentFileSource = StringUtils.isNotBlank(attachmentFileSource)?attachmentFileSource:"clouddrive,album,photo";
	}

	@SimplePropertyAttribute(name = "DragAtm")
	@ScriptDeprecated
	public boolean getDragAtm() {
		return dragAtm;
	}
	@ScriptDeprecated
	public void setDragAtm(boolean dragAtm) {
		this.dragAtm = dragAtm;
	}
	
	/**
	 * The same flag feeds both createControl ("upb") and the runtime panel.
	 */
	@SimplePropertyAttribute(name = "UploadProgressBar")
	public boolean isUploadProgressBar() {
		return uploadProgressBar;
	}

	public void setUploadProgressBar(boolean uploadProgressBar) {
		this.uploadProgressBar = uploadProgressBar;
	}
	
}
