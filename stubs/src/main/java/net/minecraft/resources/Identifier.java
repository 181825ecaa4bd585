// Stand-in for Minecraft (not served by any registry we reach): a plain stand-in written from what the mod calls.
// Like the game, refuses a path with characters other than a-z 0-9 _ . - /.
package net.minecraft.resources;

public record Identifier(String namespace, String path) {
    public Identifier {
        // Only the path is checked here, while the game also rejects a bad namespace.
        if (!path.matches("[a-z0-9_./-]*")) throw new IllegalArgumentException("Non [a-z0-9/._-] character in path of location: " + namespace + ":" + path);
    }

    public static Identifier fromNamespaceAndPath(String namespace, String path) {
        return new Identifier(namespace, path);
    }

    @Override
    public String toString() {
        return namespace + ":" + path;
    }
}
