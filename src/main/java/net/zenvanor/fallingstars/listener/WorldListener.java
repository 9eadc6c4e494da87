/*
 * Handles world and player events for falling stars. Movement may trigger a random star for the
 * player, loaded star armor stands are either removed or registered with the effect manager, and
 * right-clicking or hitting a star armor stand claims it. A move must pass a chain of cheap checks
 * in order: feature flags, enabled world, real position change, internal cooldown, per-player
 * cooldown, AFK, vanish and excluded region. Only then does the chance roll run on the async
 * scheduler. Stars are recognised by string values in each armor stand's persistent data
 * container, stored under the manager's star and session keys.
 */
package net.zenvanor.fallingstars.listener;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ThreadLocalRandom;

import net.zenvanor.fallingstars.VortexFallingStars;
import net.zenvanor.fallingstars.config.FallingStarConfig;
import net.zenvanor.fallingstars.config.FallingStarDirectory;
import net.zenvanor.fallingstars.config.FallingStarEntry;
import net.zenvanor.fallingstars.config.MainConfig;
import net.zenvanor.fallingstars.core.vinject.annotation.RegisterListener;
import net.zenvanor.fallingstars.database.PlayerDataManager;
import net.zenvanor.fallingstars.database.PlayerEventData;
import net.zenvanor.fallingstars.database.PlayerEventDataManager;
import net.zenvanor.fallingstars.hook.VanishHook;
import net.zenvanor.fallingstars.hook.WorldGuardHook;
import net.zenvanor.fallingstars.star.FallingStarManager;
import net.zenvanor.fallingstars.star.effect.SpawnedEffectManager;
import net.zenvanor.fallingstars.util.AFKManager;
import net.zenvanor.fallingstars.util.TimeUtils;
import net.zenvanor.vinject.annotation.Inject;
import net.zenvanor.vinject.annotation.OptionalDependency;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.entity.ArmorStand;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.player.PlayerInteractAtEntityEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.world.EntitiesLoadEvent;
import org.bukkit.persistence.PersistentDataType;

@RegisterListener
public class WorldListener implements Listener {

    @Inject private MainConfig mainConfig;
    @Inject private FallingStarManager fallingStarManager;
    @Inject private PlayerDataManager playerDataManager;
    @Inject private FallingStarConfig fallingStarConfig;
    @Inject private FallingStarDirectory fallingStarDirectory;
    @Inject private AFKManager afkManager;
    @Inject private SpawnedEffectManager spawnedEffectManager;
    /**
     * This hook is optional and may be null, which onPlayerMove checks before using it.
     */
    @Inject @OptionalDependency private WorldGuardHook worldGuardHook;
    @Inject private VanishHook vanishHook;
    @Inject private PlayerEventDataManager playerEventDataManager;

    /**
     * Holds, per player, the time in milliseconds of the last move that passed the internal
     * cooldown. An absent player defaults to 0, so their first move passes that cooldown.
     */
    private final Map<UUID, Long> lastCheckTimes = new ConcurrentHashMap<>();

    @EventHandler
    public void onPlayerJoin(PlayerJoinEvent event) {
        playerDataManager.updatePlayerName(event.getPlayer());
    }

    @EventHandler
    public void onPlayerMove(PlayerMoveEvent event) {
        if (!fallingStarConfig.isRandomSpawnEnabled() || !fallingStarConfig.isRandomSpawnMoveDetectionEnabled()) {
            return;
        }

        Player player = event.getPlayer();
        String worldName = player.getWorld().getName();

        if (!mainConfig.isWorldEnabled(worldName)) {
            return;
        }

        Location from = event.getFrom();
        Location to = event.getTo();

        // Ignore head rotation/camera movement (yaw and pitch changes that don't change position)
        if (from.getX() == to.getX() && from.getY() == to.getY() && from.getZ() == to.getZ()) {
            return;
        }

        long now = System.currentTimeMillis();
        long lastCheck = lastCheckTimes.getOrDefault(player.getUniqueId(), 0L);

        // Internal cooldown check
        long internalCooldownMs = fallingStarConfig.getRandomSpawnInternalCooldownSeconds() * 1000L;
        if (now - lastCheck < internalCooldownMs) {
            return;
        }

        // The time is recorded before the remaining checks. A move that the player cooldown, AFK,
        // vanish or region checks later reject still starts a new internal cooldown window.
        lastCheckTimes.put(player.getUniqueId(), now);

        // Player cooldown check
        PlayerEventData eventData = playerEventDataManager.getEventData(player.getUniqueId(), "random_spawn");
        // With no stored random_spawn record, the last trigger counts as 0, so the player cooldown
        // passes.
        long lastSpawn = eventData != null ? eventData.getLastTrigger() : 0L;
        long cooldownMillis = TimeUtils.parseTimeToMillis(fallingStarConfig.getRandomSpawnPlayerCooldown());
        if (now - lastSpawn < cooldownMillis) {
            return;
        }

        // AFK check
        if (afkManager.isAFK(player)) {
            return;
        }

        // Vanish check
        if (vanishHook.isVanished(player)) {
            return;
        }

        // Excluded region check
        if (worldGuardHook != null && worldGuardHook.isPlayerInExcludedRegion(player)) {
            return;
        }

        // Spawning logic
        Bukkit.getAsyncScheduler().runNow(VortexFallingStars.getInstance(), task -> {
            double chance = fallingStarConfig.getRandomSpawnChance();
            // Chance is a percentage and the roll lies in [0, 100). A chance of 2.5 spawns on a
            // roll of 1.7 but not on 40; a chance of 0 never spawns and 100 always does.
            double roll = ThreadLocalRandom.current().nextDouble(100.0);

            if (roll < chance) {
                fallingStarManager.spawnRandomGiftForPlayer(player);

                // The cooldown is stamped only when a star actually spawns, so a failed roll
                // leaves the player limited by the internal cooldown alone.
                long triggerTime = System.currentTimeMillis();
                PlayerEventData data = playerEventDataManager.getOrCreateEventData(player.getUniqueId(), "random_spawn");
                data.setLastTrigger(triggerTime);
                data.setTotalTriggers(data.getTotalTriggers() + 1);
                playerEventDataManager.saveEventData(data);
            }
        });
    }

