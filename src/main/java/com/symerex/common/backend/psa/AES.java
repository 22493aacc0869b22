package com.symerex.common.backend.psa;

import android.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES through the platform cipher (javax.crypto, AES/ECB/PKCS5Padding). The key comes as a string
 * of '0'/'1' digits, as AESEncryptor builds it: groups of bitsPerChar digits, least significant
 * bit first, each giving one key byte. Cipher text is exchanged as Base64 of the bytes.
 */
public class AES
{
   private static final String TRANSFORMATION = "AES/ECB/PKCS5Padding";

   private final int bitsPerChar;

   public AES(int bitsPerChar)
   {
      this.bitsPerChar = bitsPerChar;
   }

   public String encrypt(String text, String bitKey, int keyBits) throws Exception
   {
      Cipher cipher = Cipher.getInstance(TRANSFORMATION);
      cipher.init(Cipher.ENCRYPT_MODE, key(bitKey, keyBits));
      return Base64.encodeToString(cipher.doFinal(text.getBytes("UTF-8")), Base64.NO_WRAP);
   }

   public String decrypt(String base64, String bitKey, int keyBits) throws Exception
   {
      Cipher cipher = Cipher.getInstance(TRANSFORMATION);
      cipher.init(Cipher.DECRYPT_MODE, key(bitKey, keyBits));
      return new String(cipher.doFinal(Base64.decode(base64, Base64.NO_WRAP)), "UTF-8");
   }

   private SecretKeySpec key(String bitKey, int keyBits) throws Exception
   {
      if (bitKey.length() != keyBits / 8 * bitsPerChar)
      {
         throw new Exception("Key must hold " + keyBits + " bits.");
      }
      byte[] key = new byte[keyBits / 8];
      for (int i = 0; i < key.length; i++)
      {
         int value = 0;
         for (int j = 0; j < bitsPerChar; j++)
         {
            if (bitKey.charAt(i * bitsPerChar + j) == '1')
            {
               value |= 1 << j;
            }
         }
         key[i] = (byte) value;
      }
      return new SecretKeySpec(key, "AES");
   }
}
