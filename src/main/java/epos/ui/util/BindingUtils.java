/*
 * Creates Beans Binding auto-bindings between a source object's properties and target properties,
 * usually Swing component properties. The static bind methods wrap plain property names into EL
 * expressions and return an unbound Binding, which the caller must start with bind(). Binder
 * instead holds one source object and a shared sync-failure listener, and each of its methods
 * creates a read-write binding to one component, starts it at once and returns the Binder, so
 * calls can be chained.
 */
package epos.ui.util;

import java.text.ParseException;
import java.util.Date;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JSpinner;
import javax.swing.text.JTextComponent;

import org.apache.log4j.Logger;
import org.jdesktop.beansbinding.AbstractBindingListener;
import org.jdesktop.beansbinding.AutoBinding;
import org.jdesktop.beansbinding.Binding;
import org.jdesktop.beansbinding.Bindings;
import org.jdesktop.beansbinding.Converter;
import org.jdesktop.beansbinding.ELProperty;

public class BindingUtils {

  /**
   * Converts between dates and text with ComponentUtils.DEFAULT_DATE_FORMAT; text that fails to
   * parse is logged and turned into a null date rather than an exception.
   */
  private static final Converter<Date, String> dateConverter = new Converter<Date, String>() {
    @Override
    public Date convertReverse(String dateText) {
      try {
        return ComponentUtils.DEFAULT_DATE_FORMAT.parse(dateText);
      } catch (ParseException e) {
        Logger.getLogger(getClass()).error("Error while parsing date from " + dateText, e);
        return null;
      }
    }

    @Override
    public String convertForward(Date date) {
      return ComponentUtils.DEFAULT_DATE_FORMAT.format(date);
    }
  };

  public static Converter<Date, String> getDateConverter() {
    return dateConverter;
  }

  /**
   * These six overloads only choose an update strategy and an optional converter; the returned
   * binding has not been started yet.
   */
  public static Binding bindRead(Object source, String sourceProperty, Object target, String targetProperty) {
    return bind(AutoBinding.UpdateStrategy.READ, source, sourceProperty, target, targetProperty, null);
  }

  public static Binding bindReadWrite(Object source, String sourceProperty, Object target, String targetProperty) {
    return bind(AutoBinding.UpdateStrategy.READ_WRITE, source, sourceProperty, target, targetProperty, null);
  }

  public static Binding bindReadOnce(Object source, String sourceProperty, Object target, String targetProperty) {
    return bind(AutoBinding.UpdateStrategy.READ_ONCE, source, sourceProperty, target, targetProperty, null);
  }

  public static Binding bindRead(Object source, String sourceProperty, Object target, String targetProperty, Converter converter) {
    return bind(AutoBinding.UpdateStrategy.READ, source, sourceProperty, target, targetProperty, converter);
  }

  public static Binding bindReadWrite(Object source, String sourceProperty, Object target, String targetProperty, Converter converter) {
    return bind(AutoBinding.UpdateStrategy.READ_WRITE, source, sourceProperty, target, targetProperty, converter);
  }

  public static Binding bindReadOnce(Object source, String sourceProperty, Object target, String targetProperty, Converter converter) {
    return bind(AutoBinding.UpdateStrategy.READ_ONCE, source, sourceProperty, target, targetProperty, converter);
  }

  /**
   * Wraps a property name that has no "${" in an EL expression, so "name" becomes "${name}", while
   * a full expression such as "${a.b}" is used unchanged; a null converter leaves the binding's
   * default conversion in place.
   */
  public static Binding bind(AutoBinding.UpdateStrategy strategy, Object source, String sourceProperty, Object target, String targetProperty, Converter converter) {
    String sps = sourceProperty;
    if (!sourceProperty.contains("${")) {
      sps = "${" + sourceProperty + "}";
    }
    String tps = targetProperty;
    if (!targetProperty.contains("${")) {
      tps = "${" + targetProperty + "}";
    }
    Binding b = Bindings.createAutoBinding(strategy, source, ELProperty.create(sps), target, ELProperty.create(tps));
    if (converter != null) {
      b.setConverter(converter);
    }
    return b;
  }

  public static Binder bind(Object object) {
    return new Binder(object);
  }

  public static Binder bind(Object object, boolean throwSyncFailure) {
    return new Binder(object, throwSyncFailure);
  }

  /**
   * Every binding made here shares the same listener and to-string converter, which are created
   * once per Binder in the constructor.
   */
  public static class Binder {

    private Object object;
    private AbstractBindingListener listener;
    private Converter toStringConverter;

    /**
     * Defaults to throwing on sync failures.
     */
    public Binder(Object object) {
      this(object, true);
    }

    public Binder(Object object, final boolean throwSyncFailure) {
      this.object = object;
      listener = new AbstractBindingListener() {
        @Override
        public void syncFailed(Binding binding, Binding.SyncFailure failure) {
          // When throwSyncFailure is false, a failed sync is ignored without any logging.
          if (throwSyncFailure) {
            throw new RuntimeException("Syncing failed for " + binding + " " + failure);
          }
        }
      };
      // Calls toString in both directions, so the property receives the text field's String and
      // the values must be non-null.
      toStringConverter = new Converter() {

        @Override
        public Object convertForward(Object value) {
          return value.toString();
        }

        @Override
        public Object convertReverse(Object value) {
          return value.toString();
        }
      };
    }

    public Binder bindText(String property, JTextComponent component) {
      return bindText(property, component, false);
    }

    /**
     * Binds the property read-write to the component's "text" property.
     */
    public Binder bindText(String property, JTextComponent component, boolean useToStringConverter) {
      Binding binding = BindingUtils.bindReadWrite(object, property, component, "text");
      binding.addBindingListener(listener);
      // The converter is set while the binding is still unbound, before bind() starts it.
      if (useToStringConverter) {
        binding.setConverter(toStringConverter);
      }
      // The listener was added beforehand, so a failure in the first sync is already reported.
      binding.bind();
      return this;
    }

    /**
     * Binds to "selectedItem", so the property takes whichever item object is selected in the
     * combo box.
     */
    public Binder bindSelection(String property, JComboBox component) {
      Binding binding = BindingUtils.bindReadWrite(object, property, component, "selectedItem");
      binding.addBindingListener(listener);
      binding.bind();
      return this;
    }

    /**
     * Binds to the spinner's "value", whose type comes from the spinner model; no converter is set
     * here.
     */
    public Binder bindNumber(String property, JSpinner component) {
      Binding binding = BindingUtils.bindReadWrite(object, property, component, "value");
      binding.addBindingListener(listener);
      binding.bind();
      return this;
    }

    /**
     * Binds to the check box's "selected" state, so the property should be boolean.
     */
    public Binder bindBoolean(String property, JCheckBox component) {
      Binding binding = BindingUtils.bindReadWrite(object, property, component, "selected");
      binding.addBindingListener(listener);
      binding.bind();
      return this;
    }
  }
}
