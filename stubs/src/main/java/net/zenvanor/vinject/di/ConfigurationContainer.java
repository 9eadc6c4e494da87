// Stand-in for the maker's vinject library (net.zenvanor.vinject.di.ConfigurationContainer): a small working replacement written from the plugin's calls.
package net.zenvanor.vinject.di;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.zenvanor.vinject.annotation.yaml.YamlCollection;
import net.zenvanor.vinject.annotation.yaml.YamlConfiguration;
import net.zenvanor.vinject.annotation.yaml.YamlDirectory;

/**
 * The loaded {@link YamlConfiguration} and {@link YamlDirectory} objects of the running {@link DependencyContainer}.
 * A configuration is one file in the data folder; a directory is every {@code *.yml} in a folder of the data folder,
 * each file holding a YAML list of entries; the container remembers which file holds which entry.
 */
public final class ConfigurationContainer {

    private static volatile ConfigurationContainer instance;

    private final File dataFolder;
    private final Logger logger;
    private final YamlMapper mapper;
    private final Map<Class<?>, Object> configurations = new LinkedHashMap<>();
    private final Map<Object, File> itemFiles = new IdentityHashMap<>();
    private final Map<Object, Set<File>> directoryFiles = new IdentityHashMap<>();
    private final Set<File> brokenFiles = new LinkedHashSet<>();

    ConfigurationContainer(File dataFolder, Logger logger) {
        this.dataFolder = dataFolder;
        this.logger = logger;
        this.mapper = new YamlMapper(logger);
    }

    /** The container of the running {@link DependencyContainer} (null before it starts). */
    public static ConfigurationContainer getInstance() {
        return instance;
    }

    static void setInstance(ConfigurationContainer container) {
        instance = container;
    }

    static boolean isConfiguration(Class<?> type) {
        return type.isAnnotationPresent(YamlConfiguration.class) || type.isAnnotationPresent(YamlDirectory.class);
    }

    /** Reads the file(s) again into the same instance (a directory's list is cleared and refilled). */
    public synchronized void reloadConfig(Class<?> configOrDirectoryClass) {
        Object config = find(configOrDirectoryClass);
        if (config.getClass().isAnnotationPresent(YamlDirectory.class)) {
            loadDirectory(config);
        } else if (loadConfiguration(config, true)) {
            writeConfiguration(config);
        }
    }

    /** Writes the configuration file, or every file of the directory (a file left without entries is deleted). */
    public synchronized void saveConfig(Class<?> configOrDirectoryClass) {
        Object config = find(configOrDirectoryClass);
        if (!config.getClass().isAnnotationPresent(YamlDirectory.class)) {
            writeConfiguration(config);
            return;
        }
        List<Object> entries = collection(config);
        Set<File> files = directoryFiles.get(config);
        itemFiles.keySet().removeIf(item -> directoryOf(itemFiles.get(item)) == config && !containsSame(entries, item));
        for (Object entry : entries) {
            if (!itemFiles.containsKey(entry))
                itemFiles.put(entry, defaultFile(config, entry));
            files.add(itemFiles.get(entry));
        }
        for (File file : new ArrayList<>(files))
            writeDirectoryFile(config, file);
    }

    /** Rewrites the file that holds this directory entry, with every entry of that file still in the collection. */
    public synchronized void saveItemObject(Object item, boolean async) {
        File file = itemFiles.get(item);
        Object directory = file != null ? directoryOf(file) : null;
        if (directory == null) {
            directory = configurations.values().stream()
                    .filter(config -> config.getClass().isAnnotationPresent(YamlDirectory.class))
                    .filter(config -> containsSame(collection(config), item))
                    .findFirst().orElse(null);
            if (directory == null) {
                logger.warning("Cannot save " + item.getClass().getSimpleName() + ": it belongs to no directory");
                return;
            }
            file = defaultFile(directory, item);
            itemFiles.put(item, file);
            directoryFiles.get(directory).add(file);
        }
        writeDirectoryFile(directory, file);
    }

    /** Gives a new entry its file (in the directory's folder) and writes that file; adds it to the collection if missing. */
    public synchronized void registerAndSaveItemObject(Class<?> directoryClass, String fileName, Object item) {
        Object directory = find(directoryClass);
        List<Object> entries = collection(directory);
        if (!containsSame(entries, item))
            entries.add(item);
        File file = new File(folder(directory), fileName);
        itemFiles.put(item, file);
        directoryFiles.get(directory).add(file);
        writeDirectoryFile(directory, file);
    }

    // ---- used by DependencyContainer ----

    /** Registers a freshly created configuration or directory and reads its file(s). */
    synchronized void register(Object config) {
        configurations.put(config.getClass(), config);
        if (config.getClass().isAnnotationPresent(YamlDirectory.class))
            loadDirectory(config);
        else
            loadConfiguration(config, false);
    }

    /** Writes every {@link YamlConfiguration} file (directories are left as they are on disk). */
    synchronized void saveConfigurations() {
        for (Object config : configurations.values()) {
            if (config.getClass().isAnnotationPresent(YamlConfiguration.class) && !brokenFiles.contains(configFile(config)))
                writeConfiguration(config);
        }
    }

    // ---- configurations ----

    private File configFile(Object config) {
        return new File(dataFolder, config.getClass().getAnnotation(YamlConfiguration.class).file());
    }

