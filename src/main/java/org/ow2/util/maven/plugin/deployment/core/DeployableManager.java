package org.ow2.util.maven.plugin.deployment.core;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.maven.artifact.repository.ArtifactRepository;
import org.apache.maven.model.Dependency;
import org.apache.maven.plugin.MojoExecutionException;
import org.apache.maven.project.MavenProject;
import org.ow2.util.maven.plugin.deployment.mapping.Artifact;
import org.ow2.util.maven.plugin.deployment.mapping.Deployables;
import org.ow2.util.maven.plugin.deployment.maven.MavenArtifactResolver;
import org.ow2.util.maven.plugin.deployment.maven.MavenLog;
import org.ow2.util.maven.plugin.deployment.utils.Couple;
import org.ow2.util.maven.plugin.deployment.utils.Scanner;
import org.ow2.util.maven.plugin.deployment.utils.UrlUtils;

/**
 * Manage a list of file resources to be deployed.
 */
public class DeployableManager {

    /**
     * Keys are canonical paths. A deployable with a secondary file is stored under both of its
     * paths, so one ProjectDeployable can appear as the value of two entries.
     */
    private Map<String, ProjectDeployable> deployables = new HashMap<String, DeployableManager.ProjectDeployable>();
    private ArtifactRepository localRepository;

    private Configuration config;

    private MavenArtifactResolver resolver;

    /**
     * Set by the first non-empty call to addResources(List). EAR selection needs every reactor
     * project at once, so a second call is rejected.
     */
    private boolean addProjectsDone = false;

    /**
     * Constructor
     */
    public DeployableManager(MavenArtifactResolver resolver, Configuration config,
            ArtifactRepository localRepository) {
        this.config = config;
        this.localRepository = localRepository;
        this.resolver = resolver;
    }
    
    /**
     * Private function.
     * Add a resource in the list of deployables.
     * @param prjDep the {@link ProjectDeployable} to process.
     * @return {@code true} if a resource has been added and {@code false} otherwise.
     */
    private boolean addDeployable(ProjectDeployable prjDep) {
        
        // Skip only a single-file deployable whose path is already a key. A deployable with a
        // secondary file is always put again and replaces earlier entries under both of its paths.
        if ( ! (deployables.containsKey(prjDep.mainElmt.first()) && prjDep.scndElmt==null) ) {

            // the file must match with the allowed extensions
            File file = prjDep.mainElmt.second();
            // The extension check applies to the main file only. The secondary file is stored
            // under its own path without being checked.
            if ( config.extensionAllowed(file) ) {
                deployables.put(prjDep.mainElmt.first(), prjDep);
                if ( prjDep.scndElmt != null ) {
                    deployables.put(prjDep.scndElmt.first(), prjDep);
                }
                return true;
            }
            
            // file not added
            StringBuffer buff = new StringBuffer();
            for ( String extension : config.getListExtensionAllowed() ) {
                buff.append('[' + extension + "] ");
            }
            MavenLog.getLog().debug("Can not deploy the file : " + file.getName());
            MavenLog.getLog().debug("Extension of this file is not supported.");
            MavenLog.getLog().debug("Deployed extensions are : " + buff.toString());
        }
        
        // Reached when the main path is already known and there is no secondary file, or when the
        // extension is refused.
        return false;
    }

    /**
     * Add a file entry into the resources.
     * @param file the file to process.
     * @return {@code true} iff the entry has been added in the list.
     *         {@code false} otherwise.
     */
    private boolean addFileResource(File file) {

        try {
            // An IOException means the canonical path could not be computed. It is logged and
            // reported as false, not thrown.
            ProjectDeployable prjDep = new ProjectDeployable(file);
            return addDeployable(prjDep);
        } catch (IOException e) {
            MavenLog.getLog().error(file.getName()+" can not be deployed.");
        }

        return false;
    }

    /**
     * Add the directory entries into the resources. Only the files
     * which match with the extensions will be stored. 
     * @param path the path of the directory to explore.
     * @return {@code true} iff every matching files have been added.
     *          {@code false} otherwise.
     */
    private boolean addDirectoryResources(String path) {

        // Starts true, so an empty or unreadable directory counts as success. Any single refused
        // file makes the result false.
        boolean result = true;
        
        // explore the directory resources and add every file under it
        List<File> fileList = Scanner.listFiles(path, true, config.getExtensionFilter());
        if ( fileList != null ) {
            for ( File file : fileList) {
                result &= addFileResource(file);
            }            
        }
        
        return result;
    }

