package org.ow2.util.maven.plugin.deployment.core;

import java.io.File;
import java.io.FileFilter;
import java.util.Arrays;
import java.util.List;

/**
 * Rules which select the deployable archives.
 */
public class Configuration {

    private static final String EAR = "ear";

    private static final List<String> DEFAULT_EXTENSIONS = Arrays.asList("ear", "war", "jar", "rar");

    private static final List<String> DEFAULT_PACKAGINGS = Arrays.asList("ear", "war", "ejb", "rar");

    private List<String> extensions;

    private List<String> packagings;

    private boolean exploreEAR;

    private boolean exploreDirectories;

    /** Takes the files whose extension is allowed. */
    private final FileFilter extensionFilter = new FileFilter() {
        public boolean accept(File file) {
            return extensionAllowed(file);
        }
    };

    /**
     * Constructor
     * @param extensions allowed extensions, {@code null} for ear, war, jar and rar.
     * @param packagings allowed packagings, {@code null} for ear, war, ejb and rar.
     * @param exploreEAR {@code true} to deploy the WARs through the EARs which list them.
     * @param exploreDirectories {@code true} to deploy each matching file of a directory.
     */
    public Configuration(List<String> extensions, List<String> packagings,
            boolean exploreEAR, boolean exploreDirectories) {
        // Only null selects the defaults. An empty list is kept as it is, and then only
        // directories pass extensionAllowed.
        this.extensions = extensions == null ? DEFAULT_EXTENSIONS : extensions;
        this.packagings = packagings == null ? DEFAULT_PACKAGINGS : packagings;
        this.exploreEAR = exploreEAR;
        this.exploreDirectories = exploreDirectories;
    }

    /**
     * @param file the file to check.
     * @return {@code true} iff the file is a directory or ends with an allowed extension.
     */
    public boolean extensionAllowed(File file) {
        // Directories pass whatever the extensions are. This lets a directory be an entry when
        // directories are reported.
        if ( file.isDirectory() ) {
            return true;
        }
        for ( String extension : extensions ) {
            // This is a case-sensitive suffix test with the dot added. "app.WAR" fails for "war",
            // and "year" fails for "ear".
            if ( file.getName().endsWith("." + extension) ) {
                return true;
            }
        }
        return false;
    }

    public List<String> getListExtensionAllowed() {
        return extensions;
    }

    public FileFilter getExtensionFilter() {
        return extensionFilter;
    }

    public boolean directoriesExplored() {
        return exploreDirectories;
    }

    public boolean exploreEAR() {
        return exploreEAR;
    }

    public boolean isAllowedPackaging(String packaging) {
        // Exact, case-sensitive match against the configured or default list.
        return packagings.contains(packaging);
    }

    public boolean isAllowedPackagingAndEAR(String packaging) {
        // Both checks need the packaging to be allowed. If "ear" is left out of the packagings, an
        // ear matches neither this nor isAllowedPackagingAndNotEAR.
        return EAR.equals(packaging) && isAllowedPackaging(packaging);
    }

    public boolean isAllowedPackagingAndNotEAR(String packaging) {
        return !EAR.equals(packaging) && isAllowedPackaging(packaging);
    }
}
