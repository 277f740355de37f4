/*
 * Runs FastqBarcodeSpliter and FastqBarcodeSpliterOld as child processes on small paired FASTQ
 * files that carry their barcode in the read name after '#'. A table maps ACGT to one and TTTT to
 * two. The split helper writes the reads and the table into the given folder and appends any extra
 * options to the required ones. Each test then checks the exit code, stderr and the files under
 * split/.
 */
package quavaDor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import utils.Fixtures;

/** FastqBarcodeSpliter and FastqBarcodeSpliterOld, on the same inputs. */
public class FastqBarcodeSpliterTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * In the four pairs, a matches ACGT exactly, b's ACGA is one mismatch from it, c matches TTTT,
	 * and d's GGGG is far from both barcodes.
	 */
	private static final String READS_1 = "@a#ACGT/1\nAAAA\n+\nIIII\n@b#ACGA/1\nCCCC\n+\nIIII\n@c#TTTT/1\nGGGG\n+\nIIII\n@d#GGGG/1\nTTTT\n+\nIIII\n";
	/**
	 * Mate names differ only in the /2 suffix, so the pairs agree unless a test edits them.
	 */
	private static final String READS_2 = READS_1.replace("/1", "/2");

	/** Runs a splitter on s_1.fq and s_2.fq, holding the given reads, in dir. */
	private static Fixtures.Result split(File dir, Class<?> program, String reads1, String reads2, String... options) throws Exception {
		String[] args = {"-r1", Fixtures.write(new File(dir, "s_1.fq"), reads1).getPath(),
				"-r2", Fixtures.write(new File(dir, "s_2.fq"), reads2).getPath(),
				"-bc", Fixtures.write(new File(dir, "barcodes.tab"), "ACGT\tone\nTTTT\ttwo\n").getPath()};
		String[] all = new String[args.length + options.length];
		System.arraycopy(args, 0, all, 0, args.length);
		System.arraycopy(options, 0, all, args.length, options.length);
		return Fixtures.run(program, all);
	}

	@Test
	public void splitsByHeaderBarcodeWithinTheMismatches() throws Exception {
		File dir = folder.newFolder();
		// With -m 1, the one-mismatch pair b joins a in the one files.
		Fixtures.Result result = split(dir, FastqBarcodeSpliter.class, READS_1, READS_2, "-m", "1");
		assertEquals(result.err, 0, result.exit);
		File split = new File(dir, "split");
		assertEquals("@a#ACGT/1\nAAAA\n+\nIIII\n@b#ACGA/1\nCCCC\n+\nIIII\n", Fixtures.read(new File(split, "s_1_one.fq")));
		assertEquals("@a#ACGT/2\nAAAA\n+\nIIII\n@b#ACGA/2\nCCCC\n+\nIIII\n", Fixtures.read(new File(split, "s_2_one.fq")));
		assertEquals("@c#TTTT/2\nGGGG\n+\nIIII\n", Fixtures.read(new File(split, "s_2_two.fq")));
	}

	@Test
	public void oldSplitsExactBarcodesGzippedOrWithinTheMismatchesOfN() throws Exception {
		File dir = folder.newFolder();
		// Without a mismatch option the old splitter takes only exact barcodes, so b is missing
		// from s_1_one. With -gz the outputs are named .fq.gz, which Fixtures.read gunzips.
		Fixtures.Result result = split(dir, FastqBarcodeSpliterOld.class, READS_1, READS_2, "-gz");
		assertEquals(result.err, 0, result.exit);
		File split = new File(dir, "split");
		assertEquals("@a#ACGT/1\nAAAA\n+\nIIII\n", Fixtures.read(new File(split, "s_1_one.fq.gz")));
		assertEquals("@c#TTTT/2\nGGGG\n+\nIIII\n", Fixtures.read(new File(split, "s_2_two.fq.gz")));

		dir = folder.newFolder();
		// With -n 1 the old splitter lets b into one. d still goes to none, and the log reports it
		// as 1 of the 4 reads.
		result = split(dir, FastqBarcodeSpliterOld.class, READS_1, READS_2, "-n", "1");
		assertEquals(result.err, 0, result.exit);
		split = new File(dir, "split");
		assertEquals("@a#ACGT/1\nAAAA\n+\nIIII\n@b#ACGA/1\nCCCC\n+\nIIII\n", Fixtures.read(new File(split, "s_1_one.fq")));
		assertEquals("@d#GGGG/2\nTTTT\n+\nIIII\n", Fixtures.read(new File(split, "s_2_none.fq")));
		assertTrue(result.err, result.err.contains("[INFO]\tBarcode 'none'(none): 1 out of 4 reads"));
	}

	@Test
	public void bothStopOnMismatchedMatesAndUnevenFiles() throws Exception {
		for (Class<?> program : new Class<?>[] {FastqBarcodeSpliter.class, FastqBarcodeSpliterOld.class}) {
			// Renaming pair b in the second file makes the mates' names disagree.
			Fixtures.Result mismatched = split(folder.newFolder(), program, READS_1, READS_2.replace("@b", "@x"));
			assertEquals(1, mismatched.exit);
			assertTrue(mismatched.err, mismatched.err.contains("[ ERROR ]\tFiles malformed, read headers does not match"));

			// Cutting the second file before pair c leaves it two records shorter than the first.
			Fixtures.Result uneven = split(folder.newFolder(), program, READS_1, READS_2.substring(0, READS_2.indexOf("@c")));
			assertEquals(1, uneven.exit);
			assertTrue(uneven.err, uneven.err.contains("[ ERROR ]\tOne of the files is malformed"));
		}
	}
}
