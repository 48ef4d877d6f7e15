/*
 * Declares an icon field stored as an NVARCHAR string column, excluded from analysis, and shown in
 * lists through an IconColumnDesc built from the list field's key and field property.
 */
package kd.bos.entity.property;

import kd.bos.entity.datamodel.ListField;
import kd.bos.entity.list.column.AbstractColumnDesc;
import kd.bos.entity.list.column.IconColumnDesc;
import kd.bos.script.annotations.KSObject;
import kd.sdk.annotation.ScriptDeprecated;
import kd.sdk.annotation.SdkPublic;

@KSObject
@SdkPublic
public class IconProp extends FieldProp{

	private static final long serialVersionUID = -2063006492635994707L;

	@ScriptDeprecated
	public IconProp(){
		super();
		// Assigned in the constructor, so every IconProp starts in compare group "4".
		this.compareGroupID = "4";
	}
	
	@ScriptDeprecated
	@Override
    public boolean isAnalysisField(){
		return false;
	}

	@ScriptDeprecated
	@Override
    public int getDbType(){
		return java.sql.Types.NVARCHAR;
	}

	@ScriptDeprecated
	@Override
    public Class<?> getPropertyType(){
		return String.class;
	}
	
	@Override
    public AbstractColumnDesc getListColumnDesc(ListField col) {
		return new IconColumnDesc(col.getKey(), this, col.getFieldProp());
	}
}
