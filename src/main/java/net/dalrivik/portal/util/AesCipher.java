/*
 * Encrypts and decrypts strings with AES/CBC/PKCS5Padding, keeping the IV in a file inside a given
 * DocumentFile directory. encryptWithIv lets the cipher choose a fresh IV, writes it to that file
 * and returns the ciphertext as Base64. decryptWithIv reads the file back and decodes the Base64
 * before decrypting. Both methods choose the file name from AppFlags.isGooglePlay, so the flag
 * must be the same for both calls.
 */
package net.dalrivik.portal.util;

import android.util.Base64;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import net.dalrivik.portal.android.PortalApplication;
import net.dalrivik.portal.model.AppFlags;

import androidx.documentfile.provider.DocumentFile;

public class AesCipher {

	/**
	 * ディレクトリ内のIVファイルを読み込み、Base64のデータをAES/CBCで復号する。
	 * IVファイルがなければ空文字を返す。
	 */
	public static String decryptWithIv(String key, byte[] data, DocumentFile dir)
			throws IllegalBlockSizeException, InvalidKeyException,
			NoSuchAlgorithmException, BadPaddingException,
			NoSuchPaddingException, IOException,
			InvalidAlgorithmParameterException {

		DocumentFile ivFile;
		if(AppFlags.isGooglePlay) {
			ivFile = dir.findFile("iv_gp");
		} else {
			ivFile = dir.findFile("iv");
		}

		Logger.debug("iv path="+dir+"iv");

		if(ivFile != null && ivFile.exists()) {
			InputStream input = PortalApplication.getAppContext().getContentResolver().openInputStream(ivFile.getUri());
			// The IV length comes from available(), and one read fills the buffer; CBC needs 16
			// bytes, and any other length makes init throw InvalidAlgorithmParameterException.
			byte[] ivdata = new byte[input.available()];

			input.read(ivdata);
			input.close();
			IvParameterSpec paramSpec = new IvParameterSpec(ivdata);
			// The key string's bytes in the default charset become the AES key, so they must be
			// 16, 24 or 32 bytes long or init throws InvalidKeyException.
			SecretKeySpec skey = new SecretKeySpec(key.getBytes(), "AES");
			Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
			cipher.init(Cipher.DECRYPT_MODE, skey, paramSpec);

			// data is Base64 text, matching what encryptWithIv returns.
			byte[] plainText = cipher.doFinal(Base64.decode(data, Base64.DEFAULT));
			return new String(plainText);
		}
		else {
			return "";
		}
	}

	/**
	 * データをAES/CBCで暗号化してBase64で返し、使用したIVをディレクトリ内のファイルに保存する。
	 */
	public static byte[] encryptWithIv(String key, String data,
										   DocumentFile dir)
			throws IllegalBlockSizeException, InvalidKeyException,
			NoSuchAlgorithmException, IOException,
			BadPaddingException, NoSuchPaddingException {

		SecretKeySpec skey = new SecretKeySpec(key.getBytes(), "AES");
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		// No IV is passed, so the cipher generates a random one that getIV returns below. Each
		// call overwrites the IV file, so only the latest ciphertext for this directory can be
		// decrypted.
		cipher.init(Cipher.ENCRYPT_MODE, skey);
		byte[] cipherText = cipher.doFinal(data.getBytes());

		String ivFileName;
		if(AppFlags.isGooglePlay) {
			ivFileName = "iv_gp";
		} else {
			ivFileName = "iv";
		}

		DocumentFile ivFile = dir.findFile(ivFileName);
		if (ivFile == null) {
			ivFile = dir.createFile("application/x-iv", ivFileName);
		}

		// An IV that can't be written fails the call: without it the data could never be decrypted.
		try {
			OutputStream output = PortalApplication.getAppContext().getContentResolver().openOutputStream(ivFile.getUri());
			output.write(cipher.getIV());
			output.close();
		} catch (FileNotFoundException e) {
			Logger.error(e);
			throw e;
		} catch (IOException e) {
			Logger.error(e);
			throw e;
		}

		// DEFAULT output may contain line breaks, and decryptWithIv decodes with the same flag.
		return Base64.encode(cipherText, Base64.DEFAULT);
	}
}
