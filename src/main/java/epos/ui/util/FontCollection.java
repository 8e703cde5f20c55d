/*
 * Serializable named group of fonts held in a FontModel, with immutable and removeable flags. The
 * name is also the toString value.
 */
package epos.ui.util;

import java.awt.Font;
import java.io.Serializable;

class FontCollection implements Serializable {
	   
	   
	   private String name;
	   
	   private FontModel fonts;
	   
	   private boolean immutable = false;
	   
	   private boolean removeable = false;

	

	private static final long serialVersionUID = -7365196393460191218L;

	/**
	 * Leaves the name and model null, so setFonts(FontModel) must come before setFonts(Font[]).
	 */
	public FontCollection(){
		   
	   }
	   
	   public FontCollection (String name, Font[] fonts){
		   this.name = name;

		   this.fonts = new FontModel(fonts);
	   }
	   
	   public FontCollection (String name){
		   this.name = name;

		   this.fonts = new FontModel();
	   }
	   
	   public String toString(){
		   return name;
	   }

	   public FontModel getFontModel(){
			return fonts;
	   }
	   
	   /**
	    * Replaces the contents of the current model, so holders of that model see the new fonts.
	    */
	   public void setFonts(Font[] fonts){

		   this.fonts.setFonts(fonts);
	   }
	   
	   /**
	    * Returns the same model as getFontModel.
	    */
	   public FontModel getFonts() {
		return fonts;
	}


	/**
	 * Swaps in a new model, so earlier holders of the old one keep the old fonts.
	 */
	public void setFonts(FontModel fonts) {
		this.fonts = fonts;
	}


	/**
	 * The flag is only stored; nothing in this class checks it.
	 */
	public boolean isImmutable() {
		return immutable;
	}

	public void setImmutable(boolean immutable) {
		this.immutable = immutable;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public boolean isRemoveable() {
		return removeable;
	}

	public void setRemoveable(boolean removeable) {
		this.removeable = removeable;
	}

}
