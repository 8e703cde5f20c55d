/*
 * Shows log4j output in a read-only, black, monospaced text pane. init attaches an appender to the
 * root logger, which colours each formatted event by level and appends it, trimming old lines so
 * the pane stays bounded. A bottom toolbar holds a search field over the text, plus email and
 * toClipboard actions that send or copy the whole log. init must run before getBody or getMenu,
 * since they use the fields it creates; later calls to init do nothing.
 */
package epos.ui.applications;

import appcore.application.AbstractApplication;
import appcore.application.ApplicationComponent;

import com.google.inject.Singleton;

import epos.ui.Applications;
import epos.ui.util.BrowserUtils;
import epos.ui.util.ComponentUtils;
import epos.ui.util.TextComponentSearch;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.ActionMap;
import javax.swing.JComponent;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;
import javax.swing.SwingUtilities;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.DefaultStyledDocument;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyleContext;
import javax.swing.text.StyledDocument;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.WriterAppender;
import org.apache.log4j.spi.LoggingEvent;
import org.jdesktop.swingx.JXSearchField;

/**
 * Application to show any log messages
 */
@Singleton
public class LoggerApplication extends AbstractApplication {

    private JScrollPane content;
    private JTextPane textArea;
    private StyledDocument document;
    private JXSearchField searchField;

    @Override
    public void init() {
        // Without this guard a second init would register a second appender, and every log line
        // would appear twice.
        if (content != null){
            return;
        }
        document = new DefaultStyledDocument();
        textArea = new JTextPane(document);
        textArea.setEditable(false);
        // Decodes to the Courier family, plain style, size 10.
        textArea.setFont(Font.decode("Courier-PLAIN-10"));
        textArea.setForeground(Color.white);
        textArea.setOpaque(true);
        textArea.setBackground(Color.BLACK);
        content = ComponentUtils.createScrollPane(textArea);
        // From here on, events that reach the root logger's appenders are shown in this pane.
        Logger.getRootLogger().addAppender(new LoggerAppAppender());
        content.setPreferredSize(new Dimension(600,350));
        searchField = ComponentUtils.createSearchField();
        final TextComponentSearch search = new TextComponentSearch(textArea);
        // Pressing enter in the search field searches the pane for the typed text; cancelling
        // passes null instead.
        searchField.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                search.find(searchField.getText());
            }
        });
        searchField.setCancelAction(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                search.find(null);
            }
        });
    }

    @Override
    public JComponent getBody() {
        // Puts the caret at the end so the pane opens on the newest entries.
        textArea.setCaretPosition(document.getLength());
        return content;
    }

    @Override
    public ApplicationComponent getMenu(ApplicationComponent.Position position) {
        // Only the bottom position gets a toolbar; every other position returns null.
        if (position == ApplicationComponent.Position.BOTTOM){
        ActionMap map = Applications.getActions(this);

        return Applications.buildToolbar()
                .add(searchField)
                .addFlexibleGap()
                .add(map.get("email"))
                .add(map.get("toClipboard"))
                .getToolbar();
        }
        return null;
    }

    @org.jdesktop.application.Action
    public void toClipboard() {
        StringSelection ss = null;
        try {
            // Takes the whole document, from offset 0 to its current length.
            ss = new StringSelection(document.getText(0, document.getLength()));
        } catch (BadLocationException e) {
            //ignore this
        }
        Toolkit.getDefaultToolkit().getSystemClipboard().setContents(ss, null);
    }

    @org.jdesktop.application.Action
    public void email() {
        try {
            // The body is two empty lines followed by the full log text.
            BrowserUtils.openMail("support@mail.example", "Epos fatal error", "\n\n" + document.getText(0, document.getLength()));
        } catch (BadLocationException e) {
            //ignore this
        }
    }

    class LoggerAppAppender extends WriterAppender {

        /**
         * maximumSize is the line count trimming cuts back to; size counts append(Color, String)
         * calls, one per message and one per stack trace line.
         */
        int maximumSize = 100;
        int size = 0;
        /**
         * Trimming searches for this separator, which is the same one the layout's %n writes.
         */
        private String seperator = System.getProperty("line.separator");

        LoggerAppAppender() {
            // Formats as date, thread, level padded to five characters, logger name, message, line
            // break.
            setLayout(new PatternLayout("%d [%t] %-5p %c %m%n"));
        }

        @Override
        public void append(LoggingEvent loggingEvent) {
            final String message = layout.format(loggingEvent);
            Color color = Color.WHITE;
            // ERROR and higher levels are red, WARN is orange, and every other level stays white.
            if (loggingEvent.getLevel().isGreaterOrEqual(Level.ERROR)) {
                color = Color.RED;
            } else if (loggingEvent.getLevel().equals(Level.WARN)) {
                color = Color.ORANGE;
            }
            final Color finalColor = color;
            // The document and caret are Swing's, so they are changed on the event thread.
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    append(finalColor,message);
                    // The stack trace of a logged throwable follows the message, one line per
                    // call, in the same colour.
                    String[] t = loggingEvent.getThrowableStrRep();
                    if (t != null) {
                        for (String s : t) {
                            append(finalColor,s + "\n");
                        }
                    }
                }
            });
        }

        /**
         * Called on the event thread, so trimming and insertion from concurrent logging threads do
         * not interleave.
         */
        public synchronized void append(Color c, String s) {
            StyleContext sc = StyleContext.getDefaultStyleContext();
            AttributeSet aset = sc.addAttribute(SimpleAttributeSet.EMPTY, StyleConstants.Foreground, c);
            // With the default of 100, max is 150: nothing is cut until size passes 150, and then
            // it drops back to 100. Trimming therefore runs in batches, not on every line.
            int max = maximumSize + maximumSize / 2;
            // drop the oldest lines once the document holds too many
            while (size > max) {
                document.getParagraphElement(0);
                // Example: size 151 gives 51 lines to cut.
                int linestoCut = size - maximumSize;
                try {
                    String text = document.getText(0, document.getLength()-1);
                    int counter = 0;
                    int index = -1;
                    // Advances to the linestoCut-th separator, or stops at the last one found;
                    // counter then holds how many separators were found.
                    while (counter < linestoCut) {
                        index = text.indexOf(seperator, index + 1);
                        if (index < 0){
                            break;
                        }
                        counter++;
                    }
                    linestoCut = counter;
                    // Removes the first index characters, which is the text before the last
                    // separator found.
                    if (index > 0){
                        document.remove(0, index);
                    }
                } catch (BadLocationException e1) {
                    // ignore this
                }
                // Only the lines actually found are subtracted from size.
                size -= linestoCut;
            }

            try {
                // Appends at the end in the level's colour; only a successful insert counts toward
                // size.
                document.insertString(document.getLength(), s, aset);
                size++;
            } catch (BadLocationException locationException) {
                //ignore this
            }
            // Keeps the view on the newest line after each insert.
            textArea.setCaretPosition(document.getLength());
        }

        public int getMaximumSize() {
            return maximumSize;
        }

        /**
         * The trimming threshold follows: 1.5 times the new value, cut back to the value itself.
         */
        public void setMaximumSize(int maximumSize) {
            this.maximumSize = maximumSize;
        }
    }
}
