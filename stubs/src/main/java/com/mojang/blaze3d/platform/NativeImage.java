// Stand-in for Minecraft (not served by any registry we reach): a plain stand-in written from what the mod calls.
// Decodes a PNG with ImageIO.
package com.mojang.blaze3d.platform;

import javax.imageio.ImageIO;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;

public final class NativeImage {
    private final BufferedImage image;

    private NativeImage(BufferedImage image) {
        this.image = image;
    }

    public static NativeImage read(InputStream in) throws IOException {
        BufferedImage image = ImageIO.read(in);
        if (image == null) throw new IOException("Not a PNG image");
        return new NativeImage(image);
    }

    /**
     * getImage exists only in this stub; Minecraft's NativeImage holds native memory.
     */
    public BufferedImage getImage() {
        return image;
    }
}
