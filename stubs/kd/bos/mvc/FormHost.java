/*
 * Stand-in for the host runtime that opens, saves and closes forms. openBill builds the runtime
 * bill type from the designer metadata (fields, entries, sub-entries), registers it, creates the
 * attachment fields' relation tables, and opens a bill view with a new data entity, the runtime
 * controls of the form's Aps, the field editors and the form plug-ins. save is the host's bill
 * save: primary keys, the page's temporary panel attachments, queued picture removals and the
 * attachment fields' relation rows. closeForm closes a shown form and calls its close callback.
 */
package kd.bos.mvc;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import kd.bos.dataentity.TypesContainer;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.SubEntryType;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.SubEntryProp;
import kd.bos.entity.property.TextProp;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormConfig;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.mcontrol.mobtable.MobTable;
import kd.bos.form.picture.common.PictureKit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.id.ID;
import kd.bos.metadata.AbstractMetadata;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.entity.EntityItem;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.EntryEntity;
import kd.bos.metadata.entity.SubEntryEntity;
import kd.bos.metadata.entity.commonfield.Field;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.metadata.form.control.EntryAp;
import kd.bos.metadata.form.mcontrol.MobTableColumnAp;
import kd.bos.mvc.bill.BillModel;
import kd.bos.mvc.bill.BillView;
import kd.bos.mvc.bill.MobileBillView;

public class FormHost {

    public static IFormView openBill(FormMetadata form) {
        return open(form, false);
    }

    public static IFormView openMobileBill(FormMetadata form) {
        return open(form, true);
    }

    private static BillView open(FormMetadata form, boolean mobile) {
        EntityMetadata entity = form.getEntityMetadata();
        MainEntityType type = buildEntityType(entity);
        EntityMetadataCache.register(type);
        createRelationTables(type, "FID");
        FormConfig config = new FormConfig(type.getName(), form.getAppId());
        FormMetadataCache.register(form.getKey(), config);
        FormMetadataCache.register(type.getName(), config);
        MetadataDao.register(withId(form));
        MetadataDao.register(withId(entity));

        BillModel model = new BillModel(type);
        model.createNewData();
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(form.getKey());
        parameter.setServiceAppId(form.getAppId());
        BillView view = mobile ? new MobileBillView(parameter, model) : new BillView(parameter, model);

        Map<String, String> entryControlKeys = new HashMap<>();
        for (ControlAp<?> ap : form.getItems()) {
            if (ap instanceof EntryAp) {
                entryControlKeys.put(((EntryAp) ap).getEntryKey(), ap.getKey());
            }
            Object control = ap.buildRuntimeControl();
            if (control instanceof Control) {
                view.addControl((Control) control);
            }
        }
        for (ControlAp<?> ap : form.getItems()) {
            Control table = ap instanceof MobTableColumnAp ? view.getControl(((MobTableColumnAp) ap).getMobTableKey()) : null;
            if (table instanceof MobTable) {
                ((MobTable) table).addColumn(view.getControl(ap.getKey()));
            }
        }
        for (EntityItem<?> item : entity.getItems()) {
            if (item instanceof Field) {
                FieldEdit editor = ((Field<?>) item).buildServerEditor();
                EntityItem<?> owner = entity.getItemById(item.getParentId());
                String entryKey = owner instanceof EntryEntity ? owner.getKey() : null;
                editor.setFieldKey(item.getKey());
                editor.setEntryKey(entryKey);
                editor.setEntryControlKey(entryKey == null ? null : entryControlKeys.get(entryKey));
                view.addControl(editor);
            }
        }
        List<AbstractFormPlugin> plugins = new ArrayList<>();
        for (String className : form.getPlugins()) {
            AbstractFormPlugin plugin = (AbstractFormPlugin) TypesContainer.createInstance(className);
            plugin.setView(view);
            view.getPlugins().add(plugin);
            plugins.add(plugin);
        }
        for (AbstractFormPlugin plugin : plugins) {
            plugin.initialize();
            plugin.registerListener(new EventObject(view));
        }
        return view;
    }

