// Stand-in for Fabric Loader's mixin step: applies the @Inject(at = @At("HEAD")) handlers of the mods' mixin configs.
package standin.agent;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Handle;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.*;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.ProtectionDomain;
import java.util.*;

public class MixinAgent implements ClassFileTransformer {

    private static final String CI = "org/spongepowered/asm/mixin/injection/callback/CallbackInfo";

    /** One HEAD injection: the handler of a mixin into the methods of a target named by method. */
    record Injection(ClassNode mixin, MethodNode handler, String method, boolean cancellable) {}

    private static final Map<String, List<Injection>> INJECTIONS = new HashMap<>();

    public static void premain(String args, Instrumentation inst) throws Exception {
        Enumeration<URL> mods = ClassLoader.getSystemResources("fabric.mod.json");
        while (mods.hasMoreElements()) {
            JsonObject mod = read(mods.nextElement().openStream()).getAsJsonObject();
            if (!mod.has("mixins")) continue;
            // An object entry's environment key is ignored, so its config applies on both sides,
            // unlike Fabric Loader.
            for (JsonElement e : mod.getAsJsonArray("mixins")) {
                String config = e.isJsonObject() ? e.getAsJsonObject().get("config").getAsString() : e.getAsString();
                InputStream in = ClassLoader.getSystemResourceAsStream(config);
                if (in == null) { warn("mixin config " + config + " not found"); continue; }
                JsonObject cfg = read(in).getAsJsonObject();
                String pkg = cfg.get("package").getAsString();
                // All three lists are applied on either side, whereas Mixin applies the client
                // list only on the client and the server list only on a dedicated server.
                for (String list : new String[] {"mixins", "client", "server"}) {
                    if (!cfg.has(list)) continue;
                    for (JsonElement m : cfg.getAsJsonArray(list)) addMixin(pkg + "." + m.getAsString());
                }
            }
        }
        inst.addTransformer(new MixinAgent());
    }

    private static JsonElement read(InputStream in) throws Exception {
        try (InputStreamReader r = new InputStreamReader(in, StandardCharsets.UTF_8)) {
            return JsonParser.parseReader(r);
        }
    }

    private static void addMixin(String name) throws Exception {
        ClassNode mixin = classNode(ClassLoader.getSystemClassLoader(), name.replace('.', '/'));
        if (mixin == null) { warn("mixin class " + name + " not found"); return; }
        AnnotationNode at = annotation(mixin.visibleAnnotations, mixin.invisibleAnnotations, "Lorg/spongepowered/asm/mixin/Mixin;");
        List<String> targets = new ArrayList<>();
        for (Object t : list(value(at, "value"))) targets.add(((Type) t).getInternalName());
        for (Object t : list(value(at, "targets"))) targets.add(((String) t).replace('.', '/'));
        for (MethodNode m : mixin.methods) {
            AnnotationNode inject = annotation(m.visibleAnnotations, m.invisibleAnnotations, "Lorg/spongepowered/asm/mixin/injection/Inject;");
            // Handlers with other annotations, such as @Redirect, @ModifyVariable or @Overwrite,
            // are not applied here, though real Mixin applies them.
            if (inject == null) continue;
            String point = "";
            for (Object a : list(value(inject, "at"))) point = (String) value((AnnotationNode) a, "value");
            // Only HEAD is applied; real Mixin also supports points such as RETURN, TAIL and
            // INVOKE, which this agent skips with a warning.
            if (!"HEAD".equals(point)) { warn(name + "." + m.name + ": injection point " + point + " not supported, skipped"); continue; }
            boolean cancellable = Boolean.TRUE.equals(value(inject, "cancellable"));
            for (String t : targets)
                for (Object method : list(value(inject, "method")))
                    INJECTIONS.computeIfAbsent(t, k -> new ArrayList<>()).add(new Injection(mixin, m, (String) method, cancellable));
        }
    }

