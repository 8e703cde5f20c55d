package epos.ui.util.macos;

import java.awt.Desktop;
import java.awt.Image;
import java.awt.Taskbar;
import java.lang.reflect.Method;

import org.apache.log4j.Logger;

/**
 * Routes the Mac OS X application menu's Quit, About and Preferences items and the dock icon to
 * the program, through the java.awt.Desktop and Taskbar handlers.
 */
public class OSXAdapter {
	/**
	 * Failures of a handler are logged here and never reach the caller.
	 */
	private static final Logger log = Logger.getLogger(OSXAdapter.class);

	/**
	 * The method is invoked with no arguments, so it must take none. setAccessible lets a
	 * non-public method of the target be used. Any exception from the call is logged and
	 * swallowed.
	 */
	private static Runnable call(final Object target, final Method method) {
		method.setAccessible(true);
		return new Runnable() {
			public void run() {
				try {
					method.invoke(target);
				} catch (Exception e) {
					log.error("Unable to call " + method.getName(), e);
				}
			}
		};
	}

	/**
	 * When the platform has no quit handler, nothing is registered, but setAccessible has still
	 * run on the method.
	 */
	public static void setQuitHandler(Object target, Method method) {
		final Runnable r = call(target, method);
		if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.APP_QUIT_HANDLER)) {
			Desktop.getDesktop().setQuitHandler((e, response) -> {
				// the program exits itself when it is done; the system quit is cancelled
				r.run();
				response.cancelQuit();
			});
		}
	}

	public static void setAboutHandler(Object target, Method method) {
		final Runnable r = call(target, method);
		if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.APP_ABOUT)) {
			Desktop.getDesktop().setAboutHandler(e -> r.run());
		}
	}

	public static void setPreferencesHandler(Object target, Method method) {
		final Runnable r = call(target, method);
		if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.APP_PREFERENCES)) {
			Desktop.getDesktop().setPreferencesHandler(e -> r.run());
		}
	}

	/**
	 * On platforms without a settable taskbar icon, the image is ignored.
	 */
	public static void setDockImage(Image image) {
		if (Taskbar.isTaskbarSupported() && Taskbar.getTaskbar().isSupported(Taskbar.Feature.ICON_IMAGE)) {
			Taskbar.getTaskbar().setIconImage(image);
		}
	}
}
