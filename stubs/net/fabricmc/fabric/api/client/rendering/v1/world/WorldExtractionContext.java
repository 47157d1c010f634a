// Stand-in for Fabric API's WorldExtractionContext.
package net.fabricmc.fabric.api.client.rendering.v1.world;

import net.minecraft.class_4604;

public record WorldExtractionContext(class_4604 frustum) {}