    @EventHandler
    public void onEntitiesLoad(EntitiesLoadEvent event) {
        // Looks at each armor stand among the loaded entities. Stands without the falling-star key
        // are left untouched.
        event.getEntities().stream()
                .filter(entity -> entity instanceof ArmorStand)
                .map(entity -> (ArmorStand) entity)
                .forEach(armorStand -> {
                    String starId = armorStand.getPersistentDataContainer().get(fallingStarManager.getFallingStarKey(), PersistentDataType.STRING);
                    if (starId == null) return;

                    // Scans the configured entries for each stand, so a stand whose id is no
                    // longer in the directory is removed.
                    boolean entryExists = fallingStarDirectory.getFallingStars().stream()
                            .anyMatch(e -> e.getId().equals(starId));
                    if (!entryExists) {
                        // Remove if no matching entry exists
                        armorStand.remove();
                        return;
                    }

                    // The session id is compared as a string. Stands missing the session key or
                    // written in another session are removed. With the option off, every stand
                    // with a known entry is kept.
                    if (mainConfig.isRemoveOldStarsOnStartup()) {
                        String sessionId = armorStand.getPersistentDataContainer().get(fallingStarManager.getSessionKey(), PersistentDataType.STRING);
                        if (sessionId == null || !sessionId.equals(fallingStarManager.getSessionId().toString())) {
                            // Remove if it is from a past session
                            armorStand.remove();
                            return;
                        }
                    }

                    // Only stands that pass both checks get their effects registered again.
                    spawnedEffectManager.registerStar(armorStand);
                });
    }

    @EventHandler
    public void onInteract(PlayerInteractAtEntityEvent event) {
        if (!fallingStarManager.isFallingStar(event.getRightClicked())) return;
        if (!(event.getRightClicked() instanceof ArmorStand armorStand)) return;

        FallingStarEntry fallingStar = fallingStarManager.getFallingStarByArmorStand(armorStand);

        // A stand tagged as a star but without a matching entry stays in place, and the
        // interaction is not cancelled.
        if (fallingStar != null) {
            fallingStarManager.claimFallingStar(fallingStar, event.getPlayer());
            // Cancelling stops the normal armor stand interaction, and removing the stand takes
            // the claimed star out of the world.
            event.setCancelled(true);
            armorStand.remove();
        }
    }

    @EventHandler
    public void onEntityDamage(EntityDamageByEntityEvent event) {
        if (!fallingStarManager.isFallingStar(event.getEntity())) return;
        if (!(event.getEntity() instanceof ArmorStand armorStand)) return;
        // Only a direct hit by a player claims a star. For ranged hits the projectile is the
        // damager, so arrows do not claim.
        if (!(event.getDamager() instanceof Player player)) return;

        FallingStarEntry fallingStar = fallingStarManager.getFallingStarByArmorStand(armorStand);

        if (fallingStar != null) {
            fallingStarManager.claimFallingStar(fallingStar, player);
            // Cancelling prevents the damage itself, and the claim and removal follow as in
            // onInteract.
            event.setCancelled(true);
            armorStand.remove();
        }
    }

    /**
     * These setters replace each injected dependency directly.
     */
    public void setMainConfig(MainConfig mainConfig) { this.mainConfig = mainConfig; }
    public void setFallingStarManager(FallingStarManager fallingStarManager) { this.fallingStarManager = fallingStarManager; }
    public void setPlayerDataManager(PlayerDataManager playerDataManager) { this.playerDataManager = playerDataManager; }
    public void setFallingStarConfig(FallingStarConfig fallingStarConfig) { this.fallingStarConfig = fallingStarConfig; }
    public void setFallingStarDirectory(FallingStarDirectory fallingStarDirectory) { this.fallingStarDirectory = fallingStarDirectory; }
    public void setAfkManager(AFKManager afkManager) { this.afkManager = afkManager; }
    public void setSpawnedEffectManager(SpawnedEffectManager spawnedEffectManager) { this.spawnedEffectManager = spawnedEffectManager; }
    public void setWorldGuardHook(WorldGuardHook worldGuardHook) { this.worldGuardHook = worldGuardHook; }
    public void setVanishHook(VanishHook vanishHook) { this.vanishHook = vanishHook; }
    public void setPlayerEventDataManager(PlayerEventDataManager playerEventDataManager) { this.playerEventDataManager = playerEventDataManager; }
}
