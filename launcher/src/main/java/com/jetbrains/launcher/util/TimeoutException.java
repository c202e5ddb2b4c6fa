/*
 * Checked exception signalling that a wait ran past its time limit.
 */
package com.jetbrains.launcher.util;

public class TimeoutException extends Exception {
}
