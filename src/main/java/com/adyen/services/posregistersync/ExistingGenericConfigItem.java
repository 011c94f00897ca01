package com.adyen.services.posregistersync;

/**
 * A configuration the app knows of, by brand/model and version, as reported in a syncAction
 * request.
 */
public class ExistingGenericConfigItem {

	private String brandModel;

	private String version;

	public String getBrandModel() {
		return brandModel;
	}

	public void setBrandModel(String brandModel) {
		this.brandModel = brandModel;
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}
}
