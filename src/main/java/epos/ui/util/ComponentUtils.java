/*
 * Builds and styles the application's Swing components so they share one look. Most widgets come
 * in pairs: a create method builds a new component and hands it to a make method, which styles the
 * component in place and returns the same object, so callers can also style components they built
 * themselves. Shared colors, fonts and icons are held in static fields. The static initializer
 * puts look-and-feel defaults into UIManager when the class loads. Toolbar buttons all pass
 * through one makeToolbarButton overload, and toggle buttons follow an Action's SELECTED_KEY value
 * through a property listener.
 */
package epos.ui.util;

import ca.odell.glazedlists.EventList;
import ca.odell.glazedlists.swing.EventComboBoxModel;
import ca.odell.glazedlists.swing.EventListModel;

import com.bric.plaf.RoundRectButtonUI;
import com.bric.plaf.TexturedButtonUI;
import com.bric.swing.FixedWidthTextArea;
import com.explodingpixels.macwidgets.IAppWidgetFactory;
import com.explodingpixels.macwidgets.MacIcons;
import com.explodingpixels.macwidgets.MacUtils;
import com.explodingpixels.macwidgets.MacWidgetFactory;
import com.explodingpixels.macwidgets.SourceListControlBar;
import com.explodingpixels.macwidgets.plaf.UnifiedToolbarButtonUI;
import com.explodingpixels.swingx.EPToggleButton;
import com.explodingpixels.widgets.ImageBasedJComponent;
import com.explodingpixels.widgets.PopdownButton;
import com.explodingpixels.widgets.PopupMenuCustomizer;
import com.explodingpixels.widgets.WindowUtils;
import com.jgoodies.forms.builder.DefaultFormBuilder;
import com.jgoodies.forms.layout.FormLayout;
import com.jgoodies.forms.layout.Sizes;

import de.unijena.bioinf.ui.text.HTMLEditorPanel;
import de.unijena.bioinf.ui.text.htmleditor.HTMLEditor;

import epos.ui.Applications;
import epos.ui.util.components.EposProgressBarUI;
import epos.ui.util.components.HeaderComponent;
import epos.ui.util.components.StackPanel;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Image;
import java.awt.Insets;
import java.awt.SystemColor;
import java.awt.datatransfer.DataFlavor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowFocusListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.IOException;
import java.net.URL;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;
import java.util.Vector;

import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.DefaultListModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JProgressBar;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JSlider;
import javax.swing.JSpinner;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.KeyStroke;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingConstants;
import javax.swing.Timer;
import javax.swing.UIManager;
import javax.swing.WindowConstants;
import javax.swing.border.Border;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;
import javax.swing.table.TableModel;
import javax.swing.text.JTextComponent;
import javax.swing.text.html.HTMLDocument;
import javax.swing.text.html.HTMLEditorKit;
import javax.swing.text.html.HTMLFrameHyperlinkEvent;

import net.miginfocom.swing.MigLayout;

import org.divxdede.swing.busy.JBusyComponent;
import org.jdesktop.swingx.JXHyperlink;
import org.jdesktop.swingx.JXList;
import org.jdesktop.swingx.JXTable;
import org.jdesktop.swingx.decorator.AbstractHighlighter;
import org.jdesktop.swingx.decorator.ComponentAdapter;
import org.jdesktop.swingx.decorator.Highlighter;
import org.jdesktop.swingx.decorator.HighlighterFactory;
import org.jdesktop.swingx.renderer.DefaultTableRenderer;
import org.jdesktop.swingx.renderer.StringValue;
import org.jdesktop.swingx.JXSearchField;
import org.jdesktop.swingx.prompt.PromptSupport;

public class ComponentUtils {

  /**
   * Each constant carries the string that makeToolbarButton stores under the
   * "JButton.segmentHorizontalPosition" client property, so the button UI can draw the button as
   * part of a segmented row; NONE marks a lone button.
   */
  public enum ButtonPosition {
    NONE("only"), LEFT("left"), RIGHT("right"), CENTER("middle");

    /**
     * Read directly by makeToolbarButton from the enclosing class; there is no getter.
     */
    private String value;

    ButtonPosition(String value) {
      this.value = value;
    }
  }

  /**
   * Shared palette. SELECTION_COLOR is the selection background of tables and lists and the color
   * of hyperlink buttons, BRIGHT is the second stripe of striped tables and lists, and BORDERCOLOR
   * is the line color of createInsetBorder.
   */
  public final static Color BORDERCOLOR = Color.decode("#404040");
  public final static Color SELECTION_COLOR = Color.decode("#4D5B80");
  public final static Color DARK = Color.decode("#90A3D5");
  public final static Color NORMAL = Color.decode("#B5C2E3");
  public final static Color BRIGHT = Color.decode("#EDF0F8");
  public final static Color WHITE = Color.WHITE;
  public final static Color BLACK = Color.BLACK;
  public final static Color DARK_GREEN = Color.decode("#007e15");
  public final static Color BACKGOUND_LIGHTBLUE = Color.decode("#D1D7E2");
  public final static Color BACKGROUND_LIGHTGRAY = Color.decode("#D0D0D0");
  public final static Color DARK_RED = Color.decode("#7a0000");
  /**
   * These fields are not final. Reassigning one changes only components created after the change;
   * components built earlier keep the old value. The pattern gives abbreviated weekday and month,
   * day, year and 24-hour time, and the JXTable Date renderer uses it.
   */
  public static DateFormat DEFAULT_DATE_FORMAT = new SimpleDateFormat("EEE, MMM d, yyyy, HH:mm");
  public static Font DEFAULT_TEXT_FONT = Font.decode("Lucida Grande-PLAIN-12");
  public static Font DEFAULT_OPTION_FONT = Font.decode("Lucida Grande-PLAIN-11");
  /**
   * Same string as Swing's Action.SELECTED_KEY, so actions that set their selection state the
   * standard way also drive the toggle buttons made here.
   */
  public final static String SELECTED_KEY = "SwingSelectedKey";
  public static final String TOGGLE_ACTION = "Toggle Action";
  /**
   * Mac-style icons that callers can replace before building their control bars or buttons.
   */
  public static ImageIcon PLUS_ICON = MacIcons.PLUS;
  public static ImageIcon MINUS_ICON = MacIcons.MINUS;
  public static ImageIcon GEAR_ICON = MacIcons.GEAR;

  /**
   * Final but assigned in the static block, which sets it after the UIManager defaults.
   */
  private final static Color ITUNES_ROW_COLOR;

  static {
    // Runs once, on first use of the class, so these defaults are in place before any factory
    // method here builds a component.
    UIManager.put("SearchField.layoutStyle", JXSearchField.LayoutStyle.MAC);
    UIManager.put("TabbedPane.useSmallLayout", Boolean.TRUE);
    // The option font is put in first. The fallback chain below runs only when the lookup still
    // gives back no font, and tries Lucida Grande, then Arial, then Dialog, each at 11 points.
    UIManager.put("OptionPane.messageFont", DEFAULT_OPTION_FONT);
    // workarount for option pane font problems
    if (UIManager.getFont("OptionPane.messageFont") == null){
      Font font = Font.decode("Lucida Grande-PLAIN-11");
      if (font == null){
       font = Font.decode("Arial-PLAIN-11");
       if (font == null)  font = Font.decode("Dialog-PLAIN-11");
      }
      UIManager.put("OptionPane.messageFont", font);
    }
    // The row tint used for odd rows in the Boolean renderer of createTable.
    ITUNES_ROW_COLOR = new Color(241, 245, 250);
  }

