/*
 * Parses command-line arguments with Apache Commons CLI against a shared static option set that
 * starts with only a help flag. Constructors store the program name and description in static
 * fields, so every instance and static call sees the most recent values. A help flag or a parse
 * failure prints usage and ends the process.
 */
package utils;

import java.io.OutputStream;
import java.io.PrintWriter;

import org.apache.commons.cli.BasicParser;
import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.OptionBuilder;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.commons.cli.Parser;

abstract public class CommandLineProgram {
    private static String applicationName = "";
    private static String description = "";
    private static Options options = helpOption();

    /**
     * Overwrites the class-wide fields, so usage text reflects whichever instance was constructed
     * last.
     */
    public CommandLineProgram(String app, String help) {
        applicationName = app;
        description = help;
    }
    public CommandLineProgram(String app) {
        this(app, "");
    }

    public static CommandLine programParser(String[] args) {
        Parser parser = new BasicParser();
        try {
            CommandLine command = parser.parse(options, args);

            // usage calls System.exit(0), so a help request never returns a CommandLine.
            if(command.hasOption("h")) {
                usage(System.out, 0, "");
            }

            return command;
        } catch (ParseException exp) {
            usage(System.err, 1, exp.getMessage());
            return null;
        }
    }

    public static Options helpOption() {
        Options opt = new Options();

        // OptionBuilder holds these settings in static state that create consumes, so they must be
        // set before create.
        OptionBuilder.withLongOpt("help");
        OptionBuilder.withDescription("Print this message and exit");
        Option help = OptionBuilder.create("h");
        opt.addOption(help);
        return opt;
    }

    public static void usage(OutputStream out, int exit, String error) {
        PrintWriter writer = new PrintWriter(out);
        HelpFormatter formatter = new HelpFormatter();
        // The description becomes the header and error the footer, and the final true adds a
        // generated usage line.
        formatter.printHelp(writer, formatter.getWidth(), applicationName, description, options,
                formatter.getLeftPadding(), formatter.getDescPadding(), error, true);
        writer.close();
        System.exit(exit);
    }

    abstract void programOptions();
    abstract void main(String[] args);
}
