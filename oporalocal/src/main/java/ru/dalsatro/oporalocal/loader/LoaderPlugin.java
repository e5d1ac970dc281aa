/*
 * Loads plugins from ROOT_DIR/Plugin/<name>.jar and keeps one OLMBase instance per name in a
 * concurrent map. The class whose entry name ends with "<name>.class" is created with its
 * no-argument constructor, and every other class in the jar is loaded along the way. A new
 * instance is cached and then given doAfterLoad. resetPlugin calls doBeforeFinish and removes the
 * cached entry, so the next load reads the jar again.
 */
package ru.dalsatro.oporalocal.loader;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.concurrent.ConcurrentHashMap;
import java.util.jar.JarFile;

import ru.dalsatro.oporalocal.OLMBase;
import ru.dalsatro.oporalocal.config.Config;
import ru.dalsatro.oporalocal.util.Util;

public class LoaderPlugin {

    private static final ConcurrentHashMap<String, OLMBase> LOADED_PLUGIN = new ConcurrentHashMap<>();

    public static OLMBase load(String plugin) throws Throwable {
        OLMBase result = LOADED_PLUGIN.get(plugin);
        // A cached instance is returned unless debug mode is on, where every plugin except OLM101
        // (any letter case) is reloaded from its jar on each call.
        if (result == null || (Config.isDebug() && !plugin.equalsIgnoreCase("OLM101"))) {
            return loadLocal(plugin);
        } else {
            return result;
        }
    }

    private static OLMBase loadLocal(String plugin) throws Throwable {
        OLMBase result = null;
        String jarFullPath = Util.ROOT_DIR + "/Plugin/" + plugin + ".jar";
        // Entry names use dots, so "a/b/C.class" becomes "a.b.C.class".
        ArrayList<String> classList = getClasses(jarFullPath);
        String className = plugin + ".class";
        // The jar's loader delegates to the thread's context loader, so plugin classes see the
        // host's OLMBase type.
        try (URLClassLoader loader = new URLClassLoader (new URL[] { new File(jarFullPath).toURI().toURL() }, Thread.currentThread().getContextClassLoader())) {
            for (String cl : classList) {
                if (cl.endsWith(className)) {
                    Class<?> clazz = loader.loadClass(cl.replace(".class", ""));
                    result = (OLMBase)clazz.getConstructor().newInstance();
                } else {
                    // Classes that do not match are still loaded here, so every class in the jar
                    // is loaded within this loop.
                    loader.loadClass(cl.replace(".class", ""));
                }
            }
        }
        // Nothing is cached when no entry matches, and the thrown exception names the expected
        // class and jar.
        if (result != null) {
            LOADED_PLUGIN.put(plugin, result);
            result.doAfterLoad();
            return result;
        } else {
            throw new Exception("Не найден класс " + className + " в jar " + jarFullPath);
        }
    }

    private static ArrayList<String> getClasses(String jarFullPath) throws Throwable {
        ArrayList<String> result = new ArrayList<>();
        try (JarFile jar = new JarFile(jarFullPath)) {
            jar.stream().forEach(je -> {
                if (je.getName().endsWith(".class")) {
                    result.add(je.getName().replace("/", "."));
                }
            });
        }
        return result;
    }

    public static void resetPlugin(String pluginName) throws Throwable {
        OLMBase plugin = LOADED_PLUGIN.get(pluginName);
        if (plugin != null) {
            // If doBeforeFinish throws, the plugin stays cached.
            plugin.doBeforeFinish();
            LOADED_PLUGIN.remove(pluginName);
        }
    }
}
