// Stand-in for NeoForge's mod loader (FML) and for the Mixin accessors it applies. It runs as a Java agent
// (Launcher-Agent-Class of the server jar, or -javaagent for tests) so that mod jars join the class path
// and each @Accessor interface of a mod's mixin configs is added to its target class as that class loads.
// Then it reads each mod's META-INF/neoforge.mods.toml and constructs its @Mod class with a mod bus and a
// ModContainer. Mods are loaded once per JVM, as FML does.
package net.neoforged.fml.loading;

import com.electronwill.nightconfig.core.Config;
import com.electronwill.nightconfig.toml.TomlFormat;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.logging.LogUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.lang.reflect.Constructor;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.ProtectionDomain;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.jar.JarFile;
import java.util.stream.Stream;

import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.AnnotationNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.FieldInsnNode;
import org.objectweb.asm.tree.FieldNode;
import org.objectweb.asm.tree.InsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.objectweb.asm.tree.VarInsnNode;
import org.slf4j.Logger;

public final class FMLLoader {
    private static final Logger LOGGER = LogUtils.getLogger();
    private static final String MIXIN = "Lorg/spongepowered/asm/mixin/Mixin;";
    private static final String ACCESSOR = "Lorg/spongepowered/asm/mixin/gen/Accessor;";
    /** Accessor interfaces by the internal name of the class they target. */
    private static final Map<String, List<ClassNode>> ACCESSORS = new ConcurrentHashMap<>();
    private static Instrumentation instrumentation;
    private static List<ModContainer> mods;

    private FMLLoader() {
    }

    public static void premain(String arguments, Instrumentation inst) {
        agentmain(arguments, inst);
    }

    public static void agentmain(String arguments, Instrumentation inst) {
        instrumentation = inst;
        inst.addTransformer(new ClassFileTransformer() {
            @Override
            public byte[] transform(ClassLoader loader, String className, Class<?> redefined, ProtectionDomain domain, byte[] bytes) {
                List<ClassNode> accessors = className == null ? null : ACCESSORS.get(className);
                return accessors == null ? null : applyAccessors(bytes, accessors);
            }
        });
    }

    public static synchronized List<ModContainer> loadMods(List<Path> modJars) throws Exception {
        if (mods != null) {
            return mods;
        }
        if (instrumentation == null) {
            throw new IllegalStateException("The loader runs as an agent: start the server jar with java -jar, or pass it as -javaagent");
        }
        for (Path jar : modJars) {
            instrumentation.appendToSystemClassLoaderSearch(new JarFile(jar.toFile()));
        }
        ClassLoader loader = ClassLoader.getSystemClassLoader();
        Map<String, Path> modRoots = new LinkedHashMap<>();
        for (URL url : Collections.list(loader.getResources("META-INF/neoforge.mods.toml"))) {
            Config toml;
            try (Reader reader = new InputStreamReader(url.openStream(), StandardCharsets.UTF_8)) {
                toml = TomlFormat.instance().createParser().parse(reader);
            }
            // Every accessor is known before any mod class runs, so its target is transformed as it loads.
            for (Config mixin : toml.<List<Config>>getOrElse("mixins", List.of())) {
                readMixinConfig(loader, mixin.get("config"));
            }
            Path root = root(url);
            for (Config mod : toml.<List<Config>>get("mods")) {
                modRoots.put(mod.get("modId"), root);
            }
        }
        List<ModContainer> loaded = new ArrayList<>();
        for (Map.Entry<String, Path> mod : modRoots.entrySet()) {
            loaded.add(construct(loader, mod.getValue(), mod.getKey()));
        }
        mods = loaded;
        return mods;
    }

    private static void readMixinConfig(ClassLoader loader, String name) throws IOException {
        JsonObject config;
        try (Reader reader = new InputStreamReader(loader.getResourceAsStream(name), StandardCharsets.UTF_8)) {
            config = JsonParser.parseReader(reader).getAsJsonObject();
        }
        String pkg = config.get("package").getAsString();
        for (String side : List.of("mixins", "server")) {
            if (config.has(side)) {
                for (JsonElement mixin : config.getAsJsonArray(side)) {
                    readMixin(loader, (pkg + "." + mixin.getAsString()).replace('.', '/'));
                }
            }
        }
    }

