package com.adyen.posregister;

/**
 * A receipt element placed by its position. Equality, hash code and ordering all use position
 * only. Two lines at the same position therefore count as the same line in sets and maps, whatever
 * their content.
 */
public class ReceiptLine implements Comparable<ReceiptLine> {
	public enum Format { Normal, Emphasis, SignatureArea, ImageBMP, ImageJPEG, ImagePNG, ImageSVG };

 
	/**
	 * The full name of the receipt element, e.g. ShopName.
	 */
	private String name;
 
	/**
	 * The abbreviated name of the receipt element, e.g. BE001. The 
	 * abbreviation can be used to easily move elements around for printing. 
	 * The shop will also have usually have knowledge of some or all of the
	 * abbreviations to be able to suppress them; 
	 *     such as showing the signature on the cold side;
	 *     or preventing elements containing sensitive information from printing.
	 */ 
	private String abbreviation;
 
	/**
	 * Binary images must not be printed, but made available to the shop for other uses, 
	 * such as being shown on a cash register graphic display.
	 */
	private String value;
 
	/**
	 * Indicates that should always be printed and not be ommitted. Examples are the 
	 * application name, signature, PIN text, etc.
	 */
	private boolean mustPrint;
 
	/**
	 * position (line number) of the line on the receipt where the formatting should start. 
	 * The first line is number 0. Lines must start at 0 and increase by 1.
	 */
	private int position;
	/**
	 * formatting to apply to this element.
	 */
	private Format format;
	
	/**
	 * A key for Binary Types
	 */
	private String key;
	
	public int getPosition() {
		return position;
	}
	public void setPosition(int position) {
		this.position = position;
	}
	public Format getFormat() {
		return format;
	}
	public void setFormat(Format format) {
		this.format = format;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getAbbreviation() {
		return abbreviation;
	}
	public void setAbbreviation(String abbreviation) {
		this.abbreviation = abbreviation;
	}
	public String getValue() {
		return value;
	}
	public void setValue(String value) {
		this.value = value;
	}
	public boolean getMustPrint() {
		return mustPrint;
	}
	public void setMustPrint(boolean mustPrint) {
		this.mustPrint = mustPrint;
	}
	
	/**
	 * Multi-line text with each field on a tab-indented line. The key is not included, and unset
	 * fields print as "null".
	 */
	public String debug() {
		String abbreviationLine = "\tabbreviation: " + abbreviation + "\n";
		String positionLine     = "\tposition    : " + position + "\n";
		String nameLine         = "\tname        : " + name + "\n";
		String valueLine        = "\tvalue       : " + value + "\n";
		String formatLine       = "\tformat      : " + format + "\n";
		String mustPrintLine    = "\tmust print  : " + mustPrint + "\n";
		
		return "Receipt Line\n" + abbreviationLine + positionLine + nameLine + valueLine + formatLine + mustPrintLine;				
	}
	
	@Override
	public boolean equals(Object obj) {
	    if (obj == this) { return true; }
	    // Uses getClass rather than instanceof, so a subclass instance never equals a ReceiptLine,
	    // even at the same position.
	    if ((obj == null) || (obj.getClass() != this.getClass())) return false;

	    ReceiptLine other = (ReceiptLine) obj;
	    Integer thisPosition = this.getPosition();
	    Integer otherPosition = other.getPosition();
	    
        return thisPosition.equals(otherPosition);
	}
	
	@Override
	public int hashCode() {
		// Matches equals: equal lines share a position and therefore a hash.
		return this.position;
	}
	@Override
	public int compareTo(ReceiptLine o) {
		Integer thisPosition = this.getPosition();
	    Integer otherPosition = o.getPosition();
	    
        return thisPosition.compareTo(otherPosition);

	}
	public String getKey() {
		return key;
	}
	
	public void setKey(String key) {
		this.key = key;
	}
	
	
}