  public static JComponent createButtonGroupComponent(Action... actions) {
    return createButtonGroupComponent(false, actions);
  }

  public static JComponent createButtonGroupComponent(boolean showText, Action... actions) {
    // Places buttons by index: the first is LEFT, the last RIGHT and any in between CENTER. Three
    // actions give LEFT, CENTER, RIGHT, two give LEFT, RIGHT, and one action gets LEFT because the
    // first test wins.
    ButtonGroup viewNavi = new ButtonGroup();
    for (int i = 0; i < actions.length; i++) {
      Action action = actions[i];
      if (i == 0) viewNavi.add(ComponentUtils.createToolbarButton(action, ButtonPosition.LEFT, showText));
      else if (i == actions.length - 1)
        viewNavi.add(ComponentUtils.createToolbarButton(action, ButtonPosition.RIGHT, showText));
      else viewNavi.add(ComponentUtils.createToolbarButton(action, ButtonPosition.CENTER, showText));
    }
    // Passing false keeps the buttons in the group, so at most one of them is selected at a time.
    return getButtonGroupComponent(viewNavi, false);
  }

  /**
   * Same index-to-position rule for buttons that already exist. The two-argument makeToolbarButton
   * is used, so each button shows its text only when it has no icon.
   */
  public static JComponent createButtonGroupComponent(boolean multipleSelection, AbstractButton... buttons) {
    ButtonGroup viewNavi = new ButtonGroup();
    for (int i = 0; i < buttons.length; i++) {
      AbstractButton button = buttons[i];
      if (i == 0) viewNavi.add(ComponentUtils.makeToolbarButton(button, ButtonPosition.LEFT));
      else if (i == buttons.length - 1)
        viewNavi.add(ComponentUtils.makeToolbarButton(button, ButtonPosition.RIGHT));
      else viewNavi.add(ComponentUtils.makeToolbarButton(button, ButtonPosition.CENTER));
    }
    return getButtonGroupComponent(viewNavi, multipleSelection);
  }

  /**
   * Returns a {@link JBusyComponent} wrapping the passed component.
   *
   * @param <T> the component type.
   * @param c   the component to be wrapped.
   * @return a {@link JBusyComponent} wrapping the passed component.
   */
  public static <T extends JComponent> JBusyComponent<T> createBusyComponent(T c) {
    return new JBusyComponent<T>(c);
  }

  /**
   * Keeps a button's selection in step with the action's SELECTED_KEY value. It reacts only to
   * later changes, not to the value the action holds now. The new value is unboxed, so the action
   * must store Booleans under that key; a null value would fail.
   */
  public static void prepareSelectAction(Action action, final AbstractButton button) {
    action.addPropertyChangeListener(new PropertyChangeListener() {
      public void propertyChange(PropertyChangeEvent evt) {
        if (evt.getPropertyName().equals(ComponentUtils.SELECTED_KEY))
          button.getModel().setSelected((Boolean) evt.getNewValue());
      }
    });
  }

  /**
   * Gives any component the shared text font and returns it for chaining.
   */
  public static <C extends JComponent> C makeComponent(C c) {
    c.setFont(DEFAULT_TEXT_FONT);
    return c;
  }

  /**
   * Creates a {@link JList} and sets the specified model.
   *
   * @param elements the model.
   * @return
   */
  public static JList createList(Collection<?> elements) {
    // An EventList gets a live EventListModel, so later changes to the list show in the JList. Any
    // other collection is copied once into a DefaultListModel, so later changes to it are not
    // seen. The collection must not be null.
    JList list = createList();
    if (elements instanceof EventList) {
      list.setModel(new EventListModel((EventList) elements));
    } else {
      DefaultListModel model = new DefaultListModel();
      for (Object o : elements) model.addElement(o);
      list.setModel(model);
    }
    return list;
  }

  /**
   * XBindings
   */
  public static void registerAction(JComponent component, Action action) {
    // Binds only while the component itself has focus.
    registerAction(component, action, JComponent.WHEN_FOCUSED);
  }

  /**
   * Returns without doing anything when the component or action is null, when the condition is not
   * one of the three JComponent constants, or when the action has no accelerator.
   */
  public static void registerAction(JComponent component, Action action, int condition) {
    if (component == null) return;
    if (action == null) return;
    if (condition != JComponent.WHEN_FOCUSED &&
        condition != JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT &&
        condition != JComponent.WHEN_IN_FOCUSED_WINDOW)
      return;
    if (action.getValue(Action.ACCELERATOR_KEY) == null) return;
    KeyStroke stroke = (KeyStroke) action.getValue(Action.ACCELERATOR_KEY);
    if (stroke == null) return;
    // The keystroke points to the action object itself, and the action map uses that same object
    // as its key, so the input map and action map entries match without needing a name.
    component.getInputMap(condition).put(stroke, action);
    component.getActionMap().put(action, action);
  }

  /**
   * Menu and popup items drop the action's icon so menus show text only.
   */
  public static JMenuItem createPopupItem(Action a) {
    JMenuItem item = new JMenuItem(a);
    item.setIcon(null);
    return item;
  }

  public static JMenuItem createPopupItem(String text) {
    JMenuItem item = new JMenuItem(text);
    item.setIcon(null);
    return item;
  }

  public static JMenuItem createMenuItem(Action action) {
    JMenuItem m = new JMenuItem(action);
    m.setIcon(null);
    return m;
  }
  
   public static JMenuItem createMenuItem(String text) {
    JMenuItem m = new JMenuItem(text);
    m.setIcon(null);
    return m;
  }

  /**
   * Creates an <code>JButton</code> with iTunes toolbar button style.
   *
   * @param text
   * @return JButton
   */

  public static JButton createToolbarButton(String text) {
    // The component name is set to the button text so the button can be found by name.
    JButton b = new JButton(text);
    b.setName(text);
    return makeToolbarButton(b);
  }

  /**
   * Creates an <code>JButton</code> with iTunes toolbar button style.
   *
   * @param action
   * @return JButton
   */
  public static JButton createToolbarButton(Action action, boolean showText) {
    // The Action overloads all lead to the four-argument createToolbarButton, filling in a null
    // position, no text and a visible icon where they are left out.
    return createToolbarButton(action, null, showText);
  }

  public static JButton createToolbarButton(Action action, boolean showText, boolean showIcon) {
    return createToolbarButton(action, null, showText, showIcon);
  }

  public static JButton createToolbarButton(Action action) {
    return createToolbarButton(action, null, false);
  }

  public static JButton createToolbarButton(Action action, ButtonPosition type) {
    return createToolbarButton(action, type, false);
  }

  public static JButton createToolbarButton(Action action, ButtonPosition position, boolean showText) {
    return createToolbarButton(action, position, showText, true);
  }

  /**
   * The action must have a NAME value; its toString becomes the component name, so a missing name
   * throws a NullPointerException.
   */
  public static JButton createToolbarButton(final Action action, ButtonPosition position, boolean showText, boolean showIcon) {
    JButton b = new JButton(action);
    b.setName(action.getValue(Action.NAME).toString());
    return makeToolbarButton(b, position, showText, showIcon);
  }

