// Stand-in for Minecraft's NarrationMessageBuilder (a type only).
package net.minecraft;

public interface class_6382 {
}
