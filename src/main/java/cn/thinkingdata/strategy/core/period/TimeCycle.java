package cn.thinkingdata.strategy.core.period;

import java.util.Calendar;

/**
 * A cycle of {@code number} units (1 DAY, 2 WEEK, 3 MONTH) starting on {@code startDay} at
 * hour:minute:second.
 */
public final class TimeCycle {
    public int number;
    public int unit;
    public int startDay;
    public int hour;
    public int minute;
    public int second;

    /**
     * The time moved by {@code count} whole cycles in the default time zone; an unknown unit does
     * not move it.
     */
    public long shift(long time, int count) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(time);
        switch (unit) {
            case 1:
                c.add(Calendar.DAY_OF_MONTH, number * count);
                break;
            case 2:
                c.add(Calendar.WEEK_OF_YEAR, number * count);
                break;
            case 3:
                c.add(Calendar.MONTH, number * count);
                break;
        }
        return c.getTimeInMillis();
    }

    /**
     * The day of {@code time} at this cycle's start time.
     */
    public Calendar startOfDay(long time) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(time);
        c.set(Calendar.HOUR_OF_DAY, hour);
        c.set(Calendar.MINUTE, minute);
        c.set(Calendar.SECOND, second);
        c.set(Calendar.MILLISECOND, 0);
        return c;
    }
}
