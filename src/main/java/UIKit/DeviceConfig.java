/*
 * Gives the older screens static access to the shared PlatformCompat instance and its SDK level;
 * pressureSensitive is a plain static flag that this class never sets.
 */
package UIKit;

import app.view.PlatformCompat;

/**
 * Device facts the older screens read: the SDK level and the platform compat layer of app.view.
 */
public class DeviceConfig {
	public static final PlatformCompat compat = PlatformCompat.instance;
	/** True on devices whose touches report pressure; nothing detects it, so it stays false. */
	public static boolean pressureSensitive;

	public static int getSdkVersion() {
		return PlatformCompat.sdkVersion;
	}
}
