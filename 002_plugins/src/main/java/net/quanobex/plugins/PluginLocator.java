package net.quanobex.plugins;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.net.JarURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.jar.JarEntry;

/**
 * Locate a plugin, given a name and an optional type.
 *
 * Note that at the moment we might return false positives,
 * e.g. returning that we found a plugin that does not exist
 * for the given type -- returned objects can tell us if
 * they respond to the type or not.
 *
 * But if we discover 2 or more implementations that satisfy
 * the constraints, we return the first one.
 * This is an implementation detail !
 */

public class PluginLocator {

    /**
     * Holds normalised absolute directory URIs or jar: URIs ending in "/".
     */
    private final List<URI> paths;
    private final Library library;

    /**
     * Accepts only readable regular files ending in lowercase ".js". Subdirectories are not
     * descended into.
     */
    private static final FileFilter jsFileFilter = new FileFilter() {

        @Override
        public boolean accept(File path) {
            return path.isFile() && path.canRead() &&
                    path.getName().endsWith(".js");
        }
    };
    
    /**
     * Set once scan completes. Later scans return at once, so paths added afterwards are not
     * scanned.
     */
    private boolean scanned = false;
    private final PluginEnvironment environment;
    
    
    /**
     * Throws on a null array or any null element. Missing or unreadable file directories are
     * skipped rather than rejected.
     */
    public PluginLocator(PluginEnvironment environment, URI ... searchPaths) {
        this.paths = new LinkedList<URI>();
        this.library = new Library();
        
        if(null==searchPaths)
            throw new IllegalArgumentException("Can't initialise PluginLocator with no search path");
        
        // copy the list into our paths list
        for(URI path : searchPaths) {
            this.addSearchPath(path);
        }

        this.environment = environment;
    }
    
    //-- implementation
    /**
     * Add another seach path to the plugin locator.
     * 
     * Parameters must represent sanitised absolute directory paths.
     */
    public void addSearchPath(URI searchPath) {
        if(null == searchPath)
            throw new IllegalArgumentException("Can't have a null path in the search paths");
        
        // The URI must carry a scheme, and only file and jar are accepted.
        if(searchPath.getScheme().equals("file")) {
            searchPath = searchPath.normalize();

            // new File(URI) requires an absolute hierarchical file URI and throws
            // IllegalArgumentException otherwise.
            File path = new File(searchPath).getAbsoluteFile();
            // some additional accuracy checks

            if(path.exists() && path.isDirectory() && path.canRead()) {
                // File.toURI adds a trailing slash for an existing directory.
                this.paths.add(path.toURI().normalize());
            }

        }else if(searchPath.getScheme().equals("jar")) {
            // A jar entry must name a directory, e.g. jar:file:/x.jar!/plugins/.
            searchPath = searchPath.normalize();
            // we'll have jar file:/blah!/path
            if(!searchPath.getSchemeSpecificPart().endsWith("/"))
                throw new IllegalArgumentException("Jar file entries must represent directories");

            this.paths.add(searchPath);

        } else {
            throw new IllegalArgumentException("Only directories or jar directories are accepted");
        }
    }
    