    /**
     * Add a {@link File} entry to the deployable resources.
     * Note that this method can be called many times upon the same parameters as
     * checks are performed before adding the resource.
     * @param file the resource to be added.
     * @return {@code true} iff at least one resource has been
     *         successfully added. {@code false} otherwise.
     */
    public boolean addResource(File file) {

        // A null file adds nothing and returns false.
        if ( file != null ) {
            // add in its list the file and (optionally) the attached poms.
            // directories should be added as a single file if exploration is disabled.
            if ( config.directoriesExplored() && file.isDirectory() ) {
                // Exploration adds each matching file. Otherwise the directory itself becomes one
                // entry, keyed by its canonical path.
                return addDirectoryResources(file.getAbsolutePath());
            } else { // Add the file entry to the deployables list
                return addFileResource(file);
            }
        }

        return false;
    }

    /**
     * Add an {@link Artifact} entry to the deployable resources.
     * Note that this method can be called many times upon the same parameters as
     * checks are performed before adding the resource.
     * @param artifact the resource to be added.
     * @return {@code true} iff at least one resource has been
     *         successfully added. {@code false} otherwise.
     * @throws MojoExecutionException 
     */
    public boolean addResource(Artifact artifact) throws MojoExecutionException {

        if ( artifact != null ) {
            String type = artifact.getType();
            
            // the packaging must be allowed
            if ( type == null || config.isAllowedPackaging(type) ) {
                // A null type is let through, so artifacts without a declared type are not
                // filtered by packaging.
                try {
                    ProjectDeployable prjDep = new ProjectDeployable(artifact);
                    return addDeployable(prjDep);
                } catch (IOException e) {
                    MavenLog.getLog().error(artifact.getArtifactId()+" can not be deployed.");
                }
            } else {
                MavenLog.getLog().error("Artifact type ["+type+"] is not supported.");
            }
        }

        return false;
    }

    /**
     * Add a Maven project entry to the deployable resources.
     * Note that this method can be called many times upon the same parameters as
     * checks are performed before adding the resource.
     * @param project the resource to be added.
     * @return {@code true} iff at least one resource has been
     *         successfully added. {@code false} otherwise.
     * @throws MojoExecutionException 
     */
    public boolean addResource(MavenProject project) throws MojoExecutionException {
        // The artifact is derived from the project's own coordinates.
        return addResource(project, Artifact.create(project));
    }

    /**
     * Add a Maven project entry to the deployable resources.
     * Note that this method can be called many times upon the same parameters as
     * checks are performed before adding the resource.
     * @param project the resource to be added.
     * @param artifactProj the artifact associated to the project.
     * @return {@code true} iff at least one resource has been
     *         successfully added. {@code false} otherwise.
     * @throws MojoExecutionException 
     */
    private boolean addResource(MavenProject project,
            Artifact artifactProj) throws MojoExecutionException {

        if ( project!=null ) {

            String type = project.getPackaging();
            
            // packaging must be correct
            if ( ! config.isAllowedPackaging(type) ) {
                MavenLog.getLog().debug("Project packaging ["+type+"] is not supported:");
                MavenLog.getLog().debug("     "+project.getArtifact().toString());
            } else {
                // create the new resource. Do not attach to previous file here.
                ProjectDeployable prjDep = newProjectDeployable(project, artifactProj);
                // A null deployable means resolution failed. The error has already been logged, so
                // false is returned quietly.
                if ( prjDep != null ) {
                    return addDeployable(prjDep);
                }
            }
        }

        return false;
    }

    /**
     * Turns an IOException into a logged error and a null result. A MojoExecutionException from
     * resolution still propagates.
     */
    private ProjectDeployable newProjectDeployable(MavenProject project,
            Artifact artifactProj) throws MojoExecutionException {

        try {
            return new ProjectDeployable(project, artifactProj);

        } catch (IOException e) {
            MavenLog.getLog().error(project.getGroupId()+":"+project.getArtifactId()+" can not be deployed.");
        }
        return null;
    }

