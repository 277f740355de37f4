package sylaDex;

import htsjdk.samtools.BamFileIoUtils;
import htsjdk.samtools.SAMFormatException;
import htsjdk.samtools.SAMRecordIterator;
import htsjdk.samtools.SamReader;
import htsjdk.samtools.SamReaderFactory;
import htsjdk.samtools.fastq.FastqReader;
import htsjdk.samtools.util.CloserUtil;
import htsjdk.samtools.util.FastqQualityFormat;
import htsjdk.samtools.util.QualityEncodingDetector;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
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

public class QualityChecker {

	private static final String applicationName = "QualityChecker";
	private static final String description = "Parse some reads in a BAM/FASTQ file to determine the quality encoding";
	private static final Options options = programOptions();

	public static void main(String args[]) throws IOException {
		// Stderr is silenced for the whole process, which hides library warnings. Stack traces of
		// uncaught exceptions vanish too, so only SAMFormatException messages reach the user,
		// through stdout.
		System.setErr(new PrintStream(new OutputStream() {
			@Override
			public void write(int b) {
				//NO PRINTING
			}
		}));

		try {
			CommandLine cmd = QualityChecker.programParser(args);
			// A missing -max or a value of 0 falls back to 10000 reads. A value outside int range
			// makes parseInt throw, and with stderr silenced nothing is printed.
			long max_reads = Integer.parseInt(cmd.getOptionValue("max", "0"));
			if(max_reads == 0){max_reads = 10000L;}
			String input = cmd.getOptionValue("i");
			// Prints a single line such as "Format of reads.bam: Sanger".
			System.out.println(new StringBuilder("Format of ").append(input).append(": ").append(getFastQualityFormat(input, max_reads)).toString());
			System.exit(0);
		} catch (SAMFormatException e) {
			// print the error to stdout, stderr is silenced
			System.out.println(e.getMessage());
			System.exit(1);
		}
	}

	/**
	 * This function will parse n reads from the provided BAM/FASTQ file to determine the quality encoding
	 * @param input the path to the BAM/FASTQ file
	 * @param max_reads the maximum number of reads to parse
	 */
	public static String
	getFastQualityFormat(final String input, final long max_reads) {
		final File input_file = new File(input);
		final String final_quality;
		// Any file not recognised as BAM is read as FASTQ.
		if(BamFileIoUtils.isBamFile(input_file)){
			//BAM INPUT FILE
			SamReader bam = SamReaderFactory.makeDefault().open(input_file);
			SAMRecordIterator reader = bam.iterator();
			final_quality = getFastQualityFormat(reader, max_reads);
			reader.close();
			CloserUtil.close(bam);//close the bamReader
		}else{
			//FASTQ INPUT FILE
			FastqReader reader = new FastqReader(input_file);
			final_quality = getFastQualityFormat(reader, max_reads);
			reader.close();//close the FastqReader
		}
		return(final_quality);
	}
	public static String getFastQualityFormat(final SAMRecordIterator BAM_reader, final long max_reads){
		String return_format = "not determined";
		FastqQualityFormat format = QualityEncodingDetector.detect(max_reads, BAM_reader);
		// htsjdk names Phred+33 encoding Standard, and it is reported here as Sanger. Other
		// formats such as Illumina or Solexa print their enum name.
		if ( format.equals(FastqQualityFormat.Standard) ) {
			return_format = "Sanger";
		} else {
			return_format = format.toString();
		}
		return(return_format);
	}
	public static String getFastQualityFormat(final FastqReader Fastq_reader, final long max_reads){
		String return_format = "not determined";
		FastqQualityFormat format = QualityEncodingDetector.detect(max_reads, Fastq_reader);
		if ( format.equals(FastqQualityFormat.Standard) ) {
			return_format = "Sanger";
		} else {
			return_format = format.toString();
		}
		return(return_format);
	}


	public static CommandLine programParser(String[] args){
		Parser parser = new BasicParser();
		try {
			CommandLine command = parser.parse(options, args);
			if (command.hasOption("h")) {
				QualityChecker.usage(System.out,0, "");
			}
			return command;
		} catch (ParseException exp) {
			// "-h" alone lacks the required options, and still asks for the help.
			if (Arrays.asList(args).contains("-h") || Arrays.asList(args).contains("--help"))
				QualityChecker.usage(System.out, 0, "");
			// Usage errors go to stdout because main has silenced stderr.
			QualityChecker.usage(System.out, 1, exp.getMessage());
			return null; // not reached, usage exits
		}
	}
	/**
	 * This function prints out the usage of the program and exits
	 * @param out the stream to print the usage to
	 * @param exit the exit code
	 * @param error the message printed after the usage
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
	 * This function creates a suite of options for the commands
	 * @return CLI options
	 */
	public static Options programOptions() {
		//h
		OptionBuilder.withLongOpt("help");
		OptionBuilder.withDescription("Print this message and exit");
		Option help = OptionBuilder.create("h");

		//i
		OptionBuilder.withLongOpt("input");
		OptionBuilder.withDescription("BAM/Fastq file to determine quality.");
		OptionBuilder.hasArg();
		OptionBuilder.withArgName("input.file");
		OptionBuilder.isRequired();
		Option input = OptionBuilder.create("i");

		//max
		OptionBuilder.withLongOpt("max-iterator-reads");
		OptionBuilder.withDescription("Maximum number of reads to use [default=10000]");
		OptionBuilder.hasArg();
		OptionBuilder.withArgName("INT");
		// This option is optional; main supplies the default when it is absent.
		Option max = OptionBuilder.create("max");


		// create the Options
		Options options = new Options();
		options.addOption(max);
		options.addOption(input);
		options.addOption(help);
		return options;
	}
}
