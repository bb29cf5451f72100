package com.brivolor.splash;

import java.awt.SplashScreen;

/**
 * The start-up splash screen of the Java launcher (-splash or SplashScreen-Image).
 */
public class Splash
{
    /**
     * Closes the splash screen when there is one.
     */
    public static void hide()
    {
        SplashScreen s = SplashScreen.getSplashScreen();
        if (s != null)
            s.close();
    }
}