    /**
     * Check if a project is a dependency of another one.
     * @param project  project to test if it is a dependency of something.
     * @param dependencies the list of dependencies.
     * @return {@code true} iff the project match with a dependency.
     *         {@code false} otherwise.
     */
    private boolean isDependency(MavenProject project, List<Dependency> dependencies) {
        // A match needs artifactId, groupId and version to be equal. A dependency with a null
        // field never matches, and type and classifier are not compared.
        String idSrc = project.getArtifactId();
        String groupSrc = project.getGroupId();
        String versionSrc = project.getVersion();
        for ( Dependency dep : dependencies ) {
            if (     idSrc.equals(dep.getArtifactId()) &&
                    groupSrc.equals(dep.getGroupId()) &&
                    versionSrc.equals(dep.getVersion())  ) {
                return true;
            }
        }
        return false;
    }

    /**
     * Check if the project depends from EARs already selected.
     * @param earList the EARs already selected.
     * @param prjDep the project to check.
     * @return {@code true} iff the project depends from a selected EAR.
     *         {@code false} otherwise.
     */
    private boolean hasCompulsoriesEAR(Map<String, ProjectDeployable> earList, ProjectDeployable prjDep)
    {
        // True as soon as any EAR that lists this project has been selected.
        for ( ProjectDeployable prjEAR : prjDep.parents ) {
            if ( earList.containsKey(prjEAR.mainElmt.first()) ) {
                return true;
            }
        }
        return false;
    }

    /**
     * Add the EAR parents of the project to the compulsory list.
     * @param earList the EARs already selected.
     * @param prjDep the project whose EAR parents are added.
     */
    private void addCompulsoriesEAR(Map<String, ProjectDeployable> earList, ProjectDeployable prjDep)
    {
        // Selects every EAR that lists the project, not just one of them.
        for ( ProjectDeployable prjEAR : prjDep.parents ) {
            earList.put(prjEAR.mainElmt.first(), prjEAR);
        }
    }

    /**
     * Select the EAR parents of both projects when one project is a dependency of the other.
     * @param earList the EARs already selected.
     * @param prjA1 project.
     * @param prjDepA1 associated projectDeployable.
     * @param prjOther the other project.
     * @param prjDepOther the other associated projectDeployable.
     */
    private void findCompulsoriesEAR(Map<String, ProjectDeployable> earList,
            MavenProject prjA1, ProjectDeployable prjDepA1,
            MavenProject prjOther, ProjectDeployable prjDepOther)
    {
        // The dependency may point either way. When it does, the EARs of both projects are
        // selected, so two related modules are deployed through their EARs together.
        if ( isDependency(prjA1, prjOther.getDependencies()) ||
             isDependency(prjOther,prjA1.getDependencies())     ) {
            addCompulsoriesEAR(earList, prjDepA1);
            addCompulsoriesEAR(earList, prjDepOther);
        }
    }