    /**
     * Retrieve the first matching plugin,
     * matching the environment & if some version
     * or type names were provided, those too
     * are matched, looking for an all-exact match.
     * 
     * If both filename, typeName and name don't match up
     * with the plugins, then either there's an inconsistently
     * named script, or there is no such script. Either way,
     * this locator won't find it 
     */
    public Sandbox getFirst(String typeName, String name, String filename) {
        
        // Every given criterion must match on its own or the result is null. The result matches
        // all given criteria at once.
        if(null==typeName && null==name && null==filename)
            throw new IllegalArgumentException("At least one of type, name or fileName must be non-null");
        
        if(!this.scanned)
            throw new IllegalStateException("Can't retrieve before scanning");
        
        // we'll intersect all.
        Set<Sandbox> filenames =new HashSet<Sandbox>(),
                        names = new HashSet<Sandbox>(),
                        types = new HashSet<Sandbox>();
        
        // filename's easiest
        if(null!= filename) {
            // byFilename keeps only the last sandbox added under a name, so same-named files in
            // different paths shadow earlier ones.
            Sandbox found = library.byFilename.get(filename);
            
            if(null == found) {
                // no match, it's over
                return null;
                
            }else {
                filenames.add(found);
            }
        }
        
        //remove by name
        if(null != name) {
            Sandbox found = library.byName.get(name);
            
            if(null == found) {
                return null;
                
            }else {
                names.add(found);
            }
        }
        
        if(null != typeName) {
            Collection<Sandbox> foundType = library.byType.get(typeName);
            
            if(null == foundType || foundType.isEmpty()) {
                return null;
            }else {
                types.addAll(foundType);
            }
        }
        
        Set<Sandbox> found;
        if(null != filename) {
            
            found=filenames;
            
            if(null != name) {
                assert(!names.isEmpty());
                
                // Each index holds the same Sandbox object for a given script, so the intersection
                // finds scripts matching every criterion.
                found.retainAll(names);
            }
            
            // The type intersection is skipped once the set is empty, since the result is null
            // either way.
            if(!found.isEmpty() && null != typeName) {
                assert(!types.isEmpty());
                
                found.retainAll(types);
            }
            
        }else if(null != name) {
            
            assert(null == filename && filenames.isEmpty());
            found=names;

            if(null != typeName) {
                assert(!types.isEmpty());
                // found is the names set, so narrowing names narrows the result.
                names.retainAll(types);
            }
            
        }else {
            assert(null != typeName && !types.isEmpty());
            // no  other possibility!
            assert(null == name && names.isEmpty());
            assert(null == filename && filenames.isEmpty());
            found = types;
        }
        
        // With several matches the pick follows HashSet iteration order, not scan order.
        if(found.isEmpty())
            return null;
        else
            return found.iterator().next();
    }
    
    /**
     * Returns the list of FIRST-CLASS scripts. Scripts might at best
     * be referred by alias (class) names, but here we don't do any
     * aliasing -- e.g. if we find two different files implementing
     * the same class name, we'll remember 2 separate records.
     * 
     */
    public Collection<Sandbox> getAll(String typeName, String name, String fileName) {
        // Unlike getFirst, this is a union: a sandbox matching any one given criterion is
        // returned.
        if(null==typeName && null==name && null==fileName)
            throw new IllegalArgumentException("At least one of type, name or fileName must be non-null");
        
        if(!this.scanned)
            throw new IllegalStateException("Can't retrieve before scanning");
        
        // we'll intersect all.
        Set<Sandbox> allScripts = new HashSet<Sandbox>();

        // filename's easiest
        if(null!= fileName) {
            Sandbox found = library.byFilename.get(fileName);
            if(null != found)
                allScripts.add(found);
            
        }
        
        //remove by name
        if(null != name) {
            Sandbox found = library.byName.get(name);
            if(null != found) {
                allScripts.add(found);
            }
        }
        
        if(null != typeName) {
            Collection<Sandbox> foundType = library.byType.get(typeName);
            if(null!=foundType) {
                allScripts.addAll(foundType);
            }
        }
        
        // A read-only view over a fresh set, so callers cannot change the library.
        return Collections.unmodifiableSet(allScripts);
    }
    
    /**
     * Scans for files matching the name
     */
    public void scan() {
        // Runs only once. list and foundPlugins reuse the result of the first scan.
        if(this.scanned)
            return;
        
        if(this.paths.size()==0) {
            this.scanned=true;
            return;
        }
        
        // do scan for single/multiple directories
        for(URI uri : this.paths) {
            if(uri.getScheme().equals("file")) {
                File path = new File(uri);
                // this; internal consistency checks
                checkDirConsistency(path);
                scan(path);
            }
            else {
                assert(uri.getScheme().equals("jar"));
                scan(uri);
            }
        }
        
        this.scanned = true;
    }
    
    private void scan(File path) {
        assert(path.isDirectory() && path.canRead());
        
        File[] files = path.listFiles(jsFileFilter);
        for(File file : files) {
            URI uri = file.toURI();
            try {
                // The sandbox is created first, so a file failing the type or API check is
                // skipped. fetchPluginProperties then reads the file a second time.
                Sandbox sb = this.environment.createSandbox(uri);
          
                PluginProperties pps = PluginEnvironment.fetchPluginProperties(uri);
                
                if(null != pps) {
                    // Scripts without a declared name are indexed by their file name.
                    if(pps.name == null)
                        pps.name = file.getName();
                    
                    this.library.add(file.getName(), pps, sb);
                }
                
            }catch (PluginException e) {
                // ignored -- couldn't get in, so ignored.
            }
        }
    }

