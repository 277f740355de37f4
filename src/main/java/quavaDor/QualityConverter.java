package quavaDor;

import htsjdk.samtools.BamFileIoUtils;
import htsjdk.samtools.SAMFileWriter;
import htsjdk.samtools.SAMFileWriterFactory;
import htsjdk.samtools.SAMRecord;
import htsjdk.samtools.SamReader;
import htsjdk.samtools.SamReaderFactory;
import htsjdk.samtools.ValidationStringency;
import htsjdk.samtools.fastq.BasicFastqWriter;
import htsjdk.samtools.fastq.FastqReader;
import htsjdk.samtools.fastq.FastqRecord;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import org.apache.commons.cli.BasicParser;
import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.OptionBuilder;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.commons.cli.Parser;

import utils.OutputUtils;
import utils.QualityUtils;

public class QualityConverter {
	
	/**
	 * Application Name
	 */
	private static final String applicationName = "QualityConverter";

	/**
	 * Application short description
	 */
	private static final String description = "Transform BAM/FASTQ files from Illumina encoding to Sanger or viceversa ";

	/**
	 * Valid Formats
	 */
	private static final Set<String> validFormats = new HashSet<String>(){{
		// Only these exact lowercase values are accepted.
		add("sanger");
		add("illumina");
	}};
	
	/**
	 * Program options initialization
	 */
	private static final Options options = programOptions();

	/**
	 * Application Execution
	 * @param args
	 */
	public static void main(String[] args) {
		
		try{
			
			// Parse program parameters
			CommandLine cmd = programParser(args);
			
			// Check format
			String format = cmd.getOptionValue("q");
			// usage exits, so an invalid format never reaches the conversion step.
			if(!validFormats.contains(format))
				usage(System.err, 1, "Invalid format: " + format);
			
			OutputUtils.printLog("START", (new Date()).toString());
			
			// Input
			File INPUT = new File(cmd.getOptionValue("i"));
			
			// Output
			File OUTPUT = new File(cmd.getOptionValue("o"));
			
			// BAM index
			boolean index = cmd.hasOption("index");
		
			changeQuality(INPUT, OUTPUT, format, index);
			
		} catch (IOException | QualityUtils.QualityException e) {
			
			OutputUtils.printLog("ERROR", e.getMessage());
			OutputUtils.printLog("FINISH", (new Date()).toString());
			// Any IO or quality error ends with status 1 after logging the message and time.
			System.exit(1);

		}
		
		System.exit(0);
		
	}
	
	/**
	 * Change Quality for FASTQ or BAM files
	 * 
	 * @param input
	 * @param output
	 * @param format
	 * @throws IOException 
	 */
	public static void changeQuality(File input, File output, String format, boolean index) throws IOException, QualityUtils.QualityException {
			
		// BAM detection goes by the file name extension, so any other name, including compressed
		// FASTQ, takes the FASTQ branch.
		if(BamFileIoUtils.isBamFile(input)){
			
			OutputUtils.printLog("INFO", "Converting " + format + " BAM file");
			OutputUtils.printLog("PARAM", "Input: " + input.getAbsolutePath());
			OutputUtils.printLog("PARAM", "Output: " + output.getAbsolutePath());
			OutputUtils.printLog("PARAM", "Format: " + format);
			// The index flag is only logged and passed on for BAM input; the FASTQ branch ignores
			// it.
			OutputUtils.printLog("PARAM", "Index: " + index);
			changeQualityBAM(input, output, format, index);
			
		} else {
			
			OutputUtils.printLog("INFO", "Converting " + format + " FASTQ file");
			OutputUtils.printLog("PARAM", "Input: " + input.getAbsolutePath());
			OutputUtils.printLog("PARAM", "Output: " + output.getAbsolutePath());
			OutputUtils.printLog("PARAM", "Format: " + format);
			
			changeQualityFastq(input, output, format);
		
		}
		
	}

	/**
	 * Change Quality for BAM files
	 * 
	 * @param input
	 * @param output
	 * @param format
	 * @throws IOException 
	 * @throws QualityException 
	 */
	public static void changeQualityBAM(File input, File output, String format, boolean create_index) throws IOException, QualityUtils.QualityException {
		
		// Presorted: records keep the input's order, which the index needs to be coordinate order.
		try (SamReader reader = SamReaderFactory.makeDefault()
				.validationStringency(ValidationStringency.SILENT)
				.open(input);
				SAMFileWriter writer = new SAMFileWriterFactory().setCreateIndex(create_index)
				.makeBAMWriter(reader.getFileHeader(), true, output)) {
			
			for (final SAMRecord record : reader) {
				if (format.equals("illumina"))
					record.setBaseQualities(QualityUtils.illuminaToSanger(record.getBaseQualities()));
				else
					record.setBaseQualities(QualityUtils.sangerToIllumina(record.getBaseQualities()));
				writer.addAlignment(record);
			}
		}
		
	}

