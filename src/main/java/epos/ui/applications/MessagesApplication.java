/*
 * Collects message events published on the system dispatcher into a bounded list and shows them in
 * a scrolling list, with a colour and an icon per message type. init creates the event list and
 * registers the listener, which appends each message and trims the oldest. getBody builds the list
 * view once over that same event list, so it relies on init having run first. Double-clicking a
 * row finds the ApplicationContainer that encloses the message's source component and asks the
 * view manager to show it. The renderer draws with the icons that initResources loads.
 */
package epos.ui.applications;

import appcore.application.AbstractApplication;
import appcore.message.EventDispatcher;
import appcore.message.events.MessageEvent;
import appcore.message.events.MessageType;

import ca.odell.glazedlists.BasicEventList;
import ca.odell.glazedlists.EventList;
import ca.odell.glazedlists.swing.EventListModel;

import com.google.inject.Inject;
import com.google.inject.Singleton;

import epos.ui.ViewManager;
import epos.ui.util.ComponentUtils;
import epos.ui.view.ApplicationContainer;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.DefaultListCellRenderer;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

import org.jdesktop.application.Application;
import org.jdesktop.application.ResourceMap;

@Singleton
public class MessagesApplication extends AbstractApplication {

    /**
     * These stay null until initResources runs; the renderer reads info, warn and error.
     */
    private ImageIcon warn;
    private ImageIcon info;
    private ImageIcon error;
    private ImageIcon ready;

    /**
     * This is the maximum number of messages kept: with 100, the 101st message pushes out the one
     * at index 0.
     */
    private int sizeLimit = 100;

    /**
     * Messages that arrive before init has created the list are dropped, not queued.
     */
    private MessageEvent.Listener messageListener = new MessageEvent.Listener() {
        @Override
        public void messageReceived(MessageEvent message) {
            if (events != null) {

                events.add(message);

                // Messages are appended at the end, so removing index 0 drops the oldest first.
                while (events.size() > sizeLimit) {
                    events.remove(0);
                }
            }
        }
    };


    private JComponent content;
    private EventList<MessageEvent> events;
    private ViewManager viewManager;


    @Inject
    public MessagesApplication(ViewManager viewManager) {
        // The view manager is kept for the double-click handler, which shows the container a
        // message came from.
        this.viewManager = viewManager;
    }


    @Override
    public void initResources() {
        super.initResources();

        // The icons are looked up by key in the resource map for this class.
        ResourceMap resources = Application.getInstance().getContext().getResourceMap(getClass());
        info = resources.getImageIcon("info.icon");
        warn = resources.getImageIcon("warn.icon");
        error = resources.getImageIcon("error.icon");
        ready = resources.getImageIcon("ready.icon");

    }

    @Override
    public void init() {
        super.init();

        events = new BasicEventList<MessageEvent>();
        // The list is created before the listener is registered, so every delivered message finds
        // a list to add to.
        EventDispatcher.getSystemDispatcher().addListener(MessageEvent.class, messageListener);

    }


    @Override
    public JComponent getBody() {
        // The view is built on the first call and cached, so later calls return the same scroll
        // pane.
        if (content == null) {

            JList list = ComponentUtils.createList();
            list.setModel(new EventListModel(events));
            list.setOpaque(false);
            list.setCellRenderer(new MessageCellRenderer());
            list.addMouseListener(new MouseAdapter() {
                @Override
                public void mouseClicked(MouseEvent e) {
                    if (e.getButton() == MouseEvent.BUTTON1) {
                        if (e.getClickCount() == 2) {
                            // double click opens the view the message came from

                            int idx = list.locationToIndex(e.getPoint());

                            // locationToIndex gives -1 when the list is empty, so a double-click
                            // on an empty list does nothing.
                            if (idx < 0) {
                                return;
                            }

                            // the clicked row is the selected one
                            MessageEvent message = (MessageEvent) list.getSelectedValue();

                            // getSelectedValue is null when no row is selected.
                            if (message != null) {
                                // trying to find the Application
                                if (message.getSource() instanceof Component) {
                                    // This walks up the component tree from the source to the
                                    // nearest ApplicationContainer; sources that are not
                                    // Components are ignored.
                                    ApplicationContainer container = (ApplicationContainer) SwingUtilities
                                            .getAncestorOfClass(ApplicationContainer.class,
                                                    (Component) message.getSource());

                                    if (container != null) {
                                        // show the view!
                                        viewManager.showPanel(container);
                                    }
                                }
                            }

                        }
                    }
                }
            });


            JScrollPane pane = ComponentUtils.createScrollPane(list);
            // The black viewport shows through the non-opaque list and rows, behind the white,
            // yellow or red text.
            pane.getViewport().setBackground(Color.BLACK);

            content = pane;

            content.setPreferredSize(new Dimension(250, 350));
        }
        return content;
    }


    class MessageCellRenderer extends DefaultListCellRenderer {

        public MessageCellRenderer() {
            setFont(ComponentUtils.DEFAULT_TEXT_FONT);
        }

        @Override
        public Component getListCellRendererComponent(JList list, Object value, int index,
                                                      boolean isSelected, boolean cellHasFocus) {

            // Only a selected row paints its own background; other rows let the black viewport
            // show through.
            setOpaque(isSelected);

            MessageEvent message = (MessageEvent) value;
            // The message text, not the event, is passed on, so the label shows that text.
            super.getListCellRendererComponent(list, message.getMessage(), index, isSelected,
                    cellHasFocus);
            setForeground(Color.WHITE);

            if (message.getMessageTypes().contains(MessageType.WARN)) {
                setForeground(Color.YELLOW);
            }
            // ERROR is checked after WARN, so a message that carries both types is drawn red.
            if (message.getMessageTypes().contains(MessageType.ERROR)) {
                setForeground(Color.RED);
            }

            // The info icon is the default for any message without WARN or ERROR.
            setIcon(info);

            // Here WARN is tested first, so a message with both types gets the warn icon even
            // though its text is red.
            if (message.getMessageTypes().contains(MessageType.WARN)) {
                setIcon(warn);
            } else if (message.getMessageTypes().contains(MessageType.ERROR)) {
                setIcon(error);
            }

            return this;
        }
    }

}