    private void scan(URI entry) {
        assert(entry.getScheme().equals("jar"));
        // find base file name
        try {

            // The connection is used only to list the whole jar. Entries are then filtered by the
            // base path.
            JarURLConnection juc = ((JarURLConnection)entry.toURL().openConnection());
            assert(null != juc.getEntryName());
            Enumeration<JarEntry> enumeration = juc.getJarFile().entries();

            // Splits "file:/a.jar!/dir/" into the jar location "file:/a.jar" and the in-jar path
            // "/dir/".
            String[] pieces = entry.getSchemeSpecificPart().split("!");
            assert(pieces.length==2);

            String baseFile = pieces[0], basePath = pieces[1];

            while(enumeration.hasMoreElements()) {
                JarEntry je = enumeration.nextElement();

                // Jar entry names have no leading slash. One is added so they compare with
                // basePath.
                String path = "/"+je.getName();
                // search for base path
                if(path.startsWith(basePath) && !je.isDirectory()) {
                    // Takes every non-directory entry under the path, including nested and non-.js
                    // files, unlike the file scan.
                    try {
                        // The multi-argument constructor quotes what the decoded parts hold,
                        // such as spaces.
                        URI subEntry = new URI("jar", baseFile +"!"+ path, null);

                        Sandbox sb = this.environment.createSandbox(subEntry);
                        PluginProperties pps = PluginEnvironment.fetchPluginProperties(subEntry);
                        if(null == pps)
                            continue;

                        // Only the last path segment is kept, so entries in different subfolders
                        // can shadow each other in byFilename.
                        String filename = new File(je.getName()).getName();
                        if(pps.name == null)
                            pps.name = filename;

                        this.library.add(filename, pps, sb);

                    } catch (PluginException pe) {
                        // ignored, failed loading.

                    } catch (URISyntaxException e) { // this should never be thrown
                        assert(false);
                        throw new IllegalStateException("Unexpected malformed jar URI, implementation error (?)");
                    }
                }
            }

        } catch(IOException ioe) {
            // A jar read failure aborts the whole scan, whereas a failure in a single plugin only
            // skips that entry.
            throw new IllegalStateException("Error reading jar file");
        }
    }

    private static void checkDirConsistency(File path) throws IllegalStateException {
        if(!path.exists() || !path.isDirectory() || !path.canRead())
            throw new IllegalStateException("Permissions of " + path + " modified while running");
    }
    
    /**
     * Scans on first use. getFirst and getAll instead throw if no scan has run.
     */
    public Collection<Sandbox> list() {
        this.scan();
        return Collections.unmodifiableCollection(this.library.unique);
    }
    
    public int foundPlugins() {
        this.scan();
        return this.library.unique.size();
    }
    
    
    /**
     * This class simply remembers the plugins
     * we find, multi-indexed
     */
    private static class Library {
        /**
         * Every add stores the same sandbox object in each index, so the indexes can be
         * intersected.
         */
        private final HashMap<String,List<Sandbox>> byType;
        private final HashMap<String,Sandbox>
                        byFilename, byName;

        private final HashSet<Sandbox> unique;
        
        private Library() {
            byType = new HashMap<String, List<Sandbox>>();
            byName = new HashMap<String, Sandbox>();
            byFilename = new HashMap<String, Sandbox>();
            unique = new HashSet<Sandbox>();
        }
        
        void add(String fileName, PluginProperties pps, Sandbox sandbox)  {
            // A repeated name or file name replaces the earlier entry here, while byType and
            // unique keep every sandbox.
            byName.put(pps.name, sandbox);
            byFilename.put(fileName, sandbox);
            
            if(byType.get(pps.type) == null) {
                byType.put(pps.type, new LinkedList<Sandbox>());
            }
            
            byType.get(pps.type).add(sandbox);
            unique.add(sandbox);
        }
        
        void drop() {
            byType.clear();
            byFilename.clear();
            byName.clear();
            unique.clear();
        }
    }
}