  /**
   * Creates an <code>JToggleButton</code> with iTunes toolbar button style. The {@link JToggleButton#getModel()
   * button model} will be selected or deselect due the property changed action value: {@link
   * ComponentUtils#SELECTED_KEY SELECTED_KEY}
   *
   * @param action
   * @return J{@link javax.swing.JToggleButton Toggle}Button
   * @see javax.swing.ButtonModel
   * @see javax.swing.JToggleButton#getModel()
   */
  public static JToggleButton createToolbarToggleButton(Action action) {
    // Toggle overloads lead to the four-argument version with position NONE, no text and a visible
    // icon unless given.
    return createToolbarToggleButton(action, ButtonPosition.NONE);
  }

  /**
   * Creates an <code>JToggleButton</code> with iTunes toolbar button style. The {@link JToggleButton#getModel()
   * button model} will be selected or deselect due the property changed action value: {@link
   * ComponentUtils#SELECTED_KEY SELECTED_KEY}
   *
   * @param action
   * @param type
   * @return J{@link javax.swing.JToggleButton Toggle}Button
   * @see javax.swing.ButtonModel
   * @see javax.swing.JToggleButton#getModel()
   */
  public static JToggleButton createToolbarToggleButton(Action action, ButtonPosition type) {
    return createToolbarToggleButton(action, type, false);
  }

  /**
   * Creates an <code>JToggleButton</code> with iTunes toolbar button style. The {@link JToggleButton#getModel()
   * button model} will be selected or deselect due the property changed action value: {@link
   * ComponentUtils#SELECTED_KEY SELECTED_KEY}
   *
   * @param action
   * @param type
   * @return J{@link javax.swing.JToggleButton Toggle}Button
   * @see javax.swing.ButtonModel
   * @see javax.swing.JToggleButton#getModel()
   */
  public static JToggleButton createToolbarToggleButton(Action action, ButtonPosition type, boolean showText) {
    return createToolbarToggleButton(action, type, showText, true);
  }

  /**
   * Creates an <code>JToggleButton</code> with iTunes toolbar button style. The {@link JToggleButton#getModel()
   * button model} will be selected or deselect due the property changed action value: {@link
   * ComponentUtils#SELECTED_KEY SELECTED_KEY}
   *
   * @param action
   * @param type
   * @return J{@link javax.swing.JToggleButton Toggle}Button
   * @see javax.swing.ButtonModel
   * @see javax.swing.JToggleButton#getModel()
   */
  public static JToggleButton createToolbarToggleButton(final Action action, ButtonPosition type, boolean showText, boolean showIcon) {
    // The action's NAME must be set, as in createToolbarButton.
    final JToggleButton b = new JToggleButton(action);
    b.setName(action.getValue(Action.NAME).toString());
    // Picks up the selection state the action already has. Only Boolean.TRUE selects; a missing or
    // non-Boolean value leaves the button unselected.
    Object initial = action.getValue(SELECTED_KEY);
    if (initial != null && initial instanceof Boolean){
      if (((Boolean)initial).booleanValue()){
        b.getModel().setSelected(true);
      }
    }
    // From then on the button follows every SELECTED_KEY change on the action. The new value is
    // unboxed, so it must be a non-null Boolean.
    action.addPropertyChangeListener(new PropertyChangeListener() {
      public void propertyChange(PropertyChangeEvent evt) {
        if (evt.getPropertyName().equals(SELECTED_KEY)) {
          Boolean value = (Boolean) evt.getNewValue();
          b.getModel().setSelected(value);
        }
      }
    });
    return makeToolbarButton(b, type, showText, showIcon);
  }

  /**
   * Sets an <code>AbstractButton</code> to iTunes toolbar button style.
   *
   * @param <I>
   * @param button
   * @return A<{@link javax.swing.AbstractButton Button}>
   */
  public static <I extends AbstractButton> I makeToolbarButton(I button) {
    // No position is given, so no segment client property is set.
    return makeToolbarButton(button, null);
  }

  /**
   * Sets an <code>AbstractButton</code> to iTunes toolbar button style.
   *
   * @param <I>
   * @param button
   * @return A<{@link javax.swing.AbstractButton Button}>
   */
  public static <I extends AbstractButton> I makeToolbarButton(I button, ButtonPosition position) {
    // Text is shown only when the button has no icon. For example, an iconless button labelled
    // "Save" keeps its label, and an iconed one loses it.
    return makeToolbarButton(button, position, button.getIcon() == null);
  }

  public static <I extends AbstractButton> I makeToolbarButton(I button, ButtonPosition position, boolean showText) {
    return makeToolbarButton(button, position, showText, true);
  }

  /**
   * Applies the segment position, turns off opacity and focus, decides between text and icon, and
   * installs TexturedButtonUI with the text font at 11 points.
   */
  public static <I extends AbstractButton> I makeToolbarButton(I button, ButtonPosition position, boolean showText, boolean showIcon) {
    // A null position leaves any segment property already on the button unchanged. NONE falls to
    // the default branch and stores "only".
    if (position != null) {
      switch (position) {
        case CENTER:
          button.putClientProperty("JButton.segmentHorizontalPosition", ButtonPosition.CENTER.value);
          break;
        case LEFT:
          button.putClientProperty("JButton.segmentHorizontalPosition", ButtonPosition.LEFT.value);
          break;
        case RIGHT:
          button.putClientProperty("JButton.segmentHorizontalPosition", ButtonPosition.RIGHT.value);
          break;
        default:
          button.putClientProperty("JButton.segmentHorizontalPosition", ButtonPosition.NONE.value);
          break;
      }
    }
    // Not focusable, so clicking a toolbar button does not take keyboard focus from the content.
    button.setOpaque(false);
    button.setFocusable(false);
    button.setFocusPainted(false);
    // The text is cleared only when text is not wanted and there is an icon to show instead. In
    // every other case showText becomes true, so a button without an icon always keeps its text
    // whatever was asked.
    if (!showText && button.getIcon() != null) {
      showText = false;
      button.setText("");
    } else {
      showText = true;
    }
    // The icon is removed after the text decision, which therefore saw the original icon.
    if (!showIcon) button.setIcon(null);
    // Icon-only or textless buttons lose the icon-text gap and all margins so they fit tightly
    // into a segmented row.
    if (showIcon && !showText || button.getText() == null || button.getText().length() == 0) {
      button.setIconTextGap(0);
      button.setMargin(new Insets(0, 0, 0, 0));
    }

    button.setUI(new TexturedButtonUI());
    // Derives an 11-point variant of the shared text font, which is 12 points by default.
    button.setFont(DEFAULT_TEXT_FONT.deriveFont(11.0f));
    return button;
  }

  public static AbstractButton createRoundRectButton() {
    // A standard button with the shared font but the round-rect button UI in place of the default.
    JButton button = createButton();
    button.setUI(new RoundRectButtonUI());
    return button;
  }

  public static <I extends AbstractButton> I makeRoundRectButton(I button) {
    button.setUI(new RoundRectButtonUI());
    return button;
  }


  /**
   * Creates a {@link PopdownButton} and sets the specified customizer.
   *
   * @param icon      the icon image, which will be shown on the button.
   * @param customier the popuo customizer.
   * @return a {@link PopdownButton}
   */
  public static PopdownButton makeToolbarPopdownButton(ImageIcon icon, PopupMenuCustomizer customier) {
    // The popdown's component is assumed to be an EPToggleButton, which is then given the toolbar
    // style without a position. It is made non-focusable before styling, and makeToolbarButton
    // also sets this.
    PopdownButton popdownButton = new PopdownButton(icon, customier);
    popdownButton.getComponent().setFocusable(false);
    makeToolbarButton((EPToggleButton) popdownButton.getComponent());
    return popdownButton;
  }

