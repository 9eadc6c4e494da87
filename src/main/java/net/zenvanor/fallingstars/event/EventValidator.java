/*
 * Checks an event entry and returns readable messages, each prefixed <red> for a blocking problem
 * or <yellow> for a warning. The checks cover stars, the requirements of the event type, EVENLY
 * mode limits, and timing between the spawn window and the minimum interval. isValid reruns
 * validate and passes only when no message starts with <red>, so warnings never block.
 */
package net.zenvanor.fallingstars.event;

import java.util.ArrayList;
import java.util.List;

import net.zenvanor.fallingstars.util.TimeUtils;

public class EventValidator {

    public static List<String> validate(EventEntry event) {
        List<String> errors = new ArrayList<>();

        // 1. Check Star Configuration
        if (event.getStars().isEmpty()) {
            errors.add("<red>• No stars are configured for this event.");
        }

        // 2. Check Type-Specific Requirements
        switch (event.getType()) {
            case CENTER:
                if (event.getCenterLocation() == null || event.getCenterLocation().isEmpty()) {
                    errors.add("<red>• Center Location is not set.");
                }
                // Only a warning: a zero or negative radius still validates.
                if (event.getRadius() <= 0) {
                    errors.add("<yellow>• Radius is 0; stars will spawn on the exact point.");
                }
                break;
            case REGION:
                if (event.getWorldGuardRegion() == null || event.getWorldGuardRegion().isEmpty()) {
                    errors.add("<red>• WorldGuard Region is not set.");
                }
                break;
            case PLAYER:
                // PLAYER events need at least one trigger, either a positive chance per player or
                // random pick.
                if (event.getChancePerPlayer() <= 0 && !event.isRandomPlayerPick()) {
                    errors.add("<red>• No trigger method; set Chance Per Player or Enable Random Pick.");
                }
                break;
            case TIMER:
                // Matches the amount string literally, so "1-1" with a total cap of -1 warns,
                // while other spellings of one star do not.
                if (event.getSpawnAmountPerTrigger().equals("1-1") && event.getTotalMaxSpawns() == -1) {
                    errors.add("<yellow>• Warning: Unlimited event with 1 star/trigger might be very sparse.");
                }
                if ((event.getCenterLocation() == null || event.getCenterLocation().isEmpty()) &&
                    (event.getWorldGuardRegion() == null || event.getWorldGuardRegion().isEmpty())) {
                    errors.add("<yellow>• No fixed location; will fallback to random player proximity.");
                }
                break;
        }

        // 3. Check for EVENLY mode requirements
        if (event.getSpawnMode() == SpawnMode.EVENLY) {
            if (event.getTotalMaxSpawns() <= 0) {
                errors.add("<red>• EVENLY mode requires a positive 'Total Max Spawns' cap.");
            }
            long window = TimeUtils.parseTimeToMillis(event.getSpawnWindow());
            if (window <= 0) {
                errors.add("<red>• EVENLY mode requires a fixed 'Spawn Window' (cannot be infinite).");
            }
        }

        // 4. Check intervals and windows
        long window = TimeUtils.parseTimeToMillis(event.getSpawnWindow());
        long minInterval = TimeUtils.parseTimeToMillis(event.getInterval().getMinDelay());

        // Warns only in INTERVAL mode, e.g. a 10m window with a 5m minimum delay.
        if (window > 0 && minInterval > 0 && minInterval < window && event.getSpawnMode() == SpawnMode.INTERVAL) {
            errors.add("<yellow>• Warning: Interval is shorter than Spawn Window; may cause overlap.");
        }

        // A 3s window warns; zero or negative windows skip both timing checks.
        if (window > 0 && window < 5000) {
             errors.add("<yellow>• Spawn Window is very short (< 5s); stars will appear almost simultaneously.");
        }

        return errors;
    }

    public static boolean isValid(EventEntry event) {
        return validate(event).stream().noneMatch(s -> s.startsWith("<red>"));
    }
}
