// Stand-in for Minecraft (not served by any registry we reach): a plain stand-in written from what the mod calls.
// Blocks not set are air.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

import java.util.HashMap;
import java.util.Map;

public class Level {
    private static final BlockState AIR = new BlockState(new Block());
    private final boolean clientSide;
    private final Map<BlockPos, BlockState> blocks = new HashMap<>();

    public Level(boolean clientSide) {
        this.clientSide = clientSide;
    }

    public boolean isClientSide() {
        return clientSide;
    }

    public BlockState getBlockState(BlockPos pos) {
        return blocks.getOrDefault(pos, AIR);
    }

    /**
     * This only stores the state, while the game's block setter also updates neighbours and
     * reports success.
     */
    public void setBlock(BlockPos pos, BlockState state) {
        blocks.put(pos, state);
    }
}
