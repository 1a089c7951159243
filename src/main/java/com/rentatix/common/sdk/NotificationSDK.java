/*
 * Inherits GameSDK unchanged, so every lifecycle hook does nothing here.
 */
package com.rentatix.common.sdk;

public class NotificationSDK extends GameSDK {
}
