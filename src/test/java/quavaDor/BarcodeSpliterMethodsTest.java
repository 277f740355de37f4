/*
 * Tests BarcodeSpliterMethods.SplitBarcodesInSequence on paired FASTQ readers whose barcodes open
 * the reads. The helper writes three pairs into a folder of its own, splits them against the
 * barcodes ACGT and TTTT, and returns the split folder. The test then checks the per-barcode and
 * unmatched outputs. It runs the split twice in fresh folders, so the second call must produce the
 * same files as the first.
 */
package quavaDor;

import static org.junit.Assert.assertEquals;

import htsjdk.samtools.fastq.FastqReader;

import java.io.File;
import java.util.HashMap;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import utils.Fixtures;

public class BarcodeSpliterMethodsTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/** Splits pairs whose barcodes start the reads, in a folder of their own. */
	private File splitInSequence(String name) throws Exception {
		File dir = folder.newFolder(name);
		FastqReader reader1 = new FastqReader(Fixtures.write(new File(dir, "s_1.fq"),
				"@a/1\nACGTGGCC\n+\nABCDEFGH\n@b/1\nACGAGGTT\n+\nABCDEFGH\n@c/1\nACGTAAAA\n+\nABCDEFGH\n"));
		FastqReader reader2 = new FastqReader(Fixtures.write(new File(dir, "s_2.fq"),
				"@a/2\nACGTCCGG\n+\nHGFEDCBA\n@b/2\nACGTTTGG\n+\nHGFEDCBA\n@c/2\nTTTTCCCC\n+\nHGFEDCBA\n"));
		HashMap<String, String> barcodes = new HashMap<String, String>();
		barcodes.put("ACGT", "one");
		barcodes.put("TTTT", "two");
		BarcodeSpliterMethods.SplitBarcodesInSequence(reader1, reader2, barcodes, 1, false);
		reader1.close();
		reader2.close();
		// Outputs are expected in a split folder beside the inputs.
		return new File(dir, "split");
	}

	@Test
	public void cutsTheBarcodeOfAgreeingMatesAndEachCallStartsAfresh() throws Exception {
		for (String name : new String[] {"first", "second"}) {
			File split = splitInSequence(name);
			// Pair a starts with ACGT in both mates, so four bases are cut from sequence and
			// quality alike: ACGTGGCC becomes GGCC and ABCDEFGH becomes EFGH. Pair b's first mate
			// starts ACGA, one base off, yet it is still expected in one.
			assertEquals("@a/1\nGGCC\n+\nEFGH\n@b/1\nGGTT\n+\nEFGH\n", Fixtures.read(new File(split, "s_1_one.fq")));
			assertEquals("@a/2\nCCGG\n+\nDCBA\n@b/2\nTTGG\n+\nDCBA\n", Fixtures.read(new File(split, "s_2_one.fq")));
			// Pair c's mates start ACGT and TTTT, so they disagree, and both reads go to the none
			// files uncut.
			assertEquals("@c/1\nACGTAAAA\n+\nABCDEFGH\n", Fixtures.read(new File(split, "s_1_none.fq")));
			assertEquals("@c/2\nTTTTCCCC\n+\nHGFEDCBA\n", Fixtures.read(new File(split, "s_2_none.fq")));
		}
	}
}