    /**
     * Add a list of Maven project entry to the deployable resources.
     * This method can be called only once.
     * @param listProject the resources to be added.
     * @throws MojoExecutionException 
     */
    public void addResources(List<MavenProject> listProject) throws MojoExecutionException
    {
        // A null or empty list returns before the flag is set, so a later non-empty call is still
        // accepted.
        if ( listProject==null || listProject.isEmpty() ) {
            return;
        }
        
        // function must be called once only
        if ( addProjectsDone ) {
            throw new MojoExecutionException(
                    "Function addResources(List<MavenProject>) can be called only once.\n" +
            		"Collect all your projects before execute this function");
        }
        addProjectsDone = true;
        
        ArrayList<MavenProject> otherProjects = new ArrayList<MavenProject>();
        
        // Mode ONLY EAR archives are selected.
        // => WAR must be included to EAR (dependencies)
        if ( config.exploreEAR() ) {
            
            // Maps each dependency key (Artifact.toString()) to the artifact and to every EAR that
            // lists it. One WAR shared by two EARs gets a list of two.
            Map<String, Couple<Artifact, List<ProjectDeployable>>> dependencies =
                new HashMap<String, Couple<Artifact, List<ProjectDeployable>>>();
            
            // Analyse all projects to add only EAR + WAR included
            for ( MavenProject prj : listProject ) {
                
                // Test if the project is selected for deployment
                String packaging = prj.getPackaging();
                
                // WAR project => store and proceed later (without redundance)
                if ( config.isAllowedPackagingAndNotEAR(packaging) ) {
                    otherProjects.add(prj);
                }
                // EAR project => store its WAR dependencies
                else if ( config.isAllowedPackagingAndEAR(packaging) ) {
                    
                    // Built up front so every WAR listed by this EAR can point back to it through
                    // its parents list.
                    ProjectDeployable prjDepEAR = newProjectDeployable(prj, Artifact.create(prj));
                    List<Dependency> dependencyList = prj.getDependencies();
                    
                    // Search all dependencies of the EAR
                    for ( Dependency dep : dependencyList ) {
                        if ( config.isAllowedPackaging(dep.getType()) ) {
                            Artifact artifact = Artifact.create(dep);
                            String artifactKey = artifact.toString();
                            Couple<Artifact, List<ProjectDeployable>> dependency = dependencies.get(artifactKey);
                            List<ProjectDeployable> listPrjDepEAR;
                            
                            // Associated list not yet defined
                            if ( dependency == null ) {
                                // create the associated list
                                listPrjDepEAR = new LinkedList<ProjectDeployable>();
                                dependency = new Couple<Artifact, List<ProjectDeployable>>(artifact, listPrjDepEAR);
                                dependencies.put(artifactKey, dependency);
                            } else {
                                listPrjDepEAR = dependency.second();
                            }
                            // An EAR that can not be deployed is no parent.
                            if ( prjDepEAR != null ) {
                                listPrjDepEAR.add(prjDepEAR);
                            }
                        }
                    }
                }
            }
            
            // Process the stored WAR projects => add only WAR projects not EAR dependencies.
            Iterator<MavenProject> it = otherProjects.iterator();
            // List of WAR which are EAR dependencies.
            ArrayList<ProjectDeployable> listPrjDepOther = new ArrayList<ProjectDeployable>();
            
            while ( it.hasNext() ) {
                MavenProject project = it.next();
                Artifact artifact = Artifact.create(project);
                // remove() leaves in the map only dependencies that have no matching reactor
                // project. Those are added as repository artifacts below.
                Couple<Artifact, List<ProjectDeployable>> dependency = dependencies.remove(artifact.toString());
                
                // WAR not processed => new Deployable
                if ( dependency == null ) {
                    // it.remove() keeps otherProjects in step with listPrjDepOther. Afterwards,
                    // index i in both lists refers to the same project, which the pairing loop
                    // depends on.
                    addResource(project,artifact);
                    // remove the element from otherProjects
                    it.remove();
                } else {
                    // A WAR listed by an EAR is not added yet. Whether it is deployed alone or
                    // through an EAR is decided below.
                    ProjectDeployable prjDepOther = newProjectDeployable(project, artifact);
                    // A WAR that can not be deployed is dropped from both lists.
                    if ( prjDepOther == null ) {
                        it.remove();
                    } else {
                        prjDepOther.parents = dependency.second();
                        listPrjDepOther.add(prjDepOther);
                    }
                }
            }

            // Add every remaining dependency artifact
            for ( Couple<Artifact, List<ProjectDeployable>> dep : dependencies.values() ) {
                // Resolved through the resolver from the artifact coordinates, because no reactor
                // project produces them.
                addResource(dep.first());
            }

            // Example: WAR A is listed by EAR E1, WAR B by EAR E2, and B depends on A. Then E1 and
            // E2 are selected and neither A nor B is deployed alone. If A and B are unrelated, no
            // EAR is selected and A and B are deployed alone.
            int length = listPrjDepOther.size();
            Map<String, ProjectDeployable> addedEAR = new HashMap<String, DeployableManager.ProjectDeployable>();

            // Each pair is compared only once, the later index against the earlier one. A project
            // whose EAR was already selected just pulls in all its other EARs.
            for ( int i=0 ; i<length ; i++ ) {
                ProjectDeployable prjDepOther = listPrjDepOther.get(i);
                // Already processed
                if ( hasCompulsoriesEAR(addedEAR, prjDepOther) ) {
                    addCompulsoriesEAR(addedEAR, prjDepOther);
                } else { // search compulsory dependencies
                    for ( int j=i+1 ; j<length ; j++ ) {
                        findCompulsoriesEAR(addedEAR,
                                otherProjects.get(i), prjDepOther,
                                otherProjects.get(j), listPrjDepOther.get(j));
                    }
                }
            }

            // Add every EAR selected or referenced
            for ( ProjectDeployable earProj : addedEAR.values() ) {
                // Only EARs selected in the pairing step are deployed. An EAR whose WARs are all
                // unrelated is never added here.
                addDeployable(earProj);
            }
            // Add every other project WAR or JAR
            for ( ProjectDeployable otherProj : listPrjDepOther ) {
                // A WAR reaches the server through its EAR whenever any of its EARs was selected.
                if ( !hasCompulsoriesEAR(addedEAR, otherProj) ) {
                    addDeployable(otherProj);
                }
            }
            
            
        }
        // Default mode => add EAR projects and the other projects which are not EAR dependencies
        else {
            
            // Default mode: every allowed EAR is deployed, and any reactor project listed by an
            // EAR is deployed only through that EAR.
            Map<String,Artifact> dependencies = new HashMap<String, Artifact>();
            
            // Analyse all projects
            for ( MavenProject prj : listProject ) {
                
                // Test if the project is selected for deployment
                String packaging = prj.getPackaging();
                
                // Non EAR project => store and proceed later
                if ( config.isAllowedPackagingAndNotEAR(packaging) ) {
                    otherProjects.add(prj);
                }
                // EAR project => store its dependencies
                else if ( config.isAllowedPackagingAndEAR(packaging) ) {
                    addResource(prj, Artifact.create(prj));
                    List<Dependency> dependencyList = prj.getDependencies();
                    
                    // Search all dependencies of the EAR
                    for ( Dependency dep : dependencyList ) {
                        if ( config.isAllowedPackaging(dep.getType()) ) {
                            Artifact dependency = Artifact.create(dep);
                            dependencies.put(dependency.toString(), dependency);
                        }
                    }
                }
            }
            
            // Add every other project which is not a dependency in the list
            for ( MavenProject prj : otherProjects ) {
                Artifact artifact = Artifact.create(prj);
                // Matching uses Artifact.toString() on both sides, so the project and the
                // dependency must produce the same key.
                if ( !dependencies.containsKey(artifact.toString()) ) {
                    addResource(prj, artifact);
                }
            }
        }

    }

