/*
 * Defines a base-data field used by bill conversion that declares no features, gets no default
 * value, can be copied, is excluded from import and export, and is not carried into the target
 * bill when converting.
 */
package kd.bos.entity.property;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.script.annotations.KSMethod;

/**
 * 单据转换，转换核心字段。
 * 
 */
public class ConvertRuleRecordProp extends BasedataProp{

	/**
	 * 获取字段支持的属性
	 * @return 可以使用 PropertyFeatures 中的预定义属性进行
	 */
	@Override
    public int getFeatures(){
    	return 0;
    }
	
	/**
	 * 指定字段是否支持复制
	 * @return 字段是否支持复制
	 */
	public boolean isCopyable(){
		return true;
	}
	
	/**
	 * 返回字段是否支持导入
	 */
	public boolean isImportable(){
		return false;
	}
	
	/**
	 * 返回字段是否支持导出
	 */
	public boolean isExportable(){
		return false;
	}
	
	@KSMethod
    public void applyDefaultValue(IDataModel model, DynamicObject dataEntity, int rowIndex){
    	// do nothing
    }
	
	/**
	 * 转换时，是否需要转换属性值到目标单中
	 */
	public boolean isConvertTote() {
		return false;
	}
}
