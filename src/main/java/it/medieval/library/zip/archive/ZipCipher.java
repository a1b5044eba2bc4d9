/*
 * A byte-at-a-time stream cipher driven by three 32-bit keys that are seeded from fixed values,
 * mixed with each password byte and then with each plaintext byte. The first constructor builds an
 * encrypted 12-byte header for a new entry. The second decrypts a stored header so its check bytes
 * can be compared. Since the key state advances with every byte, encryption and decryption must
 * process the same bytes in the same order.
 */
package it.medieval.library.zip.archive;

import it.medieval.library.archive.api.Crc32;
import java.security.SecureRandom;
import java.util.Random;

/**
 * Cipher utilities to enable encryption/decryption of a byte stream.
 * 
 */
public final class ZipCipher
{

	private int key0, key1, key2;
	private byte[] header;

	ZipCipher ()
	{
	}

	public ZipCipher (final byte[] password, final short checkByte)
	{
		this.resetKeys ();

		final Random r = new SecureRandom ();
		this.header = new byte [12];
		// Bytes 10 and 11 hold checkByte, low byte first; the first 10 bytes are random.
		this.header [11] = (byte) (checkByte >>> 8);
		this.header [10] = (byte) (checkByte & 0xFF);

		for (int i = 0; i < 10; i ++)
			this.header [i] = (byte) r.nextInt ();
		for (int i = 0; i < password.length; i ++)
			this.updateKeys (password [i]);

		this.encrypt (this.header);
	}

	public ZipCipher (final byte[] password, final byte[] encodedHeader)
	{
		this.resetKeys ();
		this.header = encodedHeader;

		for (int i = 0; i < password.length; i ++)
			this.updateKeys (password [i]);

		// Decrypts encodedHeader in place, so the caller's array holds plaintext afterward and
		// getHeader returns it.
		this.decryptRange (this.header, 0, this.header.length);
	}

	private final byte nextKeyByte ()
	{
		final short temp = (short) (this.key2 | 2);
		return (byte) ((temp * (temp ^ 1)) >>> 8);
	}

	private final void updateKeys (final byte b)
	{
		// Keys advance on the plaintext byte in both directions, which is why decryption updates
		// with the value it has just decrypted.
		this.key0 = Crc32.update (this.key0, b);
		this.key1 = (this.key1 + (this.key0 & 0xFF)) * 134775813 + 1;
		this.key2 = Crc32.update (this.key2, (byte) (this.key1 >>> 24));
	}

	private final void resetKeys ()
	{
		this.key0 = 305419896;
		this.key1 = 591751049;
		this.key2 = 878082192;
	}

	/**
	 * getKeys and setKeys copy the key state out and back in, letting a cipher resume from a saved
	 * point.
	 */
	final int[] getKeys ()
	{
		return new int [] { this.key0, this.key1, this.key2 };
	}

	final void setKeys (final int[] keys)
	{
		this.key0 = keys [0];
		this.key1 = keys [1];
		this.key2 = keys [2];
	}

	public final byte encryptByte (final byte b)
	{
		final byte temp = this.nextKeyByte ();
		this.updateKeys (b);
		return (byte) (temp ^ b);
	}

	public final int decryptInt (final int i)
	{
		// i is expected to be a byte value; only the low 8 bits of the result are returned.
		final int r = i ^ this.nextKeyByte ();
		this.updateKeys ((byte) r);
		return r & 0xFF;
	}

	public final void encrypt (final byte[] data)
	{
		this.encryptRange (data, 0, data.length);
	}

	public final void decryptRange (final byte[] data, int offset, int len)
	{
		byte temp;

		for (int i = 0; i < len; i ++, offset ++)
		{
			temp = (byte) (data [offset] ^ this.nextKeyByte ());
			this.updateKeys (temp);
			data [offset] = temp;
		}
	}

	public final byte[] getHeader ()
	{
		return this.header;
	}

	public final void encryptRange (final byte[] buffer, int offset, int len)
	{
		byte temp, result;

		for (int i = 0; i < len; i ++, offset ++)
		{
			temp = buffer [offset];
			// The key byte is taken before the keys are updated with the plaintext byte; reversing
			// this order would change every following byte.
			result = this.nextKeyByte ();
			this.updateKeys (temp);
			buffer [offset] = (byte)(temp ^ result);
		}
	}

}
