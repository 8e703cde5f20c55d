/*
 * Opens the save dialog over a frame, picks a file that already exists, answers the prompt with Ok
 * and expects that file back.
 */
package epos.ui.util;

import static org.junit.Assert.*;

import epos.ui.Gui;

import java.io.File;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.JFrame;

import org.junit.Test;

public class FileDialogsTest {

    @Test
    public void savingOverAnExistingFileFromAWindowAsksFirst() throws Exception {
        File existing = File.createTempFile("epos", ".txt");
        existing.deleteOnExit();
        JFrame parent = new JFrame();
        AtomicReference<File> chosen = new AtomicReference<File>();
        // Run later, off the test thread, so the test thread can drive the dialog and then wait
        // for the chosen file.
        Gui.later(() -> chosen.set(FileDialogs.showSaveDialog(parent)));
        Gui.choose(existing);
        Gui.click("Ok");
        Gui.waitFor("the chosen file", () -> chosen.get() != null);
        assertEquals(existing, chosen.get());
        parent.dispose();
    }
}
