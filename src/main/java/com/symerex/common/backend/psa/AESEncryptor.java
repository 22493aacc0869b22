/*
 * Wraps the AES class for string encryption and decryption under a 32-character key. Each call
 * checks the key length, turns the key into a string of bit digits with getBitString and passes it
 * to a new AES instance together with 256, which equals that string's length for a valid key.
 */
package com.symerex.common.backend.psa;

public class AESEncryptor
{
   private AESEncryptor()
   {
   }
   
   /**
    * Emits eight 0/1 digits per char, least significant bit first, and drops any bits above the
    * lowest eight. Example: 'A' (65, binary 01000001) gives 10000010, so a 32-char key yields 256
    * digits.
    */
   private static String getBitString(String key)
   {
      StringBuffer digits = new StringBuffer(key.length());
      for (int i=0; i<key.length(); i++)
      {
         int num = key.charAt(i); 
         int currPos = 8; 
         for (int j=0, newBitPos=0; j<8; j++, newBitPos++, currPos--)
         {
            // currPos counts 8, 7, ..., 1, and the modulo turns 8 back into 8. newBitPos therefore
            // runs from 0 to 7, and the increment in the loop header is overwritten on each pass.
            currPos %= 8;
            if (currPos == 0)
            {
               currPos = 8; 
            }
            newBitPos = 8 - currPos;
            int bit = (num >> newBitPos) & 0x1;
            digits.append(bit);
         }
      }
      return digits.toString();
   }
   
   public static String decrypt(String strKey, String aString) throws Exception 
   {
      // Length is counted in Java chars.
      if (strKey.length() != 32)
      {
         throw new Exception("Encryption key must be exactly 32 bytes long.");
      }
      
      AES aes = new AES(8); // Create an instance of AES Encryption Class 
      String strGenKey = getBitString(strKey);
      aString = aes.decrypt(aString, strGenKey, 256);
      // Leading and trailing whitespace is stripped, so whitespace at the edges of the plaintext
      // does not survive a round trip.
      return aString.trim();
   }  

   public static String encrypt(String strKey, String aString) throws Exception 
   {
      if (strKey.length() != 32)
      {
         throw new Exception("Encryption key must be exactly 32 bytes long.");
      }
      
      AES aes = new AES(8); // Create an instance of AES Encryption Class 
      String strGenKey = getBitString(strKey);
      return aes.encrypt(aString, strGenKey, 256);
   }  
}
