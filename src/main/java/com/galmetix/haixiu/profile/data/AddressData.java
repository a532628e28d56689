/*
 * Holds one postal address record with recipient name, phone and default flag, and is serializable
 * so it can be passed whole. Every text getter returns an empty string in place of null, so
 * callers need no null checks.
 */
package com.galmetix.haixiu.profile.data;

import java.io.Serializable;

public class AddressData implements Serializable{


	/**
	 * Fixed serialization version; keep it in step with incompatible field changes.
	 */
	private static final long serialVersionUID = 1L;

	private String addressId;

	private String address;

	public String getAddressId() {
		return addressId != null ? addressId : "";
	}

	public String getProvince() {
		return province != null ? province : "";
	}

	public String getCity() {
		return city != null ? city : "";
	}

	public String getArea() {
		return area != null ? area : "";
	}

	public String getAddress() {
		return address != null ? address : "";
	}

	public String getZip() {
		return zip != null ? zip : "";
	}

	public String getMobile() {
		return mobile != null ? mobile : "";
	}

	public String getReceiveName() {
		return receiveName != null ? receiveName : "";
	}

	private String province;

	private String city;

	private String area;

	private String zip;

	private String mobile;

	private String receiveName;

	/**
	 * Defaults to false; it is the only field this class lets callers change.
	 */
	private boolean isDefault;

	public boolean isDefault() {
		return isDefault;
	}

	public void setDefault(boolean isDefault) {
		this.isDefault = isDefault;
	}


}
