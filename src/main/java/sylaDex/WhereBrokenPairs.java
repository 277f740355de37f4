package sylaDex;

import htsjdk.samtools.SAMRecord;
import htsjdk.samtools.SamReader;
import htsjdk.samtools.SamReaderFactory;
import htsjdk.samtools.ValidationStringency;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.Arrays;
import java.util.Date;

import org.apache.commons.cli.BasicParser;
import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.OptionBuilder;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.commons.cli.Parser;

import utils.OutputUtils;

/**
 * Reads every record of a BAM file and writes one tab-separated line for each mapped record whose
 * mate lies on a different reference, then logs how many such records there were.
 */
public class WhereBrokenPairs {

	/* Program Arguments */
	private static final String applicationName = "WhereBrokenPairs";
	private static final String description = "Detects broken pairs and output its start position and in wich scaffold and start position maps the mate";
	private static final Options options = programOptions();

	public static void main(String[] args) throws IOException {
		CommandLine cmd = programParser(args);

		OutputUtils.printLog("START", new Date().toString());

		File IN_BAM = new File(cmd.getOptionValue("i"));
		OutputUtils.printLog("PARAMETER", "BAM File: " + IN_BAM.toString());

		// Autoflush is on, so each println is flushed as it is written.
		PrintWriter OUT_TAB = new PrintWriter(new FileWriter(cmd.getOptionValue("o")), true);

		SamReader reader = SamReaderFactory.makeDefault().validationStringency(ValidationStringency.SILENT).open(IN_BAM);

		long improper = 0;
		long total = 0;
		long unmapped = 0;


		for (SAMRecord record : reader) {
			// An alignment start of 0 marks an unmapped record in SAM, so these records are only
			// counted and never written.
			if (!(record.getAlignmentStart() == 0)) {
				// The counter is reset after each warning, so a warning covers only the run of
				// unmapped records since the last mapped one. A run at the end of the file
				// produces no warning.
				if (unmapped != 0) {
					OutputUtils.printLog("WARNING", "Skipped " + unmapped + " unnmapped reads");
					unmapped = 0;
				}

				int reference = record.getReferenceIndex();
				int mateReference = record.getMateReferenceIndex();

				// Only the reference indices are compared. Pairing flags are not consulted; a record
				// with no mate, or whose mate is unplaced, has no mate reference and is left out.
				if (reference != mateReference && mateReference != SAMRecord.NO_ALIGNMENT_REFERENCE_INDEX) {
					OUT_TAB.println(getOutputLine(record));
					improper++;
				}
				// The total counts mapped records only, so the final ratio excludes unmapped ones.
				total++;

			} else {
				unmapped++;
			}
		}
		OutputUtils.printLog("INFO", improper + " out of " + total +
				" improper reads");

		reader.close();

		OutputUtils.printLog("FINISH", new Date().toString());

		System.exit(0);
	}

	/**
	 * Output columns are reference name, alignment start, mate reference name and mate start, in
	 * 1-based SAM coordinates.
	 */
	private static String getOutputLine(SAMRecord record) {
		StringBuilder builder = new StringBuilder();
		builder.append(record.getReferenceName());
		builder.append("\t");
		builder.append(record.getAlignmentStart());
		builder.append("\t");
		builder.append(record.getMateReferenceName());
		builder.append("\t");
		builder.append(record.getMateAlignmentStart());

		return builder.toString();
	}

	public static CommandLine programParser(String[] args) {
		// Create a parser
		Parser parser = new BasicParser();

		try {
			// parse the command line arguments
			CommandLine command = parser.parse(options, args);
			// usage always ends the JVM, so the return after it is reached only when no help is
			// requested.
			if (command.hasOption("h"))
				usage(System.out, 0, "");
			return command;

		} catch (ParseException exp) {
			// something goes wrong in parsing the arguments
			// print the error message and usage information to system.err
			// and abort program (system return code = 1); "-h" alone lacks the required
			// options, and still asks for the help
			if (Arrays.asList(args).contains("-h") || Arrays.asList(args).contains("--help"))
				usage(System.out, 0, "");
			usage(System.err, 1, exp.getMessage());
			return null;
		}
	}

	public static void usage(OutputStream out, int exit, String error) {
		PrintWriter writer = new PrintWriter(out);
		HelpFormatter formatter = new HelpFormatter();
		formatter.printHelp(writer, formatter.getWidth(), applicationName, description, options,
				formatter.getLeftPadding(), formatter.getDescPadding(), error, true);
		writer.close();
		System.exit(exit);
	}

	public static Options programOptions() {
		/* Help option */
		@SuppressWarnings("static-access")
		OptionBuilder helpBuilder = OptionBuilder.withLongOpt("help");
		// OptionBuilder methods are static and share one pending state that create() consumes, so
		// each option must be finished before the next one is started.
		helpBuilder.withDescription("Print this message and exit");
		Option help = helpBuilder.create("h");

		/* Input Option */
		@SuppressWarnings("static-access")
		OptionBuilder inputBuilder = OptionBuilder.withLongOpt("input");
		inputBuilder.withDescription("BAM file to have the statistic (indexed)");
		inputBuilder.hasArg();
		inputBuilder.withArgName("input.bam");
		// Because -i and -o are required, a command line with only -h fails parsing, and the
		// parser's error path prints the help.
		inputBuilder.isRequired();
		Option input = inputBuilder.create("i");

		/* Output Option */
		@SuppressWarnings("static-access")
		OptionBuilder outputBuilder = OptionBuilder.withLongOpt("output");
		outputBuilder.withDescription("Output tab-delimited file");
		outputBuilder.hasArg();
		outputBuilder.withArgName("output.tab");
		outputBuilder.isRequired();
		Option output = outputBuilder.create("o");

		/* Add options to the "options" object */
		Options options = new Options();
		options.addOption(output);
		options.addOption(input);
		options.addOption(help);

		return options;

	}
}
