/*
 * Standalone tool that makes a new random 128-bit AES key, Base64-encodes it and both prints it
 * and writes it to AES-KEY.txt in the working directory.
 */
package de.galvevel.workbench.crypto;

import java.io.File;
import java.io.FileWriter;
import java.security.Key;
import java.security.NoSuchAlgorithmException;

import javax.crypto.KeyGenerator;

public class AESKeyGen {

	public static void main(String[] args) throws Exception {
		String keyBase64String = generateRandomKey();
		File datei = new File("AES-KEY.txt");

		// FileWriter is opened without the append flag, so an existing AES-KEY.txt is overwritten.
		try (FileWriter writer = new FileWriter(datei) ){
			writer.append(keyBase64String);
			System.out.println(keyBase64String);
		}
	}

	public static String generateRandomKey() throws NoSuchAlgorithmException {
        KeyGenerator keygen = KeyGenerator.getInstance("AES");
        keygen.init(128);

        Key key = keygen.generateKey();

        byte[] bytes = key.getEncoded();
        // 128 bits are 16 key bytes, which encode to 24 Base64 characters including two padding
        // signs.
        String keyBase64String = java.util.Base64.getEncoder().encodeToString(bytes);
        return keyBase64String;
    }
}
