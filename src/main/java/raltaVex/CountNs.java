package raltaVex;

import htsjdk.samtools.reference.IndexedFastaSequenceFile;
import htsjdk.samtools.reference.ReferenceSequence;
import htsjdk.samtools.util.SequenceUtil;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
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

/**
 * Counts N and n bases in an indexed FASTA file, per whole sequence or per window. Each output
 * line holds the sequence name, the 1-based inclusive start and end, and the count.
 */
public class CountNs {

	/* Program Arguments */
	private static final String applicationName = "CountNs";
	private static final String description = "Counts the number of Ns in a FASTA file in sliding windows.";
	private static final Options options = programOptions();

	public static void main(String[] args) throws IOException {
		CommandLine cmd = programParser(args);

		File FASTA = new File(cmd.getOptionValue("i"));
		
		// Opening an indexed reader requires a .fai index beside the FASTA file.
		IndexedFastaSequenceFile fasta_reader = new IndexedFastaSequenceFile(FASTA);
		
		PrintWriter OUTPUT = new PrintWriter(new BufferedWriter(new FileWriter(cmd.getOptionValue("o"))));
		
		if(cmd.hasOption("ws")){
			int window = Integer.parseInt(cmd.getOptionValue("ws"));
			// With no step given, the step equals the window, so windows do not overlap.
			int sliding = window;
			
			if(cmd.hasOption("ss"))
				sliding = Integer.parseInt(cmd.getOptionValue("ss"));
			
			if(cmd.hasOption("seq"))
				countNsliding(fasta_reader.getSequence(cmd.getOptionValue("seq")), window, sliding, OUTPUT);
			else
				countNsliding(fasta_reader, window, sliding, OUTPUT);
		} else {
			if(cmd.hasOption("seq")) {
				ReferenceSequence contig = fasta_reader.getSequence(cmd.getOptionValue("seq"));
				int Ns = countNsRegion(contig);
				// The whole sequence is reported as the single window 1 to length.
				printOutput(OUTPUT, contig.getName(), 1, contig.length(), Ns);
			} else {
				countNsSeq(fasta_reader, OUTPUT);
			}
		}
		// Closing flushes the buffered writer. This must happen before System.exit, which does not
		// flush it.
		OUTPUT.close();
		fasta_reader.close();
		System.exit(0);
	}

	/**
	 * Count the number of N in a sliding window in the complete fasta
	 * 
	 */
	
	public static void countNsliding(IndexedFastaSequenceFile SequenceFile, int window, int sliding, PrintWriter output) {
		
		for (ReferenceSequence Sequence = SequenceFile.nextSequence(); Sequence != null; Sequence = SequenceFile.nextSequence()) {
			String name = Sequence.getName();
			int totalLength = Sequence.length();
			int start = 1;
			int end = window;
			// Windows run while start is within the length, and the last one is clipped. With
			// length 25, window 10 and step 5 the windows are 1-10, 6-15, 11-20, 16-25 and 21-25.
			// A window may start on the last base, so a one-base sequence gives the window 1-1.
			// A step of 0 or less never ends the loop.
			while (start <= totalLength) {
				if (end > totalLength)
					end = totalLength;
				int Ns = countNsRegion(SequenceFile.getSubsequenceAt(name, start, end));
				printOutput(output, name, start, end, Ns);
				start += sliding;
				end += sliding;
			}
		}

	}
	
	/**
	 * Count the number of N in a sliding window in the specific sequence
	 * 
	 */

	public static void countNsliding(ReferenceSequence Sequence, int window, int sliding, PrintWriter output) {
			int totalLength = Sequence.length();
			String name = Sequence.getName();
			int start = 1;
			int end = window;
			while (start <= totalLength) {
				if (end > totalLength)
					end = totalLength;
				// Converts the 1-based inclusive window to a 0-based half-open range. For example,
				// start 11 and end 20 copy indices 10 to 19, which is ten bases.
				byte[] bases = Arrays.copyOfRange(Sequence.getBases(), start - 1,
						end);
				int Ns = countNsBytes(bases);
				printOutput(output, name, start, end, Ns);
				start += sliding;
				end += sliding;
			}
	}
	
