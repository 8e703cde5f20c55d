/*
 * Builds the editor component for an Installer property: createComponent reads the Installer out
 * of the bean's field by reflection and wraps it in an InstallerPanel. The panel shows the
 * executable path in a text field next to Select and Install buttons. Typing a path or browsing
 * updates both the panel's file, which fires a "file" property change, and the installer's
 * executable. Auto install runs in a background EposTask that installs into an "apps" folder under
 * the application directory. On success it shows the new executable and, if the bean has a
 * firePropertyChange(String, Object, Object) method, calls it reflectively to announce an
 * "installer" change.
 */
package epos.util;

import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;

import de.randgestalten.bean.ComponentBuilder;
import de.randgestalten.bean.PropertyComponentFactory;
import de.randgestalten.bean.PropertyEntry;

import epos.Epos;
import epos.ui.util.BrowserUtils;
import epos.ui.util.ComponentUtils;
import epos.ui.util.DialogUtils;
import epos.ui.util.EposTask;
import epos.ui.util.FileDialogs;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTextField;

import lombok.SneakyThrows;

import org.apache.log4j.Logger;

public class InstallerPanelBuilder implements ComponentBuilder {

    @Override
    public JComponent createComponent(PropertyComponentFactory propertyComponentFactory, PropertyEntry entry) {
        try {
            Field field = entry.getField();
            // Allows reading a private field; the value is cast to Installer, so a field of
            // another type throws ClassCastException.
            field.setAccessible(true);
            return new InstallerPanel((Installer)field.get(entry.getBean()), entry);
        } catch (IllegalAccessException ex) {
            ex.printStackTrace();
            // On an access failure, null is returned in place of a component.
            return null;
        }
    }

    public static class InstallerPanel extends JPanel{
        static Logger log = Logger.getLogger(InstallerPanel.class);

        private File file;
        private JTextField textField;
        private JButton browseButton;
        private JButton installButton;
        Installer installer;
        PropertyEntry<?> entry;
        /**
         * The bean's firePropertyChange method, or null when there is no entry or none was found;
         * it is used only after a successful install.
         */
        Method propChange;

        public InstallerPanel(Installer installer){
            // Without an entry, propChange stays null, so a successful install does not notify any
            // bean.
            this(installer, null);
        }