  public static JRadioButton createRadioButton(String text) {
    return makeButton(new JRadioButton(text));
  }

  /**
   * Creates a ScrollPane with IApp-Mac-Style
   *
   * @return a new JScrollPane
   */
  public static JScrollPane createScrollPane() {
    // Returns an empty scroll pane with the iApp style; set a viewport view afterwards or use the
    // overload below.
    return makeScrollPane(new JScrollPane());
  }

  public static JScrollPane createScrollPane(JComponent viewportView) {
    JScrollPane scroll = createScrollPane();
    scroll.setViewportView(viewportView);
    return scroll;
  }

  /**
   * Set the specified scollpane with iApp-Mac-Style
   *
   * @param scroll a scollpane
   * @return the scollpane, which will be modifed
   */
  public static JScrollPane makeScrollPane(JScrollPane scroll) {
    // White backgrounds are set first, then the iApp styling from the Mac widgets library is
    // applied.
    scroll.setBackground(Color.white);
    scroll.getViewport().setBackground(Color.white);
    scroll.setViewportBorder(null);
    IAppWidgetFactory.makeIAppScrollPane(scroll);
    // Each corner gets its own ImageBasedJComponent because a Swing component can have only one
    // parent, so one instance cannot fill both corners.
    scroll.setCorner("UPPER_RIGHT_CORNER",
        new ImageBasedJComponent(new ImageIcon(IAppWidgetFactory.class.getResource("/com/explodingpixels/macwidgets/images/iapp_scrollpane_corner.png"))
            .getImage()));
    scroll.setCorner("LOWER_LEFT_CORNER",
        new ImageBasedJComponent(new ImageIcon(IAppWidgetFactory.class.getResource("/com/explodingpixels/macwidgets/images/iapp_scrollpane_corner.png"))
            .getImage()));
    return scroll;
  }

  /**
   * Sets the default colors and selection style on the specified table.
   *
   * @param table a table
   * @return the table, which will be modifed
   */
  public static JTable makeTable(JTable table) {
    // Shared table styling: white background, SELECTION_COLOR with white text for selected rows,
    // and autoscroll during drag selection.
    table.setBackground(Color.white);
    table.setAutoscrolls(true);
    table.setSelectionBackground(SELECTION_COLOR);
    table.setSelectionForeground(Color.white);
    // Stops a keystroke on a table cell from starting an edit.
    table.putClientProperty("JTable.autoStartsEdit", Boolean.FALSE);
    return table;
  }

  public static JXTable makeTable(JXTable table) {
    return makeTable(table, WHITE);
  }

  /**
   * Applies the JTable styling first, then the JXTable extras on top.
   */
  public static JXTable makeTable(JXTable table, final Color backgroundColor) {
    makeTable((JTable) table);
    // setHighlighters replaces any highlighters already on the table, and the two addHighlighter
    // calls then append to that list. Rows alternate between the given background color and
    // BRIGHT.
    table.setHighlighters(new Highlighter[]{HighlighterFactory.createAlternateStriping(backgroundColor, BRIGHT)});
    table.addHighlighter(createNoFocusBorderHighlighter());
    table.addHighlighter(createFontHightlighter());
    table.setFillsViewportHeight(true);
    table.setColumnMargin(0);
    table.setRowMargin(0);
    // Grid color equals background color, so with zero margins the grid lines blend into the rows.
    table.setGridColor(backgroundColor);
    table.setBackground(backgroundColor);
    // Dates are formatted with the shared DEFAULT_DATE_FORMAT; a null cell renders as an empty
    // string.
    table.setDefaultRenderer(Date.class,new DefaultTableRenderer(new StringValue() {
      private static final long serialVersionUID = 3959276871327158324L;

      public String getString(Object date) {
        Date d = (Date) date;
        return d == null ? "" : DEFAULT_DATE_FORMAT.format(d);
      }
    }));

    return table;
  }

  /**
   * Creates a new {@link JList} with the default list style.
   *
   * @return the new list
   */
  public static JList createList() {
    return makeList(new JList());
  }


  /**
   * Unlike createList, the JXList variant also stripes rows white and BRIGHT through a
   * highlighter.
   */
  public static JXList createXList() {
    return makeXList(new JXList());
  }

  public static JXList makeXList(JXList list) {
    list.setBackground(Color.white);
    list.setAutoscrolls(true);
    list.setFont(DEFAULT_TEXT_FONT);
    list.setSelectionBackground(SELECTION_COLOR);
    list.setSelectionForeground(WHITE);
    list.setHighlighters(new Highlighter[]{HighlighterFactory.createAlternateStriping(WHITE, BRIGHT)});
    return list;
  }

  public static JList makeList(JList list) {
    list.setBackground(Color.white);
    list.setAutoscrolls(true);
    list.setFont(DEFAULT_TEXT_FONT);
    list.setSelectionBackground(SELECTION_COLOR);
    list.setSelectionForeground(WHITE);
    return list;
  }

  /**
   * Resets each rendered cell to DEFAULT_TEXT_FONT, so cells keep that font whatever a renderer
   * set.
   */
  public static Highlighter createFontHightlighter() {
    return new FontHighlighter();
  }

  public static Highlighter createNoFocusBorderHighlighter() {
    // Removes the border of selected cells only; unselected cells keep whatever border their
    // renderer gave them.
    return new AbstractHighlighter() {
      @Override
      protected java.awt.Component doHighlight(java.awt.Component component, org.jdesktop.swingx.decorator.ComponentAdapter adapter) {
        if (adapter.isSelected()) {
          ((JComponent) component).setBorder(null);
        }
        return component;
      }
    };
  }

  /**
   * Creates a new {@link JFrame} with Leopard window style.
   *
   * @return
   */
  public static JFrame createFrame() {
    return makeFrame(new JFrame());
  }

  /**
   * Sets Leopard window style on the specified frame.
   *
   * @param frame
   * @return
   */
  public static JFrame makeFrame(JFrame frame) {
    // Applies the Leopard window style to the root pane and installs a listener that repaints the
    // frame when window focus changes. Closing disposes the frame instead of hiding it.
    MacUtils.makeWindowLeopardStyle(frame.getRootPane());
    WindowUtils.createAndInstallRepaintWindowFocusListener(frame);

    frame.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
    return frame;
  }

  public static JPanel createBorderedPanel() {
    // The cast holds because makeBordererdPanel returns the same panel it received.
    return (JPanel) makeBordererdPanel(new JPanel());
  }

  public static JComponent makeBordererdPanel(JComponent panel) {
    // A five-pixel empty border on every side.
    panel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
    return panel;
  }

  public static JLabel createLabel() {
    // Starts with empty text rather than null.
    return createLabel("");
  }

  /**
   * Create a new default {@link JLabel} and set the specified text.
   *
   * @param text the text of the label.
   * @return the new label.
   */
  public static JLabel createLabel(String text) {
    return makeLabel(new JLabel(text));
  }

  /**
   * Creates a new default {@link JLabel} and set the specified text with a specified foreground.
   *
   * @param text
   * @param foreground
   * @return
   */
  public static JLabel createLabel(String text, Color foreground) {
    JLabel label = makeLabel(new JLabel(text));
    label.setForeground(foreground);
    return label;
  }

