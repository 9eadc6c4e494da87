// Stand-in for the Paper API (org.bukkit.boss.BossBar): title, color, style, progress, visibility and players.
package org.bukkit.boss;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.Setter;

import org.bukkit.entity.Player;

@Getter
@Setter
public class BossBar {
    private String title;
    private BarColor color;
    private BarStyle style;
    /**
     * Lombok's setter takes any value here, unlike Paper, which throws IllegalArgumentException
     * for progress outside 0 to 1.
     */
    private double progress = 1.0;
    private boolean visible = true;
    @Getter(lombok.AccessLevel.NONE)
    @Setter(lombok.AccessLevel.NONE)
    private final List<Player> players = new ArrayList<>();

    public BossBar(String title, BarColor color, BarStyle style) {
        this.title = title;
        this.color = color;
        this.style = style;
    }

    public void addPlayer(Player player) {
        if (!players.contains(player)) players.add(player);
    }

    public void removePlayer(Player player) { players.remove(player); }
    public void removeAll() { players.clear(); }
    public List<Player> getPlayers() { return new ArrayList<>(players); }
    public void show() { visible = true; }
    public void hide() { visible = false; }
}
