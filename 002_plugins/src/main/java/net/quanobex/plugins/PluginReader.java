package net.quanobex.plugins;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URI;

/**
 * Note that use of this class is error-prone, as it
 * allows to deceive the ramework, but it poses
 * absolutely no threat to the system, and that's
 * the bottom line.
 * 
 * There are no security assumptions that get broken
 * by the use of this class. In particular, one
 * cannot /A/ use this class to get access to unreachable
 * files nor /B/ do anything the framework wasn't
 * meant to let us do.
 * 
 * If you're a plugin developer, know that you're
 * governed by rhino's sandbox. If you're a
 * developer implementing plugins, all's cool,
 * provided you use this stuff meaningfully.
 */

public class PluginReader extends java.io.Reader {

    private final Reader readerImpl;
    
    /**
     * Opens file: URIs directly. Any other scheme is treated as jar:<jar>!<path> and read through
     * the class loader.
     */
    public PluginReader(URI uri) throws IOException {
        
        assert(null != uri);

        try {
            if(uri.getScheme().equals("file"))
                readerImpl = new FileReader(new File(uri));
            else {
                // Only the part after "!" is used and the jar location is ignored, so the resource
                // must be visible to this class's loader.
                String basePath = uri.getSchemeSpecificPart().split("!")[1];

                // jar case; for now assume jar is a file
                InputStream is =
                        this.getClass().getResourceAsStream(basePath);

                if(null == is)
                    throw new IOException("Failed to get resource for "+
                                            uri);

                // Decodes with the default charset, as the FileReader branch does.
                readerImpl = new InputStreamReader(is);
            }

        } catch(FileNotFoundException fnfe) {
            // Rethrown with the URI in the message instead of the bare file name.
            throw new IOException("Can't read input "+ uri);
        }
    }
    
    @Override
    public int read(char[] buff, int offset, int len) throws IOException {
        return readerImpl.read(buff, offset, len);
    }

    @Override
    public void close() throws IOException {
        readerImpl.close();
    }

}