    /**
     * Add file, directory, url or artifact entries to the deployable resources.
     * If the entry is a directory, then every entries which match with the extension will be added.
     * Note that this method can be called many times upon the same parameters as
     * checks are performed before adding the resource.
     * @param dep the resources to be added.
     * @return {@code true} iff the resources have been
     *         successfully added. {@code false} otherwise.
     * @throws MojoExecutionException 
     */
    public boolean addResources(Deployables dep) throws MojoExecutionException
    {
        if ( dep != null ) {
            // Order is URLs, artifacts, files, then directories. A configuration exception thrown
            // partway leaves the entries already added in place.
            boolean result = true;
            
            // Add URL resources first
            if ( dep.getUrls().size() > 0 ) {
                
                // A failed download is logged and skipped. It does not change the result.
                for ( String url : dep.getUrls() ) {
                    // create the temp file which will receive the downloads.
                    File file = createTempFileFromURL(url);
                    if ( file == null ) {
                        MavenLog.getLog().error(url + " can not be downloaded.");
                        continue;
                    }
                    
                    try {
                        MavenLog.getLog().info("Downloading file : "+url);
                        UrlUtils.downloadFile(url, file);
                        result &= addResource(file);
                    } catch (IOException e) {
                        MavenLog.getLog().error(url + " can not be downloaded.");
                    }
                }
            }
            
            // Add maven artifact resources
            for ( Artifact artifact : dep.getArtifacts() ) {
                result &= addResource(artifact);
            }
    
            // List files
            for ( String path : dep.getFiles() ) {
                File file = new File(path);
    
                // Report exception if "file" is directory instead of file
                if ( file.isDirectory() ) {
                    // A directory listed as a file is a configuration error, not a refused entry.
                    throw new MojoExecutionException(
                            "Bad POM configuration : \""+file.getName()+"\" is not a file but a directory.");
                }
                
                result &= addFileResource(file);
            }
    
            // List directories
            if ( config.directoriesExplored() ) {
                for ( String path : dep.getDirectories() ) {
                    File file = new File(path);
                    if ( file.isDirectory() ) {
                        // The result of the exploration is not folded into the result. A path that
                        // does not exist is skipped without error.
                        addDirectoryResources(path);
                    } else if ( file.exists() ) {
                        // Report exception if "file" is not a directory.
                        throw new MojoExecutionException(
                                "Bad POM configuration : \""+file.getName()+"\" is not a directory.");
                    }
                }
            } else {
                // If directory exploration is disabled,
                // then every directory should file entries
                for ( String path : dep.getDirectories() ) {
                    File file = new File(path);
                    
                    // Directory does not exist => creation
                    if ( ! file.exists() ) {
                        // A missing directory is created so that it can still be registered as a
                        // single entry.
                        file.mkdirs();
                    }
                    // The entry is a file => report exception
                    else if ( file.isFile() ) {
                        throw new MojoExecutionException(
                                "Bad POM configuration : \""+file.getName()+"\" is not a directory.");
                    }
                    
                    // When exploration is off, each directory becomes one entry keyed by its
                    // canonical path.
                    result &= addFileResource(file);
                }
            }

            return result;
        }

        return false;
    }

