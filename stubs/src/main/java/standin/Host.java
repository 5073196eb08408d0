// The stand-in host: boots a fresh store from a seed, and runs a scheduled task as the host's
// scheduler would (registered in sch_task), then prints every entity's rows as JSON.
package standin;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;
import com.alibaba.fastjson.serializer.SerializerFeature;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.schedule.executor.AbstractTask;

public final class Host {
    private Host() {
    }

    /** Usage: Host seedFile taskClass. */
    public static void main(String[] args) throws Exception {
        if (args.length < 2) {
            System.err.println("usage: standin.Host <seed.json> <task class>");
            System.exit(2);
        }
        boot(args[0]);
        runTask(args[1]);
        System.out.println(dump());
    }

    /** A fresh store with the seed's rows (a file path, or a class-path resource). */
    public static void boot(String seedFile) {
        Store.reset();
        HostState.reset();
        if (seedFile != null) {
            JSONObject seed = JSON.parseObject(read(seedFile), Feature.OrderedField);
            for (String entity : seed.keySet()) {
                for (Object row : seed.getJSONArray(entity)) {
                    DynamicObject object = new DynamicObject(Metadata.get(entity));
                    fill(object, (JSONObject) row);
                    Store.save(object);
                }
            }
        }
    }

    /** Registers the task class in sch_task, then runs it as the scheduler would; returns its row id. */
    public static long runTask(String taskClass) throws Exception {
        DynamicObject schTask = new DynamicObject(Metadata.get("sch_task"));
        schTask.set("number", taskClass.substring(taskClass.lastIndexOf('.') + 1));
        schTask.set("taskclassname", taskClass);
        schTask.set("enable", Boolean.TRUE);
        Store.save(schTask);
        AbstractTask task = (AbstractTask) Class.forName(taskClass).getDeclaredConstructor().newInstance();
        task.setTaskId(String.valueOf(schTask.getPkValue()));
        task.execute(RequestContext.get(), new HashMap<>(0));
        return (Long) schTask.getPkValue();
    }

    private static String read(String seedFile) {
        try {
            File file = new File(seedFile);
            if (file.isFile()) {
                return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
            }
            try (InputStream in = Host.class.getClassLoader().getResourceAsStream(seedFile)) {
                if (in == null) {
                    throw new IllegalArgumentException("No seed " + seedFile);
                }
                return new String(Metadata.readAll(in), StandardCharsets.UTF_8);
            }
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void fill(DynamicObject object, JSONObject row) {
        for (String key : row.keySet()) {
            IDataEntityProperty property = object.getDataEntityType().getProperty(key);
            Object value = row.get(key);
            if (property instanceof EntryProp) {
                for (Object entryRow : (JSONArray) value) {
                    fill(object.getDynamicObjectCollection(key).addNew(), (JSONObject) entryRow);
                }
            } else {
                object.set(key, value);
            }
        }
    }

    /** Every entity's rows as JSON: references as ids, entries as arrays, dates as text. */
    public static String dump() {
        Map<String, Object> all = new LinkedHashMap<>();
        for (MainEntityType type : Metadata.all()) {
            List<Object> rows = new ArrayList<>();
            for (DynamicObject object : Store.loadAll(type.getName())) {
                rows.add(toMap(object));
            }
            if (!rows.isEmpty()) {
                all.put(type.getName(), rows);
            }
        }
        return JSON.toJSONString(all, SerializerFeature.PrettyFormat, SerializerFeature.WriteMapNullValue);
    }

    private static Map<String, Object> toMap(DynamicObject object) {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("id", object.getPkValue());
        for (IDataEntityProperty property : object.getDataEntityType().getProperties()) {
            String name = property.getName();
            Object value = object.getValues().get(name);
            if (property instanceof EntryProp) {
                List<Object> rows = new ArrayList<>();
                object.getDynamicObjectCollection(name).forEach(row -> rows.add(toMap(row)));
                value = rows;
            } else if (property instanceof MulBasedataProp) {
                List<Object> ids = new ArrayList<>();
                object.getDynamicObjectCollection(name).forEach(row -> ids.add(row.getLong("fbasedataid")));
                value = ids;
            } else if (property instanceof BasedataProp) {
                value = Values.toLong(value);
            } else if (value instanceof Date) {
                value = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((Date) value);
            }
            map.put(name, value);
        }
        return map;
    }
}
