/*
 * Keeps one shared instance that records, for each string flag, the day of the month on which it
 * was set, so callers can ask whether a flag was set today. getInstance runs init once, guarded by
 * the ready field.
 */
package cz.caltara.print;

import android.content.Context;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

public class AppSingleton
{
    private static AppSingleton instance = new AppSingleton();

    boolean ready = false;

    HashMap<String, Integer> infoFlag = new HashMap<String, Integer>();

    public static AppSingleton getInstance(Context c)
    {
        synchronized (instance)
        {
            if (!instance.ready)
            {
                instance.init(c);
            }
        }
        return instance;
    }

    private void init(Context c)
    {
        ready = true;
    }

    public boolean isInfoFlagSet(String flag)
    {
        Integer i = infoFlag.get(flag);
        if (i == null) return false;

        Calendar cal = Calendar.getInstance();
        cal.setTime(new Date());

        int actual = cal.get(Calendar.DAY_OF_MONTH);
        // Only the day of the month is compared, so a flag set on the 5th also reads as set on the
        // 5th of any later month.
        return (actual == i);
    }

    public void setInfoFlag(String flag)
    {
        Calendar cal = Calendar.getInstance();
        cal.setTime(new Date());

        int dom = cal.get(Calendar.DAY_OF_MONTH);

        infoFlag.put(flag, dom);
    }

}
