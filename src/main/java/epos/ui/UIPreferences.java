/*
 * Base class for preference pages that persist their own properties by reflection. apply and load
 * visit the fields declared on the runtime subclass that carry the Property annotation. Each value
 * moves between its bean getter or setter and the global preferences store under a key of the form
 * prefix.fieldName. The prefix defaults to the class name, and subclasses may override it as well
 * as apply, load and getComponent.
 */
package epos.ui;

import com.google.inject.Inject;

import de.randgestalten.bean.AbstractBean;
import de.randgestalten.bean.anotations.Property;

import epos.Preferences;

import java.io.IOException;
import java.io.Serializable;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import javax.swing.JComponent;

import org.apache.log4j.Logger;
import org.java.plugin.extension.converter.Converter;
import org.java.plugin.extension.converter.ConverterGraph;

public class UIPreferences extends AbstractBean {
    /**
     * Injected converter graph that load uses to turn a stored value into the field's type;
     * conversion needs it to be set.
     */
    @Inject
    private ConverterGraph converterGraph;

    private Logger log = Logger.getLogger(UIPreferences.class);

    public void apply() {
        String key = getKey();
        // getDeclaredFields covers only the fields declared on the concrete subclass, not those of
        // its superclasses.
        for (Field field : getClass().getDeclaredFields()) {
            if (field.isAnnotationPresent(Property.class)) {
                String name = field.getName();
                // For example, a field timeout with key foo is read through getTimeout and stored
                // as foo.timeout; the getter must be public because getMethod finds only public
                // methods.
                String methodName = "get" + Character.toUpperCase(name.charAt(0)) + name.substring(1);
                try {
                    Method method = getClass().getMethod(methodName);
                    Object o = method.invoke(this);
                    // A null result is not an instance of Serializable, so it is logged as an
                    // error and nothing is stored.
                    if(o instanceof Serializable) {
                        Preferences.put(key + "." + name, (Serializable) o);
                    } else {
                        log.error("Preference [ " + key + " ] Property [ " + name + " ] returned a non serializable object! Preference Object mus be serializable.");
                    }
                } catch(NoSuchMethodException e) {
                    log.error("Preference [ " + key + " ] Property [ " + name + " ] has no getter method!");
                } catch(IllegalAccessException e) {
                    log.error("Preference [ " + key + " ] Property [ " + name + " ] getter is not accessible!");
                } catch(InvocationTargetException e) {
                    log.error("Preference [ " + key + " ] Property [ " + name + " ] cause an error while calling the getter!",e);
                }
            }
        }
        // Saves once after all properties are written; a failed save is logged and not rethrown.
        try {
            Preferences.save();
        } catch(IOException e) {
            log.error("Preference [ " + key + " ] unable to store Preferences",e);
        }
    }

    public void load() {
        String key = getKey();
        for (Field field : getClass().getDeclaredFields()) {
            if (field.isAnnotationPresent(Property.class)) {
                String name = field.getName();
                String methodName = "set" + Character.toUpperCase(name.charAt(0)) + name.substring(1);
                try {
                    // The setter must take exactly the field's declared type, so a primitive int
                    // field needs a setter taking int.
                    Method method = getClass().getMethod(methodName, field.getType());
                    // A missing preference yields null, which skips the setter and leaves the
                    // field at its current value.
                    Object value = Preferences.get(key + "." + name, null);
                    if(value != null && !value.getClass().isAssignableFrom(field.getType())) {
                        Converter converter = converterGraph.getConverter(value.getClass(),field.getType());
                        if(converter != null) {
                            value = converter.convert(value, getClass().getClassLoader());
                        } else {
                            log.error("No Converter from " + value.getClass() + " to " + field.getType() + " found!");
                            // the setter would fail on the stored type, so the field keeps its value
                            value = null;
                        }
                    }
                    if(value != null) {
                        method.invoke(this, value);
                    }
                } catch(NoSuchMethodException e) {
                    log.error("Preference [ " + key + " ] Property [ " + name + " ] has no setter method!");
                } catch(IllegalAccessException e) {
                    log.error("Preference [ " + key + " ] Property [ " + name + " ] setter is not accessible!");
                } catch(InvocationTargetException e) {
                    log.error("Preference [ " + key + " ] Property [ " + name + " ] cause an error while calling the setter!",e);
                }
            }
        }
    }

    /**
     * Defaults to the fully qualified class name, which prefixes every key written by apply and
     * put and read by load and get.
     */
    public String getKey() {
        return getClass().getName();
    }

    public <I extends Serializable> I get(String key, I defaultValue) {
        return Preferences.get(getKey() + "." + key, defaultValue);
    }

    public void put(String key, java.io.Serializable value) {
        Preferences.put(getKey() + "." + key, value);
    }

    /**
     * Returns null here; subclasses supply the page's editor component.
     */
    public JComponent getComponent() {
        return null;
    }
}
