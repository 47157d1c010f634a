// Stand-in for Fabric API's world render events; the host fires them while rendering a frame.
package net.fabricmc.fabric.api.client.rendering.v1.world;

import net.fabricmc.fabric.api.event.Event;

public final class WorldRenderEvents {
    public static final Event<EndExtraction> END_EXTRACTION =
        new Event<>(listeners -> context -> listeners.forEach(l -> l.endExtraction(context)));
    public static final Event<BeforeTranslucent> BEFORE_TRANSLUCENT =
        new Event<>(listeners -> context -> listeners.forEach(l -> l.beforeTranslucent(context)));

    public interface EndExtraction {
        void endExtraction(WorldExtractionContext context);
    }

    public interface BeforeTranslucent {
        void beforeTranslucent(WorldRenderContext context);
    }
}
