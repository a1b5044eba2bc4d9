package it.medieval.library.aes;

import a.a.a.g_2;

import it.medieval.library.exception.WrongPasswordException;

import java.util.Arrays;

/** Decryption for AES. */
public final class AesDecrypter extends AesCipherBase {

// *************************************************************************************************
// * CONSTRUCTORS
// *************************************************************************************************

	/** Public constructor. */
    public AesDecrypter(int keyBits) {
        // keyBits must match the value the encrypter used, or the derived keys and verifier will
        // differ.
        super(keyBits);
    }

// *************************************************************************************************
// * PUBLIC ACCESS METHODS
// *************************************************************************************************

	public final void initialize(String password, byte[] key, byte[] verifier) throws WrongPasswordException {
        // Store the input salt value, we need it to rebuild keys, then compute the required keys 
        // for the selected AES process, since we need to compute the needed sequence of bytes to
        // create the encryption key and the authentication key from a password ...
		salt = key;

        // `key` is kept by reference as the salt and must be the encrypter's salt. getBytes() uses
        // the platform default charset, so both sides need the same one for non-ASCII passwords.
        byte[]			passwordBytes = password.getBytes();
        g_2	generator = new a.a.a.f.a_2();
        
        generator.a(passwordBytes, salt);
        // This is the same derivation as the encrypter, so identical password, salt and keyBits
        // give identical keys.
        keyMaterial = generator.a((keyBits << 1) + 16);
        
        // Extract the bytes to be used as encryption key, authentication key and password
        // verification code. Both keys are keyBytes long, the verification code two bytes.
        byte[] bytes = ((a.a.a.g.a_2) keyMaterial).a();
      
        encryptionKey = new byte[keyBytes]; 
        System.arraycopy(bytes, 0, encryptionKey, 0, keyBytes);
        
        authKey = new byte[keyBytes]; 
        System.arraycopy(bytes, keyBytes, authKey, 0, keyBytes);
        
        passwordVerifier = new byte[2];
        System.arraycopy(bytes, keyBytes << 1, passwordVerifier, 0, 2);
        
        // Check the password and throw an exception if not valid... 
        if (!Arrays.equals(passwordVerifier, verifier)) {
        	// This throws before any cipher state is built. A null verifier never matches here,
        	// because passwordVerifier is never null at this point.
        	throw new WrongPasswordException("ZipReader->initAESDecryption) Given password is not valid!");
        }
        
        // Derive again from the same password and salt, this time only the encryption key
        // used by the counter-mode encryption of the internal block-cipher (AES).
        generator.a(passwordBytes, salt);
        // This replaces keyMaterial, so the slicing above must come first.
        keyMaterial = generator.a(keyBits);
        
        // Create the HMac used to authenticate the encrypted data with the authentication key.
        cipher = new a.a.a.a.a_2(new a.a.a.b.b());
        cipher.a(new a.a.a.g.a_2(authKey));
        
        // Create the counter-mode block cipher; it is reinitialized for each data block.
        hmac = new a.a.a.e.a_2(new a.a.a.d.a_2());
        macSize = hmac.a();
        
        // Reset the binary counter needed for the counter mode to work.
        initCounter();
    }
	
	/**
	 * The counter restarts at the same value as in the encrypter. Chunks of macSize bytes each
	 * consume one counter value, so calls must split the data at the same points as the encrypt
	 * calls did.
	 */
	public final void decrypt(byte[] buffer, int length) {
        // Decode data, we need to decrypt data by block!
        int offset = 0;
        int size = 0;
            
        while (length > 0) {
            // Build the cipher parameters from the encryption key and the next counter value.
        	// The linear counter is updated before each operation.
            a.a.a.g.b params = new a.a.a.g.b(keyMaterial, nextCounterBlock());
            
            // Extract the needed amount of bytes to decrypt! The encrypted bytes are authenticated
            // first, then the AES cipher, reinitialized for each data block, decrypts them.
            size = (length >= macSize) ? macSize : length;
            // cipher.a runs over the input bytes before the in-place transform. This mirrors the
            // encrypter, where it ran over the output.
            hmac.a(false, params);

            cipher.a(buffer, offset, size);
            hmac.a(buffer, offset, buffer, offset);
            
            // Decrement the bytes we have decoded right now, and then advance through our data!
            offset += size;
            length -= size;
        }

	}

	/**
	 * Gives the first 10 bytes, matching what AesEncrypter.getAuthCode produced for the same
	 * bytes.
	 */
	public final byte[] getAuthCode() {
        byte[] bytes = new byte[cipher.a()];
        byte[] temp;
        
        cipher.a(bytes);
        
        temp = new byte[10];
        System.arraycopy(bytes, 0, temp, 0, temp.length);
        return temp;
	}

}
