/*
 * Runs a one-page wizard to configure a remote run of an algorithm and, on finish, submits it as
 * an EposJob for the given remote location.
 */
package epos.ui.applications.jobs;

import epos.algo.Algorithm;
import epos.algo.jobs.EposJob;
import epos.algo.jobs.RemoteLocation;
import epos.algo.jobs.TemplateProvider;
import epos.jobs.JobHandler;
import epos.ui.util.DialogUtils;
import epos.ui.wizard.EposWizardComponenetFactory;
import epos.ui.wizard.WizardDialog;

import java.awt.Dimension;
import java.util.Map;

import org.apache.log4j.Logger;

public class RemoteJobs {
	/**
	 * Returns true only when the wizard finished and submission did not throw. A cancelled wizard
	 * or a failed submission returns false, and a failure is also logged and shown to the user.
	 */
	public static boolean createRunWizard(
			JobHandler jobs,
			RemoteLocation remoteLocation,
			Algorithm algo
	)
	{
		WizardDialog wizard = new WizardDialog(new Dimension(600, 500),
				new EposWizardComponenetFactory());
		RemoteLocationsTemplates cfg = new RemoteLocationsTemplates(remoteLocation, algo);
		wizard.add(cfg);
		int ret = wizard.show("Configure Run");
		if (ret == WizardDialog.FINISHED) {
			String name = cfg.getJobName();
			// Spaces become underscores, e.g. "my run 1" becomes "my_run_1"; a null or blank name
			// is passed on unchanged.
			if (name != null && name.trim().length() > 0)
				name = name.replaceAll(" ", "_");
			try {
				Map<String, String> configuration = null;
				// Only algorithms that implement TemplateProvider supply a configuration map; for
				// all others the job gets null.
				if (algo instanceof TemplateProvider)
					configuration = ((TemplateProvider) algo)
							.getConfiguration();
				EposJob eposJob = new EposJob(algo, name, cfg.getExecutable(),
						cfg.getTemplate(), configuration);
				jobs.submit(eposJob, remoteLocation);
				return true;
			} catch (Exception e) {
				Logger.getLogger(RemoteJobs.class).error(
						"Error while submitting remote job : " + e.getMessage(), e);
				DialogUtils
						.showErrorMessage(
								"Submit Error",
								"An error occurred while submiting the job to the cluster. Please check your cluster configuration. "
										+ e.getMessage());
			}
		}
		return false;
	}

}
