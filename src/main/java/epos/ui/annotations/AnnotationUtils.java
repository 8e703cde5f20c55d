package epos.ui.annotations;

import epos.ui.Applications;
import epos.ui.util.ComponentUtils;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.JComponent;

/**
 * Reflection helpers that collect Swing actions and components from methods annotated on a given
 * object.
 */
public class AnnotationUtils {

    /**
     * Client property keys that getComponents sets on each returned component.
     */
    public static final String DESCRIPTION = "description";
    public static final String NAME = "name";
    public static final String SEPARATOR = "SEPARATOR";
    public static final String MENU_ACTION_MENU = "Menu";

    /**
     * Get all actions annotated with the {@link org.jdesktop.application.Action} and the {@link ToolbarAction} annotation.
     * <br>These actions are well suited to be added to a {@link javax.swing.JToolBar}
     * <p/>
     * <p>The actions are sorted according to their index property in the annotation</p>
     *
     * @param o Object to get the actions from
     * @return List of {@link Action}s
     */
    public static List<Action> getToolbarActions(Object o) {

        List<Action> toolbarActions = new ArrayList<Action>();
        ActionMap actions = Applications.getActions(o);

        // get all actions of the object's class
        for (Method m : o.getClass().getDeclaredMethods()) {
            // Only methods declared by the object's own class are scanned; superclass actions are
            // not returned. getDeclaredMethods has no guaranteed order.
            org.jdesktop.application.Action action = m.
                    getAnnotation(org.jdesktop.application.Action.class);
            if (action != null) {
                String name = action.name();
                // With no explicit name, the method name is the ActionMap key.
                if (name == null || name.length() == 0) {
                    name = m.getName();
                }
                //get the swing action for this method
                Action a = actions.get(name);
                // "Toggle Action" is true only when selectedProperty is set. It is written on
                // every annotated action, including ones left out of the result.
                if (!action.selectedProperty().equals("")) {
                    a.putValue(ComponentUtils.TOGGLE_ACTION, true);
                } else {
                    a.putValue(ComponentUtils.TOGGLE_ACTION, false);
                }

                ToolbarAction ta = m.getAnnotation(ToolbarAction.class);
                if (ta != null) {
                    // action is annotated with @ToolbarAction
                    toolbarActions.add(a);
                    // The comparator reads "index" from every listed action, so it must be set on
                    // each action that is added.
                    a.putValue("index", ta.index());
                }

            }
        }

        // sort actions according to their index
        Collections.sort(toolbarActions, new Comparator<Action>() {
            @Override
            public int compare(Action o1, Action o2) {
                // Ascending by index. Collections.sort is stable, so equal indexes keep scan
                // order, e.g. two actions with the default 0.
                int i = (Integer) o1.getValue("index");
                int j = (Integer) o2.getValue("index");
                return i - j;
            }
        });

        return toolbarActions;
    }

    /**
     * Get all actions annotated with the @{@link org.jdesktop.application.Action} and the @{@link MenuAction} annotation.
     * <br>These actions are well suited to be added to a {@link javax.swing.JMenu}.
     *
     * @param o Object to get the actions from
     * @return List of {@link Action}s
     */
    public static List<Action> getMenuActions(Object o) {

        List<Action> menuActions = new ArrayList<Action>();
        ActionMap actions = Applications.getActions(o);

        // get all actions of the object's class
        for (Method m : o.getClass().getDeclaredMethods()) {
            org.jdesktop.application.Action action = m.
                    getAnnotation(org.jdesktop.application.Action.class);
            if (action != null) {
                String name = action.name();
                if (name == null || name.length() == 0) {
                    name = m.getName();
                }
                //get the swing action for this method
                Action a = actions.get(name);
                if (!action.selectedProperty().equals("")) {
                    a.putValue(ComponentUtils.TOGGLE_ACTION, true);
                } else {
                    a.putValue(ComponentUtils.TOGGLE_ACTION, false);
                }

                // The menu path is copied onto the action under MENU_ACTION_MENU. The result is
                // not sorted and follows getDeclaredMethods order.
                MenuAction ma = m.getAnnotation(MenuAction.class);
                if (ma != null) {
                    // action is annotated with @MenuAction
                    a.putValue(MENU_ACTION_MENU, ma.value());
                    menuActions.add(a);
                }

            }
        }

        return menuActions;
    }



