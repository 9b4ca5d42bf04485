/*
 * Supplies fixed metadata about the app to the Titanium runtime through the ITiAppInfo interface.
 * Every getter returns a constant, so none of the values depend on the TiApplication handed to the
 * constructor, and the result of each call never changes while the app runs.
 */
package de.zalneto.immoviewer;

import org.appcelerator.titanium.ITiAppInfo;
import org.appcelerator.titanium.TiApplication;

public final class ImmobilienscoutAppInfo implements ITiAppInfo {
    private static final String LCAT = "AppInfo";

    /**
     * The application argument is neither stored nor read, so constructing this object has no side
     * effects.
     */
    public ImmobilienscoutAppInfo(TiApplication app) {
    }

    @Override
    public String getDeployType() {
	return "production";
    }

    @Override
    public String getId() {
	return "de.zalneto.immoviewer";
    }

    @Override
    public String getName() {
	return "listingsviewer";
    }

    @Override
    public String getVersion() {
	return "1.3.5.0";
    }

    @Override
    public String getPublisher() {
	return "Example Media";
    }

    @Override
    public String getUrl() {
	return "https://www.listings-viewer.example";
    }

    @Override
    public String getCopyright() {
	return "2018 by Example Media";
    }

    @Override
    public String getDescription() {
	return "undefined";
    }

    @Override
    public String getIcon() {
	return "appicon.png";
    }

    @Override
    public boolean isAnalyticsEnabled() {
	// Reports analytics as disabled to any runtime code that asks this object.
	return false;
    }

    @Override
    public String getGUID() {
	return "YOUR_APP_GUID";
    }

    @Override
    public boolean isFullscreen() {
	return false;
    }

    @Override
    public String getBuildType() {
	return "";
    }
}
