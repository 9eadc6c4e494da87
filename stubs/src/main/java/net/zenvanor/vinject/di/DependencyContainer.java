// Stand-in for the maker's vinject library (net.zenvanor.vinject.di.DependencyContainer): a small working replacement written from the plugin's calls.
package net.zenvanor.vinject.di;

import java.io.File;
import java.io.IOException;
import java.lang.annotation.Annotation;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.CodeSource;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Stream;

import net.zenvanor.vinject.annotation.Conditional;
import net.zenvanor.vinject.annotation.Inject;
import net.zenvanor.vinject.annotation.OptionalDependency;
import net.zenvanor.vinject.annotation.component.Component;
import net.zenvanor.vinject.annotation.lifecycle.OnDestroy;
import net.zenvanor.vinject.annotation.lifecycle.PostConstruct;

/**
 * Finds the components of a package, creates them with their no-args constructor, loads the configurations,
 * fills the {@link Inject} fields by type and runs {@link PostConstruct} (configurations first, then every component
 * after the components it injects). {@link #destroy()} runs {@link OnDestroy}.
 */
public final class DependencyContainer {

    private final File dataFolder;
    private final ClassLoader classLoader;
    private final Logger logger;
    private final List<Object> instances = new ArrayList<>();
    private final Map<Object, List<Object>> dependencies = new IdentityHashMap<>();
    private ConfigurationContainer configurations;

    public DependencyContainer(File dataFolder, ClassLoader classLoader, Logger logger) {
        this.dataFolder = dataFolder;
        this.classLoader = classLoader;
        this.logger = logger;
    }

    /** A ready-made instance (the plugin) used for its type instead of creating one. */
    public void registerInstance(Object instance) {
        instances.add(instance);
    }

    /** Scans the package, creates the components, loads the configurations, injects and runs {@link PostConstruct}. */
    public void start(String rootPackage) {
        configurations = new ConfigurationContainer(dataFolder, logger);
        ConfigurationContainer.setInstance(configurations);

        for (Class<?> type : findComponents(rootPackage)) {
            if (instances.stream().anyMatch(type::isInstance))
                continue;
            Object instance = create(type);
            if (instance == null)
                continue;
            instances.add(instance);
            if (ConfigurationContainer.isConfiguration(type))
                configurations.register(instance);
        }

        List<String> missing = new ArrayList<>();
        for (Object instance : instances)
            inject(instance, missing);
        if (!missing.isEmpty())
            throw new IllegalStateException("Missing dependencies: " + String.join(", ", missing));

        List<Object> order = new ArrayList<>();
        Set<Object> visited = Collections.newSetFromMap(new IdentityHashMap<>());
        for (Object instance : instances) {
            if (ConfigurationContainer.isConfiguration(instance.getClass())) {
                visited.add(instance);
                invokeAll(instance, PostConstruct.class, true);
            }
        }
        configurations.saveConfigurations();
        for (Object instance : instances)
            visit(instance, visited, order);
        for (Object instance : order)
            invokeAll(instance, PostConstruct.class, true);
    }

    /** Every component instance, in creation order (registered instances first). */
    public List<Object> getInstances() {
        return Collections.unmodifiableList(new ArrayList<>(instances));
    }

    /** The component of this type (the exact class first, then any assignable one), or null. */
    public <T> T getInstance(Class<T> type) {
        return type.cast(find(type));
    }

    /** Runs the {@link OnDestroy} methods, last created first; failures are logged. */
    public void destroy() {
        List<Object> reversed = new ArrayList<>(instances);
        Collections.reverse(reversed);
        for (Object instance : reversed)
            invokeAll(instance, OnDestroy.class, false);
    }

    // ---- scanning ----

    private List<Class<?>> findComponents(String rootPackage) {
        String path = rootPackage.replace('.', '/');
        Set<String> names = new TreeSet<>();
        try {
            List<URL> urls = Collections.list(classLoader.getResources(path));
            for (URL url : urls)
                scan(url.toString(), path, names);
            if (urls.isEmpty()) {
                for (Object instance : instances) {
                    CodeSource source = instance.getClass().getProtectionDomain().getCodeSource();
                    if (source != null && source.getLocation() != null) {
                        String location = source.getLocation().toString();
                        scan(location.endsWith(".jar") ? "jar:" + location + "!/" + path : location + path, path, names);
                    }
                }
            }
        } catch (IOException | URISyntaxException e) {
            throw new IllegalStateException("Could not scan package " + rootPackage, e);
        }

        List<Class<?>> components = new ArrayList<>();
        for (String name : names) {
            try {
                Class<?> type = Class.forName(name, false, classLoader);
                if (!isComponent(type))
                    continue;
                Conditional conditional = type.getAnnotation(Conditional.class);
                if (conditional != null)
                    Arrays.asList(conditional.classes()).forEach(Class::getName); // throws when a class is missing
                components.add(type);
            } catch (Throwable e) {
                logger.fine("Skipping " + name + ": " + e);
            }
        }
        return components;
    }