    /** Reads the file; on a reload the fields first go back to their initial values. False if the file is broken. */
    private boolean loadConfiguration(Object config, boolean reset) {
        File file = configFile(config);
        Object root;
        try {
            root = mapper.load(file);
            brokenFiles.remove(file);
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Could not read " + file + ", keeping the current values: " + e.getMessage());
            brokenFiles.add(file);
            return false;
        }
        Object target = reset ? YamlMapper.newInstance(config.getClass()) : config;
        mapper.read(target, root, file.getName());
        if (reset) {
            for (Field field : YamlMapper.keyFields(config.getClass())) {
                try {
                    field.set(config, field.get(target));
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        return true;
    }

    private void writeConfiguration(Object config) {
        File file = configFile(config);
        try {
            Map<List<Object>, String> comments = new HashMap<>();
            mapper.write(file, mapper.toMap(config, List.of(), comments), comments);
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Could not write " + file, e);
        }
    }

    // ---- directories ----

    private File folder(Object directory) {
        return new File(dataFolder, directory.getClass().getAnnotation(YamlDirectory.class).dir());
    }

    private void loadDirectory(Object directory) {
        YamlDirectory annotation = directory.getClass().getAnnotation(YamlDirectory.class);
        List<Object> entries = collection(directory);
        for (Object old : entries)
            itemFiles.remove(old);
        entries.clear();
        Set<File> files = new LinkedHashSet<>();
        directoryFiles.put(directory, files);

        File[] found = folder(directory).listFiles((dir, name) -> name.endsWith(".yml"));
        if (found == null)
            return;
        Arrays.sort(found, Comparator.comparing(File::getName));
        for (File file : found) {
            Object root;
            try {
                root = mapper.load(file);
            } catch (Exception e) {
                logger.log(Level.SEVERE, "Could not read " + file + ", skipping it: " + e.getMessage());
                continue;
            }
            List<?> raws = root instanceof List<?> list ? list : root == null ? List.of() : List.of(root);
            for (Object raw : raws) {
                try {
                    Object entry = mapper.newItem(annotation.target(), raw, annotation.dir() + "/" + file.getName());
                    entries.add(entry);
                    itemFiles.put(entry, file);
                    files.add(file);
                } catch (Exception e) {
                    logger.warning("Skipping an entry of " + file + ": " + e.getMessage());
                }
            }
        }
    }

    /** Writes the entries of the collection that live in this file; deletes the file when none is left. */
    private void writeDirectoryFile(Object directory, File file) {
        List<Object> entries = new ArrayList<>();
        for (Object entry : collection(directory)) {
            if (file.equals(itemFiles.get(entry)))
                entries.add(entry);
        }
        try {
            if (entries.isEmpty()) {
                directoryFiles.get(directory).remove(file);
                if (file.exists() && !file.delete())
                    logger.warning("Could not delete " + file);
                return;
            }
            Map<List<Object>, String> comments = new HashMap<>();
            List<Object> root = new ArrayList<>();
            for (Object entry : entries)
                root.add(mapper.toMap(entry, List.of(root.size()), comments));
            mapper.write(file, root, comments);
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Could not write " + file, e);
        }
    }

    private Object directoryOf(File file) {
        for (Map.Entry<Object, Set<File>> entry : directoryFiles.entrySet()) {
            if (entry.getValue().contains(file) || folder(entry.getKey()).equals(file.getParentFile()))
                return entry.getKey();
        }
        return null;
    }

    /** A file for an entry that has none: {@code <id>.yml} when the entry has an {@code id}, else the type's name. */
    private File defaultFile(Object directory, Object entry) {
        String name = entry.getClass().getSimpleName().toLowerCase();
        for (Class<?> type = entry.getClass(); type != null && type != Object.class; type = type.getSuperclass()) {
            try {
                Field id = type.getDeclaredField("id");
                id.setAccessible(true);
                Object value = id.get(entry);
                if (value != null && !value.toString().isBlank())
                    name = value.toString();
                break;
            } catch (NoSuchFieldException ignored) {
                // look in the superclass
            } catch (IllegalAccessException e) {
                break;
            }
        }
        return new File(folder(directory), name.replaceAll("[^A-Za-z0-9_.-]", "_") + ".yml");
    }

    @SuppressWarnings("unchecked")
    private static List<Object> collection(Object directory) {
        for (Class<?> type = directory.getClass(); type != null && type != Object.class; type = type.getSuperclass()) {
            for (Field field : type.getDeclaredFields()) {
                if (!field.isAnnotationPresent(YamlCollection.class))
                    continue;
                try {
                    field.setAccessible(true);
                    Object value = field.get(directory);
                    if (value == null) {
                        value = new ArrayList<>();
                        field.set(directory, value);
                    }
                    return (List<Object>) value;
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        throw new IllegalStateException(directory.getClass().getName() + " has no @YamlCollection list field");
    }

    private static boolean containsSame(List<Object> list, Object item) {
        for (Object element : list) {
            if (element == item)
                return true;
        }
        return false;
    }

    private Object find(Class<?> type) {
        Object config = configurations.get(type);
        if (config != null)
            return config;
        for (Object candidate : configurations.values()) {
            if (type.isInstance(candidate))
                return candidate;
        }
        throw new IllegalArgumentException(type.getName() + " is not a loaded @YamlConfiguration or @YamlDirectory");
    }
}
