/*
 * Wraps one content component in a rounded panel with a header row holding a collapse button, an
 * optional activation checkbox, a title, an icon and an optional close button. Collapsing and
 * expanding are animated: an Animator drives CollapseTimingTarget, which scales the content's
 * preferred height by a fraction between 0 and 1 and turns the header triangle to match. Changes
 * to activation, content visibility and closing each fire a DockingContainerChangeEvent through
 * the inherited listenerList, and the first two also fire property changes. The header's popup
 * menu offers move up and move down, which need setParent to have been called with the owning
 * DockingPane.
 */
package epos.ui.docking;

import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;

import epos.ui.Applications;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Polygon;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.image.BufferedImage;
import java.util.EventObject;

import javax.swing.ActionMap;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.border.Border;

import org.jdesktop.animation.timing.Animator;
import org.jdesktop.animation.timing.TimingTarget;
import org.jdesktop.application.Action;
import org.jdesktop.application.Application;
import org.jdesktop.application.ApplicationAction;

public class DockingContainer extends JComponent implements MouseListener {
	
	protected JComponent headerComponent;
	
	protected JComponent component; 
	protected DockingContainerChangeListener closeListener = null;
	
	protected CollapseIcon collapseIcon;
	protected JCheckBox activationBox;
	protected JLabel iconLabel;
	
	//parameters
	protected String title;
	protected ImageIcon icon; 
	protected boolean activated;
	protected boolean activatable = false;
	protected boolean closable = true;
	
	//animate collapse
	protected  Animator animator;
	protected CollapseTimingTarget timingTarget;
	/**
	 * Full preferred size of the content, captured once in the constructor before any animation
	 * overrides it; it is the height the animation scales and the height getVisibleHeight reports
	 * when expanded.
	 */
	protected Dimension componentsPreferredSize;
	protected boolean componentVisible = false;
	/**
	 * Stays false for the whole constructor so the initial collapsed or expanded state is applied
	 * at once, without animating.
	 */
	private boolean animateCollapsing = false;
	
	private JPopupMenu popup;
	
	private DockingPane parent;

	private ApplicationAction selectionAction;

	private boolean collapsable = true;
	   
    public DockingContainer(String title) {
    	this(title, null);
    }
    
    public DockingContainer(String title, JComponent component) {
    	this(title, component, false);
    }
    
    public DockingContainer(String title, JComponent component, boolean activatable) {
    	this(title, component, activatable, false);
    }
    
    public DockingContainer(String title, JComponent component, boolean activatable, boolean closable) {
        this(title, component, activatable, closable, true);
    }
    
    public DockingContainer(String title, JComponent component, boolean activatable, boolean closable, boolean collapsable) {
    	this(title, component, activatable, closable, collapsable, null);
    }

    public DockingContainer(String title, JComponent component, boolean activatable, boolean closable, boolean collapsable, ImageIcon icon) {
    	this.setName("container");
        this.collapsable = collapsable;
    	this.activatable = activatable;
        this.closable = closable;
        this.title = title;
        this.component = component;
        
        // Must exist before setIcon runs, because setIcon pushes the scaled icon into this label.
        iconLabel = new JLabel();
        setIcon(icon);
        
        timingTarget = new CollapseTimingTarget();
        // A 300 ms run that spends 40% of its time speeding up and 40% slowing down, giving an
        // eased collapse.
        animator = new Animator(300, timingTarget);
        animator.setAcceleration(0.4f);
        animator.setDeceleration(0.4f);
        
        initComponents();
        
        // Measured after initComponents has added the content, and before setComponentVisible,
        // whose timing event reads this size; with no content it stays null and timingEvent skips
        // the resize.
        if(component != null) {
        	componentsPreferredSize = component.getPreferredSize();	
        }
        
        // A non-collapsable container with content starts expanded; every other container starts
        // collapsed, applied directly through timingEvent because animation is still off.
        if(!collapsable && component != null) {
        	setComponentVisible(true, null);
        } else {
        	setComponentVisible(false, null);
        }
        
        animateCollapsing = true;
        Application.getInstance().getContext().getResourceMap(getClass()).injectComponents(this);
    }
    