    /**
     * Extract the list of pathes of the selected archives.
     * @return the list of pathes of the selected archives.
     */
    public Set<String> listDeployablesPathes()
    {
        // This is the map's live key view. It holds main and secondary paths alike, and it changes
        // when resources are added later.
        return deployables.keySet();
    }
    
    /**
     * Execute an action against all the deployables.
     * @param action the action to process.
     * @return the result of the listing.
     */
    public List processListing(ProcessListing action)
    {
        List list = new LinkedList();
        processListing(action,list);
        return list;
    }
    
    /**
     * Execute an action against all the deployables.
     * @param action the action to process.
     * @param result the result of the listing.
     */
    public void processListing(ProcessListing action, List result)
    {
        Set<Map.Entry<String, ProjectDeployable>> es = deployables.entrySet();
        
        // Process deployables and their children
        for ( Map.Entry<String, ProjectDeployable> entry : es ) {
            ProjectDeployable prj = entry.getValue();
            
            Couple<String,File> main = prj.mainElmt;
            Couple<String,File> secondary = prj.scndElmt;
            
            // A single-file deployable has one entry, so it is processed once.
            if ( secondary == null ) {
                action.process(result, main.first(), main.second(), null, null);
            } else if ( entry.getKey().equals(main.first()) ) {
                action.process(result, main.first(), main.second(), secondary.first(), secondary.second());
            }
        }
    }

    /**
     * Execute an action against all the deployables.
     * While children are processed, the result of the listing will not be stored.
     * @param action the action to process.
     */
    public void processAction(ProcessAction action)
    {
        // Same rule as processListing: each paired deployable reaches the action once, through its
        // main-path entry.
        Set<Map.Entry<String, ProjectDeployable>> es = deployables.entrySet();
        
        // Process deployables and their children
        for ( Map.Entry<String, ProjectDeployable> entry : es ) {
            ProjectDeployable prj = entry.getValue();
            
            Couple<String,File> main = prj.mainElmt;
            Couple<String,File> secondary = prj.scndElmt;
            
            if ( secondary == null ) {
                action.process(main.first(), main.second(), null, null);
            } else if ( entry.getKey().equals(main.first()) ) {
                action.process(main.first(), main.second(), secondary.first(), secondary.second());
            }
        }
    }

