package utils;

/**
 * Converts base qualities between Illumina (Phred+64) and Sanger (Phred+33) encodings.
 */
public class QualityUtils {

    /** Distance between the Illumina and Sanger offsets (64 - 33). */
    private static final int SHIFT = 31;

    /** Highest quality a SAM record can hold. */
    private static final int MAX_QUALITY = 93;

    public static class QualityException extends Exception {
        public QualityException(String message) {
            super(message);
        }
    }

    /**
     * BAM qualities as htsjdk decodes them: Phred+64 data comes out 31 too high, so each value
     * goes 31 lower. Values below 31 can't be Illumina encoded.
     */
    public static byte[] illuminaToSanger(byte[] qualities) throws QualityException {
        byte[] converted = new byte[qualities.length];
        for (int i = 0; i < qualities.length; i++)
            converted[i] = (byte) convert(qualities[i], SHIFT, MAX_QUALITY, -SHIFT, false);
        return converted;
    }

    /**
     * Each value goes 31 higher; a result above 93 can't be stored.
     */
    public static byte[] sangerToIllumina(byte[] qualities) throws QualityException {
        byte[] converted = new byte[qualities.length];
        for (int i = 0; i < qualities.length; i++)
            converted[i] = (byte) convert(qualities[i], 0, MAX_QUALITY - SHIFT, SHIFT, false);
        return converted;
    }

    /**
     * FASTQ quality characters: '@'..'~' become '!'..'_'.
     */
    public static char[] illuminaToSanger(char[] qualities) throws QualityException {
        char[] converted = new char[qualities.length];
        for (int i = 0; i < qualities.length; i++)
            converted[i] = (char) convert(qualities[i], '@', '~', -SHIFT, true);
        return converted;
    }

    /**
     * FASTQ quality characters: '!'..'_' become '@'..'~'.
     */
    public static char[] sangerToIllumina(char[] qualities) throws QualityException {
        char[] converted = new char[qualities.length];
        for (int i = 0; i < qualities.length; i++)
            converted[i] = (char) convert(qualities[i], '!', '_', SHIFT, true);
        return converted;
    }

    private static int convert(int quality, int min, int max, int shift, boolean character)
            throws QualityException {
        if (quality < min || quality > max) {
            String shown = character ? "'" + (char) quality + "'" : Integer.toString(quality);
            throw new QualityException("Quality " + shown + " is outside the input format's range");
        }
        return quality + shift;
    }
}
