/*
 * Wizard page that collects, for every registered Installer, the remote paths of its tools for a
 * RemoteLocation, and can install them automatically. getComponent builds one docking container
 * per installer, with a text field per tool key, seeded from the location's executables.
 * keyTextFieldMap, keyCheckMap and installMap are all keyed by installer key and exist only after
 * getComponent has run. Editing any field rechecks the installed icon of every installer. Both
 * getNext and a successful auto-install write the field texts back into the location.
 */
package epos.ui.applications.jobs;

import com.jgoodies.forms.builder.DefaultFormBuilder;
import com.jgoodies.forms.layout.FormLayout;
import com.jgoodies.forms.layout.Sizes;

import de.unijena.bioinf.scheduler.remote.Client;
import de.unijena.bioinf.scheduler.remote.SSHCommands;
import de.unijena.bioinf.scheduler.remote.SSHConnection;

import epos.algo.jobs.RemoteLocation;
import epos.ui.docking.DockingContainer;
import epos.ui.docking.DockingPane;
import epos.ui.util.ComponentUtils;
import epos.ui.util.DialogUtils;
import epos.ui.util.EposTask;
import epos.ui.wizard.AbstractWizardPanel;
import epos.ui.wizard.WizardPanel;
import epos.util.FileUtils;
import epos.util.Installer;
import epos.util.InstallerHandler;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import javax.swing.Box;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import org.java.plugin.extension.InstanceFactory;
import org.jdesktop.application.Task;

class RemoteInstallerConfig extends AbstractWizardPanel {

	/**
	 * Maps the OS names offered in the auto-install dialog to a path separator: a backslash for
	 * "Windows" and a slash for the three other names. Null or any other string throws
	 * IllegalArgumentException.
	 */
	public static char remoteSeparator(String remoteOS) {
		if (remoteOS == null)
			throw new IllegalArgumentException(remoteOS + " is no valid remote operation system, as defined by Installer");
		if (remoteOS.equals("Windows"))
			return '\\';
		if (remoteOS.equals("Linux") || remoteOS.equals("Max OS X") || remoteOS.equals("Solaris (x86)"))
			return '/';
		throw new IllegalArgumentException(remoteOS + " is no valid remote operation system, as defined by Installer");
	}

	private RemoteLocation location;
	private JComponent panel;
	/**
	 * Installer key to (tool key to text field); a key may be null when an installer has no tool
	 * keys.
	 */
	private Map<String, Map<String, JTextField>> keyTextFieldMap;
	/**
	 * Installer key to its docking container. Activation marks a container for auto install, and
	 * its icon shows the installed state.
	 */
	private Map<String, DockingContainer> keyCheckMap;
	/**
	 * Installer key to whether every field was non-blank at the last updateInstalled call for that
	 * key.
	 */
	private Map<String, Boolean> installMap;

	/**
	 * Static and shared by every instance and container, loaded from the classpath relative to
	 * DockingPane.
	 */
	private static ImageIcon installedIcon = new ImageIcon(DockingPane.class.getResource("/epos/jobs/installed.png"));
	private static ImageIcon notInstalledIcon = new ImageIcon(DockingPane.class.getResource("/epos/jobs/notInstalled.png"));

	/**
	 * One listener is shared by all fields, and any edit rechecks every installer, not only the
	 * one whose field changed.
	 */
	private DocumentListener dl = new DocumentListener() {
		public void insertUpdate(DocumentEvent documentEvent) {
			updateInstalled();
		}

		public void removeUpdate(DocumentEvent documentEvent) {
			updateInstalled();
		}

		public void changedUpdate(DocumentEvent documentEvent) {
			updateInstalled();
		}
	};

	public RemoteInstallerConfig(RemoteLocation location) {
		super("Configure Executables", "Configure remote executable");
		this.location = location;
	}

