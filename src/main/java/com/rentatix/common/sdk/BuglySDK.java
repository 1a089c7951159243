/*
 * Keeps every GameSDK hook at its default, which does nothing.
 */
package com.rentatix.common.sdk;

public class BuglySDK extends GameSDK {
}
