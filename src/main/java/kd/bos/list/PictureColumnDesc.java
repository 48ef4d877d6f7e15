/*
 * Supplies list-column values for picture fields, tagging each non-blank value with the number of
 * the main entity that owns the source field. getValue takes the base value, and
 * getMainEntityNumber walks up from the field's parent, through entry and sub-entry levels, to the
 * main entity. The two are then combined by AttachmentUrlUtil.bindEntityNumber.
 */
package kd.bos.list;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntryType;
import kd.bos.entity.SubEntryType;
import kd.bos.entity.list.column.ColumnDesc;
import kd.bos.form.attachment.util.AttachmentUrlUtil;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class PictureColumnDesc extends ColumnDesc {

    private static final long serialVersionUID = 6203063567896566001L;

    private static final Log log = LogFactory.getLog(PictureColumnDesc.class);

    public PictureColumnDesc(String key, IDataEntityProperty srcFieldProp, IDataEntityProperty fieldProp) {
        super(key, srcFieldProp, fieldProp);
    }

    @Override
    public Object getValue(DynamicObject o) {
        // The value is returned unchanged when it is blank or when no owning entity can be found,
        // e.g. when there is no source field property.
        Object bindingValue = super.getValue(o);
        String permissionEntity = "";
        if (getSrcFieldProp() != null) {
            IDataEntityType parent = getSrcFieldProp().getParent();
            permissionEntity = getMainEntityNumber(parent);
        }
        if(StringUtils.isNotBlank(bindingValue) && StringUtils.isNotBlank(permissionEntity)) {
            return AttachmentUrlUtil.bindEntityNumber(bindingValue.toString(), permissionEntity);
        }
        return bindingValue;
    }

    /**
     * A field on a sub-entry recurses to the sub-entry's parent, which an entry branch then
     * resolves to its own parent, so both levels yield the main entity's name; a null parent or a
     * parentless entry yields an empty string.
     */
    private String getMainEntityNumber(IDataEntityType parent) {
        // SubEntryType is tested first so that a sub-entry always climbs at least one level before
        // the entry rule applies.
        if(parent instanceof SubEntryType){
            // 子单据体
            return getMainEntityNumber(parent.getParent());
        }else if(parent instanceof EntryType){
            return parent.getParent() == null ? "" : parent.getParent().getName();
        }else {
            return parent == null ? "" : parent.getName();
        }
    }
}