    private static AnnotationNode annotation(List<AnnotationNode> visible, List<AnnotationNode> invisible, String desc) {
        for (List<AnnotationNode> l : Arrays.asList(visible, invisible))
            if (l != null) for (AnnotationNode a : l) if (a.desc.equals(desc)) return a;
        return null;
    }

    private static Object value(AnnotationNode a, String key) {
        if (a != null && a.values != null)
            for (int i = 0; i < a.values.size(); i += 2) if (a.values.get(i).equals(key)) return a.values.get(i + 1);
        return null;
    }

    private static List<?> list(Object v) {
        return v == null ? List.of() : v instanceof List<?> l ? l : List.of(v);
    }

    private static ClassNode classNode(ClassLoader loader, String internalName) throws Exception {
        InputStream in = (loader != null ? loader : ClassLoader.getSystemClassLoader()).getResourceAsStream(internalName + ".class");
        if (in == null) return null;
        ClassNode node = new ClassNode();
        try (in) { new ClassReader(in).accept(node, 0); }
        return node;
    }

    private static void warn(String line) {
        System.err.println("[mixin] warning: " + line);
    }

    @Override
    public byte[] transform(ClassLoader loader, String className, Class<?> redefined, ProtectionDomain domain, byte[] bytes) {
        List<Injection> injections = className == null ? null : INJECTIONS.get(className);
        if (injections == null) return null;
        try {
            ClassNode target = new ClassNode();
            new ClassReader(bytes).accept(target, 0);
            Map<String, String> copied = new HashMap<>();  // mixin.method+desc -> name in the target
            for (Injection inj : injections) apply(target, inj, copied);
            ClassWriter w = new ClassWriter(ClassWriter.COMPUTE_FRAMES) {
                @Override protected String getCommonSuperClass(String a, String b) { return commonSuper(loader, a, b); }
            };
            target.accept(w);
            return w.toByteArray();
        } catch (Throwable t) {
            // A failure here leaves the class unchanged with only a warning, while real Mixin
            // reports failed application as an error.
            warn("applying mixins to " + className + " failed: " + t);
            return null;
        }
    }

    private static void apply(ClassNode target, Injection inj, Map<String, String> copied) {
        int paren = inj.method().indexOf('(');
        String name = paren < 0 ? inj.method() : inj.method().substring(0, paren);
        String desc = paren < 0 ? null : inj.method().substring(paren);
        boolean found = false;
        for (MethodNode m : new ArrayList<>(target.methods)) {
            if (!m.name.equals(name) || (desc != null && !m.desc.equals(desc))) continue;
            found = true;
            // Non-void targets are skipped here; real Mixin hands such handlers a
            // CallbackInfoReturnable.
            if (Type.getReturnType(m.desc) != Type.VOID_TYPE) { warn(target.name + "." + m.name + ": only void methods supported, skipped"); continue; }
            String handler = copy(target, inj.mixin(), inj.handler(), copied);
            InsnList head = new InsnList();
            int ci = m.maxLocals;
            head.add(new TypeInsnNode(Opcodes.NEW, CI));
            head.add(new InsnNode(Opcodes.DUP));
            head.add(new LdcInsnNode(m.name));
            head.add(new InsnNode(inj.cancellable() ? Opcodes.ICONST_1 : Opcodes.ICONST_0));
            head.add(new MethodInsnNode(Opcodes.INVOKESPECIAL, CI, "<init>", "(Ljava/lang/String;Z)V", false));
            head.add(new VarInsnNode(Opcodes.ASTORE, ci));
            boolean isStatic = (m.access & Opcodes.ACC_STATIC) != 0;
            if (!isStatic) head.add(new VarInsnNode(Opcodes.ALOAD, 0));
            Type[] args = Type.getArgumentTypes(m.desc);
            int handlerArgs = Type.getArgumentTypes(inj.handler().desc).length - 1;  // all the target's, or none
            for (int i = 0, slot = isStatic ? 0 : 1; i < handlerArgs && i < args.length; slot += args[i].getSize(), i++)
                head.add(new VarInsnNode(args[i].getOpcode(Opcodes.ILOAD), slot));
            head.add(new VarInsnNode(Opcodes.ALOAD, ci));
            boolean handlerStatic = (inj.handler().access & Opcodes.ACC_STATIC) != 0;
            head.add(new MethodInsnNode(handlerStatic ? Opcodes.INVOKESTATIC : Opcodes.INVOKESPECIAL, target.name, handler, inj.handler().desc, false));
            head.add(new VarInsnNode(Opcodes.ALOAD, ci));
            head.add(new MethodInsnNode(Opcodes.INVOKEVIRTUAL, CI, "isCancelled", "()Z", false));
            LabelNode go = new LabelNode();
            head.add(new JumpInsnNode(Opcodes.IFEQ, go));
            head.add(new InsnNode(Opcodes.RETURN));
            head.add(go);
            m.instructions.insert(head);
            m.maxLocals = ci + 1;
        }
        if (!found) warn(inj.mixin().name + ": target method " + target.name + "." + inj.method() + " not found, skipped");
    }

