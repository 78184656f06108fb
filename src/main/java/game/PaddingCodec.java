package game;

import util.Checksum;

public class PaddingCodec {
    /**
     * The check value lies in 0..63. Math.abs is applied after %, so a negative checksum still
     * maps into range.
     */
    private static int blockSize = 64;

    // Strips the trailing spaces and returns the text, or null when the space count
    // does not match the checksum of the other characters.
    public static String removePadding(byte[] data) {
        String src = new String(data);
        // Empty input yields null. Both directions use the platform default charset.
        if (data.length == 0) return null;

        String padding = "";
        if (src.charAt(src.length() - 1) == ' ') {
            int start = 0;
            for (int i = src.length() - 1; i >= 0; i--) {
                if (src.charAt(i) != ' ') {
                    start = i + 1;
                    break;
                }
            }
            padding = src.substring(start);
            src = src.substring(0, start);
        }

        int count = padding.length();
        Checksum crc = new Checksum();
        // Spaces inside the text count too, to match addPadding.
        for (int i = 0; i < src.length(); i++) {
            if (src.charAt(i) == ' ') {
                count++;
            } else {
                crc.update(src.charAt(i));
            }
        }
        int need = Math.abs(crc.value() % blockSize);
        if (count % blockSize == need) {
            return src;
        } else {
            return null;
        }
    }

    // Appends spaces until the space count modulo the block size equals the checksum.
    public static byte[] addPadding(String source) {
        Checksum crc = new Checksum();
        int count = 0;
        for (int i = 0; i < source.length(); i++) {
            if (source.charAt(i) == ' ') {
                count++;
            } else {
                crc.update(source.charAt(i));
            }
        }
        int need = Math.abs(crc.value() % blockSize);

        String padding = "";
        // Adds at most 63 spaces. For example, 5 spaces with need 3 adds 62 more, since 67 % 64 =
        // 3.
        while (count % blockSize != need) {
            padding = padding + " ";
            count++;
        }
        return (source + padding).getBytes();
    }
}
