/*
 * Builds the first-run configuration wizard and decides which directory serves as the workspace.
 * showGlobaleConfigDialog collects the workspace, an optional e-mail and proxy settings and
 * records them in Preferences, or exits the application on cancel. showEmailConfiguration and
 * showWorkspaceWizard run that dialog first while "epos.configured" is unset. figureWorksapceDir
 * picks an explicit starter directory first, then the stored preference, else a temporary
 * directory, falling back to the starter default.
 */
package epos;

import epos.ui.wizard.EposWizardComponenetFactory;
import epos.ui.wizard.WizardDialog;
import epos.ui.wizard.panels.EMailPanel;
import epos.ui.wizard.panels.ProxySelectionPanel;
import epos.ui.wizard.wizards.WorkspaceWizard;
import epos.util.FileUtils;

import java.awt.Component;
import java.awt.GraphicsEnvironment;
import java.io.File;
import java.io.IOException;

import org.apache.log4j.Logger;

public class EposConfiguration {

	public static void showGlobaleConfigDialog(EposStarter starter) {
		// Without a display nothing is shown and "epos.configured" stays unset, so later callers
		// run this check again.
		if (starter.shellmode || GraphicsEnvironment.isHeadless()) {
			return;
		}
		Component parent = null;
		if (starter.getScreenerWindow() != null && starter.getScreenerWindow().isVisible()) {
			parent = starter.getScreenerWindow().getContentPane();
		}
		String workspaceDir = figureWorksapceDir(starter, Logger.getRootLogger());
		WizardDialog d = new WizardDialog(new EposWizardComponenetFactory());
		WorkspaceWizard workspaceWizard = new WorkspaceWizard(new File(workspaceDir), d);
		d.add(workspaceWizard);
		if (starter.enableNcbiService) d.add(new EMailPanel());
		d.add(new ProxySelectionPanel());
		// Only a FINISHED result stores preferences; any other result exits the application.
		if (d.show("Configure " + starter.name) == WizardDialog.FINISHED) {
			Preferences.put(Epos.PREF_WORKSPACELOCATION, workspaceWizard.apply().getAbsolutePath());
			Preferences.put("epos.configured", true);
		} else {
			Epos.getEpos().exit();
		}
	}

	public static void showEmailConfiguration(EposStarter starter) {
		if (!Preferences.get("epos.configured", false)) {
			showGlobaleConfigDialog(starter);	
		}
		String userEmail = Preferences.get("user.email", null);
		// A null, empty or whitespace-only address opens an e-mail-only dialog, whose result is
		// not checked.
		if (userEmail == null || userEmail.trim().length() == 0) {
			WizardDialog d = new WizardDialog(new EposWizardComponenetFactory());
			d.add(new EMailPanel());
			d.show("Configure EMail");
		}
	}

	public static String figureWorksapceDir(EposStarter starter, Logger log) {
		String workspaceDir = null;
		// Shell mode alone also forces a temporary workspace, even when tempWorkspace is false.
		boolean forceWSTmp = starter.shellmode || starter.tempWorkspace;
		// An explicit directory wins even in shell or temporary mode; a missing one is created,
		// and a failure there is only logged.
		if (starter.workspaceDirectory != null) {
			workspaceDir =  starter.workspaceDirectory;
			File wsDir = new File(workspaceDir);
			if (!wsDir.exists()) {
				if (!wsDir.mkdirs()) {
					log.warn("Unable to create Workspace directory in " + wsDir);
				}
			}
		} else if (!starter.tempWorkspace && !forceWSTmp) {
			try {
				// An exception while reading the preference is swallowed, leaving null so the
				// starter default applies below.
				workspaceDir = Preferences.get(Epos.PREF_WORKSPACELOCATION, null);
			} catch (Exception e) {

			} 
		} else {
			File dir = null;
			try {
				dir = FileUtils.createTempDir("tmp-workspace", Epos.getEpos().getLocalStorageDir());
			} catch (IOException e) {
				log.error("Unable to create temporary workspace directory in " + dir);
			}
			workspaceDir = dir.getAbsolutePath();
			log.warn("Using temporary workspace : " + workspaceDir);
			// The temporary directory is registered for deletion when the application shuts down.
			Epos.getEpos().deleteFileOnShutdown(dir);
		}
		if (workspaceDir == null) {
			workspaceDir = starter.defaultWorkspaceLocation.getAbsolutePath();
		}
		return workspaceDir;
	}

	public static String showWorkspaceWizard(EposStarter starter, File f) {
		// On first configuration the dialog decides the directory and the passed file is not used.
		if (!Preferences.get("epos.configured", false)) {
			showGlobaleConfigDialog(starter);
			return figureWorksapceDir(starter, Logger.getRootLogger());
		}
		Component parent = null;
		if (starter.getScreenerWindow() != null && starter.getScreenerWindow().isVisible()) {
			parent = starter.getScreenerWindow().getContentPane();
		}
		WorkspaceWizard workspaceWizard = new WorkspaceWizard(f);
		// The wizard returns null on cancel, which is logged as fatal and exits the application.
		f = workspaceWizard.show(parent);
		String workspaceDir = f != null? f.getAbsolutePath(): null;
		if (workspaceDir == null) {
			Logger.getRootLogger().fatal("Could not load workspace, quiting...");
			Epos.getInstance().exit();
		}
		return workspaceDir;
	}
}