  /**
   * This label only show a message.
   *
   * @param clearTime the time in milliseconds to hide the message
   * @return
   */
  public static JLabel createStatusLabel(final int clearTime) {
    // A label that clears itself after clearTime milliseconds.
    JLabel messageLabel = new JLabel() {
      private Timer timer;

      @Override
      public void setText(String text) {
        super.setText(text);
        // Only non-blank text starts the clear timer, so the timer's own setText("") and the
        // initial empty text never start a new one. A clearTime of zero or less keeps messages
        // until replaced.
        if (clearTime > 0 && (text != null && text.trim().length() != 0)) {
          // A new message stops the pending timer, so each message gets the full delay. With
          // clearTime 3000, "Saved" followed by "Done" one second later is cleared three seconds
          // after "Done".
          if (timer != null) timer.stop();
          // A one-shot Swing timer, so the clearing setText runs on the event dispatch thread.
          timer = new Timer(0, new ActionListener() {
            public void actionPerformed(ActionEvent e) {
              setText("");
              timer.stop();
            }
          });
          timer.setInitialDelay(clearTime);
          timer.setRepeats(false);
          timer.start();
        }
      }
    };
    // A fixed preferred size of 200 by 16 pixels, so the status bar layout does not move as
    // messages come and go.
    messageLabel.setPreferredSize(new Dimension(200, 16));
    messageLabel.setFont(DEFAULT_TEXT_FONT.deriveFont(10.0f));
    messageLabel.setHorizontalAlignment(SwingConstants.LEFT);
    messageLabel.setVerticalAlignment(SwingConstants.BOTTOM);
    messageLabel.setText("");
    return messageLabel;
  }

  public static JLabel makeLabel(JLabel label) {
    label.setFont(DEFAULT_TEXT_FONT);
    return label;
  }

  public static JSplitPane createSplit() {
    return makeSplit(new JSplitPane());
  }

  /**
   * Continuous layout redraws the panes while the divider is dragged; one-touch expandable adds
   * the collapse arrows.
   */
  public static JSplitPane makeSplit(JSplitPane splitPane) {
    splitPane.setBorder(BorderFactory.createEmptyBorder());
    splitPane.setContinuousLayout(true);
    splitPane.setOneTouchExpandable(true);
    return splitPane;
  }

  /**
   * Creates a new {@link JPanel} with {@link BorderLayout}.
   *
   * @return the new JPanel
   */
  public static JPanel createPanel() {
    // The base panel for most containers here, using BorderLayout.
    return makePanel(new JPanel(new BorderLayout()));
  }

  /**
   * Returns the panel unchanged.
   */
  public static JPanel makePanel(JPanel panel) {
    return panel;
  }

  /**
   * create a default button
   *
   * @return
   */
  public static JButton createButton() {
    return makeButton(new JButton());
  }

  public static JButton createButton(Action action) {
    return makeButton(new JButton(action));
  }

  /**
   * Generic so callers get back their own button subtype with the shared font set.
   */
  public static <T extends AbstractButton> T makeButton(T button) {
    button.setFont(DEFAULT_TEXT_FONT);
    return button;
  }

  /**
   * borders
   */

  public static Border createInsetBorder(
      int top,
      int left,
      int bottom,
      int right) {
    // Line widths come from the four sides, for example (0, 0, 1, 0) draws only a one-pixel bottom
    // line, in BORDERCOLOR.
    return new InsetLineBorder(
        new Insets(top, left, bottom, right),
        BORDERCOLOR);
  }

  public static Border createInsetBorder(
      int top,
      int left,
      int bottom,
      int right,
      Insets padding) {
    InsetLineBorder b = new InsetLineBorder(
        new Insets(top, left, bottom, right),
        BORDERCOLOR);
    // The padding adds inner space inside the line border.
    b.setPadding(padding);
    return b;
  }

  public static JTextArea createTextArea() {
    JTextArea textArea = new JTextArea();
    textArea.setFont(DEFAULT_TEXT_FONT);

    return textArea;
  }

  public static JTextComponent createDescription(String text) {
    // Read-only, transparent HTML text whose links open in the system browser.
    final JEditorPane plainTextArea = new JEditorPane();
    plainTextArea.setContentType("text/html");
    plainTextArea.setEditorKit(new HTMLEditorKit());
    plainTextArea.setText(text);
    Font font = DEFAULT_OPTION_FONT;
    // Builds the body style from the option font, for example "body { font-family: Lucida Grande;
    // font-size: 11pt; }" for the default 11-point font.
    String bodyRule = "body { font-family: " + font.getFamily() + "; " +
        "font-size: " + font.getSize() + "pt; }";
    ((HTMLDocument) plainTextArea.getDocument()).getStyleSheet().addRule(bodyRule);
    ((HTMLDocument) plainTextArea.getDocument()).getStyleSheet().addRule(" a:link{ color: #191970;}");
    // Links only fire their events on a non-editable editor pane, so the pane must stay read-only
    // for clicks to work.
    plainTextArea.setEditable(false);
    plainTextArea.setOpaque(false);
    // Hand cursor on entering a link, default cursor on leaving. A click either loads a frame
    // target into the document or opens the URL in the browser.
    plainTextArea.addHyperlinkListener(new HyperlinkListener() {
      public void hyperlinkUpdate(HyperlinkEvent e) {
        if (e.getEventType() == HyperlinkEvent.EventType.ENTERED) {
          ((JEditorPane) e.getSource()).setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        } else if (e.getEventType() == HyperlinkEvent.EventType.EXITED) {
          ((JEditorPane) e.getSource()).setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
        } else if (e.getEventType() == HyperlinkEvent.EventType.ACTIVATED) {
          JEditorPane pane = (JEditorPane) e.getSource();
          if (e instanceof HTMLFrameHyperlinkEvent) {
            HTMLFrameHyperlinkEvent evt = (HTMLFrameHyperlinkEvent) e;
            HTMLDocument doc = (HTMLDocument) pane.getDocument();
            doc.processHTMLFrameHyperlinkEvent(evt);
          } else {
            // Any failure to open the browser, including a link with no URL, is swallowed, so the
            // click has no effect.
            try {
              BrowserUtils.openBrowser(e.getURL().toExternalForm());
            } catch (Throwable t) {
            }
          }
        }
      }
    });
    return plainTextArea;
  }

  public static JTextField createTextField() {
    JTextField field = new JTextField();
    // A preferred width of 150 pixels with the default height.
    field.setPreferredSize(new Dimension(150, field.getPreferredSize().height));
    return makeTextField(field);
  }

  public static JTextField createTextFieldPrompt(String prompt) {
    JTextField field = createTextField();
    // The prompt text shows while the field is empty.
    PromptSupport.setPrompt(prompt, field);
    return field;
  }

  public static JPasswordField createPasswordField(String prompt) {
    // Twenty columns wide and styled with the shared font.
    JPasswordField field = makeComponent(new JPasswordField(20));
    PromptSupport.setPrompt(prompt, field);
    return field;
  }

  public static JPasswordField createPasswordField() {
    return makeComponent(new JPasswordField(20));
  }

  public static JTextField makeTextField(JTextField textField) {
    textField.setFont(DEFAULT_TEXT_FONT);
    return textField;
  }

  public static JXSearchField createSearchField() {
    return createSearchField(true);
  }

