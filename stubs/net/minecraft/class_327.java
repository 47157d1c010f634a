// Stand-in for Minecraft's TextRenderer (a type only; class_332 draws the text).
package net.minecraft;

public class class_327 {
}
