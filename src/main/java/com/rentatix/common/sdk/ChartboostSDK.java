/*
 * Adds nothing to GameSDK, so each hook stays a no-op.
 */
package com.rentatix.common.sdk;

public class ChartboostSDK extends GameSDK {
}
