// Stand-in for the gateway host's security service (ISecurityUtils), which no registry serves: it
// holds each pid's configuration and encrypts a password property for real (AES-GCM, with a key
// made at start), keeping only the ciphertext and emptying the plain property.
package com.ge.dspmicro.machineadapter.opcua.host;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Dictionary;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import com.ge.dspmicro.security.admin.api.ISecurityUtils;

public class HostSecurityUtils implements ISecurityUtils {
	private static final int IV_LENGTH = 12;
	private final Map<String, Dictionary<String, Object>> configurations = new HashMap<String, Dictionary<String, Object>>();
	// pid + '/' + property -> IV followed by the ciphertext
	private final Map<String, byte[]> encrypted = new HashMap<String, byte[]>();
	private final SecretKey secretKey;

	public HostSecurityUtils() throws GeneralSecurityException {
		KeyGenerator generator = KeyGenerator.getInstance("AES");
		generator.init(128);
		secretKey = generator.generateKey();
	}

	/** The configuration that the host activates the pid's component with. */
	public void addConfiguration(String pid, Dictionary<String, Object> properties) {
		configurations.put(pid, properties);
	}

	@Override
	public void bindConfigurationToBundle(String pid, String location) {
		// one host process, one bundle: every configuration is already its own
	}

	@Override
	public void encryptConfigProperty(String pid, String key) {
		Dictionary<String, Object> properties = configurations.get(pid);
		byte[] iv = new byte[IV_LENGTH];
		new SecureRandom().nextBytes(iv);
		byte[] cipherText = cipher(Cipher.ENCRYPT_MODE, iv, properties.get(key).toString().getBytes(StandardCharsets.UTF_8));
		byte[] stored = Arrays.copyOf(iv, IV_LENGTH + cipherText.length);
		System.arraycopy(cipherText, 0, stored, IV_LENGTH, cipherText.length);
		encrypted.put(pid + '/' + key, stored);
		properties.put(key, "");
	}

	/** @return the decrypted value, or null when the property was never encrypted */
	@Override
	public char[] getDecryptedConfigProperty(String pid, String key) {
		byte[] stored = encrypted.get(pid + '/' + key);
		if (stored == null) {
			return null;
		}
		byte[] plain = cipher(Cipher.DECRYPT_MODE, Arrays.copyOf(stored, IV_LENGTH), Arrays.copyOfRange(stored, IV_LENGTH, stored.length));
		return new String(plain, StandardCharsets.UTF_8).toCharArray();
	}

	private byte[] cipher(int mode, byte[] iv, byte[] input) {
		try {
			Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
			cipher.init(mode, secretKey, new GCMParameterSpec(128, iv));
			return cipher.doFinal(input);
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}
}
