// Stand-in for Fabric Loader's main entry point (the host), for building and running without it.
package net.fabricmc.api;

/**
 * Called once by the loader for each class named under entrypoints.main in fabric.mod.json.
 */
public interface ModInitializer {
    void onInitialize();
}
