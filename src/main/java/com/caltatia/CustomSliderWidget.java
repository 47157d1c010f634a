package com.caltatia;

import net.minecraft.class_2561;
import net.minecraft.class_357;

/**
 * Slider used by CaltaTiaScreen; each use supplies its own message and value handling.
 */
public abstract class CustomSliderWidget extends class_357 {
    /**
     * Every argument goes unchanged to the class_357 constructor; subclasses add the message and
     * value handling.
     */
    public CustomSliderWidget(int x, int y, int width, int height, class_2561 text, double value) {
        super(x, y, width, height, text, value);
    }
}