    private static void readMixin(ClassLoader loader, String internalName) throws IOException {
        ClassNode mixin = new ClassNode();
        try (InputStream in = loader.getResourceAsStream(internalName + ".class")) {
            new ClassReader(in).accept(mixin, ClassReader.SKIP_CODE);
        }
        AnnotationNode annotation = find(mixin.visibleAnnotations, mixin.invisibleAnnotations, MIXIN);
        @SuppressWarnings("unchecked")
        List<Type> targets = (List<Type>) value(annotation, "value");
        for (Type target : targets) {
            ACCESSORS.computeIfAbsent(target.getInternalName(), ignored -> new ArrayList<>()).add(mixin);
            LOGGER.info("Mixin {} applies to {}", mixin.name, target.getClassName());
        }
    }

    /** Adds the accessor interfaces to the target and, for each @Accessor getter, a method returning the named field. */
    private static byte[] applyAccessors(byte[] bytes, List<ClassNode> accessors) {
        ClassNode target = new ClassNode();
        new ClassReader(bytes).accept(target, 0);
        for (ClassNode accessor : accessors) {
            target.interfaces.add(accessor.name);
            for (MethodNode method : accessor.methods) {
                AnnotationNode annotation = find(method.visibleAnnotations, method.invisibleAnnotations, ACCESSOR);
                if (annotation == null) {
                    continue;
                }
                // The field name must be given here; Mixin also infers it from the accessor
                // method's name when the value is left out.
                String fieldName = (String) value(annotation, "value");
                FieldNode field = target.fields.stream().filter(candidate -> candidate.name.equals(fieldName)).findFirst()
                        .orElseThrow(() -> new IllegalStateException("No field " + fieldName + " in " + target.name));
                MethodNode getter = new MethodNode(Opcodes.ACC_PUBLIC, method.name, method.desc, null, null);
                getter.instructions.add(new VarInsnNode(Opcodes.ALOAD, 0));
                getter.instructions.add(new FieldInsnNode(Opcodes.GETFIELD, target.name, field.name, field.desc));
                getter.instructions.add(new InsnNode(Type.getType(field.desc).getOpcode(Opcodes.IRETURN)));
                target.methods.add(getter);
            }
        }
        ClassWriter writer = new ClassWriter(ClassWriter.COMPUTE_MAXS);
        target.accept(writer);
        return writer.toByteArray();
    }

    private static AnnotationNode find(List<AnnotationNode> visible, List<AnnotationNode> invisible, String desc) {
        return Stream.of(visible, invisible).filter(list -> list != null).flatMap(List::stream)
                .filter(annotation -> annotation.desc.equals(desc)).findFirst().orElse(null);
    }

    private static Object value(AnnotationNode annotation, String name) {
        for (int i = 0; i < annotation.values.size(); i += 2) {
            if (annotation.values.get(i).equals(name)) {
                return annotation.values.get(i + 1);
            }
        }
        throw new IllegalStateException(annotation.desc + " has no " + name);
    }

    /** The folder or jar that holds a mod's META-INF/neoforge.mods.toml. */
    private static Path root(URL modsToml) throws Exception {
        if (modsToml.getProtocol().equals("jar")) {
            String jar = modsToml.toString().substring("jar:".length(), modsToml.toString().indexOf("!/"));
            return FileSystems.newFileSystem(Path.of(new URI(jar))).getPath("/");
        }
        return Path.of(modsToml.toURI()).getParent().getParent();
    }

    private static ModContainer construct(ClassLoader loader, Path root, String modId) throws Exception {
        List<Path> classFiles;
        try (Stream<Path> files = Files.walk(root)) {
            classFiles = files.filter(path -> path.toString().endsWith(".class")).toList();
        }
        for (Path file : classFiles) {
            String name = root.relativize(file).toString().replace(".class", "").replace(file.getFileSystem().getSeparator(), ".");
            // Each class file is loaded, though not initialised, to read its @Mod, where FML finds
            // @Mod classes by scanning class files with ASM.
            Class<?> type = Class.forName(name, false, loader);
            Mod mod = type.getAnnotation(Mod.class);
            if (mod != null && mod.value().equals(modId)) {
                ModContainer container = new ModContainer(modId);
                IEventBus modBus = BusBuilder.builder().build();
                Constructor<?> constructor = type.getConstructors()[0];
                Object[] arguments = new Object[constructor.getParameterCount()];
                for (int i = 0; i < arguments.length; i++) {
                    // Any parameter other than IEventBus gets the ModContainer; NeoForge also
                    // fills a Dist parameter with the running side.
                    arguments[i] = constructor.getParameterTypes()[i] == IEventBus.class ? modBus : container;
                }
                LOGGER.info("Loading mod {}", container.getModId());
                constructor.newInstance(arguments);
                return container;
            }
        }
        throw new IllegalStateException("No @Mod(\"" + modId + "\") class in " + root);
    }
}
