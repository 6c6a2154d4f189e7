/*
 * Holds one colouring project: its picture file name, category, name, colour list, picture
 * elements and display settings (orientation, random, version, new flag, priority). The XML
 * constructor fills these in one pass of a pull parser, and the copy constructor rebuilds each
 * picture element through PictureElement's copying constructor. The list getters hand out new
 * ArrayList objects, so callers cannot add to or remove from the project's own lists. As a
 * Comparator, it orders projects by descending priority.
 */
package units;

import android.graphics.PointF;
import android.util.Log;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Comparator;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class Project implements Comparator<Project>{

	private  ArrayList<PictureElement> pictureElements;
	private  String imageFileName;
	private String category;
	private String name;
	private ArrayList<String> colors;
	/**
	 * Left null by the no-argument constructor, set to false by the XML constructor and carried
	 * over by the copy constructor.
	 */
	private Boolean bought;
	private boolean newImage;
	/**
	 * Changed only through the setter; the copy constructor does not carry it over, so a copy
	 * starts unscaled.
	 */
	private boolean pictureElementsScaled = false; 

	/*
	 * Possible values
	 * 0 - landscape
	 * 1 - portrait
	 * -1 - as it is
	 */
	private int orientation = -1;
	/**
	 * Stays 0 when the XML has no version tag.
	 */
	private int version;
	private boolean random = true; 
	/**
	 * Stays -1 when the XML has no priority tag; compare sorts on this value.
	 */
	private int priority = -1;

	public int getPriority() {
		return priority;
	}

	/**
	 * Placeholder project with a fixed empty picture, the "free_sample" category, no picture
	 * elements and no colours.
	 */
	public Project()
	{
		this.pictureElements = new ArrayList<PictureElement>();
		this.imageFileName = "0_empty.png";
		this.category = "free_sample";
		this.name = null;
		this.newImage = false;
		this.colors = new ArrayList<String>();
	}

	/**
	 * NumberFormatException from a bad x, y, version or priority value also escapes, because it is
	 * unchecked.
	 */
	public Project(String xmlString) throws XmlPullParserException, IOException{
		this.pictureElements = new ArrayList<PictureElement>();
		this.colors = new ArrayList<String>();
		this.imageFileName = null;
		this.name = null;
		this.category = null;
		this.bought = false;
		this.newImage = false;
		parseXMLProject(xmlString);
	}

	public Project(Project tmpProject) {
		this.name = tmpProject.getName();
		this.imageFileName = tmpProject.getImageFileName();
		this.category = tmpProject.getCategory();

		// This list is already a copy, but its elements are shared, so each one is copied again
		// below.
		ArrayList <PictureElement> tmpPictureElement = tmpProject.getPictureElements(); 
		int tmpPictureElementCount = tmpPictureElement.size();

		this.pictureElements = new ArrayList<PictureElement>();
		this.priority = tmpProject.getPriority();
		for(int i=0;i<tmpPictureElementCount;i++){
			PictureElement tPE = new PictureElement(tmpPictureElement.get(i));
			this.pictureElements.add(tPE);
		}
		this.colors = new ArrayList<String>(tmpProject.getColors());
		this.bought = tmpProject.isBought();
		this.version = tmpProject.getVersion();		
		this.orientation=tmpProject.getOrientation();
		this.random=tmpProject.getRandom();
		this.newImage = tmpProject.isNewImage();
	}

	/**
	 * Each value tag is read by stepping one event past its start tag and taking that text event.
	 * The values x, y, soundFileName and the current coordinates list carry over from event to
	 * event until an end tag uses them.
	 */
	private void parseXMLProject(String xmlString) throws XmlPullParserException, IOException{
		ArrayList<PointF> coordinates = new ArrayList<PointF>();
		float x = 0;
		float y = 0;
		String soundFileName = null;
		XmlPullParserFactory factory = null;

		factory = XmlPullParserFactory.newInstance();
		factory.setNamespaceAware(true);
		XmlPullParser xpp = factory.newPullParser();
		xpp.setInput( new StringReader ( xmlString ) );

		// Example:
		// <coordinates><sound>a.ogg</sound><coordinate><x>1</x><y>2</y></coordinate></coordinates>
		// adds PointF(1,2) when the coordinate closes, then one PictureElement with that point and
		// "a.ogg" when coordinates closes.
		for(int eventType = xpp.getEventType(); eventType != XmlPullParser.END_DOCUMENT; eventType=xpp.next()){
			if(eventType == XmlPullParser.START_TAG){
				if(xpp.getName().equals("name")){
					xpp.next();
					this.name=xpp.getText();
				}else
					if(xpp.getName().equals("orientation")){
						xpp.next();
						// "port" maps to 1, "land" to 0, and any other text to -1.
						if(xpp.getText().equals("port")) 
							this.orientation = 1;
						else
							if(xpp.getText().equals("land"))
								this.orientation =0;
							else
								this.orientation =-1;
					}else
						if(xpp.getName().equals("random")){
							xpp.next();
							// Only the exact text "false" turns random off; any other value leaves
							// it true.
							if(xpp.getText().equals("false")) 
								this.random = false;
						}else
							if(xpp.getName().equals("image")){
								xpp.next();
								this.imageFileName=xpp.getText();
							}else
								if(xpp.getName().equals("coordinates")){
									// PictureElement
									coordinates =new ArrayList<PointF>();
								}else
									if(xpp.getName().equals("sound")){
										xpp.next();
										// Not reset between groups, so a group without a sound tag
										// reuses the previous group's name, or null before any
										// sound tag.
										soundFileName=xpp.getText();
									}else 
										if(xpp.getName().equals("x")){
											xpp.next();
											x=Float.parseFloat(xpp.getText());
										}else
											if(xpp.getName().equals("y")){
												xpp.next();
												y=Float.parseFloat(xpp.getText());
											}
											else
												if(xpp.getName().equals("color")){
													xpp.next();
													// Appended in document order; duplicates are kept.
													colors.add(xpp.getText());
												}
												else
													if(xpp.getName().equals("category")){
														xpp.next();
														category = xpp.getText();
													}
													else
														if(xpp.getName().equals("version")){
															xpp.next();
															version = Integer.parseInt(xpp.getText());
														}else
															if(xpp.getName().equals("new")){
																xpp.next();
																// True only for "true" in any letter case; anything
																// else gives false.
																newImage = Boolean.parseBoolean(xpp.getText());
															}else
																if(xpp.getName().equals("priority")){
																	xpp.next();
																	priority = Integer.parseInt(xpp.getText());
																}
			}else
				if(eventType == XmlPullParser.END_TAG){
					if(xpp.getName().equals("coordinates")){
						// Uses the last sound name seen anywhere before this end tag.
						pictureElements.add(new PictureElement(coordinates, soundFileName));
					}else
						if(xpp.getName().equals("coordinate")){
							// Uses the most recent x and y values, so a coordinate missing one of
							// them repeats the earlier value.
							coordinates.add(new PointF(x,y));
						}
				}
		}		 
	}

	public void setCategory(String category){
		this.category = category;
	}

	public String getName(){
		return this.name;
	}

	public String getImageFileName(){
		return this.imageFileName;
	}

	public String getCategory(){
		return this.category;
	}

	public ArrayList<String> getColors(){
		return new ArrayList<String>(colors);
	}

	/**
	 * Shallow copy: the PictureElement objects themselves are shared with this project.
	 */
	public ArrayList<PictureElement> getPictureElements(){
		return new ArrayList<PictureElement>(pictureElements);
	}

	public Boolean isBought() {
		return bought;
	}

	public int getOrientation() {
		return orientation;
	}

	public boolean getRandom() {
		return random;
	}

	public int getVersion() {
		return version;
	}

	public boolean isNewImage() {
		return newImage;
	}

	public void toLog(){
		Log.d("unit Project", "image filename : " +this.imageFileName);
		Log.d("unit Project", "picturelements count : " + this.pictureElements.size());
	}
	
	public boolean isPictureElementsScaled() {
		return pictureElementsScaled;
	}
	
	public void setPictureElementsScaled(boolean pictureElementsScaled) {
		this.pictureElementsScaled = pictureElementsScaled;
	}

	/**
	 * Ignores this instance and uses only the two arguments; priorities 5 and 2 give compare(p5,
	 * p2) = 2 - 5 = -3, so the priority 5 project sorts first.
	 */
	@Override
	public int compare(Project arg0, Project arg1) {
		return arg1.priority-arg0.priority;
	}
}
