package com.zalnovik.android.ptapi.rsa;

import com.zalnovik.android.ptapi.PtException;

import java.io.Serializable;
import java.math.BigInteger;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.spec.RSAPrivateCrtKeySpec;

/**
 * This class is used to create RSA private key from its serialized TFM format for usage in android cryptographic framework.
 */

public class RSAPrivateCrtKey implements
		java.security.interfaces.RSAPrivateCrtKey, Serializable {

	private static final long serialVersionUID = 4764133425072305995L;

	private BigInteger m_N;
	private BigInteger m_E;
	private BigInteger m_D;
	private BigInteger m_P;
	private BigInteger m_Q;
	private BigInteger m_DP;
	private BigInteger m_DQ;
	private BigInteger m_U;

	/**
	 * Creates RSA private key from java private key with CRT params.
	 * 
	 * @param privKey
	 *            Existing private key with CRT parameters.
	 */
	public RSAPrivateCrtKey(java.security.interfaces.RSAPrivateCrtKey privKey) {
		m_N = privKey.getModulus();
		m_E = privKey.getPublicExponent();
		m_D = privKey.getPrivateExponent();
		m_P = privKey.getPrimeP();
		m_Q = privKey.getPrimeQ();
		m_DP = privKey.getPrimeExponentP();
		m_DQ = privKey.getPrimeExponentQ();
		m_U = privKey.getCrtCoefficient();
	}

	/**
	 * Creates RSA private key from private key key spec with CRT params.
	 * 
	 * @param spec
	 *            Private key spec with CRT parameters.
	 */
	public RSAPrivateCrtKey(RSAPrivateCrtKeySpec spec) {
		m_N = spec.getModulus();
		m_E = spec.getPublicExponent();
		m_D = spec.getPrivateExponent();
		m_P = spec.getPrimeP();
		m_Q = spec.getPrimeQ();
		m_DP = spec.getPrimeExponentP();
		m_DQ = spec.getPrimeExponentQ();
		m_U = spec.getCrtCoefficient();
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
	public RSAPrivateCrtKey(byte[] data) throws PtException {
		// The data is little-endian: int 80, a short field mask, a short modulus length in 16-bit
		// units, then one field per set mask bit. Each field is a short header (bit 15 is a
		// negative sign, the low 14 bits a length in 16-bit units) followed by those units, least
		// significant byte first.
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
			// Only the low mask byte counts. All eight fields are required here.
			mask = buffer.getShort() & 0xFF;
			if (mask != 255) {
				// Invalid format.
				throw new PtException(-1100);
			}
			length = buffer.getShort(); // Length in half integers
			BigInteger[] params = new BigInteger[8];
			for (int i = 0; i < params.length; i++) {
				if ((mask & (1 << i)) != 0) {
					short header = buffer.getShort();
					boolean sign = true;
					if ((header & 0x8000) == 0x8000) {
						sign = false;
					}
					int paramLength = header & 0x3FFF;
					byte[] coefficient = new byte[paramLength * 2];
					// Reversing the bytes gives the big-endian order BigInteger expects.
					for (int j = 0; j < coefficient.length; j++) {
						coefficient[coefficient.length - j - 1] = buffer.get();
					}
					params[i] = new BigInteger(sign ? 1 : -1, coefficient);
				}
			}
			// The header length must equal the modulus size rounded up to 16-bit units. A 2048-bit
			// modulus is 256 bytes, which gives 128.
			if (length != ((params[0].bitLength() + 7) / 8 + 1) / 2) {
				// Invalid format
				throw new PtException(-1100);
			}
			m_N = params[0]; // Modulus
			m_E = params[1]; // Public exponent
			m_D = params[2]; // Private exponent
			// Values for CRT
			m_P = params[3];
			m_Q = params[4];
			m_DP = params[5];
			m_DQ = params[6];
			m_U = params[7];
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
		BigInteger[] values = new BigInteger[] { m_N, m_E, m_D, m_P, m_Q, m_DP, m_DQ, m_U };
		{
			// This is 8 header bytes plus a 2-byte length header for each of the eight fields.
			int size = 24;
			for (int i = 0; i < values.length; i++) {
				// Bytes are rounded up to whole 16-bit units. Exponent 65537 has 17 bits, so it
				// takes 3 bytes, 2 units, and 4 written bytes with one zero pad.
				int halfLength = ((values[i].bitLength() + 7) / 8 + 1) / 2;
				size += halfLength * 2;
			}
			ByteBuffer buffer = ByteBuffer.allocate(size);
			buffer.order(ByteOrder.LITTLE_ENDIAN);
			buffer.putInt(0x50);
			buffer.putShort((short) 0xFF);
			buffer.putShort((short) (((m_N.bitLength() + 7) / 8 + 1) / 2)); // Store modulus length in half integers
			for (int i = 0; i < values.length; i++) {
				byte[] bytes = values[i].abs()
						.toByteArray();
				int halfLength = ((values[i].bitLength() + 7) / 8 + 1) / 2;
				// Store length with sign
				buffer.putShort((short) ((values[i].signum() < 0 ? 0x8000 : 0) + halfLength));
				for (int j = 0; j < halfLength * 2; j++) {
					buffer.put(j < bytes.length ? bytes[bytes.length - j - 1] : 0);
				}
				// Bytes beyond the stored length must be zero		
				for (int j = 0; j < bytes.length - halfLength * 2; j++) {
					// A 1024-bit modulus gives 129 bytes from toByteArray. The extra leading sign
					// byte is what gets checked here.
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
	 * @return Returns RSAPrivateCrtKeySpec equivalent of the object.
	 */
	public RSAPrivateCrtKeySpec getKeySpec() {
		return new RSAPrivateCrtKeySpec(m_N, m_E, m_D, m_P, m_Q, m_DP, m_DQ,
				m_U);
	}

	@Override
	public String getAlgorithm() {
		return "RSA";
	}

	@Override
	public BigInteger getCrtCoefficient() {
		return m_U;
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
	public BigInteger getPrimeExponentP() {
		return m_DP;
	}

	@Override
	public BigInteger getPrimeExponentQ() {
		return m_DQ;
	}

	@Override
	public BigInteger getPrimeP() {
		return m_P;
	}

	@Override
	public BigInteger getPrimeQ() {
		return m_Q;
	}

	@Override
	public BigInteger getPrivateExponent() {
		return m_D;
	}

	@Override
	public BigInteger getPublicExponent() {
		return m_E;
	}

}
