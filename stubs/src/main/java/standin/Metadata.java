// The stand-in's metadata reader: builds entity types from metadata/<app>.json on the class path.
package standin;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.CreateDateProp;
import kd.bos.entity.property.CreaterProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.IntegerProp;
import kd.bos.entity.property.ItemClassProp;
import kd.bos.entity.property.LargeTextProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.ModifierProp;
import kd.bos.entity.property.ModifyDateProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.entity.property.TextProp;

public final class Metadata {
    private static final Map<String, MainEntityType> TYPES = new LinkedHashMap<>();
    private static boolean allLoaded;

    private Metadata() {
    }

    public static synchronized MainEntityType get(String entityName) {
        MainEntityType type = TYPES.get(entityName);
        if (type == null) {
            int cut = entityName.indexOf('_');
            load("metadata/" + (cut > 0 ? entityName.substring(0, cut) : entityName) + ".json");
            type = TYPES.get(entityName);
        }
        if (type == null) {
            throw new IllegalArgumentException("No metadata for entity " + entityName);
        }
        return type;
    }

    /** Every entity of every metadata file on the class path. */
    public static synchronized Collection<MainEntityType> all() {
        if (!allLoaded) {
            try {
                Enumeration<URL> dirs = Metadata.class.getClassLoader().getResources("metadata");
                while (dirs.hasMoreElements()) {
                    URL dir = dirs.nextElement();
                    File[] files = "file".equals(dir.getProtocol()) ? new File(dir.toURI()).listFiles() : null;
                    for (File file : files == null ? new File[0] : files) {
                        if (file.getName().endsWith(".json")) {
                            load("metadata/" + file.getName());
                        }
                    }
                }
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
            allLoaded = true;
        }
        return new ArrayList<>(TYPES.values());
    }

    private static void load(String resource) {
        try {
            Enumeration<URL> urls = Metadata.class.getClassLoader().getResources(resource);
            while (urls.hasMoreElements()) {
                try (InputStream in = urls.nextElement().openStream()) {
                    String text = new String(readAll(in), StandardCharsets.UTF_8);
                    JSONObject entities = JSON.parseObject(text, Feature.OrderedField);
                    for (String name : entities.keySet()) {
                        if (!TYPES.containsKey(name)) {
                            TYPES.put(name, build(name, entities.getJSONObject(name)));
                        }
                    }
                }
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    static byte[] readAll(InputStream in) throws IOException {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private static MainEntityType build(String name, JSONObject spec) {
        MainEntityType type = new MainEntityType(name);
        type.setAlias(spec.getString("table") == null ? "t_" + name : spec.getString("table"));
        type.setDisplayNameText(spec.getString("name"));
        type.addProperty(prop(new LongProp(), "id", "fid"));
        fields(type, spec.getJSONObject("fields"));
        if (spec.containsKey("list")) {
            type.setListColumns(spec.getJSONObject("list").getInnerMap());
        }
        if (spec.getJSONObject("operations") != null) {
            spec.getJSONObject("operations").forEach((key, text) -> type.getOperations().put(key, String.valueOf(text)));
        }
        return type;
    }

    /** The property at a dotted path ("sinsurfilev.number"), following references; null if none. */
    public static IDataEntityProperty property(DynamicObjectType type, String path) {
        int dot = path.indexOf('.');
        IDataEntityProperty head = type.getProperty(dot < 0 ? path : path.substring(0, dot));
        if (dot < 0 || head == null) {
            return head;
        }
        if (head instanceof BasedataProp) {
            return property(get(((BasedataProp) head).getBaseEntityId()), path.substring(dot + 1));
        }
        return head instanceof EntryProp ? property(((EntryProp) head).getDynamicCollectionItemPropertyType(), path.substring(dot + 1)) : null;
    }

    private static void fields(DynamicObjectType type, JSONObject fields) {
        if (fields == null) {
            return;
        }
        for (Map.Entry<String, Object> field : fields.entrySet()) {
            String key = field.getKey();
            Object spec = field.getValue();
            if (spec instanceof JSONObject && ((JSONObject) spec).containsKey("fields")) {
                JSONObject entrySpec = (JSONObject) spec;
                EntityType itemType = new EntityType(key);
                itemType.setAlias(entrySpec.getString("table") == null ? type.getAlias() + "_" + key : entrySpec.getString("table"));
                itemType.addProperty(prop(new LongProp(), "id", "fentryid"));
                itemType.addProperty(prop(new IntegerProp(), "seq", "fseq"));
                fields(itemType, entrySpec.getJSONObject("fields"));
                EntryProp entry = prop(new EntryProp(), key, itemType.getAlias());
                entry.setItemType(itemType);
                type.addProperty(entry);
            } else if (spec instanceof JSONObject) {
                ComboProp combo = prop(new ComboProp(), key, "f" + key);
                JSONObject items = ((JSONObject) spec).getJSONObject("combo");
                for (String value : items.keySet()) {
                    combo.getComboItems().add(new ValueMapItem(value, new LocaleString(items.getString(value))));
                }
                type.addProperty(combo);
            } else {
                type.addProperty(simple(type, key, spec.toString()));
            }
        }
    }

    private static DynamicProperty simple(DynamicObjectType type, String key, String spec) {
        int colon = spec.indexOf(':');
        String kind = colon < 0 ? spec : spec.substring(0, colon);
        String arg = colon < 0 ? null : spec.substring(colon + 1);
        String column = "f" + key;
        switch (kind) {
            case "text":
                return prop(new TextProp(), key, column);
            case "largetext":
                return prop(new LargeTextProp(), key, column);
            case "multilangtext":
                return prop(new MuliLangTextProp(), key, column);
            case "long":
                return prop(new LongProp(), key, column);
            case "int":
                return prop(new IntegerProp(), key, column);
            case "decimal":
                return prop(new DecimalProp(), key, column);
            case "boolean":
                return prop(new BooleanProp(), key, column);
            case "date":
                return prop(new DateProp(), key, column);
            case "datetime":
                return prop(new DateTimeProp(), key, column);
            case "createdate":
                return prop(new CreateDateProp(), key, column);
            case "modifydate":
                return prop(new ModifyDateProp(), key, column);
            case "combo":
                return prop(new ComboProp(), key, column);
            case "creator":
                return ref(new CreaterProp(), key, "bos_user");
            case "modifier":
                return ref(new ModifierProp(), key, "bos_user");
            case "basedata":
                return ref(new BasedataProp(), key, arg);
            case "itemclass":
                ItemClassProp itemClass = ref(new ItemClassProp(), key, null);
                itemClass.setTypePropName(arg);
                return itemClass;
            case "mulbasedata":
                MulBasedataProp mul = prop(new MulBasedataProp(), key, type.getAlias() + "_" + key);
                mul.setBaseEntityId(arg);
                EntityType itemType = new EntityType(key);
                itemType.setAlias(mul.getAlias());
                itemType.addProperty(prop(new LongProp(), "id", "fpkid"));
                BasedataProp target = ref(new BasedataProp(), "fbasedataid", arg);
                target.setAlias("fbasedataid");
                itemType.addProperty(target);
                mul.setItemType(itemType);
                return mul;
            default:
                throw new IllegalArgumentException("Unknown field type " + spec + " of " + key);
        }
    }

    private static <T extends BasedataProp> T ref(T prop, String key, String entity) {
        prop.setBaseEntityId(entity);
        return prop(prop, key, "f" + key + "id");
    }

    private static <T extends DynamicProperty> T prop(T prop, String name, String alias) {
        prop.setName(name);
        prop.setAlias(alias);
        prop.setDisplayName(new LocaleString(name));
        return prop;
    }

    /** Whether a property is kept in a column of its type's own table. */
    static boolean isColumn(IDataEntityProperty property) {
        return !(property instanceof EntryProp) && !(property instanceof MulBasedataProp);
    }
}
