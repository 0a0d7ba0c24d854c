package unnamed;

import java.io.InputStream;

public final class StreamUtil {

    /**
     * Performs one read, then closes. Any exception leaves data as filled so far.
     */
    public static void readFully(final InputStream in,  final byte[] data,
            final int size) {
        try {
        	in.read(data, 0, size);
        	in.close();
        } catch (final Exception e) {
        	// read errors are ignored
        } 
    }
    
}