	/**
	 * Built once and cached in panel. An installer counts as installed when every field holds
	 * non-blank text. Containers that are not installed start activated, so autoInstall picks them
	 * up unless the user deactivates them.
	 */
	public JComponent getComponent() {
		if (panel == null) {
			JButton autoinstall = ComponentUtils.createToolbarButton("Auto install");
			autoinstall.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent actionEvent) {
					Task t = autoInstall();
					if (t != null)
						t.execute();
				}
			});
			InstallerHandler handler = InstanceFactory.getInstance().get(InstallerHandler.class);
			this.keyTextFieldMap = new HashMap<String, Map<String, JTextField>>();
			this.keyCheckMap = new HashMap<String, DockingContainer>();
			this.installMap = new HashMap<String, Boolean>();
			final DockingPane pane = new DockingPane();
			for (Installer installer : handler.getInstaller()) {
				DefaultFormBuilder b = ComponentUtils.formBuilder();
				final Map<String, JTextField> textFieldMap = createField(installer);
				boolean installed = true;
				for (Map.Entry<String, JTextField> entry : textFieldMap.entrySet()) {
					b.append(ComponentUtils.createLabel(installer.getDescription(entry.getKey())), entry.getValue());
					if (entry.getValue().getText().trim().equals(""))
						installed = false;
				}
				final ImageIcon icon;
				if (installed)
					icon = installedIcon;
				else
					icon = notInstalledIcon;
				final DockingContainer container = new DockingContainer(installer.getDescription(), b.getPanel(), true, false, true, icon);
				if (!installed) container.setActivated(true);
				pane.addContainer(container);
				keyCheckMap.put(installer.getKey(), container);
			}
			// One growing column; the scroll pane row grows to fill the height, then a 3dlu gap,
			// then the button row at preferred height.
			DefaultFormBuilder builder = new DefaultFormBuilder(new FormLayout("f:p:g", "f:1px:g, 3dlu, p"), ComponentUtils.createPanel());
			builder.setLineGapSize(Sizes.dluY(1));
			builder.append(ComponentUtils.createScrollPane(pane));
			builder.appendSeparator();
			builder.append(ComponentUtils.createHBox(Box.createGlue(), autoinstall));
			panel = ComponentUtils.makePanel(builder.getPanel());
		}
		return panel;
	}

	/**
	 * Starts from the paths stored for the installer key and adds every missing tool key with an
	 * empty value. For example, stored {a:"/x"} and tool keys [a, b] give fields a="/x" and b="".
	 * With no tool keys and nothing stored, a single entry under a null key keeps one field
	 * visible. The result is also registered in keyTextFieldMap.
	 */
	private Map<String, JTextField> createField(Installer installer) {
		Map<String, String> map = location.getExecutables().get(installer.getKey());
		if (map == null)
			map = new HashMap<String, String>();
		for (String key : installer.getToolKeys())
			if (!map.keySet().contains(key))
				map.put(key, "");
		if (map.isEmpty())
			map.put(null, "");
		Map<String, JTextField> returnValue = new HashMap<String, JTextField>();
		for (Map.Entry<String, String> entry : map.entrySet()) {
			JTextField field = ComponentUtils.createTextField();
			field.setText(entry.getValue());
			field.getDocument().addDocumentListener(dl);
			returnValue.put(entry.getKey(), field);
		}
		keyTextFieldMap.put(installer.getKey(), returnValue);
		return returnValue;
	}

	@Override
	public WizardPanel getNext() {
		// Replaces each installer's executables map with the current field texts, blank ones
		// included, before moving on.
		for (Map.Entry<String, Map<String, JTextField>> entry : keyTextFieldMap.entrySet()) {
			Map<String, String> newMap = new HashMap<String, String>();
			for (Map.Entry<String, JTextField> singleEntry : entry.getValue().entrySet())
				newMap.put(singleEntry.getKey(), singleEntry.getValue().getText());
			location.getExecutables().put(entry.getKey(), newMap);
		}
		return super.getNext();
	}

	private void updateInstalled() {
		for (String s : keyTextFieldMap.keySet())
			updateInstalled(s);
	}

	/**
	 * Requires that getComponent has built the maps for this key, otherwise the lookups here
	 * return null.
	 */
	private void updateInstalled(String key) {
		Map<String, JTextField> map = keyTextFieldMap.get(key);
		boolean installed = true;
		for (JTextField jTextField : map.values()) {
			jTextField.getText();
			if (jTextField.getText().trim().equals(""))
				installed = false;
		}
		installMap.put(key, installed);
		if (installed)
			keyCheckMap.get(key).setIcon(installedIcon);
		else
			keyCheckMap.get(key).setIcon(notInstalledIcon);
	}

	private void deactivateInstalled() {
		for (String s : keyTextFieldMap.keySet())
			deactivateInstalled(s);
	}

	/**
	 * Must follow updateInstalled for the same key, because installMap.get returns null for a key
	 * it has never recorded. Only installed containers are deactivated, so a later auto install
	 * skips them.
	 */
	private void deactivateInstalled(String key) {
		if (installMap.get(key))
			keyCheckMap.get(key).setActivated(false);
	}

	/**
	 * Shows a modal dialog for the remote OS and folder and returns null when it is not confirmed,
	 * so callers must check before executing. The task works through the activated installers in
	 * handler order before any SSH connection is opened.
	 */
	public Task autoInstall() {
		final JComboBox osses = ComponentUtils.createComboBox(Arrays.asList("Linux", "Max OS X", "Solaris (x86)", "Windows"), "Linux");
		final JTextField path = ComponentUtils.createTextField();
		DefaultFormBuilder b = ComponentUtils.formBuilder();
		b.append(osses, 3);
		b.append(ComponentUtils.createLabel("Remote location"), path);
		final int choice = DialogUtils.showQuestion(panel, "Remote OS", "Please specify the Operating system of the remote machines and a remote folder where EPoS will install the applications. Note that we can not provide automatic installations for all applications supported by EPoS. You probaly want to configure the path to Paup and to your MPI applications, like RaxML", b.getPanel()
		);
		if (choice == DialogUtils.OK_OPTION) {
			return new EposTask(panel, "Install applications", "Install cluster applications") {
				public File tmpDir;
				public SSHCommands sshCommand;
				public SSHConnection connection;

				@Override
				protected Object doInBackground() throws Exception {
					InstallerHandler handler = InstanceFactory.getInstance().get(InstallerHandler.class);
					tmpDir = FileUtils.createTempDir("epos-auto-install");
					final char remoteSeparator = remoteSeparator(osses.getSelectedItem().toString());
					String remoteDir = path.getText();
					// Ensures a trailing separator, e.g. "/opt/epos" becomes "/opt/epos/", so
					// relative paths can be appended directly.
					if (!remoteDir.endsWith(Character.toString(remoteSeparator)))
						remoteDir += remoteSeparator;
					for (final Installer installer : handler.getInstaller()) {
						// Checked between installers and between copied files so a cancelled task
						// stops early.
						if (Thread.interrupted()) return null;
						if (!keyCheckMap.get(installer.getKey()).isActivated())
							continue;
						setMessage("Downloading " + installer.getDescription());
						// only the first entry triggers the installation, which fills in all tool paths
						for (Map.Entry<String, JTextField> entry : keyTextFieldMap.get(installer.getKey()).entrySet()) {
							try {
								final Map<String, String> installerMap = installer.remoteInstall(tmpDir, osses.getSelectedItem().toString());
								// The first field is cleared before refilling, so a key the
								// installer does not return stays empty.
								entry.getValue().setText("");
								for (Map.Entry<String, String> installerEntry : installerMap.entrySet()) {
									// Installer paths are absolute under tmpDir. The prefix is cut
									// off, separators are converted and any leading one is dropped
									// before the remote folder is prepended. On a client using
									// '/', tmpDir "/tmp/t", path "/tmp/t/bin/tool" and remote
									// folder "C:\apps\" give "/bin/tool", then "\bin\tool", then
									// "bin\tool", and finally "C:\apps\bin\tool".
									String relativePath = installerEntry.getValue().substring(tmpDir.getAbsolutePath().length());
									if (remoteSeparator != File.separatorChar)
										relativePath = relativePath.replace(File.separatorChar, remoteSeparator);
									if (relativePath.startsWith(Character.toString(remoteSeparator)))
										relativePath = relativePath.substring(1);
									installerEntry.setValue(remoteDir + relativePath);
									keyTextFieldMap.get(installer.getKey()).get(installerEntry.getKey()).setText(remoteDir + relativePath);
									System.out.println("Installed " + remoteDir + relativePath);
								}
							} catch (Exception e) {
								// An installer without a download URL is tolerated and left for
								// manual configuration; any other error aborts the whole task.
								if (!e.getMessage().startsWith("No download URL specified for key "))
									throw new RuntimeException("Unable to install " + installer.getDescription() + " : " + e.getMessage(), e);
							}
							break;
						}
						// Refreshes the icon and deactivates the container once all its fields are
						// filled, so a rerun skips it.
						updateInstalled(installer.getKey());
						deactivateInstalled(installer.getKey());
					}
					setMessage("Creating connection");
					// Opens the SSH connection with the location's stored host, user, password and
					// port only after every download has finished.
					final Client c = new Client(location.getHostName(), location.getUserName(), location.getPassword(), location.getPort());
					connection = new SSHConnection(c, true);
					sshCommand = new SSHCommands(connection);
					sshCommand.mkDir(remoteDir);
					setMessage("Copy application to remote location...");
					// Copies the top-level entries of the temporary directory; the installer paths
					// computed above assume this same layout under the remote folder.
					for (File file : tmpDir.listFiles()) {
						if (Thread.interrupted()) return null;
						setMessage("Copy " + file.getName());
						sshCommand.copyTo(file, remoteDir + remoteSeparator + file.getName());
					}
					// Recursive mode 0775 lets the owner and group execute the copied tools.
					sshCommand.create().executable("chmod").addParameter("-R").addParameter("0775").addParameter(remoteDir).get().execute();
					// Stores the new paths in the location right away, the same way getNext does,
					// so they persist even if the wizard is not advanced.
					for (Map.Entry<String, Map<String, JTextField>> entry : keyTextFieldMap.entrySet()) {
						Map<String, String> newMap = new HashMap<String, String>();
						for (Map.Entry<String, JTextField> singleEntry : entry.getValue().entrySet())
							newMap.put(singleEntry.getKey(), singleEntry.getValue().getText());
						location.getExecutables().put(entry.getKey(), newMap);
					}
					// Cleanup for the success path; on failure the same steps run in failed.
					sshCommand.disconnect();
					connection.disconnect();
					if (tmpDir != null)
						FileUtils.deleteDirectory(tmpDir);
					return null;
				}

				@Override
				protected void succeeded(Object o) {
					super.succeeded(o);
				}

				@Override
				protected void failed(Throwable throwable) {
					super.failed(throwable);
					DialogUtils.showErrorMessage("Error while installing applications", "An error occurred: " + throwable.getMessage());
					if (tmpDir != null)
						FileUtils.deleteDirectory(tmpDir);
					if (sshCommand != null)
						sshCommand.disconnect();
					if (connection != null)
						connection.disconnect();
				}
			};
		}
		return null;
	}
}
