package utils;

import htsjdk.samtools.SAMFileWriter;
import htsjdk.samtools.SAMFileWriterFactory;
import htsjdk.samtools.SAMRecord;
import htsjdk.samtools.SamInputResource;
import htsjdk.samtools.SamReader;
import htsjdk.samtools.SamReaderFactory;
import htsjdk.samtools.util.IOUtil;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Test inputs written on the fly, and a child JVM that runs a program's main, since each main
 * ends in System.exit.
 */
public class Fixtures {

    public static class Result {
        public final int exit;
        public final String out;
        public final String err;

        Result(int exit, String out, String err) {
            this.exit = exit;
            this.out = out;
            this.err = err;
        }
    }

    public static Result run(Class<?> program, String... args) throws Exception {
        List<String> command = new ArrayList<>(Arrays.asList(
                new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-cp", System.getProperty("java.class.path"), program.getName()));
        command.addAll(Arrays.asList(args));
        File out = File.createTempFile("stdout", ".txt");
        File err = File.createTempFile("stderr", ".txt");
        int exit = new ProcessBuilder(command).redirectOutput(out).redirectError(err).start().waitFor();
        return new Result(exit, read(out), read(err));
    }

    public static File write(File file, String text) throws IOException {
        Files.write(file.toPath(), text.getBytes(StandardCharsets.US_ASCII));
        return file;
    }

    /** Reads a text file, gunzipping a name that ends in .gz. */
    public static String read(File file) throws IOException {
        try (InputStream in = IOUtil.openFileForReading(file)) {
            return IOUtil.slurp(in);
        }
    }

    /**
     * A FASTA file of single-line sequences, given as name, bases, name, bases..., with its .fai.
     */
    public static File fasta(File file, String... namesAndBases) throws IOException {
        StringBuilder fasta = new StringBuilder();
        StringBuilder fai = new StringBuilder();
        for (int i = 0; i < namesAndBases.length; i += 2) {
            String bases = namesAndBases[i + 1];
            fasta.append('>').append(namesAndBases[i]).append('\n');
            fai.append(namesAndBases[i]).append('\t').append(bases.length()).append('\t')
                    .append(fasta.length()).append('\t').append(bases.length()).append('\t')
                    .append(bases.length() + 1).append('\n');
            fasta.append(bases).append('\n');
        }
        write(new File(file.getPath() + ".fai"), fai.toString());
        return write(file, fasta.toString());
    }

    /**
     * A BAM written from SAM text whose fields are separated by single spaces, in the text's
     * order, with its .bai index when asked.
     */
    public static File bam(File file, boolean index, String... samLines) throws IOException {
        String sam = String.join("\n", samLines).replace(' ', '\t') + "\n";
        try (SamReader reader = SamReaderFactory.makeDefault().open(
                SamInputResource.of(new ByteArrayInputStream(sam.getBytes(StandardCharsets.US_ASCII))));
                SAMFileWriter writer = new SAMFileWriterFactory().setCreateIndex(index)
                        .makeBAMWriter(reader.getFileHeader(), true, file)) {
            for (SAMRecord record : reader)
                writer.addAlignment(record);
        }
        return file;
    }
}
