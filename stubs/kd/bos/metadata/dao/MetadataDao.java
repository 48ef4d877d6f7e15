/*
 * Stand-in for the host's metadata DAO: a registry of the metadata the host declared (forms,
 * entities, print templates). It resolves ids to numbers and back and reads registered metadata;
 * ids of the module's shipped entity definitions (the "id" attribute of /metadata/*.xml) resolve to
 * their entity numbers. save and delete hand the metadata to the registered DAO plug-ins.
 */
package kd.bos.metadata.dao;

import java.io.File;
import java.io.InputStream;
import java.net.JarURLConnection;
import java.net.URL;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.jar.JarEntry;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;

import kd.bos.metadata.AbstractMetadata;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.metadata.upgrade.StandUpgradeStrategy;

public class MetadataDao {
    /**
     * Metadata is kept only in this in-memory map, keyed by id, and is gone when the JVM exits;
     * the host's DAO keeps metadata in its metadata database.
     */
    private static final Map<String, AbstractMetadata> METAS = new ConcurrentHashMap<>();
    private static final List<IMetadataDaoPlugIn> PLUGINS = new CopyOnWriteArrayList<>();
    private static volatile Map<String, String> definitionIds;

    public static void register(AbstractMetadata metadata) {
        METAS.put(metadata.getId(), metadata);
    }

    public static void addPlugIn(IMetadataDaoPlugIn plugIn) {
        PLUGINS.add(plugIn);
    }

    /** Number of the metadata with this id, or null. */
    public static String getNumberById(String id) {
        if (id == null) {
            return null;
        }
        AbstractMetadata metadata = METAS.get(id);
        return metadata != null ? metadata.getKey() : definitionIds().get(id);
    }

    /** Number of the entity with this id (for a form id, the form's entity), or null. */
    public static String getEntityNumberById(String id) {
        if (id == null) {
            return null;
        }
        AbstractMetadata metadata = METAS.get(id);
        if (metadata instanceof EntityMetadata) {
            return metadata.getKey();
        }
        if (metadata instanceof FormMetadata && ((FormMetadata) metadata).getEntityMetadata() != null) {
            return ((FormMetadata) metadata).getEntityMetadata().getKey();
        }
        return definitionIds().get(id);
    }

    public static String getIdByNumber(String number, MetaCategory category) {
        for (AbstractMetadata metadata : METAS.values()) {
            if (matches(metadata, category) && metadata.getKey() != null && metadata.getKey().equals(number)) {
                return metadata.getId();
            }
        }
        return null;
    }

    public static AbstractMetadata readMeta(String id, MetaCategory category) {
        AbstractMetadata metadata = id == null ? null : METAS.get(id);
        return matches(metadata, category) ? metadata : null;
    }

    public static AbstractMetadata readRuntimeMeta(String id, MetaCategory category) {
        return readMeta(id, category);
    }

    /** App of the form whose entity (or form) number is this, or null. */
    public static String getAppNumberByEntityNumber(String entityNumber) {
        for (AbstractMetadata metadata : METAS.values()) {
            if (metadata instanceof FormMetadata) {
                FormMetadata form = (FormMetadata) metadata;
                EntityMetadata entity = form.getEntityMetadata();
                if (form.getKey() != null && form.getKey().equals(entityNumber)
                        || entity != null && entity.getKey() != null && entity.getKey().equals(entityNumber)) {
                    return form.getAppId();
                }
            }
        }
        return null;
    }

    /**
     * Saving here only registers the metadata in memory before calling each plug-in; the host's
     * DAO also writes it to its database.
     */
    public static void save(AbstractMetadata[] metadatas) {
        for (AbstractMetadata metadata : metadatas) {
            register(metadata);
        }
        for (IMetadataDaoPlugIn plugIn : PLUGINS) {
            plugIn.setUpgradeStrategy(new StandUpgradeStrategy());
            plugIn.setAppGroup(null);
            plugIn.save(metadatas);
        }
    }

    public static void delete(String id) {
        for (IMetadataDaoPlugIn plugIn : PLUGINS) {
            plugIn.setUpgradeStrategy(new StandUpgradeStrategy());
            plugIn.setAppGroup(null);
            plugIn.delete(id);
        }
        METAS.remove(id);
    }

    private static boolean matches(AbstractMetadata metadata, MetaCategory category) {
        return category == MetaCategory.Form ? metadata instanceof FormMetadata : metadata instanceof EntityMetadata;
    }

    /** Metadata id -> entity number of every entity definition /metadata/*.xml on the class path. */
    private static Map<String, String> definitionIds() {
        if (definitionIds == null) {
            Map<String, String> ids = new HashMap<>();
            try {
                Enumeration<URL> dirs = MetadataDao.class.getClassLoader().getResources("metadata");
                while (dirs.hasMoreElements()) {
                    URL dir = dirs.nextElement();
                    if ("file".equals(dir.getProtocol())) {
                        File[] files = new File(dir.toURI()).listFiles((d, n) -> n.endsWith(".xml"));
                        for (File file : files == null ? new File[0] : files) {
                            readId(file.toURI().toURL(), ids);
                        }
                    } else if ("jar".equals(dir.getProtocol())) {
                        Enumeration<JarEntry> entries = ((JarURLConnection) dir.openConnection()).getJarFile().entries();
                        while (entries.hasMoreElements()) {
                            String name = entries.nextElement().getName();
                            if (name.startsWith("metadata/") && name.endsWith(".xml")) {
                                readId(MetadataDao.class.getClassLoader().getResource(name), ids);
                            }
                        }
                    }
                }
            } catch (Exception e) {
                throw new IllegalStateException("cannot read the entity definitions", e);
            }
            definitionIds = ids;
        }
        return definitionIds;
    }

    private static void readId(URL url, Map<String, String> ids) throws Exception {
        try (InputStream in = url.openStream()) {
            Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getDocumentElement();
            if (!root.getAttribute("id").isEmpty()) {
                ids.put(root.getAttribute("id"), root.getAttribute("name"));
            }
        }
    }
}
