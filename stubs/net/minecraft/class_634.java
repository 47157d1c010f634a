// Stand-in for Minecraft's ClientPlayNetworkHandler: records and prints the commands sent.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

public class class_634 {
    public final List<String> sentCommands = new ArrayList<>();

    /**
     * Nothing reaches a server, unlike Minecraft's, which sends a command packet.
     */
    public void method_45730(String command) {
        sentCommands.add(command);
        System.out.println("[command] /" + command);
    }
}
