package epos.ui.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.lang.reflect.Method;
import java.util.ArrayList;

import org.apache.log4j.Logger;

/**
 * Marks a class as a provider of properties.
 * <p/>
 * The <code>provider</code> property lists the names of parameterless methods of the annotated class.
 * {@link Utils#getProviderValues(Object)} invokes each of them on the given object and returns the results
 * in the same order, for example:
 * <pre>
 *   <code>
 *     @PropertyProvider(provider={"getArticleSource1","getArticleSource2","getPropertyProvider"})
 *   </code>
 * </pre>
 * <p/>
 * The value property holds the text of the provider, see {@link Utils#getText(Object)}.
 *
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(value= {ElementType.TYPE})
public @interface PropertyProvider {
    String value() default "Configure";
    String[] provider() default {};
    String description() default "";

    // Reflection helpers for classes annotated with PropertyProvider.
    class Utils {

        private static Logger log = org.apache.log4j.Logger.getLogger(PropertyProvider.Utils.class);

        public static boolean isPropertyProvider(Class c) {
            return c.isAnnotationPresent(PropertyProvider.class);
        }

        /**
         * Returns null when the class is not annotated. Missing or failing methods are skipped, so
         * the array can be shorter than the provider list and positions shift. With three names
         * where the second is missing, the result has two elements.
         */
        public static Object[] getProviderValues(Object o) {
            if (isPropertyProvider(o.getClass())) {
                PropertyProvider provider = o.getClass().getAnnotation(PropertyProvider.class);

                ArrayList<Object> objects = new ArrayList<Object>();

                for (String methodName : provider.provider()) {
                    Method method = findMethod(o.getClass(), methodName);
                    if (method != null) {
                        method.setAccessible(true);
                        try {
                            // A null argument array means no arguments. Methods that take
                            // parameters fail here and are only logged.
                            objects.add(method.invoke(o, null));
                        } catch (Exception e) {
                            e.printStackTrace();
                            log.error("Error while invoking provider method " + e.getMessage(), e);
                        }
                    } else {
                        log.warn("Provider method " + methodName + " in " + o.getClass() + " not found !");
                    }
                }
                return objects.toArray(new Object[objects.size()]);
            }
            return null;
        }

        /**
         * getMethod matches public methods, declared or inherited, and getDeclaredMethod the
         * others of the class itself. On a miss the lookup repeats on the superclass and returns
         * null once the chain ends.
         */
        private static Method findMethod(Class<? extends Object> clazz, String methodName) {
            if (clazz == null) {
                return null;
            }
            Method m = null;
            try {
                m = clazz.getMethod(methodName, null);
            } catch (NoSuchMethodException e) {
                //ignore this
            }
            try {
                if (m == null) {
                    m = clazz.getDeclaredMethod(methodName, null);
                }
            } catch (NoSuchMethodException e) {
                //ignore this
            }
            if (m != null) {
                return m;
            }
            return findMethod(clazz.getSuperclass(), methodName);
        }

        /**
         * Get provider description
         * @param o Object to get
         * @return provider description
         */
        public static String getDescription(Object o) {
            // Null when the class is not annotated, and an empty string when the annotation gives
            // no description.
            PropertyProvider provider = o.getClass().getAnnotation(PropertyProvider.class);
            if (provider != null) {
                return provider.description();
            }
            return null;
        }

        /**
         *
         * @param o Object to get provider text
         * @return provider text
         */
        public static String getText(Object o) {
            // Null when not annotated, otherwise the value, which defaults to "Configure".
            PropertyProvider provider = o.getClass().getAnnotation(PropertyProvider.class);
            if (provider != null) {
                return provider.value();
            }
            return null;
        }
    }
}
