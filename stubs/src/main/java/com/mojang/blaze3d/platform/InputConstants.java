// Stand-in for Minecraft (not served by any registry we reach): a plain stand-in written from what the mod calls.
package com.mojang.blaze3d.platform;

public final class InputConstants {
    public static final Key UNKNOWN = new Key(Type.KEYBOARD, -1);

    /**
     * Minecraft's real Type is KEYSYM, SCANCODE, MOUSE, not KEYBOARD.
     */
    public enum Type { KEYBOARD, MOUSE }

    public static final class Key {
        private final Type type;
        private final int value;

        public Key(Type type, int value) {
            this.type = type;
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }
}