  /**
   * A search field that keeps recent searches under a fixed key and supports cut, copy and paste
   * of plain strings.
   */
  public static JXSearchField createSearchField(boolean maximumSize) {
    JXSearchField search = new JXSearchField("Search");
    search.setRecentSearchesSaveKey("epos-recent-searches");
    search.setName("searchField");
    search.setPreferredSize(new Dimension(150, search.getPreferredSize().height));
    // With maximumSize true the field cannot grow past its 150-pixel preferred width in layouts
    // that respect maximum sizes.
    if (maximumSize) search.setMaximumSize(search.getPreferredSize());
    // Registers the cut, copy and paste key bindings, enables all three operations and accepts
    // plain string data.
    CutCopyPasteUtils.registerCutCopyPasteBindings(search, true);
    CutCopyPasteUtils.setCopyEnabled(search, true);
    CutCopyPasteUtils.setCutEnabled(search, true);
    CutCopyPasteUtils.setPasteEnabled(search, true);
    CutCopyPasteUtils.registerDataFlavors(search, DataFlavor.stringFlavor);
    return search;
  }

  public static JComponent getButtonGroupComponent(ButtonGroup group, boolean multipleSelection) {
    // A transparent panel with no border that lays the group's buttons out left to right.
    JPanel p = new JPanel();
    p.setOpaque(false);
    p.setBorder(null);
    p.setLayout(new BoxLayout(p, BoxLayout.X_AXIS));
    // Buttons are added in the order they joined the group.
    Enumeration<AbstractButton> btns = group.getElements();
    while (btns.hasMoreElements()) {
      AbstractButton b = btns.nextElement();
      p.add(b);
    }
    // Buttons are already in the panel; removing them from the group drops mutual exclusion, so
    // each button toggles on its own. A second enumeration is used because the first one is
    // exhausted; it runs over a copy, since removing shifts the group's own list.
    if (multipleSelection) {
      Enumeration<AbstractButton> btns2 = Collections.enumeration(Collections.list(group.getElements()));
      while (btns2.hasMoreElements()) {
        AbstractButton b = btns2.nextElement();
        group.remove(b);
      }
    }
    return p;
  }

  public static JButton createToolbarIconButton(Action action) {
    JButton b = new JButton(action);
    // A null action is allowed here; the name is set only when there is an action.
    if (action != null) b.setName(action.getValue(Action.NAME).toString());
    b.setUI(new UnifiedToolbarButtonUI());
    return b;
  }

  public static JComboBox createDropDownMenu(Object[] items, Object selected) {
    JComboBox menu = new JComboBox(items);
    // The item is selected through the model. An item not in the list still becomes the model's
    // selected item.
    menu.getModel().setSelectedItem(selected);
    return makeDropDownMenu(menu);
  }
  /**
   * Creates a {@link JComboBox} with rapid dropdown menu style.
   *
   * @param items    the dropdown menu elements
   * @param selected the pre-selected element
   * @return the dropdown menu
   */

  public static JComboBox createComboBox(Object[] items, Object selected) {
    JComboBox menu = new JComboBox(items);
    menu.getModel().setSelectedItem(selected);
    return makeDropDownMenu(menu);

  }

  /**
   * Creates a {@link JComboBox} with rapid dropdown menu style.
   *
   * @param items    the dropdown menu elements
   * @param selected the pre-selected element
   * @return the dropdown menu
   */
  public static JComboBox createComboBox(Collection items, Object selected) {
    // A plain collection is copied into a Vector, so later changes to it are not seen. An
    // EventList gets a live EventComboBoxModel instead.
    JComboBox menu = null;
    if (!(items instanceof EventList))
      menu = new JComboBox(new Vector(items));
    else {
      menu = new JComboBox(new EventComboBoxModel((EventList) items));
    }
    // A null selection keeps the model's own default, which for a non-empty Vector-backed box is
    // the first item.
    if (menu != null && selected != null)
      menu.getModel().setSelectedItem(selected);
    return makeDropDownMenu(menu);
  }

  /**
   * Creates a {@link JComboBox} with rapid dropdown menu style.
   * Using an event model.
   *
   * @param items    the dropdown menu elements
   * @param selected the pre-selected element
   * @return the dropdown menu
   */
  public static JComboBox createComboBox(EventList items, Object selected) {
    // The list stays live; changes to the EventList show in the combo box.
    JComboBox menu = new JComboBox(new EventComboBoxModel(items));
    menu.getModel().setSelectedItem(selected);
    return makeDropDownMenu(menu);
  }

  /**
   * Sets rapid dropdown menu style for a {@link JComboBox}
   *
   * @param menu the {@link JComboBox}
   * @return
   */
  public static JComboBox makeDropDownMenu(JComboBox menu) {
    // Only the shared font is applied.
    menu.setFont(DEFAULT_TEXT_FONT);
    return menu;
  }

  public static JButton createHyperlinkButton() {
    // Link colors stay SELECTION_COLOR even after a click, and the hand cursor marks the button as
    // clickable.
    JXHyperlink button = makeButton(new JXHyperlink());
    button.setForeground(SELECTION_COLOR);
    button.setFocusable(false);
    button.setClickedColor(SELECTION_COLOR);
    button.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
    return button;
  }

  public static JButton createHyperlinkButton(String label) {
    JButton button = createHyperlinkButton();
    button.setText(label);
    return button;
  }

  public static JButton createHyperlinkButton(Action action) {
    // Unlike the no-argument version, this one keeps the default font and cursor.
    JXHyperlink button = new JXHyperlink(action);
    button.setForeground(SELECTION_COLOR);
    button.setFocusable(false);
    button.setClickedColor(SELECTION_COLOR);
    return button;
  }

