/*
 * Encrypts and decrypts strings with AES under one fixed key, using Base64 text for the cipher
 * side. The key is built from its Base64 form in the constructor through init. Encrypt and decrypt
 * call init again while the key is still null, and if no key can be made they return their input
 * unchanged.
 */
package de.galvevel.workbench.crypto;

import de.datasqill.errorhandling.DatasqillError;
import de.datasqill.errorhandling.DatasqillErrorID;
import de.datasqill.errorhandling.DatasqillException;
import de.galvevel.workbench.log.LogUtilities;

import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.util.logging.Logger;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

import org.springframework.stereotype.Component;

@Component
public class AES {

	private final static Logger LOGGER = Logger.getLogger(AES.class.getName());
	private static final String KEY_BASE64 = "oITZKRQoU3M4ZDLU7+VIbQ==";
	private Key key;
	public static final String CRYPTO_ALGORITHM = "AES";
	
    /**
     * Builds the key eagerly, so a decoding problem is logged and shown in a dialog as soon as the
     * component is created.
     */
    public AES() {
    	init();
    }

    public void init() {
    	LOGGER.config("init called");
        // If decoding or building the key fails, key stays null and the pass-through branches in
        // encrypt and decrypt take over.
        try {
        	byte[] keyBytes= java.util.Base64.getDecoder().decode(KEY_BASE64);
        	key = new SecretKeySpec(keyBytes, CRYPTO_ALGORITHM);
        } catch (Exception e) {
        	LogUtilities.logSevereExceptionAndShowDialog(LOGGER, "Generate AES key", e );
        }   
    }
    
    public String encrypt(String plainText) throws Exception {
    	if (key == null) {
    		init();
    	}
        if (key != null) {     
            // "AES" with no mode or padding leaves both to the provider's default, so encrypt and
            // decrypt must use the same transformation string.
            Cipher cipher = Cipher.getInstance(CRYPTO_ALGORITHM);
            cipher.init(Cipher.ENCRYPT_MODE, key);
            // Uses the platform default charset here and in decrypt, so both sides must run with
            // the same default for text to round-trip.
            byte[] encrypted = cipher.doFinal(plainText.getBytes());
            return java.util.Base64.getEncoder().encodeToString(encrypted);
        } else {
        	return plainText;
        }
    }

    public String decrypt(String cipherTextBase64) throws DatasqillException {
    	try {
        	if (key == null) {
        		init();
        	}
        	if (key != null) {
        		// Malformed Base64 throws IllegalArgumentException, which the catch below does not
        		// wrap.
        		byte[] crypted = java.util.Base64.getDecoder().decode(cipherTextBase64);
        		Cipher cipher = Cipher.getInstance(CRYPTO_ALGORITHM);
        		cipher.init(Cipher.DECRYPT_MODE, key);
        		byte[] cipherData = cipher.doFinal(crypted);
        		return new String(cipherData);
        	} else {
        		return cipherTextBase64;
        	}
    	} catch (NoSuchAlgorithmException | NoSuchPaddingException | InvalidKeyException | IllegalBlockSizeException | BadPaddingException e) {
    		DatasqillError datasqillError = new DatasqillError(DatasqillErrorID.ERR_UNKNOWN, "gui", "decrypt", getClass().getName(), e);
    		throw new DatasqillException(datasqillError);
    	} 
    }
}