	/**
	 * Change Quality for FASTQ files
	 * 
	 * @param input
	 * @param output
	 * @param format
	 * @throws IOException 
	 * @throws QualityException 
	 */
	public static void changeQualityFastq(File input, File output, String format) throws IOException, QualityUtils.QualityException {

		// The writer gzips an output whose name ends in .gz.
		try (FastqReader reader = new FastqReader(input);
				BasicFastqWriter writer = new BasicFastqWriter(output)) {
			
			for (final FastqRecord record : reader) {
				char[] qualities = record.getBaseQualityString().toCharArray();
				if (format.equals("illumina"))
					qualities = QualityUtils.illuminaToSanger(qualities);
				else
					qualities = QualityUtils.sangerToIllumina(qualities);
				writer.write(new FastqRecord(record.getReadHeader(), record.getReadString(),
						record.getBaseQualityHeader(), new String(qualities)));
			}
		}
		
	}
	
	/**
	 * Program parse @args using apache-common-cli and the options 
	 * provided by this program
	 * 
	 * @param args
	 * @return
	 */
	public static CommandLine programParser(String[] args){
		
		Parser parser = new BasicParser();
		
		try {
			
			// Parse program options
			CommandLine command = parser.parse(options, args);
			
            if(command.hasOption( "h" ))
            	usage(System.out, 0, "");
            
            return command;
            
		} catch (ParseException exp) {
			
			// "-h" alone lacks the required options, and still asks for the help.
			if (Arrays.asList(args).contains("-h") || Arrays.asList(args).contains("--help"))
				usage(System.out, 0, "");
			usage(System.err, 1, exp.getMessage());

		}

		return null;
		
	}
	
	/**
	 * Print usage instructions to @out, followed by the @error message
	 * and set the system exit with code @exit
	 * 
	 * @param out
	 * @param error
	 */
	public static void usage(OutputStream out, int exit, String error){
		
		PrintWriter writer = new PrintWriter(out);
		HelpFormatter formatter = new HelpFormatter();
		
		formatter.printHelp(writer, formatter.getWidth(), applicationName, description, 
				options, formatter.getLeftPadding(), formatter.getDescPadding(), error, true);	
		writer.close();
		System.exit(exit);
		
	}
	
	/**
	 * Generate program's options for the apache-common-cli parser
	 * 
	 * @return
	 */
	public static Options programOptions(){
		
		// Help
		OptionBuilder.withLongOpt("help");
		OptionBuilder.withDescription("Print this message and exit");
		Option help = OptionBuilder.create("h");
		
		// Input
		OptionBuilder.withLongOpt("input");
		OptionBuilder.withDescription("BAM/FASTQ file to convert");
		OptionBuilder.hasArg();
		OptionBuilder.withArgName("input.bam");
		OptionBuilder.isRequired();
		Option input = OptionBuilder.create("i");
		
		// Quality format
		OptionBuilder.withLongOpt("quality-format");
		OptionBuilder.withDescription("Quality format for the input ('sanger' or 'illumina'). It changes from one to the other.");
		OptionBuilder.hasArg();
		OptionBuilder.withArgName("illumina");
		OptionBuilder.isRequired();
		Option quality = OptionBuilder.create("q");
		
		// Output
		OptionBuilder.withLongOpt("output");
		OptionBuilder.withDescription("Output BAM/FASTQ file (FASTQ that finish in gzip extension is compressed)");
		OptionBuilder.hasArg();
		OptionBuilder.withArgName("output.bam");
		OptionBuilder.isRequired();
		Option output = OptionBuilder.create("o");
		
		// Create index
		OptionBuilder.withLongOpt("create_index");
		OptionBuilder.withDescription("Index the output BAM file if provided (only for BAM format)");
		// A flag with no argument; its presence alone turns indexing on.
		OptionBuilder.isRequired(false);
		Option index = OptionBuilder.create("index");

		// Build options
		Options options = new Options();
		
		options.addOption(quality);
		options.addOption(index);
		options.addOption(output);
		options.addOption(input);
		options.addOption(help);
		
		return options;
	}
	
	
}
