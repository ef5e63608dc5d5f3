/*
 * Parses the probe file line by line: each read call skips blank and comment lines, splits the
 * next line on tabs and turns it into a Probe. Callers loop until read returns null and then close
 * the stream.
 */
package bd.dbentities.io.ivg;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import legacy.bd.cgh.ChannelVal;

/**
 * A sample's probe values as the server sends them: one probe a line, tab-separated chromosome,
 * start, end (1-based, both included), value and any channel intensities; lines starting with #
 * are comments.
 */
public class IvgDataStream implements Closeable {

    private final BufferedReader in;

    public IvgDataStream(InputStream in) {
        this.in = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
    }

    /** The next probe, or null after the last one. */
    public Probe read() throws IOException {
        String line = in.readLine();
        while (line != null && (line.isEmpty() || line.startsWith("#"))) {
            line = in.readLine();
        }
        if (line == null) {
            return null;
        }
        // split drops trailing empty fields, and every field from the fifth on is a channel
        // intensity: the fields 1, 100, 200, 0.5, 10, 12 give value 0.5 with channels 10 and 12,
        // while a four-field line gives no channels.
        String[] fields = line.split("\t");
        double[] channels = Arrays.stream(fields, 4, fields.length).mapToDouble(Double::parseDouble).toArray();
        // A line with fewer than four fields, or with a non-numeric position or value, throws
        // rather than being skipped.
        return new Probe(fields[0], Integer.parseInt(fields[1]), Integer.parseInt(fields[2]),
                new ChannelVal(Double.parseDouble(fields[3]), channels));
    }

    @Override
    public void close() throws IOException {
        in.close();
    }

    public static final class Probe {
        public final String chromosome;
        public final int start;
        public final int end;
        public final ChannelVal value;

        Probe(String chromosome, int start, int end, ChannelVal value) {
            this.chromosome = chromosome;
            this.start = start;
            this.end = end;
            this.value = value;
        }
    }
}
