// Stand-in for Fabric Loader: reads fabric.mod.json from the class path, creates the entrypoints and calls them.
package standin.game;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.terraformersmc.modmenu.api.ModMenuApi;

import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.ModInitializer;

public class Loader {
    private static boolean mainDone, clientDone;
    private static final List<ModMenuApi> modMenu = new ArrayList<>();

    // the "main" entrypoints, once per JVM (server and client alike)
    public static synchronized void initMain() {
        if (mainDone) return;
        mainDone = true;
        for (Object o : create("main")) ((ModInitializer) o).onInitialize();
    }

    // "main" first, then "client"; "modmenu" entrypoints are kept for the modmenu command
    public static synchronized void initClient() {
        initMain();
        if (clientDone) return;
        clientDone = true;
        for (Object o : create("client")) ((ClientModInitializer) o).onInitializeClient();
        for (Object o : create("modmenu")) modMenu.add((ModMenuApi) o);
    }

    public static synchronized List<ModMenuApi> modMenu() { return List.copyOf(modMenu); }

    private static List<Object> create(String key) {
        List<Object> out = new ArrayList<>();
        try {
            for (URL url : Collections.list(Loader.class.getClassLoader().getResources("fabric.mod.json"))) {
                JsonObject mod;
                try (InputStreamReader r = new InputStreamReader(url.openStream(), StandardCharsets.UTF_8)) {
                    mod = JsonParser.parseReader(r).getAsJsonObject();
                }
                JsonObject eps = mod.getAsJsonObject("entrypoints");
                if (eps == null || !eps.has(key)) continue;
                // Each entrypoint must be a plain class-name string, built with its no-argument
                // constructor. Fabric Loader also accepts objects with an adapter and value, and
                // member references, which fail here.
                for (JsonElement e : eps.getAsJsonArray(key))
                    out.add(Class.forName(e.getAsString()).getDeclaredConstructor().newInstance());
            }
        } catch (Exception e) {
            throw new RuntimeException("Could not create the " + key + " entrypoints", e);
        }
        return out;
    }
}
