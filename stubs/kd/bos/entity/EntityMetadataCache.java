/*
 * Stand-in for the host's entity metadata cache. A number resolves to a type the host registered
 * or to the definition "/metadata/<number>.xml" on the class path. A definition is plain XML:
 * <entity name="..." table="..." kind="main|bill" billNo="..."> with <field name column type
 * [ref] [pk]> children; types are string, localetext, long, int, decimal, date, boolean,
 * basedata (ref names the entity) and user.
 */
package kd.bos.entity;

import java.io.InputStream;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.IntegerProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.entity.property.TextProp;
import kd.bos.entity.property.UserProp;
import kd.bos.exception.KDException;

public class EntityMetadataCache {
    private static final Map<String, MainEntityType> TYPES = new ConcurrentHashMap<>();

    public static void register(MainEntityType type) {
        TYPES.put(type.getName(), type);
    }

    public static MainEntityType getDataEntityType(String number) {
        MainEntityType type = TYPES.get(number);
        if (type == null) {
            URL url = EntityMetadataCache.class.getResource("/metadata/" + number + ".xml");
            if (url == null) {
                throw new KDException("entity type not found: " + number);
            }
            type = getDataEntityType(url);
            MainEntityType known = TYPES.putIfAbsent(number, type);
            type = known == null ? type : known;
        }
        return type;
    }

    public static MainEntityType getDataEntityType(URL url) {
        try (InputStream in = url.openStream()) {
            Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getDocumentElement();
            MainEntityType type;
            if ("bill".equals(root.getAttribute("kind"))) {
                type = new BillEntityType(root.getAttribute("name"));
                ((BillEntityType) type).setBillNo(root.getAttribute("billNo"));
            } else {
                type = new MainEntityType(root.getAttribute("name"));
            }
            type.setAlias(root.getAttribute("table"));
            // Every type read here gets the route key "sys", whichever entity it defines; in the
            // host, an entity type carries the route of the application that owns it.
            type.setDBRouteKey("sys");
            NodeList fields = root.getElementsByTagName("field");
            for (int i = 0; i < fields.getLength(); i++) {
                Element f = (Element) fields.item(i);
                DynamicProperty p = newProperty(f.getAttribute("type"), f.getAttribute("ref"));
                p.setName(f.getAttribute("name"));
                p.setAlias(f.getAttribute("column"));
                if (p instanceof DynamicSimpleProperty) {
                    ((DynamicSimpleProperty) p).setPrimaryKey("true".equals(f.getAttribute("pk")));
                }
                type.addProperty(p);
            }
            return type;
        } catch (KDException e) {
            throw e;
        } catch (Exception e) {
            throw new KDException("cannot read entity definition " + url + ": " + e.getMessage());
        }
    }

    private static DynamicProperty newProperty(String kind, String ref) {
        switch (kind) {
            case "localetext":
                return new MuliLangTextProp();
            case "long":
                return new LongProp();
            case "int":
                return new IntegerProp();
            case "decimal":
                return new DecimalProp();
            case "date":
                return new DateTimeProp();
            case "boolean":
                return new BooleanProp();
            case "user":
                return new UserProp();
            case "basedata":
                BasedataProp basedata = new BasedataProp();
                basedata.setBaseEntityId(ref);
                return basedata;
            default:
                return new TextProp();
        }
    }
}
