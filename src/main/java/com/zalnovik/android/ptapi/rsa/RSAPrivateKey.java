package com.zalnovik.android.ptapi.rsa;

import com.zalnovik.android.ptapi.PtException;

import java.io.Serializable;
import java.math.BigInteger;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.spec.RSAPrivateKeySpec;

/**
 * This class is used to create RSA private key from its serialized TFM format for usage in android cryptographic framework.
 */

public class RSAPrivateKey implements java.security.interfaces.RSAPrivateKey, Serializable {

	private static final long serialVersionUID = 4764133425072305995L;

	private BigInteger m_N;
	private BigInteger m_D;

	/**
	 * Creates RSA private key from java private key.
	 * 
	 * @param privKey
	 *            Existing private key.
	 */
	public RSAPrivateKey(java.security.interfaces.RSAPrivateKey privKey) {
		m_N = (privKey).getModulus();
		m_D = privKey.getPrivateExponent();
	}

	/**
	 * Creates RSA private key from private key key spec.
	 * 
	 * @param spec
	 *            Private key spec.
	 */
	public RSAPrivateKey(RSAPrivateKeySpec spec) {
		m_N = spec.getModulus();
		m_D = spec.getPrivateExponent();
	}

	/**
	 * Creates RSA private key from serialized TFM data. Data must be in format
	 * as in PTAPI BIR.
	 * 
	 * @param data
	 *            Serialized data in TFM format
	 * @throws PtException
	 *             If data have invalid format.
	 */
	public RSAPrivateKey(byte[] data) throws PtException {
		// This uses the same layout as RSAPrivateCrtKey data, but only the modulus (mask bit 0)
		// and private exponent (bit 2) are required. A public exponent at bit 1 is read only to
		// skip past it. Mask bits above 2 are never scanned, so those fields stay unread.
		ByteBuffer buffer = ByteBuffer.wrap(data);
		buffer.order(ByteOrder.LITTLE_ENDIAN);
		try {
			if (buffer.getInt() != 80) {
				// Invalid format
				throw new PtException(-1100);
			}
			short length;
			// Bit mask that defines present fields
			int mask; 
			// Extra mask bits are allowed here, unlike the eight-field class, which needs exactly
			// 255.
			mask = buffer.getShort() & 0xFF;
			if ((mask & 5) != 5) {
				// Invalid format.
				throw new PtException(-1100);
			}
			length = buffer.getShort(); // Length in half integers
			BigInteger[] params = new BigInteger[3];
			for (int i = 0; i < params.length; i++) {
				if ((mask & (1 << i)) != 0) {
					short header = buffer.getShort();
					boolean sign = true;
					if ((header & 0x8000) == 0x8000) {
						sign = false;
					}
					int paramLength = header & 0x3FFF;
					byte[] coefficient = new byte[paramLength * 2];
					for (int j = 0; j < coefficient.length; j++) {
						coefficient[coefficient.length - j - 1] = buffer.get();
					}
					params[i] = new BigInteger(sign ? 1 : -1, coefficient);
				}
			}
			// The header length must equal the modulus size in 16-bit units, so a 1024-bit modulus
			// gives 64.
			if (length != ((params[0].bitLength() + 7) / 8 + 1) / 2) {
				// Invalid format
				throw new PtException(-1100);
			}
			m_N = params[0]; // Modulus
			m_D = params[2]; // Private exponent
		}
		catch (IndexOutOfBoundsException | BufferUnderflowException ex) {
			// Invalid format
			throw new PtException(-1100);
		}
	}

	/**
	 * @return Returns encoded private key in TFM format as PTAPI BIR.
	 */
	@Override
	public byte[] getEncoded() {
		BigInteger[] values = new BigInteger[] { m_N, m_D };
		{
			// This is 8 header bytes plus a 2-byte length header for each of the two fields.
			int size = 12;
			for (int i = 0; i < values.length; i++) {
				int halfLength = ((values[i].bitLength() + 7) / 8 + 1) / 2;
				size += halfLength * 2;
			}

			ByteBuffer buffer = ByteBuffer.allocate(size);
			buffer.order(ByteOrder.LITTLE_ENDIAN);
			buffer.putInt(0x50);
			// Mask 5 marks fields 0 and 2, so the two values read back as modulus and private
			// exponent. RSAPrivateCrtKey rejects this mask.
			buffer.putShort((short) 0x5);
			buffer.putShort((short) (((m_N.bitLength() + 7) / 8 + 1) / 2)); // Store modulus length in half integers
			for (int i = 0; i < values.length; i++) {
				byte[] bytes = values[i].abs().toByteArray();
				int halfLength = ((values[i].bitLength() + 7) / 8 + 1) / 2;
				// Store length with sign
				buffer.putShort((short) ((values[i].signum() < 0 ? 0x8000 : 0) + halfLength));
				for (int j = 0; j < halfLength * 2; j++) {
					buffer.put(j < bytes.length ? bytes[bytes.length - j - 1] : 0);
				}
				// Bytes beyond the stored length must be zero		
				for (int j = 0; j < bytes.length - halfLength * 2; j++) {
					if (bytes[j] != 0) {
						throw new Error("Integer is longer then expected.");
					}
				}
			}
			return buffer.array();
		}
	}

	/**
	 * @return Returns bit length of private key.
	 */
	public int getBitLegth() {
		return m_N.bitLength();
	}

	/**
	 * @return Returns RSAPrivateKeySpec equivalent of the object.
	 */
	public RSAPrivateKeySpec getKeySpec() {
		return new RSAPrivateKeySpec(m_N, m_D);
	}

	@Override
	public String getAlgorithm() {
		return "RSA";
	}

	@Override
	public String getFormat() {
		return "UPEK-TFM";
	}

	@Override
	public BigInteger getModulus() {
		return m_N;
	}

	@Override
	public BigInteger getPrivateExponent() {
		return m_D;
	}

}
