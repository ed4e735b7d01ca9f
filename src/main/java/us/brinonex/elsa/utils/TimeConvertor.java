package us.brinonex.elsa.utils;

/**
 * Converts the video time stamps of the lesson data to milliseconds. Accepted forms are
 * "hh:mm:ss", "mm:ss" and "ss", each optionally with a fraction of a second after '.' or ','
 * ("00:01:02.5" is 62500). Null, empty or unreadable stamps give 0.
 */
public class TimeConvertor {

    public TimeConvertor() {
    }

    public long convertToMillis(String time) {
        if (time == null) {
            return 0L;
        }
        String value = time.trim().replace(',', '.');
        if (value.isEmpty()) {
            return 0L;
        }
        try {
            String[] parts = value.split(":");
            if (parts.length > 3) {
                return 0L;
            }
            long millis = 0L;
            for (int i = 0; i < parts.length - 1; i++) {
                millis = millis * 60 + Long.parseLong(parts[i].trim());
            }
            double seconds = Double.parseDouble(parts[parts.length - 1].trim());
            return millis * 60_000L + Math.round(seconds * 1000);
        } catch (NumberFormatException e) {
            return 0L;
        }
    }
}
