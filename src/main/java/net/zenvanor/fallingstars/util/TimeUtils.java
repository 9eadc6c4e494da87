package net.zenvanor.fallingstars.util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class TimeUtils {

    private static final Pattern FULL = Pattern.compile("(\\d+[dhms])+");
    private static final Pattern PART = Pattern.compile("(\\d+)([dhms])");

    private TimeUtils() {
    }

    /**
     * Parses a duration such as "1d 1h 1m 1s", "5m", "10s" or "1h30m".
     *
     * @return the duration in milliseconds; 0 for null, empty or unparsable text
     */
    public static long parseTimeToMillis(String time) {
        if (time == null) return 0;
        String text = time.replaceAll("\\s+", "").toLowerCase();
        if (text.isEmpty() || !FULL.matcher(text).matches()) return 0;

        long millis = 0;
        Matcher matcher = PART.matcher(text);
        while (matcher.find()) {
            long amount;
            try {
                amount = Long.parseLong(matcher.group(1));
            } catch (NumberFormatException e) {
                return 0;
            }
            millis += switch (matcher.group(2)) {
                case "d" -> amount * 86_400_000L;
                case "h" -> amount * 3_600_000L;
                case "m" -> amount * 60_000L;
                default -> amount * 1_000L;
            };
        }
        return millis;
    }
}
