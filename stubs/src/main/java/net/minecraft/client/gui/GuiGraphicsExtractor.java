// Stand-in for Minecraft (not served by any registry we reach): a plain stand-in written from what the mod calls.
// The renderer: draws into a BufferedImage with Java2D, at a whole-number scale of GUI pixels, with
// pose() (a JOML matrix stack) applied to everything drawn. The strings drawn are kept, in order.
package net.minecraft.client.gui;

import com.mojang.blaze3d.pipeline.RenderPipeline;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.Identifier;
import org.joml.Matrix3x2fStack;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;

public class GuiGraphicsExtractor {
    private final Graphics2D graphics;
    private final int scale;
    private final Matrix3x2fStack pose = new Matrix3x2fStack(16);
    public final List<String> drawnText = new ArrayList<>();

    public GuiGraphicsExtractor(BufferedImage target, int scale) {
        this.graphics = target.createGraphics();
        this.scale = scale;
        graphics.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
    }

    public Matrix3x2fStack pose() {
        return pose;
    }

    private Graphics2D posed(int color) {
        AffineTransform transform = AffineTransform.getScaleInstance(scale, scale);
        transform.concatenate(new AffineTransform(pose.m00, pose.m01, pose.m10, pose.m11, pose.m20, pose.m21));
        graphics.setTransform(transform);
        graphics.setColor(new Color(color, true));
        return graphics;
    }

    public void fill(int x1, int y1, int x2, int y2, int color) {
        posed(color).fillRect(Math.min(x1, x2), Math.min(y1, y2), Math.abs(x2 - x1), Math.abs(y2 - y1));
    }

    public void outline(int x, int y, int width, int height, int color) {
        fill(x, y, x + width, y + 1, color);
        fill(x, y + height - 1, x + width, y + height, color);
        fill(x, y + 1, x + 1, y + height - 1, color);
        fill(x + width - 1, y + 1, x + width, y + height - 1, color);
    }

    public void text(Font font, String text, int x, int y, int color, boolean shadow) {
        drawnText.add(text);
        if (shadow) {
            int dark = (color & 0xFF000000) | ((color & 0xFCFCFC) >> 2);
            posed(dark).setFont(font.awtFont);
            graphics.drawString(text, x + 1, y + 1 + font.ascent());
        }
        posed(color).setFont(font.awtFont);
        graphics.drawString(text, x, y + font.ascent());
    }

    /** Draws the region (u, v, regionWidth x regionHeight) of a texture into (x, y, width x height). */
    public void blit(RenderPipeline pipeline, Identifier texture, int x, int y, float u, float v, int width, int height,
                     int regionWidth, int regionHeight, int textureWidth, int textureHeight) {
        DynamicTexture registered = Minecraft.getInstance().getTextureManager().getTexture(texture);
        if (registered == null) return;
        BufferedImage image = registered.getPixels().getImage();
        float sx = image.getWidth() / (float) textureWidth;
        float sy = image.getHeight() / (float) textureHeight;
        // The pipeline argument is ignored; every texture is drawn with nearest-neighbour
        // sampling.
        posed(0xFFFFFFFF).setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR);
        graphics.drawImage(image, x, y, x + width, y + height, Math.round(u * sx), Math.round(v * sy),
                Math.round((u + regionWidth) * sx), Math.round((v + regionHeight) * sy), null);
    }
}
