// Stand-in for Minecraft's PackRepository. As Mixin does at run time, the handlers of the mod's
// PackRepositoryMixin run at the return of discoverAvailable() with this repository as "this".
package net.minecraft.server.packs.repository;

import com.od105.bossmusic.mixin.PackRepositoryMixin;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.server.packs.PackResources;

import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

public class PackRepository extends PackRepositoryMixin {
    private final List<Pack> selected = new ArrayList<>();

    /** The stand-in has no vanilla or folder packs of its own: only what the mixin adds. */
    private Map<String, Pack> discoverAvailable() {
        Map<String, Pack> found = new LinkedHashMap<>();
        CallbackInfoReturnable<Map<String, Pack>> callback = new CallbackInfoReturnable<>("discoverAvailable", true, found);
        for (Method handler : PackRepositoryMixin.class.getDeclaredMethods()) {
            Inject inject = handler.getAnnotation(Inject.class);
            if (inject != null && List.of(inject.method()).contains("discoverAvailable")) {
                try {
                    handler.setAccessible(true);
                    handler.invoke(this, callback);
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException("Mixin handler " + handler + " failed", e);
                }
            }
        }
        return callback.getReturnValue();
    }

    /** Discovers the packs again and selects the required ones, top-positioned ones last. */
    public void reload() {
        selected.clear();
        discoverAvailable().values().stream().filter(Pack::isRequired)
                .sorted(Comparator.comparing(pack -> pack.getDefaultPosition() == Pack.Position.TOP))
                .forEach(selected::add);
    }

    public List<PackResources> openAllSelected() {
        return selected.stream().map(Pack::open).toList();
    }
}
