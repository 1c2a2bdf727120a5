/*
 * Checks that a flag set on the AppSingleton instance reads back as set, while a name never set
 * reads as unset.
 */
package cz.caltara.print;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class AppSingletonTest
{
    @Test
    public void flagSetTodayIsSetAndAnUnknownOneIsNot()
    {
        AppSingleton singleton = AppSingleton.getInstance(null);
        singleton.setInfoFlag("info");
        assertTrue(singleton.isInfoFlagSet("info"));
        assertFalse(singleton.isInfoFlagSet("unknown"));
    }
}
