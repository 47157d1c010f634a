// Stand-in for Minecraft's VertexConsumerProvider; its Immediate keeps the vertices handed to it
// and counts the quads each draw flushes, with no rendering engine behind it.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

import org.joml.Matrix4f;
import org.lwjgl.glfw.GLFW;
import org.lwjgl.opengl.GL11;

public interface class_4597 {
    class_4588 method_73477(class_1921 layer);

    class class_4598 implements class_4597, class_4588 {
        /** Per vertex: x, y, z, red, green, blue, alpha. */
        public final List<float[]> pending = new ArrayList<>();
        public final List<float[]> drawn = new ArrayList<>();
        public int drawnQuads;
        /** Whether GL's depth test was on at the last draw; null without a GL context. */
        public Boolean depthTestAtDraw;

        @Override
        public class_4588 method_73477(class_1921 layer) {
            return this;
        }

        /**
         * Flushes every pending vertex whatever the layer, unlike Minecraft's, which draws only
         * that layer's buffer.
         */
        public void method_22994(class_1921 layer) {
            drawnQuads += pending.size() / 4;
            depthTestAtDraw = GLFW.glfwGetCurrentContext() == 0 ? null : GL11.glIsEnabled(GL11.GL_DEPTH_TEST);
            drawn.addAll(pending);
            pending.clear();
        }

        @Override
        public class_4588 method_22918(Matrix4f matrix, float x, float y, float z) {
            pending.add(new float[] { x, y, z, 0, 0, 0, 0 });
            return this;
        }

        @Override
        public class_4588 method_22915(float red, float green, float blue, float alpha) {
            float[] vertex = pending.get(pending.size() - 1);
            vertex[3] = red;
            vertex[4] = green;
            vertex[5] = blue;
            vertex[6] = alpha;
            return this;
        }

        @Override
        public class_4588 method_22914(float x, float y, float z) {
            return this;
        }
    }
}
