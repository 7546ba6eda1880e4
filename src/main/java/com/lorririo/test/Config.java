package com.lorririo.test;

/**
 * Debug flags for logging throughout the app.
 */
public class Config {
    // Set the following to "true" to turn on logging throughout the app.
    static public boolean D = true;

    // Set the following to "true" to turn on verbose logging through the app.
    static public boolean V = true;

}
