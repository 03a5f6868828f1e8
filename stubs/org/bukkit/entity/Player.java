// Stand-in for Bukkit's Player: a sender that can be kicked.
package org.bukkit.entity;

import org.bukkit.command.CommandSender;

public interface Player extends CommandSender {
    void kickPlayer(String message);
}