        public InstallerPanel(Installer installer, PropertyEntry<?> entry){
            // Column 1 fills and grows with the panel, then a 2dlu gap, then column 3 at preferred
            // size for the buttons, all in one row.
            super(new FormLayout("f:d:g,2dlu,p", "f:p:g"));
            this.installer = installer;
            this.entry = entry;

            file = new File("");
            textField = ComponentUtils.createTextField();
            textField.setText(file != null ? file.getAbsolutePath() : "");
            textField.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    // Pressing Enter commits the typed path to both the panel and the installer.
                    setFile(new File(textField.getText()));
                    installer.setExecutable(getFile());
                }
            });
            
            // Only a DefaultInstaller is watched: when its toolKey changes, the panel reloads the
            // executable from it.
            if(installer instanceof DefaultInstaller){
                ((DefaultInstaller)installer).addPropertyChangeListener("toolKey", new PropertyChangeListener() {
                    public void propertyChange(PropertyChangeEvent evt) {
                        setFile(installer.getExecutable());
                    }
                });
            }
            
            browseButton = ComponentUtils.createButton();
            browseButton.setText("Select...");
            browseButton.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e){
                    browseAndSelect();
                }
            });
            installButton = ComponentUtils.createButton();
            installButton.setText("Install..");
            installButton.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e){
                    install();
                }
            });

            CellConstraints cc = new CellConstraints();
            add(textField,cc.xy(1,1));
            add(ComponentUtils.createButtonGroupComponent(false,browseButton,installButton), cc.xy(3,1));
            // Must come after the text field exists, since setFile writes the path into it.
            setFile(installer.getExecutable());
            if(entry != null){
                propChange = findPropertyChangeMethod(entry.getBean().getClass());
            }

            // The Install button starts disabled when the installer cannot install; install()
            // still checks canInstall itself.
            if(!this.installer.canInstall()){
                this.installButton.setEnabled(false);
            }
            
        }
        
        private void browseAndSelect(){
            File[] files = FileDialogs.showOpenFileDialog(this, false);
            // A cancelled dialog (null) or more than one selected file is ignored.
            if(files != null && files.length == 1){
                setFile(files[0]);
                installer.setExecutable(files[0]);
            }
        }

        // walks up the class hierarchy looking for a declared firePropertyChange(String, Object, Object)
        private Method findPropertyChangeMethod(Class c) {
            Class p = c;
            Method m = null;
            // getDeclaredMethod only sees methods declared on that exact class, private ones
            // included, so the loop climbs superclasses. If bean class B extends A and only A
            // declares the method, the lookup on B fails, p becomes A, the method is found, and p
            // = null ends the loop; Object is never searched.
            while (p != null && p != Object.class) {
                try {
                    m = p.getDeclaredMethod("firePropertyChange", new Class[]{String.class, Object.class, Object.class});
                } catch (NoSuchMethodException ex){}
                if (m == null) {
                    p = p.getSuperclass();
                } else {
                    p = null;
                }
            }
            return m;
        }
        @SneakyThrows
        protected void install(){
            log.info("Installing " + installer.getKey());
            // Three choices with Auto Install (index 2) as the default; any other returned value
            // matches no case, so nothing happens.
            int choice = DialogUtils.showCustomDialog(InstallerPanel.this, "Install Application", "You are about to install an external application. You can either select the executable manually or" +
                    "use the automatic installation.", null, new String[]{"Open Browser", "Select Executable","Auto Install"}, 2);
            switch(choice){
                case 0 : BrowserUtils.openBrowser(this.installer.getBaseURL()); break;
                case 1 : this.browseAndSelect(); break;
                case 2 :
                {
                    if(this.installer.canInstall()){
                        new EposTask<File>(InstallerPanel.this, "Installing Application"){
                            @Override
                            protected File doInBackground() throws Exception {
                                setMessage("Downloading application");
                                // A failure to create the directory is only logged, and the
                                // install still runs with that directory.
                                File dir = new File(Epos.getApplicationDirectory(), "apps");
                                if(!dir.exists() && !dir.mkdirs()){
                                    log.error("Unable to create apps directory in " + dir);
                                }
                                if(installer instanceof DefaultInstaller){
                                ((DefaultInstaller)installer).install(dir, new Download.DownloadListener() {
                                    public void progress(Download.DownloadEvent evt) {
                                        // A size of -1 skips the progress bar. Otherwise progress
                                        // is downloaded/size, e.g. 512 of 2048 gives 0.25; only
                                        // values in (0, 1] are passed on.
                                        if(evt.size() != -1){
                                            float progress = (float) evt.progress() / (float) evt.size();
                                            if(progress > 0f && progress <= 1.0)
                                                setProgress(progress);
                                        }
                                        int speed = evt.speed();
                                        // The speed text is shown only while a positive speed is
                                        // reported.
                                        if(speed > 0){
                                            setMessage("Downloading application : " + evt.speedString());
                                        }
                                    }

                                    public void completed(Download.DownloadEvent evt) {
                                        // Called once the download ends; the message then changes
                                        // to show the extraction phase.
                                        setMessage("Extracting application...");
                                    }
                                });
                                }else{
                                    installer.install(dir);
                                }
                                // The result is whatever executable the installer holds after
                                // installing, and it is handed to succeeded.
                                return installer.getExecutable();
                            }

                            @Override
                            protected void succeeded(File result) {
                                super.succeeded(result);
                                // Updates the panel only; the installer already holds this file,
                                // since it was read from it.
                                setFile(result);
                                if(propChange != null){
                                    propChange.setAccessible(true);
                                    try {
                                        // Announces the change on the bean with old value null and
                                        // new value 1, so the two values differ. A failure of the
                                        // reflective call is printed, and the success dialog still
                                        // appears.
                                        propChange.invoke(entry.getBean(), "installer", null, 1);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                                DialogUtils.showInfoMessage(this.getParentComponent(),
                                        "Installation successfull!",
                                        "External Application installation completed!"
                                        );
                            }

                            @Override
                            protected void failed(Throwable e) {
                                super.failed(e);
                                // Logs with the stack trace, then shows the cause's message and
                                // suggests installing by hand.
                                log.error("Error  while installing ! " + e.getMessage(), e);
                                DialogUtils.showErrorMessage(this.getParentComponent(),
                                        "Error while installing Application !",
                                        "An error occured while installing an application. \n" + e.getMessage() +"\n. You can try again or you can manually install the software " +
                                                "and select the executable.");

                            }
                        }.execute();
                    }else{
                        // Reached when canInstall is false, meaning there is no automatic download
                        // source.
                        DialogUtils.showInfoMessage(this,
                                "No Download Location specified",
                                "Epos does not know where to get the software. You have to manually install the software package " +
                                "and point Epos to the executable.");

                    }
                }
            }
        }

        public void setFile(File file) {
            File old = this.file;
            this.file = file;
            // Fires "file" with the old and new values before the text field is updated; the
            // installer is not changed here.
            firePropertyChange("file", old, this.file);
            if(file != null){
                // Adds a trailing separator unless the path is an existing file. An existing
                // /opt/tool/run is shown as is, while a directory or a missing path gets a
                // separator at the end; null clears the field.
                textField.setText(file.getAbsolutePath() + ((!file.isDirectory() && file.exists()) ? "" : File.separator));
            }else{
                textField.setText("");
            }
        }
        public File getFile(){
            return file;
        }
    }
}
