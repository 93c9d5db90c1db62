/*
 * Stand-in for the licence server check (not part of this project): there is no licence server
 * here, so the check always refuses.
 */
package app.license;

public class LicenseManager {
	public static final LicenseManager instance = new LicenseManager();

	public static LicenseManager getInstance() {
		return instance;
	}

	public boolean isLicensed() {
		return false;
	}
}