    private static AbstractMetadata withId(AbstractMetadata metadata) {
        if (metadata.getId() == null) {
            metadata.setId(UUID.randomUUID().toString().replace("-", ""));
        }
        return metadata;
    }

    /** The runtime type of a bill: pk "id", the bill number, the fields, and entries / sub-entries with pk "id". */
    private static MainEntityType buildEntityType(EntityMetadata entity) {
        MainEntityType type;
        if (entity.isBill()) {
            type = new BillEntityType(entity.getKey());
            ((BillEntityType) type).setBillNo(entity.getBillNo());
        } else {
            type = new MainEntityType(entity.getKey());
        }
        type.setDBRouteKey(entity.getDBRouteKey());
        addPk(type);
        if (entity.isBill()) {
            TextProp billNo = new TextProp();
            billNo.setName(entity.getBillNo());
            type.addProperty(billNo);
        }
        Map<String, DynamicObjectType> owners = new HashMap<>();
        for (EntityItem<?> item : entity.getItems()) {
            if (item instanceof EntryEntity && !(item instanceof SubEntryEntity)) {
                EntryType entryType = new EntryType(item.getKey());
                addPk(entryType);
                type.addProperty(new EntryProp(item.getKey(), entryType));
                owners.put(item.getId(), entryType);
            }
        }
        for (EntityItem<?> item : entity.getItems()) {
            if (item instanceof SubEntryEntity) {
                SubEntryType subEntryType = new SubEntryType(item.getKey());
                addPk(subEntryType);
                owners.get(item.getParentId()).addProperty(new SubEntryProp(item.getKey(), subEntryType));
                owners.put(item.getId(), subEntryType);
            }
        }
        for (EntityItem<?> item : entity.getItems()) {
            if (item instanceof Field) {
                Field<?> field = (Field<?>) item;
                field.setEntityMetadata(entity);
                DynamicObjectType owner = owners.getOrDefault(field.getParentId(), type);
                owner.addProperty((IDataEntityProperty) field.buildDynamicProperty());
            }
        }
        return type;
    }

    private static void addPk(DynamicObjectType type) {
        LongProp pk = new LongProp();
        pk.setName("id");
        pk.setPrimaryKey(true);
        type.addProperty(pk);
    }

    /** The host's bill save (see the class comment). */
    public static void save(IFormView view) {
        // Only primary keys, the from-database flag and the multi-value relation rows are written
        // here; the bill's own header and entry field values are written to no table, whereas the
        // platform's bill save persists them to the bill's tables.
        DynamicObject bill = view.getModel().getDataEntity();
        saveEntity(bill, "FID");

        IPageCache cache = view.getPageCache();
        String attKey = "TampAttCache" + view.getPageId();
        String tempAtts = cache.get(attKey);
        if (StringUtils.isNotBlank(tempAtts)) {
            Map<String, Object> byControl = SerializationUtils.fromJsonString(tempAtts, Map.class);
            for (Map.Entry<String, Object> entry : byControl.entrySet()) {
                Control control = view.getControl(entry.getKey());
                @SuppressWarnings("unchecked")
                List<Map<String, Object>> atts = (List<Map<String, Object>>) entry.getValue();
                if (control instanceof AttachmentPanel && atts != null && !atts.isEmpty()) {
                    ((AttachmentPanel) control).getAttachmentModel()
                            .upload(view.getModel(), entry.getKey(), atts, cache.get("AttEntityId" + entry.getKey()));
                }
            }
            cache.remove(attKey);
        }

        String removeKey = "TempRemoveCache" + view.getPageId();
        String removals = cache.get(removeKey);
        if (StringUtils.isNotBlank(removals)) {
            List<Map<String, Object>> pictures = SerializationUtils.fromJsonStringToList(removals, Map.class);
            for (Map<String, Object> picture : pictures) {
                PictureKit.removePicture(picture, bill.getPkValue(), view);
            }
            cache.remove(removeKey);
        }
    }