    protected void initComponents() {
    	// Clears earlier children so that calling this again rebuilds the header instead of
    	// stacking a second one.
    	removeAll();
    	
        initHeader();
        
        setBorder(new FloatingBorder());
        setLayout(new BorderLayout());

        if(component != null) {
            add(component, BorderLayout.CENTER);
        }
        add(headerComponent, BorderLayout.NORTH);
        
    }
    
    protected void initHeader() {
        headerComponent = new JPanel();
        headerComponent.setName("header");
        // Both the header and the title label forward mouse events here, so a double-click or
        // popup trigger on either one is handled by this container.
        headerComponent.addMouseListener(this);
        headerComponent.setOpaque(false);
        headerComponent.setFocusable(false);
        
        JLabel titlelabel = new JLabel(title);
		titlelabel.setName("title");
        titlelabel.addMouseListener(this);
        
        JButton collapse = null;
        // A collapse button appears only when collapsing is allowed and there is content to hide.
        if(collapsable && component != null) {
            collapseIcon = new CollapseIcon();
            collapse = new JButton(collapseIcon);
            collapse.setName("collapseButton");
            collapse.setMargin(new Insets(0,0,0,0));
            collapse.setContentAreaFilled(false);
            collapse.setBorderPainted(false);
            collapse.setFocusable(false);	
            collapse.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    setComponentVisible(!isComponentVisible(), e);
                }
    
            });
        }
        
        if(activatable) {
        	activationBox = new JCheckBox();
        	activationBox.setFocusable(false);
        	activationBox.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                	setActivated(activationBox.isSelected());
                }
    
            });
        	activationBox.setSelected(isActivated());
        }
        
        iconLabel.setIcon(icon);
                
        JButton closeButton = null;
        if(closable) {
    		closeButton = new JButton(new CrossIcon());
    		closeButton.setFocusable(false);
    		closeButton.setMargin(new Insets(0,0,0,0));
    		closeButton.setRolloverEnabled(true);
    		closeButton.setContentAreaFilled(false);
    		closeButton.setBorderPainted(false);
	        closeButton.addActionListener(new ActionListener() {
	            public void actionPerformed(ActionEvent e) {
	            	closeContainer();
	            }
	
	        });
        }
        
        // Columns: collapse button (at least 16px), checkbox, a 4px gap, the title that takes
        // spare width, then the icon and close button aligned right; a single centred 16px row.
        FormLayout layout = new FormLayout("c:max(16px;p), p, 4px, p:g, r:p, r:p", "c:16px");
        headerComponent.setLayout(layout);
        CellConstraints cc = new CellConstraints();
        headerComponent.add(titlelabel, cc.xy(4, 1));
        if(collapse != null)
        	headerComponent.add(collapse, cc.xy(1, 1));
        if(activationBox != null)
        	headerComponent.add(activationBox, cc.xy(2, 1));
        headerComponent.add(iconLabel, cc.xy(5, 1));
        if(closeButton != null)
        	headerComponent.add(closeButton, cc.xy(6, 1));
    }

    public Icon getIcon() {
		return icon;
	}
	public void setIcon(ImageIcon icon) {
		// Skips work and the property change when the icon is unchanged or equal.
		if(this.icon == icon || (this.icon != null && this.icon.equals(icon)))
			return;
		ImageIcon oldIcon = this.icon;
		
		// Icons that are not 16x16 are smoothly rescaled to 16x16, so a 32x24 icon becomes a new
		// 16x16 ImageIcon; null passes through and clears the label.
		if(icon != null && (icon.getIconHeight() != 16 || icon.getIconWidth() != 16))
			this.icon = new ImageIcon(icon.getImage().getScaledInstance(16, 16, Image.SCALE_SMOOTH));
		else
			this.icon = icon;
		iconLabel.setIcon(this.icon);
		firePropertyChange("icon", oldIcon, this.icon);

	}
	
	public void setActivated(boolean activated) {
		// Returning on an unchanged value ends the loop between this method and the checkbox
		// listener that calls it.
		if(this.activated == activated)
			return;
		boolean old = this.activated;
		this.activated = activated;
		firePropertyChange("activated", old, this.activated);
		// The checkbox is updated only when it disagrees, so a change made from code still shows
		// in the header.
		if(activationBox != null && activationBox.isSelected() != activated)
			activationBox.setSelected(activated);
		DockingContainerChangeEvent event = new DockingContainerChangeEvent(this);
		event.setSelected(activated);
		fireDockingEvent(event);
	}
	
	public boolean isActivated() {
		return activated;
	}

    public void closeContainer() {
    	// Deactivating first means listeners get an activated=false event before the closed event.
    	setActivated(false);
    	// Uses the Swing parent, not the DockingPane field; without a Swing parent this call fails
    	// with a NullPointerException.
    	this.getParent().remove(this);
    	DockingContainerChangeEvent event = new DockingContainerChangeEvent(this);
    	event.setClosed(true);
    	fireDockingEvent(event);
	}
    
    public void setComponentVisible(boolean visible, EventObject sourceEvent) {
    	// Containers without content ignore the call and fire nothing.
    	if(component != null) {
    		boolean old =this.componentVisible;
    		this.componentVisible = visible;
    		firePropertyChange("componentVisible", old, visible);
    		if(animateCollapsing) {
	    		if(animator.isRunning()) {
	    			animator.stop();
	    		}
	    		// Restarting from the current fraction lets a reversal mid-animation continue
	    		// smoothly, e.g. collapsing at 0.7 runs backward from 0.7 to 0 instead of jumping
	    		// to 1 first.
	    		animator.setStartFraction(timingTarget.getFraction());
	    		// FORWARD moves toward fraction 1, which is fully expanded; BACKWARD moves toward
	    		// 0, which is collapsed.
	    		animator.setStartDirection(visible ? Animator.Direction.FORWARD : Animator.Direction.BACKWARD);
		    	animator.start();
    		} else {
    			timingTarget.timingEvent(visible ? 1 : 0);
    		}
        	DockingContainerChangeEvent event = new DockingContainerChangeEvent(this);
    		event.setComponentVisible(visible);
    		// Carries the click or action that caused the change, or null when the change came
    		// from code.
    		event.setSourceEvent(sourceEvent);
    		fireDockingEvent(event);
    	}
    }
    public boolean isComponentVisible() {
    	return component != null ? componentVisible : false;
    }
    
	public void addDockingEventListener(DockingContainerChangeListener listener) {
		listenerList.add(DockingContainerChangeListener.class, listener);
	}
	
	public void removeDockingEventListener(DockingContainerChangeListener listener) {
		listenerList.remove(DockingContainerChangeListener.class, listener);
	}
	
	protected void fireDockingEvent(DockingContainerChangeEvent evt) {
		Object[] listeners = listenerList.getListenerList();
		// The listener list stores pairs of class and listener, so it steps by two from the end
		// and notifies the most recently added listener first.
		for (int i = listeners.length - 2; i >= 0; i -= 2) {
			if (listeners[i] == DockingContainerChangeListener.class) {
				DockingContainerChangeListener listener =  (DockingContainerChangeListener) listeners[i+1];
				listener.dockingContainerChange(evt);
			}
		}		
	}
	
	/**
	 * Keeps the animation fraction, where 0 means collapsed and 1 means expanded, and applies it
	 * to the triangle and to the content height.
	 */
	class CollapseTimingTarget implements TimingTarget {
		
		private float fraction;
		private Dimension componentSize = new Dimension();
		
		public void begin() {
			
		}
		public void end() {
			
		}

		public void repeat() {
			
		}
		public void timingEvent(float f) {
			fraction = f; 
			if(collapseIcon != null) {
				collapseIcon.setFraction(fraction);
			}
			if(component != null) {
				componentSize.width = componentsPreferredSize.width;
				// Equals the full height times the fraction, rounded down: with a full height of
				// 200 and f = 0.25 it gives 200 - 150 = 50.
				componentSize.height = (int) Math.floor(componentsPreferredSize.height - componentsPreferredSize.height * (1-fraction));
				component.setPreferredSize(componentSize);
				// The new preferred size takes effect only after the layout is revalidated.
				revalidate();
			}
			repaint();
		}
		public float getFraction() {
			return fraction;
		}

	}
	
	/**
	 * Reports the target state rather than the height shown mid-animation: header plus border
	 * insets, plus the full content height when expanded.
	 */
	public int getVisibleHeight() {
		if(!isComponentVisible())
			return headerComponent.getHeight() + getInsets().bottom + getInsets().top;
		else 
			return headerComponent.getHeight() + getInsets().bottom + getInsets().top + componentsPreferredSize.height;
	}
	
    class CollapseIcon implements Icon {
        /**
         * A quarter turn; at fraction 1 the right-pointing triangle is turned to point down, and
         * at 0 it points right.
         */
        private double ROT = Math.PI /2;
        private int height = 14;
        private int width = 14;
        private Color color = Color.decode("#CFCFF4");
        private Color color_out = Color.gray ;
        private int x = 2;
        private int y = 2;
        /**
         * Triangle with corners (2,2), (12,7) and (2,12), inset 2px inside the 14x14 icon and
         * pointing right.
         */
        private int[] xs = {x, width-x, x, x};
        private int[] ys = {y, height/2, height-y, y};
        private float fraction = 1;
        public int getIconHeight() {
            return height;
        }
        public int getIconWidth() {
            return width;
        }
        public void setFraction(float fraction) {
            this.fraction = fraction;
        }
        public void paintIcon(Component c, Graphics g, int x, int y) {
            Graphics2D g2d = (Graphics2D)g.create();
            g2d.translate(x, y);
            g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g2d.setColor(color);
            // Rotates about (6,6) by an angle scaled with the current fraction, so the arrow turns
            // while the content resizes.
            g2d.rotate(ROT*fraction, (width-2.0)/2.0, (height-2.0)/2.0);
            g2d.fillPolygon(xs, ys, xs.length);
            g2d.setColor(color_out);
            g2d.drawPolygon(xs, ys, xs.length);
            g2d.dispose();
        }
    }
    
    /**
     * Paints a rounded rectangle with corner size 10 behind the whole container, shading from
     * white at the top to the content's background by the bottom of the header, inside 3px insets.
     */
    class FloatingBorder implements Border {
    	int thickness = 10;
    	Insets insets = new Insets(3, 3, 3, 3);

		public Insets getBorderInsets(Component c) {
			return insets;
		}

		public boolean isBorderOpaque() {
			return true;
		}

		public void paintBorder(Component c, Graphics g, int x, int y, int width, int height) {
			Color org = g.getColor();
			// Falls back to light grey when there is no content to take a background from.
			Color bkg = component != null ? DockingContainer.this.component.getBackground() : 
				new Color(238, 238, 238);
			((Graphics2D)g).setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            ((Graphics2D)g).setPaint(new GradientPaint(0.0f,0.0f,Color.white,0,headerComponent.getHeight(),bkg));
            g.fillRoundRect(x, y, width-1, height-1, thickness, thickness);
			// The outline is two steps darker than the container's own background.
			g.setColor(c.getBackground().darker().darker());
			g.drawRoundRect(x, y, width-1, height-1, thickness, thickness);
			((Graphics2D)g).setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_DEFAULT);
			// Restores the caller's colour after antialiasing has been reset, so later painting on
			// the same Graphics is unaffected.
			g.setColor(org);
		}
    	
    }
    
	public void mouseClicked(MouseEvent e) {
		// Only a left-button double-click (or more) toggles the content.
		if(e.getButton() == MouseEvent.BUTTON1 && e.getClickCount() >= 2) {
			setComponentVisible(!isComponentVisible(), e);
		}
	}

	public void mouseEntered(MouseEvent e) {
		
	}

	public void mouseExited(MouseEvent e) {
		
	}

	public void mousePressed(MouseEvent e) {
		// Popup triggers fire on press on some platforms and on release on others, so both
		// handlers check.
		if(e.isPopupTrigger()) {
			getPopupMenu().show(this, e.getX(), e.getY());
		}
		
	}

	public void mouseReleased(MouseEvent e) {
		if(e.isPopupTrigger()) {
			getPopupMenu().show(this, e.getX(), e.getY());
		}
		
	}

	public JPopupMenu getPopupMenu() {
		// Built once on first use; the actions are looked up by the names of the @Action methods
		// below.
		if(popup == null) {
			popup = new JPopupMenu();
			ActionMap actions = Applications.getActions(this);
			popup.add(actions.get("moveUp"));
			popup.add(actions.get("moveDown"));
		}
		return popup;
	}
	
	@Action
	public void moveUp() {
		int index = getIndex(this);
		// The first container cannot move up, and -1 (not found) also fails this check.
		if(index > 0)
			parent.switchDocks(index, index-1);
	}
	
	@Action
	public void moveDown() {
		int index = getIndex(this);
		// The index comes from the Swing parent, but the upper bound comes from the DockingPane
		// field, so both must refer to the same pane.
		if(index >= 0 && index < parent.getComponentCount()-1)
			parent.switchDocks(index, index+1);
	}
	
	public void setParent(DockingPane parent) {
		this.parent = parent;
	}
	
    /**
     * Returns this container's position among its Swing parent's children, or -1 when it is not
     * among them.
     */
    protected int getIndex(DockingContainer container) {
    	Component[] comps = getParent().getComponents();
    	for (int i = 0; i < comps.length; i++) {
			if(comps[i] == this) 
				return i;
		}
    	return -1;
    }

	public void setActivationAction(ApplicationAction action) {
		if(activationBox != null) {
			activationBox.setAction(action);
			// setAction copies the action's name into the checkbox text; clearing it keeps the
			// header showing only the bare checkbox.
			activationBox.setText("");
		}
	}
	
	public JCheckBox getActivationBox() {
		return activationBox;
	}


    /**
     * Draws a grey-outlined black X once into a cached ARGB image on first paint, then reuses that
     * image for every later paint.
     */
    class CrossIcon implements Icon {
    	private int width;
    	private int height;
        private int b = 4;
    	private int lw = 4;
    	private double PI4 = (Math.PI /4);
    	private Image img;
    
    	public CrossIcon() {
    		this(16, 16);
    	}
    	
    	public CrossIcon(int width, int height) {
    		this.width = width;
    		this.height = height;
        }
        public int getIconHeight() {
            return width;
        }
        public int getIconWidth() {
            return height;
        }
        public void paintIcon(Component c, Graphics go, int xo, int yo) {
        	if(img == null) {
	    		img = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
	        	Graphics2D g = (Graphics2D)img.getGraphics();	
	            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
	            
	            //calculate cross dimensions
	        	int x = 0;
	        	int y = 0;
	        	// With b = 4 and a 16x16 icon this ends at w = h = 12 and x = y = 2, a 2px margin
	        	// on each side.
	        	int w = width-b/2;
	        	int h = height-b/2;
	        	
	        	w-=b/2;
	        	h-=b/2;
	        	x += b/2;
	        	y += b/2;
	        	
	            // A 45-degree turn about the centre (8,8) changes the plus-shaped polygon into an
	            // X.
	            g.rotate(PI4, x+w/2, y+h/2);
	        	// For w = 12 and lw = 4, d = 4, so x1 = 6, x2 = 10, x3 = 14: the plus spans 2 to
	        	// 14, with arms 4px wide.
	        	int d = (int) ((w/2.0)-(lw/2.0)); //width of cross part of cross and size of unit
	            int x1 = x+d;
	            int x2 = x + 2*d;
	            int x3 = x + 3*d;
	            int y1 = x+d;
	            int y2 = x + 2*d;
	            int y3 = x + 3*d;
	        	
	            // Thirteen points trace the plus clockwise from the left arm's top edge and end
	            // where they began.
	            int[] xs = { x,  x1,  x1,  x2,  x2,  x3,  x3,  x2,  x2,  x1,  x1,   x,   x};
	            int[] ys = {y1, y1,  y,  y,  y1,  y1,  y2,  y2,  y3,  y3,  y2,  y2, y1};
	        	
	            Polygon cross = new Polygon(xs, ys, 13);
	            g.setColor(Color.BLACK);
	            g.fill(cross);

	    		//outline, shifted by one pixel
	        	d = (int) ((w/2.0)-(lw/2.0));
	            // The outline moves its left and top edges one pixel outward, so x1 becomes 5
	            // while x2 and x3 stay the same.
	            x1 = x-1+d;
	            x2 = x + 2*d;
	            x3 = x + 3*d;
	            y1 = x-1+d;
	            y2 = x + 2*d;
	            y3 = x + 3*d;
	        	
	    		
	            int[] xs1 = { x-1,  x1,  x1,  x2,  x2,  x3,  x3,  x2,  x2,  x1,  x1,   x-1,   x-1};
	            int[] ys1 = {y1, y1,  y-1,  y-1,  y1,  y1,  y2,  y2,  y3,  y3,  y2,  y2, y1};
	
	            Polygon cross1 = new Polygon(xs1, ys1, 13);
	            g.setColor(Color.GRAY);
	            g.draw(cross1);
	            g.dispose();
        	}
        	// Each paint only blits the cached image at the requested position.
        	go.drawImage(img, xo, yo, c);
        }
    }

}
