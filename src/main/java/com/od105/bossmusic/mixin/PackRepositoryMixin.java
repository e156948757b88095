/*
 * Adds the mod's own packs to what the client resource pack repository discovers. Once the
 * original discovery returns, its result is copied, each pack passed in by
 * BossMusicClient.addPacks is stored under its id, and the enlarged map becomes the return value.
 */
package com.od105.bossmusic.mixin;

import com.od105.bossmusic.BossMusicClient;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.server.packs.repository.Pack;
import net.minecraft.server.packs.repository.PackRepository;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(PackRepository.class)
public class PackRepositoryMixin {
    /**
     * Adds the audio resource pack only to the client repository owned by Minecraft.
     */
    @Inject(method = "discoverAvailable", at = @At("RETURN"), cancellable = true)
    private void bossmusic$addAudioPack(CallbackInfoReturnable<Map<String, Pack>> cir) {
        // Any other PackRepository instance keeps its original result unchanged.
        if ((Object) this != Minecraft.getInstance().getResourcePackRepository()) return;

        // Putting into a new HashMap works whatever map type discovery returned.
        Map<String, Pack> packs = new HashMap<>(cir.getReturnValue());
        // A pack whose id is already present replaces the discovered one.
        BossMusicClient.addPacks(pack -> packs.put(pack.getId(), pack));
        cir.setReturnValue(packs);
    }
}