    /** Gives the entity (and its entry rows) a pk, marks it as from the database and writes its relation rows. */
    private static void saveEntity(DynamicObject entity, String ownerColumn) {
        ISimpleProperty pk = entity.getDataEntityType().getPrimaryKey();
        if (pk != null && isEmptyId(entity.get(pk))) {
            entity.set(pk, ID.genLongId());
        }
        entity.getDataEntityState().setFromDatabase(true);
        for (IDataEntityProperty p : entity.getDataEntityType().getProperties()) {
            if (p instanceof EntryProp) {
                for (DynamicObject row : (DynamicObjectCollection) entity.get(p)) {
                    saveEntity(row, p instanceof SubEntryProp ? "FDETAILID" : "FENTRYID");
                }
            } else if (p instanceof MulBasedataProp && StringUtils.isNotBlank(p.getAlias())) {
                writeRelations(p.getAlias(), ownerColumn, entity.getPkValue(), (DynamicObjectCollection) entity.get(p));
            }
        }
    }

    /** Creates the table (FPKID, owner, FBASEDATAID) of each multi-value field of the type and its entries, when missing. */
    private static void createRelationTables(DynamicObjectType type, String ownerColumn) {
        for (IDataEntityProperty p : type.getProperties()) {
            if (p instanceof EntryProp) {
                createRelationTables(((EntryProp) p).getDynamicCollectionItemPropertyType(), p instanceof SubEntryProp ? "FDETAILID" : "FENTRYID");
            } else if (p instanceof MulBasedataProp && StringUtils.isNotBlank(p.getAlias())) {
                DB.execute(DBRoute.base, "CREATE TABLE IF NOT EXISTS " + p.getAlias() + " (FPKID BIGINT, " + ownerColumn
                        + " BIGINT, FBASEDATAID BIGINT)");
            }
        }
    }

    /** Replaces the rows (FPKID, owner, FBASEDATAID) of one owner in a field's table. */
    private static void writeRelations(String table, String ownerColumn, Object ownerId, DynamicObjectCollection rows) {
        DB.execute(DBRoute.base, "DELETE FROM " + table + " WHERE " + ownerColumn + " = ?", new Object[]{ownerId});
        List<Object[]> params = new ArrayList<>();
        for (DynamicObject row : rows) {
            ISimpleProperty pk = row.getDataEntityType().getPrimaryKey();
            if (pk != null && isEmptyId(row.get(pk))) {
                row.set(pk, ID.genLongId());
            }
            params.add(new Object[]{row.getPkValue(), ownerId, row.get("fbasedataid_id")});
        }
        if (!params.isEmpty()) {
            DB.executeBatch(DBRoute.base, "INSERT INTO " + table + " (FPKID, " + ownerColumn + ", FBASEDATAID) VALUES (?, ?, ?)", params);
        }
    }

    private static boolean isEmptyId(Object id) {
        return id == null || id instanceof Number && ((Number) id).longValue() == 0 || StringUtils.isBlank(id);
    }

    /** Closes a form shown by parent and calls its close callback: the control named by the callback, else a new instance of its class. */
    public static void closeForm(IFormView parent, FormShowParameter shown, Object returnData) {
        CloseCallBack callBack = shown.getCloseCallBack();
        if (callBack == null) {
            return;
        }
        Object target = StringUtils.isNotBlank(callBack.getControlKey())
                ? parent.getControl(callBack.getControlKey())
                : TypesContainer.createInstance(callBack.getClassName());
        if (target == null) {
            throw new IllegalStateException("no close callback receiver " + callBack.getControlKey());
        }
        try {
            target.getClass().getMethod("closedCallBack", ClosedCallBackEvent.class)
                    .invoke(target, new ClosedCallBackEvent(parent, callBack.getActionId(), returnData));
        } catch (InvocationTargetException e) {
            throw e.getCause() instanceof RuntimeException ? (RuntimeException) e.getCause() : new IllegalStateException(e.getCause());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot call closedCallBack on " + target.getClass().getName(), e);
        }
    }
}