    /** Adds the class names under {@code path} of a {@code file:} directory or a {@code jar:file:...!/path} URL. */
    private void scan(String url, String path, Set<String> names) throws IOException, URISyntaxException {
        if (url.startsWith("file:")) {
            Path root = Paths.get(new URL(url).toURI());
            if (!Files.isDirectory(root))
                return;
            try (Stream<Path> files = Files.walk(root)) {
                files.filter(file -> file.toString().endsWith(".class")).forEach(file -> {
                    String relative = root.relativize(file).toString().replace(File.separatorChar, '/');
                    addClass(path + "/" + relative, names);
                });
            }
        } else if (url.startsWith("jar:")) {
            String jarPath = url.substring("jar:".length(), url.indexOf("!/"));
            File jarFile = jarPath.startsWith("file:")
                    ? Paths.get(new URL(jarPath).toURI()).toFile()
                    : new File(URLDecoder.decode(jarPath, StandardCharsets.UTF_8));
            try (JarFile jar = new JarFile(jarFile)) {
                for (JarEntry entry : Collections.list(jar.entries())) {
                    if (entry.getName().startsWith(path + "/"))
                        addClass(entry.getName(), names);
                }
            }
        } else {
            logger.warning("Cannot scan classes at " + url);
        }
    }

    private static void addClass(String resource, Set<String> names) {
        if (resource.endsWith(".class") && !resource.endsWith("module-info.class") && !resource.endsWith("package-info.class"))
            names.add(resource.substring(0, resource.length() - ".class".length()).replace('/', '.'));
    }

    /** A concrete class with {@link Component} (directly or on one of its annotations) or a configuration. */
    private static boolean isComponent(Class<?> type) {
        int modifiers = type.getModifiers();
        if (type.isInterface() || type.isEnum() || Modifier.isAbstract(modifiers) || type.isAnonymousClass()
                || type.isLocalClass() || (type.isMemberClass() && !Modifier.isStatic(modifiers)))
            return false;
        if (ConfigurationContainer.isConfiguration(type) || type.isAnnotationPresent(Component.class))
            return true;
        for (Annotation annotation : type.getAnnotations()) {
            if (annotation.annotationType().isAnnotationPresent(Component.class))
                return true;
        }
        return false;
    }

    // ---- creating and injecting ----

    private Object create(Class<?> type) {
        try {
            Constructor<?> constructor = type.getDeclaredConstructor();
            constructor.setAccessible(true);
            return constructor.newInstance();
        } catch (NoSuchMethodException e) {
            throw new IllegalStateException("Component " + type.getName() + " needs a no-args constructor");
        } catch (LinkageError e) {
            logger.warning("Skipping component " + type.getName() + ": " + e);
            return null;
        } catch (InvocationTargetException e) {
            if (e.getCause() instanceof LinkageError) {
                logger.warning("Skipping component " + type.getName() + ": " + e.getCause());
                return null;
            }
            throw new IllegalStateException("Could not create " + type.getName(), e.getCause());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Could not create " + type.getName(), e);
        }
    }

    private void inject(Object instance, List<String> missing) {
        List<Object> used = new ArrayList<>();
        dependencies.put(instance, used);
        for (Class<?> type = instance.getClass(); type != null && type != Object.class; type = type.getSuperclass()) {
            if (type.getName().startsWith("java."))
                break;
            for (Field field : type.getDeclaredFields()) {
                boolean optional = field.isAnnotationPresent(OptionalDependency.class);
                if (Modifier.isStatic(field.getModifiers()) || (!optional && !field.isAnnotationPresent(Inject.class)))
                    continue;
                Object dependency = find(field.getType());
                if (dependency == null) {
                    if (!optional)
                        missing.add(field.getType().getName() + " for " + type.getSimpleName() + "." + field.getName());
                    continue;
                }
                try {
                    field.setAccessible(true);
                    field.set(instance, dependency);
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
                used.add(dependency);
            }
        }
    }

    private Object find(Class<?> type) {
        if (type.isInstance(this))
            return this;
        if (configurations != null && type.isInstance(configurations))
            return configurations;
        for (Object instance : instances) {
            if (instance.getClass() == type)
                return instance;
        }
        for (Object instance : instances) {
            if (type.isInstance(instance))
                return instance;
        }
        return null;
    }

    /** Puts the instance after the instances it injects (a cycle is cut where it closes). */
    private void visit(Object instance, Set<Object> visited, List<Object> order) {
        if (!visited.add(instance))
            return;
        for (Object dependency : dependencies.getOrDefault(instance, List.of()))
            visit(dependency, visited, order);
        order.add(instance);
    }

    /** Calls the annotated no-args methods, superclass ones first; {@code fail} rethrows, else failures are logged. */
    private void invokeAll(Object instance, Class<? extends Annotation> annotation, boolean fail) {
        List<Method> methods = new ArrayList<>();
        List<String> seen = new ArrayList<>();
        for (Class<?> type = instance.getClass(); type != null && type != Object.class; type = type.getSuperclass()) {
            if (type.getName().startsWith("java."))
                break;
            List<Method> own = new ArrayList<>();
            for (Method method : type.getDeclaredMethods()) {
                if (!method.isAnnotationPresent(annotation) || method.getParameterCount() != 0)
                    continue;
                if (!Modifier.isPrivate(method.getModifiers()) && seen.contains(method.getName()))
                    continue; // overridden: the subclass method runs
                if (!Modifier.isPrivate(method.getModifiers()))
                    seen.add(method.getName());
                own.add(method);
            }
            methods.addAll(0, own);
        }
        for (Method method : methods) {
            try {
                method.setAccessible(true);
                method.invoke(instance);
            } catch (ReflectiveOperationException e) {
                Throwable cause = e instanceof InvocationTargetException ? e.getCause() : e;
                String what = "@" + annotation.getSimpleName() + " " + instance.getClass().getSimpleName() + "." + method.getName();
                if (fail)
                    throw new IllegalStateException(what + " failed", cause);
                logger.log(Level.SEVERE, what + " failed", cause);
            }
        }
    }
}
