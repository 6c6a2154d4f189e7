/*
 * Holds a list of points together with the name of a sound file.
 */
package units;

import android.graphics.PointF;

import java.util.ArrayList;

public class PictureElement{
	public ArrayList<PointF> coordinates;
	private String soundFileName="";
	
	/**
	 * Copies the list itself but shares the PointF objects with the caller.
	 */
	public PictureElement(ArrayList<PointF> coordinates, String soundFileName){
		this.soundFileName=soundFileName;
		this.coordinates=new ArrayList<PointF>(coordinates);
	}
	
	/**
	 * Makes a new PointF for every point, so changing the copy's points leaves the original
	 * unchanged.
	 */
	public PictureElement(PictureElement pictureElement){
		this.soundFileName=pictureElement.getSoundFileName();
		this.coordinates=new ArrayList<PointF>();
		int c=pictureElement.coordinates.size();
		for(int i=0;i<c;i++){
			PointF t=new PointF();
			t.set(pictureElement.coordinates.get(i));
			this.coordinates.add(t);
		}
	}
	
	public String getSoundFileName() {
		return soundFileName;
	}

	
}
