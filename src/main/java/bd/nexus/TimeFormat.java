package bd.nexus;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * Dates as the home page shows them: near ones relative to now ("5 minutes ago", "today at
 * 10:32 AM", "yesterday at 4:05 PM"), older ones as a date ("on Jun 2, 2024").
 */
public final class TimeFormat {

    private static final long MINUTE = 60_000L;
    private static final long HOUR = 60 * MINUTE;

    private TimeFormat() {
    }

    public static String relativeFormat(Date date) {
        long ago = System.currentTimeMillis() - date.getTime();
        if (ago >= 0 && ago < MINUTE) {
            return "just now";
        }
        if (ago >= 0 && ago < HOUR) {
            long minutes = ago / MINUTE;
            return minutes + (minutes == 1 ? " minute ago" : " minutes ago");
        }
        String time = new SimpleDateFormat("h:mm a").format(date);
        Calendar day = startOfDay(date);
        Calendar today = startOfDay(new Date());
        if (day.equals(today)) {
            return "today at " + time;
        }
        today.add(Calendar.DAY_OF_MONTH, -1);
        if (day.equals(today)) {
            return "yesterday at " + time;
        }
        return "on " + new SimpleDateFormat("MMM d, yyyy").format(date);
    }

    private static Calendar startOfDay(Date date) {
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c;
    }
}
