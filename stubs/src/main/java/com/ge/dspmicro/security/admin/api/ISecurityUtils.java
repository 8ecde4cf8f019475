// Stand-in for the gateway host's security service API (not served by any registry): the members this adapter calls.
package com.ge.dspmicro.security.admin.api;

public interface ISecurityUtils {
	void bindConfigurationToBundle(String pid, String location);
	/** Encrypts the stored value of the property and empties its plain value. */
	void encryptConfigProperty(String pid, String key);
	char[] getDecryptedConfigProperty(String pid, String key);
}