    /**
     * Format a list of file pathes which will be designed for deployment.
     * When both elements of a deployable are in the list, only the main element is kept.
     * @param listPathes list of entry pathes to launch for the deployment.
     */
    public void filterDeployableList(List<String> listPathes)
    {
        // Net effect: when a main path is in the list, its secondary path is removed, whatever the
        // order. A secondary path without its main stays in the list.
        Iterator<String> it = listPathes.iterator();
        ProjectDeployable prjDep;
        Set<String> toFilter = new HashSet<String>();
        String path;
        
        // First pass, check if the first archive has a second archive. If true,
        // then the second archive can be removed from the deployment list.
        while ( it.hasNext() ) {
            path = it.next();
            
            // retrieve the project deployable.
            prjDep = deployables.get(path);
            
            if ( prjDep!=null && prjDep.scndElmt!=null ) {
                // The first element must be processed;
                // the other can be filtered.
                if ( path.equals(prjDep.mainElmt.first()) ) {
                    // Only secondary paths seen after this point can be removed in this pass.
                    toFilter.add(prjDep.scndElmt.first());
                    // The second element will certainly be in the list
                    // but it has a lower priority...
                }
                // second (lower priority) element of the project found
                // => check if already processed and delete it.
                else if (path.equals(prjDep.scndElmt.first()) && toFilter.contains(path) ) {
                    // Example: [M, S] loses S here. [S, M] keeps S here and loses it in the second
                    // pass.
                    it.remove();
                }
            }
        }

        // Second pass, second entry of the project could had been added before
        // the first entry. In this case, it is not filtered.
        it = listPathes.iterator();
        // By now toFilter holds every secondary path whose main path appears in the list.
        while ( it.hasNext() ) {
            path = it.next();
            prjDep = deployables.get(path);
            if ( prjDep!=null && prjDep.scndElmt!=null
                    &&
                    path.equals(prjDep.scndElmt.first()) && toFilter.contains(path)  ) {
                it.remove();
            }
        }
    }
    
    /**
     * Create a temporary file from the url.
     * @return a {@link File} entry associated with the {@code url}.
     *         {@code null} iff the file can not be created (unknown url format).
     */
    private File createTempFileFromURL(String url)
    {
        int indExt,indName;
        File temp = null;
        
        if (url!=null) {
            // Extract the extension of the original file
            indExt = url.lastIndexOf(".");
            // Extract the name of the original file
            indName = url.lastIndexOf("/")+1;
            
            // The dot must come after the last slash. A URL whose last segment has no extension
            // gives null.
            if (indName < indExt) {
                String name = url.substring(indName, indExt);
                String ext = url.substring(indExt);
                
                // For a URL ending in "/lib/app.war", name is "app" and ext is ".war".
                // createTempFile needs a prefix of at least three characters, so a shorter name
                // is padded.
                if ( ext.length()>1 && name.length()>0 ) {
                    
                    try {
                        // create the temp file which will receive the downloads.
                        temp = File.createTempFile(name.length() < 3 ? name + "__" : name, ext);
                        // The download lives only for the JVM's lifetime.
                        temp.deleteOnExit();
                        
                    } catch (IOException e) {
                        // the temp file creation failed
                        // => the downloaded file can not be added.
                        return null;
                    }
                }
            }
        }
        
        return temp;
    }

    public interface ProcessListing
    {
        /**
         * Call a specific action to process.
         * @param result the result of the listing.
         * @param mainPath path of the main file.
         * @param mainFile the main file.
         * @param secondaryPath path of the secondary file.
         * @param secondaryFile the secondary file.
         */
        void process(List result, String mainPath, File mainFile, String secondaryPath, File secondaryFile);
    }

    public interface ProcessAction
    {
        /**
         * Call a specific action to process.
         * @param mainPath path of the main file.
         * @param mainFile the main file.
         * @param secondaryPath path of the secondary file.
         * @param secondaryFile the secondary file.
         */
        void process(String mainPath, File mainFile, String secondaryPath, File secondaryFile);
    }

    @Override
    public String toString() {
        
        StringBuffer buff = new StringBuffer();
        
        Set<Map.Entry<String, ProjectDeployable>> elmts = deployables.entrySet();
        
        buff.append("\n\n             ProjectDeployables structure");
        buff.append("\n##########################################################");
        
        for ( Map.Entry<String, ProjectDeployable> elmt : elmts ) {
            // The identity hash shows when two keys share one ProjectDeployable, as a main and
            // secondary pair does.
            buff.append("\nObject : "+Integer.toHexString(elmt.getValue().hashCode()));
            buff.append("\nMapKey : "+elmt.getKey());
            buff.append(elmt.getValue().toString());
            buff.append("\n##########################################################");
        }
        buff.append("\n");
        return buff.toString();
    }

