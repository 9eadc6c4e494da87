// Stand-in for the maker's vinject library (net.zenvanor.vinject YAML mapping): a small working replacement written from the plugin's calls.
package net.zenvanor.vinject.di;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.io.StringWriter;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.lang.reflect.TypeVariable;
import java.lang.reflect.WildcardType;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import net.zenvanor.vinject.annotation.yaml.Comment;
import net.zenvanor.vinject.annotation.yaml.Key;
import net.zenvanor.vinject.annotation.yaml.YamlItem;

import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.comments.CommentLine;
import org.yaml.snakeyaml.comments.CommentType;
import org.yaml.snakeyaml.constructor.SafeConstructor;
import org.yaml.snakeyaml.nodes.MappingNode;
import org.yaml.snakeyaml.nodes.Node;
import org.yaml.snakeyaml.nodes.NodeTuple;
import org.yaml.snakeyaml.nodes.ScalarNode;
import org.yaml.snakeyaml.nodes.SequenceNode;
import org.yaml.snakeyaml.representer.Representer;

/**
 * Maps objects with {@link Key} fields to and from YAML maps: a key "A.B.C" is the nested path A -> B -> C.
 * Missing keys keep the field's current value, null values are not written, {@link Comment}s go above their key.
 */
final class YamlMapper {

    private static final Object MISSING = new Object();

    private final Logger logger;

    YamlMapper(Logger logger) {
        this.logger = logger;
    }

    // ---- files ----