  public static JButton createBrowserLink(String name, final String url) {
    JButton button = createHyperlinkButton();
    // With no name, or an empty one, the URL itself becomes the link text.
    if (name != null && name.length() > 0) button.setText(name);
    else button.setText(url);
    button.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        BrowserUtils.openBrowser(url);
      }
    });
    return button;
  }

  /**
   * Builds a bold title over wrapped description text of a fixed width, with the given component
   * below.
   */
  public static JComponent createVerticalLabeledComponent(String title, String text, int width, JComponent component) {
    JPanel desc = createPanel();
    FixedWidthTextArea boldTextArea = new FixedWidthTextArea(title, width);
    boldTextArea.setLineWrap(true);
    boldTextArea.setWrapStyleWord(true);
    boldTextArea.setEditable(false);
    boldTextArea.setForeground(SystemColor.textText);
    // The title uses the option pane font in bold; the text below uses the same font in plain
    // style.
    boldTextArea.setFont(UIManager.getFont("OptionPane.messageFont"));
    boldTextArea.setFont(boldTextArea.getFont().deriveFont(Font.BOLD));
    boldTextArea.setOpaque(false);
    // The areas are disabled so they cannot take focus or be selected. The disabled text color is
    // set to the normal foreground so they still read as ordinary text.
    boldTextArea.setEnabled(false);
    boldTextArea.setDisabledTextColor(boldTextArea.getForeground());
    FixedWidthTextArea plainTextArea = new FixedWidthTextArea(text, width);
    plainTextArea.setLineWrap(true);
    plainTextArea.setWrapStyleWord(true);
    plainTextArea.setEditable(false);
    plainTextArea.setForeground(SystemColor.textText);
    plainTextArea.setFont(UIManager.getFont("OptionPane.messageFont"));
    plainTextArea.setOpaque(false);
    plainTextArea.setEnabled(false);
    plainTextArea.setDisabledTextColor(plainTextArea.getForeground());
    plainTextArea.putClientProperty("JComponent.sizeVariant", "small");
    desc.setLayout(new BorderLayout());
    desc.add(boldTextArea, BorderLayout.NORTH);
    desc.add(plainTextArea, BorderLayout.CENTER);
    // The minimum width is pinned to the given width while the height stays as computed.
    desc.setMinimumSize(new Dimension(width, desc.getMinimumSize().height));
    // A one-pixel bottom line separates the description from the component, with five pixels of
    // padding.
    desc.setBorder(ComponentUtils.createInsetBorder(0, 0, 1, 0, new Insets(5, 5, 5, 5)));
    JPanel panel = createPanel();
    panel.setLayout(new BorderLayout());
    panel.add(desc, BorderLayout.NORTH);
    panel.add(component, BorderLayout.CENTER);
    return panel;
  }

  public static HeaderComponent createHeaderComponent(String title, String text, Image icon, int width) {
    return new HeaderComponent(title, text, icon, width);
  }

  public static JProgressBar createProgressBar() {
    return makeProgressBar(new JProgressBar());
  }

  public static JProgressBar makeProgressBar(JProgressBar progressBar) {
    progressBar.setUI(new EposProgressBarUI());
    progressBar.setOpaque(false);
    return progressBar;
  }

  public static JTabbedPane createTabbedPane() {
    return makeTabedPane(new JTabbedPane());
  }

  public static JTabbedPane makeTabedPane(JTabbedPane tabbedPane) {
    return tabbedPane;
  }

  public static JTable createTable(TableModel model) {
    // Starts from the Mac widgets iTunes-style table and lets users drag columns into a new order.
    JTable t = MacWidgetFactory.createITunesTable(model);
    t.getTableHeader().setReorderingAllowed(true);
    // Dates, numbers and booleans get custom renderers. Each renderer except the Boolean one
    // passes the value's toString, or null, to the String renderer, so these cells look like plain
    // text.
    t.setDefaultRenderer(Date.class, new DefaultTableRenderer() {

      private static final long serialVersionUID = -5342093742066057651L;

      public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
        return table.getDefaultRenderer(String.class).getTableCellRendererComponent(table, value != null ? value.toString() : null, isSelected, hasFocus, row, column);
      }
    });
    t.setDefaultRenderer(Number.class, new DefaultTableRenderer() {

      private static final long serialVersionUID = 4615722684423118114L;

      public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
        return table.getDefaultRenderer(String.class).getTableCellRendererComponent(table, value != null ? value.toString() : null, isSelected, hasFocus, row,
            column);
      }
    });
    // JTable keeps its own default renderers for Float and Double, which it finds before the
    // Number renderer when looking up by class, so both are replaced explicitly.
    t.setDefaultRenderer(Float.class, new DefaultTableRenderer() {

      private static final long serialVersionUID = 4615722684423118114L;

      public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
        return table.getDefaultRenderer(String.class).getTableCellRendererComponent(table, value != null ? value.toString() : null, isSelected, hasFocus, row,
            column);
      }
    });
    t.setDefaultRenderer(Double.class, new DefaultTableRenderer() {
      private static final long serialVersionUID = 4615722684423118114L;

      public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
        return table.getDefaultRenderer(String.class).getTableCellRendererComponent(table, value != null ? value.toString() : null, isSelected, hasFocus, row,
            column);
      }
    });
    // Shows booleans as centered checkboxes that follow the table's row stripes.
    t.setDefaultRenderer(Boolean.class, new DefaultTableRenderer() {
      JCheckBox check;

      private static final long serialVersionUID = 4145816173207218969L;

      public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
        // One checkbox is created on first use and reused for every cell, as Swing renderers are
        // only used to paint.
        if (check == null) {
          check = new JCheckBox();
          check.setOpaque(true);
          check.setHorizontalAlignment(SwingConstants.CENTER);
        }
        // Unselected rows are striped by index: row 4 is white and row 3 uses ITUNES_ROW_COLOR.
        // Selected rows take the table's selection background.
        if (!isSelected) check.setBackground(row % 2 == 0 ? WHITE : ITUNES_ROW_COLOR);
        else {
          check.setOpaque(true);
          check.setBackground(table.getSelectionBackground());
        }

        // A null value shows as unchecked.
        check.setSelected(value != null && ((Boolean) value).booleanValue());
        return check;
      }
    });
    // The shared table styling runs after the iTunes setup, so its selection colors override the
    // iTunes ones.
    t = makeTable(t);
    // Each time the window gains focus the selection colors are set again, so the table keeps them
    // across focus changes.
    WindowUtils.installWindowFocusListener(createTableWindowFocusListener(t), t);
    // Resizing a column takes its space from the next column only.
    t.setAutoResizeMode(JTable.AUTO_RESIZE_NEXT_COLUMN);
    return t;
  }

  private static WindowFocusListener createTableWindowFocusListener(final JTable table) {
    return new WindowFocusListener() {
      public void windowGainedFocus(WindowEvent e) {
        table.setSelectionBackground(SELECTION_COLOR);
        table.setSelectionForeground(Color.white);
      }

      // Nothing is done on focus loss.
      public void windowLostFocus(WindowEvent e) {
      }
    };
  }

  public static LabeledStackBuilder createLabeledStackBuilder() {
    return new LabeledStackBuilder();
  }

  /**
   * Builds a stack of components with a title, a description and previous/next buttons, all
   * following the active index. The three lists run in parallel by index; names and descriptions
   * may be shorter or null.
   */
  public static JComponent createLabeledStack(List<JComponent> components, final List<String> names, final List<String> descriptions) {
    // The component list must be non-null and hold at least one component.
    if (components == null) throw new NullPointerException();
    if (components.size() == 0) throw new IllegalArgumentException("Component list is empty,provide at least one componnt");
    final StackPanel stack = new StackPanel(components);
    stack.setBorder(new InsetLineBorder(new Insets(1, 0, 0, 0)));
    String name = null;
    // The title and description start from index 0, matching the stack's first component.
    if (names != null && names.size() > 0) name = names.get(0);
    final JLabel dataLabel = ComponentUtils.createLabel(name);
    dataLabel.setFont(dataLabel.getFont().deriveFont(Font.BOLD, 13));
    String desc = null;
    if (descriptions != null && descriptions.size() > 0) desc = descriptions.get(0);
    final JTextArea description = new JTextArea(desc);
    description.setLineWrap(true);
    description.setWrapStyleWord(true);
    description.setEditable(false);
    description.setForeground(SystemColor.textText);
    description.setFont(UIManager.getFont("OptionPane.messageFont"));
    description.setOpaque(false);
    description.setBorder(BorderFactory.createEmptyBorder(3, 3, 0, 3));
    description.setEnabled(false);
    description.setDisabledTextColor(description.getForeground());
    description.putClientProperty("JComponent.sizeVariant", "small");
    // On every "activeIndex" change the label and description follow the stack. An index past the
    // end of either list sets that text to null.
    stack.addPropertyChangeListener(new PropertyChangeListener() {
      public void propertyChange(PropertyChangeEvent evt) {
        if (evt.getPropertyName().equals("activeIndex")) {
          int i = stack.getActiveIndex();
          if (names != null && names.size() > i)
            dataLabel.setText(names.get(i));
          else dataLabel.setText(null);
          if (descriptions != null && descriptions.size() > i)
            description.setText(descriptions.get(stack.getActiveIndex()));
          else description.setText(null);
        }
      }
    });
    JPanel topBar = createPanel();
    topBar.setLayout(new MigLayout("ins 3, fill"));
    topBar.add(dataLabel, "push");
    // The previous/next buttons appear only when there is more than one component to page through.
    // Their actions come from the stack's action map under those two keys.
    if (components.size() > 1) {
      ActionMap actions = Applications.getActions(stack);
      JComponent buttonBar = createButtonGroupComponent(new Action[] {actions.get("previous"), actions
          .get("next")});
      topBar.add(buttonBar);
    }
    JPanel dataPanel = createPanel();
    JScrollPane descScroll = createScrollPane(description);
    descScroll.setOpaque(false);
    descScroll.getViewport().setOpaque(false);
    // One filling column. The description row is capped at 80 pixels, so long texts scroll, and
    // the stack row takes the remaining height with no gap between the rows.
    dataPanel.setLayout(new MigLayout("ins 0, fill", "[fill, grow]", "[fill, ::80]0[grow, fill]"));
    dataPanel.add(topBar, "north");
    dataPanel.add(descScroll, "wrap");
    dataPanel.add(stack);
    return dataPanel;
  }

  public static JComponent createContainer(JComponent component, String name, String text, int width) {
    if (component == null) throw new NullPointerException();
    // A header built from the name, text and width, with no icon, placed above the component.
    return createContainer(component, createHeaderComponent(name, text, null, width));
  }

  public static JComponent createContainer(JComponent component, HeaderComponent header) {
    // The header sits north and the component fills the center. A null component is rejected.
    if (component == null) throw new NullPointerException();
    JPanel container = createPanel();
    container.setLayout(new BorderLayout());
    container.add(header, BorderLayout.NORTH);
    container.add(component, BorderLayout.CENTER);
    return container;
  }

  /**
   * Lays components out in a row at their preferred sizes.
   */
  public static JComponent createHBox(Component... components) {
    JPanel p = createPanel();
    p.setLayout(new BoxLayout(p, BoxLayout.X_AXIS));
    for (Component component : components) {
      // Minimum and maximum sizes are pinned to the preferred size so BoxLayout neither stretches
      // nor shrinks them. Box.Filler glue and struts are left alone so they can still take up
      // spare space.
      if (!(component instanceof Box.Filler)) {
        component.setMinimumSize(component.getPreferredSize());
        component.setMaximumSize(component.getPreferredSize());
      }
      p.add(component);
    }
    return p;
  }

  /**
   * Relies on the control bar's child at index 2 holding the resize handle, which is found by its
   * west-resize cursor. If several children carry that cursor, the last one found is removed.
   */
  public static void removeControlBarResizer(SourceListControlBar controlBar) {
    JComponent controlbarComponent = controlBar.getComponent();
    JComponent resizeLabel = null;
    for (Component component : ((JComponent) controlbarComponent.getComponent(2)).getComponents()) {
      if (component.getCursor().equals(Cursor.getPredefinedCursor(Cursor.W_RESIZE_CURSOR))) resizeLabel = (JComponent) component;
    }
    ((JComponent) controlbarComponent.getComponent(2)).remove(resizeLabel);
  }

  /**
   * With withresizer false the bar's resize handle is taken out right after construction.
   */
  public static SourceListControlBar createControlBar(boolean withresizer) {
    SourceListControlBar bar = new SourceListControlBar();
    if (!withresizer) {
      removeControlBarResizer(bar);
    }
    return bar;
  }

  /**
   * Used by makeTable for JXTable to give every rendered cell the shared text font.
   */
  private static class FontHighlighter extends AbstractHighlighter {

    @Override
    protected Component doHighlight(Component c, ComponentAdapter adapter) {
      c.setFont(DEFAULT_TEXT_FONT);
      return c;
    }
  }

  /**
   * Collects components with their titles and descriptions, then builds the stack with
   * createLabeledStack.
   */
  public static class LabeledStackBuilder {
    private List<JComponent> components;
    private List<String> titles;
    private List<String> descriptions;

    /**
     * Private, so instances come only from createLabeledStackBuilder.
     */
    private LabeledStackBuilder() {
      this.components = new ArrayList<JComponent>();
      this.titles = new ArrayList<String>();
      this.descriptions = new ArrayList<String>();
    }

    /**
     * Null titles and texts become empty strings, and each call appends to all three lists, so the
     * lists always stay the same length.
     */
    public LabeledStackBuilder add(JComponent component, String title, String text) {
      if (component == null) throw new NullPointerException();
      if (title == null) title = "";
      if (text == null) text = "";
      components.add(component);
      titles.add(title);
      descriptions.add(text);
      return this;
    }

    /**
     * Each call builds a new stack from the same collected components. A builder with nothing
     * added fails with IllegalArgumentException.
     */
    public JComponent get() {
      return createLabeledStack(components, titles, descriptions);
    }

  }

  public static DefaultFormBuilder formBuilder(){
     // Three columns: right-aligned labels at preferred width, a gap of 2 dialog units, then a
     // filling column that grows. Rows are added by the builder, on a panel with a five-pixel
     // empty border.
     DefaultFormBuilder builder =  new DefaultFormBuilder(
            new FormLayout("r:p, 2dlu, f:p:g", ""), createBorderedPanel());
     // One dialog unit of vertical space between rows.
     builder.setLineGapSize(Sizes.dluY(1));
     return builder;
  }

  public static DefaultFormBuilder formBuilder(String layout){
     // Same as the default form builder, but with the caller's column specification.
     DefaultFormBuilder builder =  new DefaultFormBuilder(
            new FormLayout(layout,""), createBorderedPanel());
     builder.setLineGapSize(Sizes.dluY(1));
     return builder;
  }

  public static JCheckBox createCheckbox(){
     JCheckBox box = new JCheckBox();
     box.setFont(DEFAULT_TEXT_FONT);
     return box;
  }

  public static JCheckBox createCheckbox(String text){
     JCheckBox box = createCheckbox();
     box.setText(text);
     return box;
  }

  public static JSlider createSlider(){
     return makeComponent(new JSlider());
  }

  public static JSpinner createSpinner(int value, int min, int max, int step){
    // SpinnerNumberModel rejects a value outside min to max with an IllegalArgumentException.
    SpinnerNumberModel model = new SpinnerNumberModel(value, min, max, step);
    JSpinner s = new JSpinner(model);
    // The "0" pattern shows whole numbers without grouping separators.
    s.setEditor(new JSpinner.NumberEditor(s, "0"));
    return makeComponent(s);
  }
  public static JSpinner createSpinner(double value, double min, double max, double step){
     // Double spinners keep the default number editor and get a preferred width of 150 pixels.
     JSpinner s = new JSpinner(new SpinnerNumberModel(value,min,max,step));
     s.setPreferredSize(new Dimension(150,s.getPreferredSize().height));
     return makeComponent(s);
  }
  public static HTMLEditorPanel createHTMLEditor(){
       // The editor stylesheet is loaded from the classpath.
       URL style = ComponentUtils.class.getResource("/epos/ui/resources/editor.css");
       final HTMLEditorPanel panel = new HTMLEditorPanel();

       HTMLEditor htmlEditor = panel.getEditor();
       htmlEditor.getPane().addHyperlinkListener(new HyperlinkListener() {
           public void hyperlinkUpdate(HyperlinkEvent hyperlinkEvent) {
               // only open the browser on a click, not on hover
               if (hyperlinkEvent.getEventType() == HyperlinkEvent.EventType.ACTIVATED) {
                   BrowserUtils.openBrowser(hyperlinkEvent.getURL().toExternalForm());
               }
           }
       });
       // If the stylesheet cannot be read, the editor keeps its default style and the panel is
       // still returned.
       try {
           panel.getEditor().setStyleSheet(style);
       } catch (IOException e) {
           //ignore
       }
       return panel;
  }


}
