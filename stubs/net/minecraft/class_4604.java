// Stand-in for Minecraft's Frustum: a box is visible when its centre lies in front of the camera
// within the field of view (a cone around the view direction).
package net.minecraft;

public class class_4604 {
    private final double camX, camY, camZ;
    private final double forwardX, forwardY, forwardZ;
    private final double cosHalfFov;

    public class_4604(class_243 camera, float yaw, float pitch, double fovDegrees) {
        camX = camera.field_1352;
        camY = camera.field_1351;
        camZ = camera.field_1350;
        double yawRad = Math.toRadians(yaw);
        double pitchRad = Math.toRadians(pitch);
        forwardX = -Math.sin(yawRad) * Math.cos(pitchRad);
        forwardY = -Math.sin(pitchRad);
        forwardZ = Math.cos(yawRad) * Math.cos(pitchRad);
        cosHalfFov = Math.cos(Math.toRadians(fovDegrees / 2));
    }

    public boolean method_23093(class_238 box) {
        double dx = (box.field_1323 + box.field_1320) / 2 - camX;
        double dy = (box.field_1322 + box.field_1325) / 2 - camY;
        double dz = (box.field_1321 + box.field_1324) / 2 - camZ;
        double length = Math.sqrt(dx * dx + dy * dy + dz * dz);
        // Tests the centre only; Minecraft's tests the whole box against six planes.
        return length == 0 || (dx * forwardX + dy * forwardY + dz * forwardZ) / length >= cosHalfFov;
    }
}
