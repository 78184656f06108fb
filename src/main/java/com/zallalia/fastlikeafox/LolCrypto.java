/*
 * encode and decode share one rule: non-space characters feed a CRC, spaces are counted, and the
 * two must agree modulo MAX_SIZE, otherwise decode returns null.
 */
package com.zallalia.fastlikeafox;

import com.badlogic.gdx.utils.compression.CRC;

/**
 * Appends trailing spaces so that the total space count matches a CRC-based
 * checksum of the other characters, and verifies that on decode.
 */
public class LolCrypto
{
  // Modulus applied to both the checksum and the space count.
  private static int MAX_SIZE = 64;

  public static byte[] encode (String inputData)
      {
        CRC crc = new CRC();
        int sum = 0;
        for (int i = 0; i < inputData.length(); ++i)
        {
          if ( inputData.charAt(i) == ' ' )
            {
              ++ sum;
            }
            else
            {
              crc.UpdateByte(inputData.charAt(i));
            }
        }

        // The remainder can be negative, for example -5, so abs maps it into 0..63, and the loop
        // below adds at most 63 spaces.
        int checksum = Math.abs(crc.GetDigest() % MAX_SIZE);
        String padding = "";
        while (sum % MAX_SIZE != checksum)
          {
            ++ sum;
            padding += " ";
          }

        return (inputData + padding).getBytes();
      }

    /**
     * Returns null for empty input or a checksum mismatch. Trailing spaces of the original text
     * are stripped along with the padding, so they are absent from the result, though they still
     * count toward the sum.
     */
    public static String decode (byte[] inputBytes)
      {
        String inputData = new String(inputBytes);
        if ( inputBytes.length == 0 )
          {
            return null;
          }
        String padding = "";
        if ( inputData.charAt(inputData.length() - 1) == ' ' )
          {
            int firstNonWhitespaceIndex = 0;
            // Scans back to the last non-space character; if every character is a space, the index
            // stays 0 and the whole input is treated as padding.
            for ( int i = inputData.length() - 1; i >= 0; --i ) {
                if (inputData.charAt(i) != ' ')
                  {
                    firstNonWhitespaceIndex = i + 1;
                    break;
                  }
              }
            padding = inputData.substring(firstNonWhitespaceIndex);
            inputData = inputData.substring(0, firstNonWhitespaceIndex);
          }

        int sum = padding.length();
        CRC crc = new CRC();
        for (int i = 0; i < inputData.length(); ++i)
          {
            if ( inputData.charAt(i) == ' ' )
              {
                ++ sum;
              }
            else
              {
                crc.UpdateByte(inputData.charAt(i));
              }
          }

        int checksum = Math.abs(crc.GetDigest() % MAX_SIZE);
        if ( sum % MAX_SIZE != checksum ) {
          return null;
        }

        return inputData;
    }
}
