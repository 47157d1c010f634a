// Stand-in for Minecraft's MinecraftClient (Minecraft can't be had here): the player, the screen,
// the client-thread task queue and the tick that fires Fabric's END_CLIENT_TICK.
package net.minecraft;

import java.util.concurrent.ConcurrentLinkedQueue;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;

public class class_310 {
    private static final class_310 INSTANCE = new class_310();

    public class_746 field_1724;
    public class_437 field_1755;
    public final class_327 field_1772 = new class_327();
    public final class_757 field_1773 = new class_757();
    public int windowWidth = 854;
    public int windowHeight = 480;
    private final ConcurrentLinkedQueue<Runnable> tasks = new ConcurrentLinkedQueue<>();

    public static class_310 method_1551() {
        return INSTANCE;
    }

    /**
     * Unlike in Minecraft, the old screen is never told it is removed.
     */
    public void method_1507(class_437 screen) {
        field_1755 = screen;
        if (screen != null) {
            screen.method_25423(this, windowWidth, windowHeight);
        }
    }

    public void execute(Runnable task) {
        tasks.add(task);
    }

    /** One client tick: queued tasks, then the end-of-tick listeners. */
    public void tick() {
        Runnable task;
        while ((task = tasks.poll()) != null) {
            task.run();
        }
        ClientTickEvents.END_CLIENT_TICK.invoker().onEndTick(this);
    }
}
