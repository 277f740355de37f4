/*
 * Reads a BAM file, adds a fixed offset to every base quality byte and writes each record to a new
 * BAM file, which can also be indexed. The main method gets its arguments from programParser,
 * which exits through usage on help or on a parse error. It then streams the records one at a time
 * from the reader to the writer. The shared options field is built once by programOptions when the
 * class loads, and programParser and usage both read it.
 */
package sylaDex;

import htsjdk.samtools.SAMFileWriter;
import htsjdk.samtools.SAMFileWriterFactory;
import htsjdk.samtools.SAMRecord;
import htsjdk.samtools.SamReader;
import htsjdk.samtools.SamReaderFactory;
import htsjdk.samtools.ValidationStringency;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.Arrays;

import org.apache.commons.cli.BasicParser;
import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.OptionBuilder;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.commons.cli.Parser;

public class IlluminaToSanger {

	
	private static final String applicationName = "IlluminaToSanger";
	private static final String description = "Transform to Illumina encoding to Sanger";
	private static final Options options = programOptions();


	public static void main(String args[]) throws IOException {
		// The offset is added to each stored quality value, so a quality of 40 becomes 9.
		byte offset = -31; // (sanger - illumina)
		CommandLine cmd = IlluminaToSanger.programParser(args);

		File IN_BAM = new File(cmd.getOptionValue("i"));
		File OUT_BAM = new File(cmd.getOptionValue("o"));
		boolean index = cmd.hasOption("index");
		SamReader reader = SamReaderFactory.makeDefault()
				.validationStringency(ValidationStringency.SILENT)
				.open(IN_BAM);
		// Passing true tells the writer that the records already follow the header's order, so
		// they are written in the order they are read.
		SAMFileWriter writer = new SAMFileWriterFactory().setCreateIndex(index).makeBAMWriter(reader.getFileHeader(), true, OUT_BAM);


		for (final SAMRecord record : reader) {
			byte[] qualities = record.getBaseQualities();
			byte[] shiftedQs = new byte[qualities.length];
			for (int i = 0; i < qualities.length; i++) {
				// The sum is an int and must be cast back to byte.
				shiftedQs[i] = (byte) (qualities[i] + offset);
			}
			record.setBaseQualities(shiftedQs);
			// Write the record to the output BAM
			writer.addAlignment(record);
		}

		reader.close();
		// Closing the writer completes the BAM output and the index, if one was requested.
		writer.close();
		System.exit(0);
	}


	/**
	 * The caller gets the parsed command line only when parsing succeeds and no help was asked
	 * for; every other path ends inside usage.
	 */
	public static CommandLine programParser(String[] args){
		Parser parser = new BasicParser();
		try {
			CommandLine command = parser.parse(options, args);
			if (command.hasOption("h")) {
				IlluminaToSanger.usage(System.out, 0, "");
			}
			return command;
		} catch (ParseException exp) {
			// "-h" alone lacks the required options, and still asks for the help.
			if (Arrays.asList(args).contains("-h") || Arrays.asList(args).contains("--help"))
				IlluminaToSanger.usage(System.out, 0, "");
			IlluminaToSanger.usage(System.err, 1, exp.getMessage());
			return null; // not reached, usage exits
		}
	}

	/**
	 * This method never returns. Closing the PrintWriter flushes the help text but also closes the
	 * stream passed in.
	 */
	public static void usage(OutputStream out, int exit, String error){
		PrintWriter writer = new PrintWriter(out);
		HelpFormatter formatter = new HelpFormatter();
		formatter.printHelp(writer, formatter.getWidth(), applicationName , description, options,
				formatter.getLeftPadding(), formatter.getDescPadding(), error, true);
		writer.close();
		System.exit(exit);
	}


	/**
	 * OptionBuilder keeps static state between calls, and each create call builds one option from
	 * the settings made since the previous create.
	 */
	public static Options programOptions() {
		//h
		OptionBuilder.withLongOpt("help");
		OptionBuilder.withDescription("Print this message and exit");
		Option help = OptionBuilder.create("h");

		//i
		OptionBuilder.withLongOpt("input");
		OptionBuilder.withDescription("BAM file to convert");
		OptionBuilder.hasArg();
		OptionBuilder.withArgName("input.bam");
		OptionBuilder.isRequired();
		Option input = OptionBuilder.create("i");

		//o
		OptionBuilder.withLongOpt("output");
		OptionBuilder.withDescription("Output BAM file");
		OptionBuilder.hasArg();
		OptionBuilder.withArgName("output.bam");
		OptionBuilder.isRequired();
		Option output = OptionBuilder.create("o");

		//index
		OptionBuilder.withLongOpt("create_index");
		OptionBuilder.withDescription("Index the output BAM file if provided");
		OptionBuilder.isRequired(false);
		// This option takes no argument, so its presence alone turns indexing on.
		Option index = OptionBuilder.create("index");


		// create the Options
		Options options = new Options();
		options.addOption(index);
		options.addOption(output);
		options.addOption(input);
		options.addOption(help);
		return options;
	}

}
