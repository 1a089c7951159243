/*
 * Overrides no GameSDK hook, so all of them keep their do-nothing defaults.
 */
package com.rentatix.common.sdk;

public class HelpshiftSDK extends GameSDK {
}