    /**
     * Returns a two-element array: [0] is the List of JComponents, [1] a Map from component to its
     * toggle Action. Walks from the object's class up to Object.
     */
    public static Object[] getAnnotatedComponents(Object o) {
        ActionMap actions = Applications.getActions(o);

        List<JComponent> components = new ArrayList<JComponent>();
        Map<JComponent, Action> componentActions = new HashMap<JComponent, Action>();
        Class clazz = o.getClass();

        // go through the class hierarchy to get all annotated components
        while (clazz != null){
            // get all components of the object's class
            for (Method method : clazz.getDeclaredMethods()) {
                Component c = method.getAnnotation(Component.class);
                if (c != null) {
                    // Signature checks throw before any invocation, so one misannotated method
                    // aborts the whole scan.
                    if (method.getParameterTypes().length > 0) {
                        throw new IllegalArgumentException("The method " + method.getName() + " is annotated with @Component, but takes a parameter!");
                    }
                    if (!JComponent.class.isAssignableFrom(method.getReturnType())) {
                        throw new IllegalArgumentException("The method " + method.getName() + " is annotated with @Component, but does not return a JComponent!");
                    }

                    String title = c.value();
                    String toggleAction = c.toggleAction();
                    try {
                        // Invoked without setAccessible. A method that fails or cannot be accessed
                        // is printed and skipped, and the scan goes on. A null result is neither
                        // listed nor mapped.
                        JComponent component = (JComponent) method.invoke(o);
                        if (component != null) {
                            if (!title.equals("")) {
                                component.setName(title);
                            }
                            components.add(component);
                            if (!toggleAction.equals("")) {
                                Action a = actions.get(toggleAction);
                                // Only components with a toggleAction get an entry. The value is
                                // null when the ActionMap has no action of that name.
                                componentActions.put(component, a);
                            }
                        }
                    } catch (IllegalArgumentException e) {
                        e.printStackTrace();
                    } catch (IllegalAccessException e) {
                        e.printStackTrace();
                    } catch (InvocationTargetException e) {
                        e.printStackTrace();
                    }

                }
            }

            // Subclass methods are collected before superclass ones.
            clazz = clazz.getSuperclass();
        }
        return new Object[]{components, componentActions};
    }

    /**
     * Get all JComponents annotated with @{@link Component}
     * @param o in this component
     * @param inner only return inner components
     * @return list of components
     */
    public static List<JComponent> getComponents(Object o, boolean inner) {
        Applications.getActions(o);

        List<JComponent> components = new ArrayList<JComponent>();
        Class clazz = o.getClass();

        // go through the class hierarchy to get all annotated components
        while (clazz != null){
            // get all components of the object's class
            for (Method method : clazz.getDeclaredMethods()) {
                Component c = method.getAnnotation(Component.class);
                // inner=true keeps only innerComponent methods and inner=false only the others, so
                // no component is returned in both modes.
                if (c != null && (!inner || c.innerComponent()) && (inner || !c.innerComponent()) ) {
                    if (method.getParameterTypes().length > 0) {
                        throw new IllegalArgumentException("The method " + method.getName() + " is annotated with @Component, but takes a parameter!");
                    }
                    if (!JComponent.class.isAssignableFrom(method.getReturnType())) {
                        throw new IllegalArgumentException("The method " + method.getName() + " is annotated with @Component, but does not return a JComponent!");
                    }

                    String title = c.value();
                    String description = c.description();
                    String sep = c.separator();
                    try {
                        // The accessibility flag is switched on just for the call and restored
                        // after a successful invoke.
                        boolean acc = method.isAccessible();
                        if (!acc){
                            method.setAccessible(true);
                        }
                        JComponent component = (JComponent) method.invoke(o);
                        if (!acc){
                            method.setAccessible(false);
                        }
                        // The title goes into both setName and the NAME client property. Separator
                        // and description are stored only when non-empty.
                        if (component != null) {
                            if (!title.equals("")) {
                                component.setName(title);
                                component.putClientProperty(NAME, title);
                            }
                            if (!sep.equals("")){
                                component.putClientProperty(SEPARATOR, sep);
                            }
                            components.add(component);
                            if (!description.equals("")){
                                component.putClientProperty(DESCRIPTION, description);
                            }
                        }
                    } catch (Exception e) {
                        // Unlike getAnnotatedComponents, any reflective failure is rethrown
                        // unchecked and ends the scan.
                        throw new RuntimeException(e);
                    }

                }
            }

            clazz = clazz.getSuperclass();
        }
       return components;
    }

    /**
     * @see AnnotationUtils#getComponents(Object, boolean)
     */
    public static List<JComponent> getComponents(Object o) {
        // Defaults to outer (non-inner) components.
        return getComponents(o, false);
    }
}
