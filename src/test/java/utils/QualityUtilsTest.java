/*
 * Tests QualityUtils on both byte qualities, as htsjdk decodes them from BAM, and FASTQ quality
 * characters. It checks the edges of each direction's accepted range and that a value outside it
 * raises QualityException naming that value.
 */
package utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.junit.Test;

public class QualityUtilsTest {

    @Test
    public void bamQualitiesShiftBy31WithinTheSamRange() throws Exception {
        // 31 and 93 are the ends of the accepted Illumina byte range and map to 0 and 62.
        assertArrayEquals(new byte[] {0, 62}, QualityUtils.illuminaToSanger(new byte[] {31, 93}));
        assertArrayEquals(new byte[] {31, 93}, QualityUtils.sangerToIllumina(new byte[] {0, 62}));
        // The valid 40 comes first, so the message must name the failing element, 30. The trailing
        // space checks that the number ends there.
        assertRejected("Quality 30 ", () -> QualityUtils.illuminaToSanger(new byte[] {40, 30}));
        // 63 plus 31 would be 94, above the SAM maximum of 93.
        assertRejected("Quality 63 ", () -> QualityUtils.sangerToIllumina(new byte[] {63}));
    }

    @Test
    public void fastqCharactersMoveBetweenPhred64AndPhred33() throws Exception {
        assertArrayEquals("!_".toCharArray(), QualityUtils.illuminaToSanger("@~".toCharArray()));
        assertArrayEquals("@~".toCharArray(), QualityUtils.sangerToIllumina("!_".toCharArray()));
        // '?' is one below '@' and '`' is one above '_', the first characters outside each range.
        assertRejected("Quality '?' ", () -> QualityUtils.illuminaToSanger("h?".toCharArray()));
        assertRejected("Quality '`' ", () -> QualityUtils.sangerToIllumina("`".toCharArray()));
    }

    interface Conversion {
        void run() throws QualityUtils.QualityException;
    }

    private static void assertRejected(String message, Conversion conversion) {
        try {
            conversion.run();
            fail("no QualityException");
        } catch (QualityUtils.QualityException e) {
            // Only the start of the message, up to the shown value, is checked.
            assertEquals(message, e.getMessage().substring(0, message.length()));
        }
    }
}
