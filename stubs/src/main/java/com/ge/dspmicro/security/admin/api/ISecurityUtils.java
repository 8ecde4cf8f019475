// Stand-in: the gateway host's API (no registry serves it).
package com.ge.dspmicro.security.admin.api;

public interface ISecurityUtils {
	void bindConfigurationToBundle(String pid, String location);
	void encryptConfigProperty(String pid, String key);
	char[] getDecryptedConfigProperty(String pid, String key);
}