    /** The file's root object (a map, a list, or null when the file is missing or empty). */
    Object load(File file) throws IOException {
        if (!file.isFile())
            return null;
        try (Reader reader = Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8)) {
            return new Yaml(new SafeConstructor(new LoaderOptions())).load(reader);
        }
    }

    void write(File file, Object root, Map<List<Object>, String> comments) throws IOException {
        DumperOptions options = new DumperOptions();
        options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        options.setIndent(2);
        options.setIndicatorIndent(2);
        options.setIndentWithIndicator(true);
        options.setWidth(4096);
        options.setSplitLines(false);
        options.setAllowUnicode(true);
        options.setProcessComments(true);
        Yaml yaml = new Yaml(new SafeConstructor(new LoaderOptions()), new Representer(options), options);

        Node node = yaml.represent(root);
        attachComments(node, new ArrayList<>(), comments);
        StringWriter out = new StringWriter();
        yaml.serialize(node, out);
        String text = out.toString();
        if (root instanceof List && text.lines().allMatch(line -> line.isEmpty() || line.startsWith("  ")))
            text = text.replaceAll("(?m)^  ", ""); // a root list starts at column 0

        File parent = file.getAbsoluteFile().getParentFile();
        if (parent != null)
            parent.mkdirs();
        Files.writeString(file.toPath(), text, StandardCharsets.UTF_8);
    }

    private void attachComments(Node node, List<Object> path, Map<List<Object>, String> comments) {
        if (node instanceof MappingNode mapping) {
            for (NodeTuple tuple : mapping.getValue()) {
                if (!(tuple.getKeyNode() instanceof ScalarNode key))
                    continue;
                List<Object> keyPath = append(path, key.getValue());
                String comment = comments.get(keyPath);
                if (comment != null) {
                    List<CommentLine> lines = new ArrayList<>();
                    for (String line : comment.split("\n"))
                        lines.add(new CommentLine(null, null, " " + line, CommentType.BLOCK));
                    key.setBlockComments(lines);
                }
                attachComments(tuple.getValueNode(), keyPath, comments);
            }
        } else if (node instanceof SequenceNode sequence) {
            List<Node> items = sequence.getValue();
            for (int i = 0; i < items.size(); i++)
                attachComments(items.get(i), append(path, i), comments);
        }
    }

    // ---- reading ----

    /** Fills the {@link Key} fields of {@code target} from {@code root}; missing keys keep the current value. */
    void read(Object target, Object root, String where) {
        if (!(root instanceof Map<?, ?> map))
            return;
        for (Field field : keyFields(target.getClass())) {
            String key = field.getAnnotation(Key.class).value();
            Object raw = walk(map, key);
            if (raw == MISSING || raw == null)
                continue;
            try {
                field.set(target, convert(raw, field.getGenericType(), where + " '" + key + "'"));
            } catch (Exception e) {
                logger.warning(where + ": '" + key + "' kept its default: " + e.getMessage());
            }
        }
    }

    /** A new item made with its no-args constructor (so its initializers apply), then filled from the map. */
    Object newItem(Class<?> type, Object raw, String where) {
        if (!(raw instanceof Map))
            throw new IllegalArgumentException("expected a map for " + type.getSimpleName() + ", got " + describe(raw));
        Object item = newInstance(type);
        read(item, raw, where);
        return item;
    }

    private static Object walk(Map<?, ?> root, String dottedKey) {
        Object current = root;
        for (String part : dottedKey.split("\\.")) {
            if (!(current instanceof Map<?, ?> map))
                return MISSING;
            Object next = MISSING;
            for (Map.Entry<?, ?> entry : map.entrySet()) {
                if (String.valueOf(entry.getKey()).equals(part)) {
                    next = entry.getValue();
                    break;
                }
            }
            if (next == MISSING)
                return MISSING;
            current = next;
        }
        return current;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private Object convert(Object raw, Type type, String where) {
        Class<?> cls = rawClass(type);
        if (cls == Object.class)
            return raw;
        if (cls == String.class) {
            if (raw instanceof Map || raw instanceof Collection)
                throw new IllegalArgumentException("expected a text, got " + describe(raw));
            return raw.toString();
        }
        if (cls == boolean.class || cls == Boolean.class) {
            if (raw instanceof Boolean)
                return raw;
            String text = raw.toString().trim();
            if (text.equalsIgnoreCase("true") || text.equalsIgnoreCase("false"))
                return Boolean.parseBoolean(text);
            throw new IllegalArgumentException("expected true or false, got " + describe(raw));
        }
        if (cls.isPrimitive() || Number.class.isAssignableFrom(cls))
            return number(raw, cls);
        if (cls.isEnum()) {
            String text = raw.toString().trim();
            for (Object constant : cls.getEnumConstants()) {
                if (((Enum<?>) constant).name().equalsIgnoreCase(text))
                    return constant;
            }
            throw new IllegalArgumentException("unknown " + cls.getSimpleName() + " '" + text + "'");
        }
        if (Collection.class.isAssignableFrom(cls)) {
            Collection<Object> result = cls.isAssignableFrom(ArrayList.class) ? new ArrayList<>() : new LinkedHashSet<>();
            Type elementType = typeArgument(type, 0);
            Collection<?> source = raw instanceof Collection<?> c ? c : List.of(raw);
            for (Object element : source) {
                if (element == null)
                    continue;
                try {
                    result.add(convert(element, elementType, where));
                } catch (Exception e) {
                    logger.warning(where + ": skipped an element: " + e.getMessage());
                }
            }
            return result;
        }
        if (Map.class.isAssignableFrom(cls)) {
            if (!(raw instanceof Map<?, ?> source))
                throw new IllegalArgumentException("expected a map, got " + describe(raw));
            Map result = cls.isAssignableFrom(LinkedHashMap.class) ? new LinkedHashMap<>() : new HashMap<>();
            Type keyType = typeArgument(type, 0);
            Type valueType = typeArgument(type, 1);
            for (Map.Entry<?, ?> entry : source.entrySet()) {
                if (entry.getKey() == null || entry.getValue() == null)
                    continue;
                try {
                    result.put(convert(entry.getKey(), keyType, where), convert(entry.getValue(), valueType, where + "." + entry.getKey()));
                } catch (Exception e) {
                    logger.warning(where + ": skipped '" + entry.getKey() + "': " + e.getMessage());
                }
            }
            return result;
        }
        if (isItem(cls))
            return newItem(cls, raw, where);
        throw new IllegalArgumentException("unsupported field type " + type.getTypeName());
    }

    private static Object number(Object raw, Class<?> cls) {
        Number n;
        if (raw instanceof Number number) {
            n = number;
        } else if (!(raw instanceof Map) && !(raw instanceof Collection)) {
            try {
                n = Double.parseDouble(raw.toString().trim());
            } catch (NumberFormatException e) {
                throw new IllegalArgumentException("expected a number, got " + describe(raw));
            }
        } else {
            throw new IllegalArgumentException("expected a number, got " + describe(raw));
        }
        if (cls == int.class || cls == Integer.class) return n.intValue();
        if (cls == long.class || cls == Long.class) return n.longValue();
        if (cls == double.class || cls == Double.class || cls == Number.class) return n.doubleValue();
        if (cls == float.class || cls == Float.class) return n.floatValue();
        if (cls == short.class || cls == Short.class) return n.shortValue();
        if (cls == byte.class || cls == Byte.class) return n.byteValue();
        throw new IllegalArgumentException("unsupported field type " + cls.getName());
    }

    // ---- writing ----

    /** The object's {@link Key} fields as nested maps; {@code comments} gets each commented key's path. */
    Map<String, Object> toMap(Object object, List<Object> path, Map<List<Object>, String> comments) {
        Map<String, Object> root = new LinkedHashMap<>();
        for (Field field : keyFields(object.getClass())) {
            String[] parts = field.getAnnotation(Key.class).value().split("\\.");
            Object value;
            try {
                value = field.get(object);
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
            List<Object> keyPath = new ArrayList<>(path);
            keyPath.addAll(List.of((Object[]) parts));
            Object yaml = toYaml(value, keyPath, comments);
            if (yaml == null)
                continue;

            Map<String, Object> parent = root;
            for (int i = 0; i < parts.length - 1; i++) {
                Object child = parent.get(parts[i]);
                if (!(child instanceof Map)) {
                    child = new LinkedHashMap<String, Object>();
                    parent.put(parts[i], child);
                }
                @SuppressWarnings("unchecked")
                Map<String, Object> next = (Map<String, Object>) child;
                parent = next;
            }
            parent.put(parts[parts.length - 1], yaml);
            Comment comment = field.getAnnotation(Comment.class);
            if (comment != null)
                comments.put(keyPath, comment.value());
        }
        return root;
    }

    private Object toYaml(Object value, List<Object> path, Map<List<Object>, String> comments) {
        if (value == null)
            return null;
        if (value instanceof String || value instanceof Boolean || value instanceof Number)
            return value;
        if (value instanceof Character || value instanceof CharSequence)
            return value.toString();
        if (value instanceof Enum<?> constant)
            return constant.name();
        if (value instanceof Map<?, ?> map) {
            Map<String, Object> result = new LinkedHashMap<>();
            for (Map.Entry<?, ?> entry : map.entrySet()) {
                if (entry.getKey() == null)
                    continue;
                String key = entry.getKey() instanceof Enum<?> e ? e.name() : entry.getKey().toString();
                Object yaml = toYaml(entry.getValue(), append(path, key), comments);
                if (yaml != null)
                    result.put(key, yaml);
            }
            return result;
        }
        if (value instanceof Collection<?> collection) {
            List<Object> result = new ArrayList<>();
            for (Object element : collection) {
                Object yaml = toYaml(element, append(path, result.size()), comments);
                if (yaml != null)
                    result.add(yaml);
            }
            return result;
        }
        if (isItem(value.getClass()))
            return toMap(value, path, comments);
        return value.toString();
    }

    // ---- reflection ----

    /** A class with {@link Key} fields or marked {@link YamlItem}. */
    static boolean isItem(Class<?> cls) {
        return cls.isAnnotationPresent(YamlItem.class) || !keyFields(cls).isEmpty();
    }

    /** The {@link Key} fields of the class and its superclasses, superclass fields first. */
    static List<Field> keyFields(Class<?> cls) {
        List<Field> fields = new ArrayList<>();
        if (cls == null || cls == Object.class || cls.isPrimitive() || cls.isArray() || cls.getName().startsWith("java."))
            return fields;
        fields.addAll(keyFields(cls.getSuperclass()));
        for (Field field : cls.getDeclaredFields()) {
            if (field.isAnnotationPresent(Key.class) && !Modifier.isStatic(field.getModifiers())) {
                field.setAccessible(true);
                fields.add(field);
            }
        }
        return fields;
    }

    static Object newInstance(Class<?> type) {
        try {
            Constructor<?> constructor = type.getDeclaredConstructor();
            constructor.setAccessible(true);
            return constructor.newInstance();
        } catch (NoSuchMethodException e) {
            throw new IllegalStateException(type.getName() + " needs a no-args constructor", e);
        } catch (ReflectiveOperationException e) {
            Throwable cause = e.getCause() != null ? e.getCause() : e;
            throw new IllegalStateException("Could not create " + type.getName() + ": " + cause, cause);
        }
    }

    private static Class<?> rawClass(Type type) {
        if (type instanceof Class<?> cls)
            return cls;
        if (type instanceof ParameterizedType parameterized)
            return rawClass(parameterized.getRawType());
        if (type instanceof WildcardType wildcard)
            return rawClass(wildcard.getUpperBounds()[0]);
        if (type instanceof TypeVariable<?> variable)
            return rawClass(variable.getBounds()[0]);
        return Object.class;
    }

    private static Type typeArgument(Type type, int index) {
        if (type instanceof ParameterizedType parameterized && parameterized.getActualTypeArguments().length > index)
            return parameterized.getActualTypeArguments()[index];
        return Object.class;
    }

    private static List<Object> append(List<Object> path, Object key) {
        List<Object> result = new ArrayList<>(path);
        result.add(key);
        return result;
    }

    private static String describe(Object raw) {
        if (raw instanceof Map)
            return "a map";
        if (raw instanceof Collection)
            return "a list";
        return "'" + raw + "'";
    }
}
