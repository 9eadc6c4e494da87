// Stand-in server part: a player who is not online (Bukkit.getOfflinePlayer).
package standin;

import java.util.UUID;

import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;

public record Offline(UUID getUniqueId, String getName) implements OfflinePlayer {
    @Override
    public boolean isOnline() { return getPlayer() != null; }

    @Override
    public Player getPlayer() { return StandInServer.get().findPlayer(getUniqueId); }
}
