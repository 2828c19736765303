package org.ow2.util.maven.plugin.deployment.core;

import java.io.File;
import java.util.LinkedList;
import java.util.List;

import org.apache.maven.plugin.MojoExecutionException;
import org.ow2.util.maven.plugin.deployment.api.IDeploymentUnboundMojo;
import org.ow2.util.maven.plugin.deployment.api.IPluginServer;
import org.ow2.util.maven.plugin.deployment.maven.MavenLog;
import org.ow2.util.maven.plugin.deployment.utils.ConsoleScanner;
import org.ow2.util.maven.plugin.deployment.utils.RepeatedTask;
import org.ow2.util.maven.plugin.deployment.utils.Scanner;

/**
 * Automatically redeploy unbound artifact files to a server until a server has been stopped.
 */
public class UnboundDeploymentCore extends AbstractDeploymentCore
    implements DeployableManager.ProcessAction
{
    /**
     * Constructor
     * @param mojo the maven plugin for the management of the deployment.
     * @throws MojoExecutionException 
     */
    public UnboundDeploymentCore(IDeploymentUnboundMojo mojo) throws MojoExecutionException
    {
        super(mojo);
    }

    /** {@link Scanner} object to observe the changes on the deployable elements. */
    private Scanner scanner = null;

    /** Paths of the files to deploy after the current scan. */
    private final List<String> deploymentList = new LinkedList<String>();
    
    private static final int LOCAL_WAIT_TIME  = 100;
    private static final int REMOTE_WAIT_TIME = 5000;
    
    protected void waitServerStopped()
    {
        // With a local server, stopping is noticed within 100 ms. With a remote server it can take
        // up to 5000 ms.
        int wait = LOCAL_WAIT_TIME;
        
        // When a local server has been activated,
        // maven should wait until the server has been stopped.
        IPluginServer server = getServer();

        // Adapt the wait time when a remote instance is used.
        boolean isRemote = server.isRemoteInstance();
        if ( isRemote ) {
            wait = REMOTE_WAIT_TIME;
        }
        
        try {
            // An interrupted sleep is logged and polling continues. Only the server stopping or an
            // exception from the server ends the loop.
            while(!server.isStopped()) {
                try {
                    Thread.sleep(wait);
                } catch (InterruptedException e) {
                    MavenLog.getLog().debug("Sleep interrupted.");
                }
            }
        } catch(Exception e) {
            // An exception while polling ends the wait. For a remote instance it is taken to mean
            // the server has stopped.
            if ( isRemote ) {
                MavenLog.getLog().info("The remote server has been stopped.");
            }
        }
    }
    
    protected void addScannedFile(String path, File file)
    {
        if ( file.isDirectory() ) { // launch directory scan
            // The directory is watched with the configured extension filter instead of as one
            // file.
            scanner.addScanDirectory(path, scannerListener, true, false, getConfiguration().getExtensionFilter());
        } else {
            scanner.addScanFile(path, scannerListener);
        }
        MavenLog.getLog().debug("File added to the scanner : " + path);
    }

    public void process(String mainPath, File mainFile, String secondaryPath, File secondaryFile)
    {
        addScannedFile(mainPath, mainFile);
        // The secondary file is watched only when it exists and the main file does not.
        if ( secondaryFile!=null && secondaryFile.exists() && !mainFile.exists() ) {              
            addScannedFile(secondaryPath, secondaryFile);
        }
    }

    @Override
    protected void manageDeployment() throws MojoExecutionException
    {
        IDeploymentUnboundMojo depMojo = getMojo(IDeploymentUnboundMojo.class);
        
        DeployableManager manager = getDeployableManager();
        
        // retrieve the list of projects.
        // => Distinct selection between EAR and WAR
        //    Selection is done with the dependencies.
        //    This selection enables to deploy EAR instead the WAR included in it.
        manager.addResources(depMojo.getReactorProjects());
        
        // Actions for the automatic mode
        long scanInterval = depMojo.getScanInterval();
        // The scanner is fully configured before processAction registers files, so every
        // registration uses scannerListener.
        scanner = new Scanner();
        scanner.setListenersInheritanceMode(0);
        scanner.setInterval(scanInterval);
        // Reporting files at startup makes the first scan queue every registered file, which
        // performs the initial deployment.
        scanner.setReportFilesOnStartup(true);
        scanner.setActionAfterScan(processResult);
        
        manager.processAction(this);
        
        // Automatic mode
        if ( depMojo.isAutoDeploymentEnabled() ) {
            MavenLog.getLog().info(
                    "Automatic deployment is enabled with a scan delay of "+scanInterval+" ms.");
            scanner.start();
        }
        // Manual mode
        else {
            // In manual mode the first scan runs at once. Later scans run only when the console
            // action fires.
            scanner.launchNow();
            MavenLog.getLog().info(
                    "Automatic deployement is disabled. Press [ENTER] for redeploy archives.");
            ConsoleScanner consoleScanner = new ConsoleScanner(launchScan);
            consoleScanner.start();
        }
        
        // Blocks the build until the server stops, while deployments continue from scans.
        waitServerStopped();
    }

    private final Scanner.Listener scannerListener = new Scanner.Listener() {

        public void reportAction(String canonicalPath, int typeAction) {
            
            switch ( typeAction ) {
                // A removed file is not queued for deployment.
                case Scanner.REMOVED :
                    break;
                default :
                    deploymentList.add(canonicalPath);
                    break;
            }
        }
    };

    // called each time a scan is done.
    private RepeatedTask.EventAction processResult = new RepeatedTask.EventAction() {
        public void process() {
            DeployableManager depManager = getDeployableManager();
            // Filtering first means that when both files of a pair changed, only the main one is
            // deployed.
            depManager.filterDeployableList(deploymentList);
            IPluginServer server = getServer();
            
            for ( String path : deploymentList ) {                
                MavenLog.getLog().info("Deploying file : " + path);
                server.deployArchive(path);
            }
            // The queue is cleared after every scan, so a path is deployed again only when a later
            // scan reports it.
            deploymentList.clear();
        }
    };

    /**
     * Launch the scanner to detect any change in the deployed elements.
     */
    private final ConsoleScanner.Action launchScan = new ConsoleScanner.Action() {
        /**
         * {@inheritDoc}
         */
        public void execute() {
            scanner.launchNow();
            // Queried after the manual scan has run, so it reflects that scan.
            if ( ! scanner.hasChanged() ) {
                MavenLog.getLog().info("Deployment : No changes detected.");
            }
        }
    };
}
