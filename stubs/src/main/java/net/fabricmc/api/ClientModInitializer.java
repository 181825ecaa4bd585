// Stand-in for Fabric Loader (not served by any registry we reach): the `client` entrypoint type.
package net.fabricmc.api;

public interface ClientModInitializer {
    void onInitializeClient();
}
