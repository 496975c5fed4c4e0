package net.quanobex.idorus;

/**
 * Downloader backend interface
 */
public interface Backend {

    /**
     * @return Array of default command line arguments
     */
    String[] getDefaultOptions();

    /**
     * Provides name of the downloader binary for a given operating system
     *
     * @param operatingSystem Name of the operating system
     * @return Name of the binary name.  Can be just a name of an executable if it sits in $PATH
     */
    String getDefaultBinary(String operatingSystem);

    /**
     * @return Name of a property used to load/store the name of the downloader binary in preferences
     */
    String getBinPropertyName();

    /**
     * Called once per download. outputFile is the absolute path of that download's log file, and
     * the returned arguments come right after getDefaultOptions().
     */
    String[] getExtraParameters(String url, String outputFile);
}
