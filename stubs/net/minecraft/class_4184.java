// Stand-in for Minecraft's Camera: pitch and yaw in degrees, set by the host.
package net.minecraft;

public class class_4184 {
    public float pitch;
    public float yaw;

    public float method_19329() {
        return pitch;
    }

    public float method_19330() {
        return yaw;
    }
}