	/**
	 * Count the number of N in each sequence of the file
	 * 
	 */
	public static void countNsSeq(IndexedFastaSequenceFile SequenceFile, PrintWriter output) {		
		for (ReferenceSequence Sequence = SequenceFile.nextSequence(); Sequence != null; Sequence = SequenceFile.nextSequence()) {
			int Ns = countNsRegion(Sequence);
			printOutput(output, Sequence.getName(), 1, Sequence.length(), Ns);
		}

	}
	
	/**
	 * Count the number of N in a sequence
	 * 
	 */
	public static int countNsRegion(ReferenceSequence Sequence) {
		return countNsBytes(Sequence.getBases());

	}
	
	/**
	 * Count the number of N in a byte array
	 * 
	 */
	public static int countNsBytes(byte[] bases) {
		int count = 0;
		for (byte base : bases) {
			// Both cases are counted, so soft-masked n bases are included.
			if (SequenceUtil.basesEqual(base, (byte) 'N')
					|| SequenceUtil.basesEqual(base, (byte) 'n'))
				count++;
		}
		return count;
	}
	
	/**
	 * Print the output
	 * 
	 * @param output
	 *            The output PrintWriter object
	 * @param ref_name
	 *            The reference name
	 * @param start
	 *            The start of the window
	 * @param end
	 *            The end of the window
	 * @param value
	 *            The count value
	 */
	public static void printOutput(PrintWriter output, String ref_name,
			int start, int end, int value) {
		output.println(ref_name + "\t" + Integer.toString(start) + "\t"
				+ Integer.toString(end) + "\t" + Integer.toString(value));
	}

	public static CommandLine programParser(String[] args) {
		// Create a parser
		Parser parser = new BasicParser();

		try {
			// parse the command line arguments
			CommandLine command = parser.parse(options, args);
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

	/**
	 * -ws, -ss and -seq are optional. -ss is read only when -ws is given.
	 */
	public static Options programOptions() {
		/* Help option */
		@SuppressWarnings("static-access")
		OptionBuilder helpBuilder = OptionBuilder.withLongOpt("help");
		helpBuilder.withDescription("Print this message and exit");
		Option help = helpBuilder.create("h");

		/* Input Option */
		@SuppressWarnings("static-access")
		OptionBuilder inputBuilder = OptionBuilder.withLongOpt("input");
		inputBuilder.withDescription("Indexed FASTA file to parse");
		inputBuilder.hasArg();
		inputBuilder.withArgName("input.fasta");
		inputBuilder.isRequired();
		Option input = inputBuilder.create("i");
		
		/* Output Option */
		@SuppressWarnings("static-access")
		OptionBuilder outputBuilder = OptionBuilder.withLongOpt("output");
		outputBuilder.withDescription("Tab-delimited output file");
		outputBuilder.hasArg();
		outputBuilder.withArgName("output.fasta");
		outputBuilder.isRequired();
		Option output = outputBuilder.create("o");
		
		/* Sliding windows Option */
		@SuppressWarnings("static-access")
		OptionBuilder win_sizeBuilder = OptionBuilder.withLongOpt("windows_size");
		win_sizeBuilder.withDescription("Windows-size [default=Complete sequence]");
		win_sizeBuilder.hasArg();
		win_sizeBuilder.withArgName("INT");
		Option win_size = win_sizeBuilder.create("ws");
		
		/* Sliding arguments Option */
		@SuppressWarnings("static-access")
		OptionBuilder slidingBuilder = OptionBuilder.withLongOpt("sliding");
		slidingBuilder.withDescription("Sliding-size [default=Windows-size]");
		slidingBuilder.hasArg();
		slidingBuilder.withArgName("INT");
		Option sliding = slidingBuilder.create("ss");
		
		/* Individual Sequence Option */
		@SuppressWarnings("static-access")
		OptionBuilder sequenceBuilder = OptionBuilder.withLongOpt("sequence");
		sequenceBuilder.withDescription("Sequence to be count");
		sequenceBuilder.hasArg();
		sequenceBuilder.withArgName("SEQ_NAME");
		Option sequence = sequenceBuilder.create("seq");

		/* Add options to the "options" object */
		Options options = new Options();
		options.addOption(sequence);
		options.addOption(sliding);
		options.addOption(win_size);
		options.addOption(output);
		options.addOption(input);
		options.addOption(help);

		return options;

	}

}
