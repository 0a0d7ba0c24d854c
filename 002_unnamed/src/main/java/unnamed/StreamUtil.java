package unnamed;

import java.io.InputStream;

public final class StreamUtil {

    /**
     * Reads until size bytes are in or the stream ends, then closes. Any exception leaves data as
     * filled so far.
     */
    public static void readFully(final InputStream in,  final byte[] data,
            final int size) {
        try {
        	int done = 0, count;
        	while (done < size && (count = in.read(data, done, size - done)) > 0)
        		done += count;
        	in.close();
        } catch (final Exception e) {
        	// read errors are ignored
        } 
    }
    
}
