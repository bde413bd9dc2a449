/*
 * Sets the shared server address: the production URL for release builds, the development URL
 * otherwise.
 */
package ru.brinetia.ktotam.app;

/**
 * Fork of app
 */

public class Fork {
    public static void init(){
        if(App.Companion.isRelease()) Constants.INSTANCE.setSERVER("https://server.example");
        else Constants.INSTANCE.setSERVER("http://dev.server.example");
    }

}
