/*
 * Base class for background tasks that report each lifecycle step as a message event and can block
 * input with a busy dialog while running. The constructor picks the blocker, creates the
 * dispatcher and registers the task listener and the property listener. The framework then calls
 * back through them as the task runs. When the task finishes, the listener removes both
 * registrations and releases the blocker.
 */
package epos.ui.util;

import appcore.message.EventDispatcher;
import appcore.message.events.MessageEvent;
import appcore.message.events.MessageType;

import epos.Epos;
import epos.ui.util.components.BusyDialog;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JComponent;

import org.jdesktop.application.Application;
import org.jdesktop.application.Task;
import org.jdesktop.application.TaskEvent;
import org.jdesktop.application.TaskListener;

public abstract class EposTask<V> extends Task<V, V> {
	
	/* Task Listener that listen the task status */
	private TaskListener listener = new TaskListener() {

		public void doInBackground(TaskEvent event) {

			fireMessage(getTitle() + " started", MessageType.INFO);
			// With no task service, the dialog is blocked here directly, so input is still held
			// while the background work runs.
			if (getTaskService() == null && blocker != null)
				blocker.block();
		}

		public void process(TaskEvent event) {
		}

		public void succeeded(TaskEvent event) {
			fireMessage(getTitle() + " completed", MessageType.INFO);
		}

		public void failed(TaskEvent event) {
			fireMessage(getTitle() + " failed", MessageType.ERROR);
		}

		public void cancelled(TaskEvent event) {
			fireMessage(getTitle() + " canceled", MessageType.INFO);
		}

		public void interrupted(TaskEvent event) {
			fireMessage(getTitle() + " interrupted", MessageType.ERROR);
		}

		public void finished(TaskEvent event) {
			// Dropping both listeners at the end stops a finished task from sending further
			// messages. The blocker is also released here, alongside the protected overrides
			// below.
			removeTaskListener(listener);
			removePropertyChangeListener(taskPCL);
			if (blocker != null)
				blocker.unblock();
		}
	};

	private PropertyChangeListener taskPCL = new PropertyChangeListener() {

		public void propertyChange(PropertyChangeEvent evt) {

			// Only changes to the "message" property are forwarded, tagged with the task title and
			// sent as INFO.
			if (evt.getPropertyName().equals("message")) {
				fireMessage(getTitle() + " says: " + evt.getNewValue().toString(), MessageType.INFO);
			}

		}

	};
	
	/**
	 * Chained to the system dispatcher, so messages fired here pass through it.
	 */
	private EventDispatcher dispatcher;
	
	private JComponent parentComponent;
	
	/**
	 * Stays null when blocking is off or in shell mode, and each unblock call below then does
	 * nothing.
	 */
	private BusyDialog blocker;


	public EposTask(JComponent parentComponent) {
		this(parentComponent,"Task");
	}

	/** Constructor that blocks the UI by default */
	public EposTask(JComponent parentComponent,String title){
		this(parentComponent,title,null,true);
	}
	
	public EposTask(JComponent parentComponent,String title, String description) {
		this(parentComponent,title,description,true);
	}

	/**
	 * When block is false, or in shell mode, no dialog is created and the framework has no input
	 * blocker.
	 */
	public EposTask(JComponent parentComponent,String title, String description, boolean block) {
		super(Application.getInstance());
		this.setDescription(description);
		this.parentComponent = parentComponent;
		this.setTitle(title);
		if (block) {
			if (!Epos.isShellMode()){
				blocker = new BusyDialog(parentComponent,this,false);
				this.setInputBlocker(blocker);
			}
		}
		// Listeners are registered last, after the title and dispatcher they use are set.
		dispatcher = new EventDispatcher(EventDispatcher.getSystemDispatcher());
		this.addPropertyChangeListener(taskPCL);
		this.addTaskListener(listener);
	}
	
	/**
	 * Takes no parent, uses an empty description and never blocks the UI.
	 */
	public EposTask(String title) {
		this(null,title,"",false);
	}

	public JComponent getParentComponent() {
		return parentComponent;
	}

	protected void fireMessage(String message, MessageType type) {
		dispatcher.fireEvent(new MessageEvent(this, type, message));
	}

	@Override
	public void setMessage(String message) {
		super.setMessage(message);

	}

	@Override
	protected void failed(Throwable throwable) {
		super.failed(throwable);
		if (blocker != null)
			blocker.unblock();
	}

	@Override
	protected void finished() {
		super.finished();
		if (blocker != null)
			blocker.unblock();
	}

	@Override
	protected void cancelled() {
		super.cancelled();
		if (blocker != null)
			blocker.unblock();

	}

	@Override
	protected void interrupted(InterruptedException e) {
		super.interrupted(e);
		if (blocker != null)
			blocker.unblock();
	}

	@Override
	protected void succeeded(V result) {
		super.succeeded(result);
		if (blocker != null)
			blocker.unblock();
	}
	
	
	/**
	 * Reorders the arguments for Task.setProgress(value, min, max). For example, (0, 200, 50)
	 * becomes setProgress(50, 0, 200), which the framework scales to 25 percent.
	 */
	public void setCurrentProgress(int min, int max, int value){
		setProgress(value, min, max);
	}
	

}
