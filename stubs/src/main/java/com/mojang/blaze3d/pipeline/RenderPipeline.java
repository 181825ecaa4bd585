// Stand-in for Minecraft (not served by any registry we reach): a plain stand-in written from what the mod calls.
package com.mojang.blaze3d.pipeline;

public record RenderPipeline(String name) {
}