    /** Copies a mixin method, and the mixin methods it calls, into the target; returns its name there. */
    private static String copy(ClassNode target, ClassNode mixin, MethodNode src, Map<String, String> copied) {
        String key = mixin.name + "." + src.name + src.desc;
        if (copied.containsKey(key)) return copied.get(key);
        String name = "mixin$" + mixin.name.substring(mixin.name.lastIndexOf('/') + 1) + "$" + src.name;
        copied.put(key, name);
        MethodNode m = new MethodNode(src.access, name, src.desc, src.signature, src.exceptions.toArray(new String[0]));
        src.accept(m);
        m.visibleAnnotations = m.invisibleAnnotations = null;
        m.localVariables = null;
        target.methods.add(m);
        for (AbstractInsnNode insn : m.instructions) {
            if (insn instanceof MethodInsnNode call && call.owner.equals(mixin.name)) {
                call.owner = target.name;
                MethodNode callee = find(mixin, call.name, call.desc);  // else a @Shadow: the target's own
                if (callee != null) call.name = copy(target, mixin, callee, copied);
            } else if (insn instanceof FieldInsnNode field && field.owner.equals(mixin.name)) {
                // The owner is switched to the target, but the mixin's own fields are not added to
                // it as real Mixin merges them.
                field.owner = target.name;
            } else if (insn instanceof InvokeDynamicInsnNode indy) {
                for (int i = 0; i < indy.bsmArgs.length; i++) {
                    if (!(indy.bsmArgs[i] instanceof Handle h) || !h.getOwner().equals(mixin.name)) continue;
                    MethodNode callee = find(mixin, h.getName(), h.getDesc());
                    String n = callee != null ? copy(target, mixin, callee, copied) : h.getName();
                    indy.bsmArgs[i] = new Handle(h.getTag(), target.name, n, h.getDesc(), h.isInterface());
                }
            }
        }
        return name;
    }

    private static MethodNode find(ClassNode c, String name, String desc) {
        for (MethodNode m : c.methods) if (m.name.equals(name) && m.desc.equals(desc) && m.instructions.size() > 0) return m;
        return null;
    }

    /** Common superclass from the class files alone (no class loading); java/lang/Object when unsure. */
    private static String commonSuper(ClassLoader loader, String a, String b) {
        try {
            List<String> chain = new ArrayList<>();
            for (String c = a; c != null; c = superOf(loader, c)) chain.add(c);
            for (String c = b; c != null; c = superOf(loader, c)) if (chain.contains(c)) return c;
        } catch (Exception ignored) {
        }
        return "java/lang/Object";
    }

    private static String superOf(ClassLoader loader, String name) throws Exception {
        InputStream in = (loader != null ? loader : ClassLoader.getSystemClassLoader()).getResourceAsStream(name + ".class");
        if (in == null) return null;
        try (in) {
            ClassReader r = new ClassReader(in);
            return (r.getAccess() & Opcodes.ACC_INTERFACE) != 0 ? null : r.getSuperName();
        }
    }
}