    /**
     * Inner class which represents deployable elements.
     * Every added artifact should be a {@link ProjectDeployable}.
     * This class is used to know observed resources, especially
     * when a project defines two associated artifacts.
     *
     */
    protected class ProjectDeployable
    {
        /**
         * Each pair holds a canonical path and a file. Canonical paths collapse different
         * spellings of the same file into one key.
         */
        private Couple<String,File> mainElmt;
        private Couple<String,File> scndElmt;
        /**
         * Set only for WARs listed by EARs in EAR mode. The list holds the EARs that list this
         * WAR.
         */
        private List<ProjectDeployable> parents = null;
        
        /**
         * Initialize the ProjectDeployable with a file (first element).
         * The second element is unused.
         * @param file entry to add as first element.
         * @throws IOException
         */
        public ProjectDeployable(File file) throws IOException {
            initElmts(file, null);
        }

        public ProjectDeployable(Artifact artifact) throws MojoExecutionException, IOException {
            File file = artifact.resolve(resolver);
            initElmts(file, null);
        }

        /**
         * Create a new instance of ProjectDeployable from a MavenProject.
         * @param project project to manage.
         * @param artifactProj the associated artifact to the project.
         * @throws MojoExecutionException 
         * @throws IOException 
         */
        public ProjectDeployable(MavenProject project, Artifact artifactProj)
                throws MojoExecutionException, IOException
        {
            // retrieve main and the secondary resources
            Couple<File,File> elmts = artifactProj.resolve(project, localRepository);
            initElmts(elmts.first(), elmts.second());
        }

        /**
         * A null main file becomes an IOException, which every caller logs as "can not be
         * deployed". getCanonicalPath can also throw.
         */
        private void initElmts(File f1, File f2) throws IOException
        {
            if ( f1 == null ) {
                mainElmt = null;
                throw new IOException();
            }
                
            mainElmt = new Couple<String, File>(f1.getCanonicalPath(), f1);
            
            if ( f2 == null ) {
                scndElmt = null;
            } else {
                scndElmt = new Couple<String, File>(f2.getCanonicalPath(), f2);
            }            
        }

        @Override
        public String toString() {
            StringBuffer buff = new StringBuffer();
            
            buff.append("\n--------------------------------");
            if ( mainElmt == null ) {
                buff.append("\nElmt 1 : null");
            } else {
                buff.append("\nFile 1 : ");
                if ( mainElmt.second() == null ) {
                    buff.append("null");
                } else {
                    try {
                        buff.append(mainElmt.second().getCanonicalPath());
                    } catch (IOException e) {
                        MavenLog.getLog().error("Error while displaying ProjectDeployable.");
                    }
                }
            }

            if ( scndElmt == null ) {
                buff.append("\nElmt 2 : null");
            } else {
                buff.append("\nFile 2 : ");
                if ( scndElmt.second() == null ) {
                    buff.append("null");
                } else {
                    try {
                        buff.append(scndElmt.second().getCanonicalPath());
                    } catch (IOException e) {
                        MavenLog.getLog().error("Error while displaying ProjectDeployable.");
                    }
                }
            }
            
            buff.append("\n--------------------------------");
            if ( parents == null ) {
                buff.append("\nParents  : null");
            } else {
                buff.append("\nParents  :  "+parents.size());
                for ( ProjectDeployable prjDep : parents )
                {
                    buff.append("\n    ");
                    buff.append(Integer.toHexString(prjDep.hashCode()) + "  -  [ ");
                    if ( prjDep.mainElmt != null ) {
                        if ( prjDep.mainElmt.second() != null ) {
                            buff.append(prjDep.mainElmt.second().getName()+" ]");
                        } else if ( prjDep.mainElmt.first() != null ) {
                            buff.append(prjDep.mainElmt.first()+" ]");
                        } else {
                            buff.append("null ]");
                        }
                    } else {
                        buff.append("null ]");
                    }
                }
            }
            
            return buff.toString();
        }
    }
}
