package com.evvemex.util;

/**
 * The logger category that Log4jHelper writes its lines under.
 */
public class LogHelper {
}
