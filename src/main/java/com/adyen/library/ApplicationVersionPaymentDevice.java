/*
 * Parses a terminal version string such as abc-xyz-v1_12p3 into a psp name, an optional integrator
 * name and three numeric levels, then formats, compares and hashes such versions. The constructor
 * fills the fields from the first regex match, and getApiVersion rebuilds a version string from
 * those fields. isHigher, isLower, equals and hashCode match psp and integrator ignoring case and
 * order versions level by level. brandModel and terminalId are set only through setters and play
 * no part in comparison or hashing.
 */
package com.adyen.library;

import com.adyen.util.Text;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * This is a class that will parse version numbers of the form
 * * <i>"psp"-"integrator"-v1_"versionLevel2"p"versionLevel3"</i>;
 * * <i>"psp"-v1_"versionLevel2"p"versionLevel3"</i>.
 *
 */
public class ApplicationVersionPaymentDevice {

    /**
     * Group 1 holds the psp letters, group 2 the integrator letters, group 4 the digits after v1_
     * and group 6 the digits after the optional p. Groups 3 and 5 only absorb separators. For
     * abc-xyz-v1_12p3 the groups give abc, xyz, 12 and 3.
     */
    private static final Pattern versionPattern =
        Pattern.compile(
            "([a-zA-Z]*)-{1}([a-zA-Z]*){0,1}(-){0,1}[vV]1_([0-9]+)([pP]){0,1}([0-9]*)", Pattern.DOTALL | Pattern.CASE_INSENSITIVE );

    /**
     * Starts as an empty string rather than null, so isVersionValid passes its brandModel check
     * unless a setter stores null.
     */
    private String brandModel = "";
    private String terminalId = "";
    private String psp;
    private String integrator;
    private int versionLevel1;
    private int versionLevel2;
    private int versionLevel3;

    public ApplicationVersionPaymentDevice() {
    }

    public ApplicationVersionPaymentDevice( String terminalVersion ) {
        if( terminalVersion != null ) {
            Matcher matcher = versionPattern.matcher( terminalVersion );
            // find() accepts a match anywhere in the text, so surrounding characters are ignored.
            // With no match, or with null input, psp and integrator stay null and every level
            // stays 0.
            if( matcher.find() ) {
                psp = matcher.group( 1 );
                integrator = matcher.group( 2 );
                // The pattern only accepts v1_, so the first level is fixed at 1.
                versionLevel1 = 1;
                try {
                    versionLevel2 = Integer.parseInt( matcher.group( 4 ) );
                } catch ( Exception ignored ) {
                }
                // Group 6 is empty when no digits follow, as in abc-v1_12, so parseInt throws and
                // versionLevel3 stays 0. A level with too many digits for an int likewise stays 0.
                try {
                    versionLevel3 = Integer.parseInt( matcher.group( 6 ) );
                } catch ( Exception ignored ) {
                }
            }
        }
    }

    /**
     * Levels print as plain integers, so a missing third level comes back as p0; for example,
     * abc-xyz-v1_12 becomes abc-xyz-v1_12p0.
     */
    public String getApiVersion() {
        if( !Text.isEmptyOrNull( integrator ) ) {
            return String.format(
                "%s-%s-v%s_%sp%s",
                psp,
                integrator,
                versionLevel1,
                versionLevel2,
                versionLevel3 );
        } else {
            return String.format(
                "%s-v%s_%sp%s",
                psp,
                versionLevel1,
                versionLevel2,
                versionLevel3 );
        }
    }

    public String getBrandModel() {
        return brandModel;
    }

    public String getTerminalId() {
        return terminalId;
    }

    public String getPsp() {
        return psp;
    }

    public String getIntegrator() {
        return integrator;
    }

    public int getVersionLevel1() {
        return versionLevel1;
    }

    public int getVersionLevel2() {
        return versionLevel2;
    }

    public int getVersionLevel3() {
        return versionLevel3;
    }

    public void setBrandModel( String brandModel ) {
        this.brandModel = brandModel;
    }

    public void setTerminalId( String terminalId ) {
        this.terminalId = terminalId;
    }

    public void setPsp( String psp ) {
        this.psp = psp;
    }

    public void setIntegrator( String integrator ) {
        this.integrator = integrator;
    }

    public void setVersionLevel1( int buildNumber ) {
        this.versionLevel1 = buildNumber;
    }

    public void setVersionLevel2( int subVersion ) {
        this.versionLevel2 = subVersion;
    }

    public void setVersionLevel3( int versionLevel3 ) {
        this.versionLevel3 = versionLevel3;
    }

    /**
     * <tt>this</tt> is higher if: psp, integrator is equal, and this version is higher.
     *
     * @param compareTo
     * @return true if <tt>compareTo</tt> has the same psp and integrator, and a lower versionLevel1, or the same
     * versionLevel1 but a lower versionLevel2, or both the same but a lower versionLevel3.
     */
    public boolean isHigher( ApplicationVersionPaymentDevice compareTo ) {
        // Compares the three levels in order, and only when psp and integrator match ignoring
        // case; with a different psp, both isHigher and isLower return false. For example, 1_12p3
        // against 1_12p2 is higher, while 1_11p9 against 1_12p0 is not.
        return
            psp.equalsIgnoreCase( compareTo.getPsp() ) &&
                integrator.equalsIgnoreCase( compareTo.getIntegrator() ) &&
                (
                    versionLevel1 > compareTo.getVersionLevel1() ||
                        (versionLevel1 == compareTo.getVersionLevel1() && versionLevel2 > compareTo.getVersionLevel2() ||
                            (versionLevel1 == compareTo.getVersionLevel1() && versionLevel2 == compareTo.getVersionLevel2() && versionLevel3 > compareTo.getVersionLevel3()) ));
    }

    /**
     * <tt>this</tt> is lower if: psp, integrator is equal, and this version is lower.
     *
     * @param compareTo
     * @return true if <tt>compareTo</tt> has the same psp and integrator, and a higher versionLevel1, or the same
     * versionLevel1 but a higher versionLevel2, or both the same but a higher versionLevel3.
     */
    public boolean isLower( ApplicationVersionPaymentDevice compareTo ) {
        // Mirrors isHigher with each comparison reversed, so two equal versions are neither higher
        // nor lower.
        return
            psp.equalsIgnoreCase( compareTo.getPsp() ) &&
                integrator.equalsIgnoreCase( compareTo.getIntegrator() ) &&
                (
                    versionLevel1 < compareTo.getVersionLevel1() ||
                        (versionLevel1 == compareTo.getVersionLevel1() && versionLevel2 < compareTo.getVersionLevel2() ||
                            (versionLevel1 == compareTo.getVersionLevel1() && versionLevel2 == compareTo.getVersionLevel2() && versionLevel3 < compareTo.getVersionLevel3()) ));
    }

    /**
     * Requires non-zero first and second levels, so a failed parse, or a second level of 0 as in
     * abc-v1_0p5, is invalid. The third level may be 0.
     */
    public boolean isVersionValid() {
        return  psp != null &&
                brandModel != null &&
                versionLevel1 != 0 &&
                versionLevel2 != 0;

    }

    @Override public boolean equals( Object other ) {
        if( other instanceof ApplicationVersionPaymentDevice ) {
            // psp and integrator on this object must be non-null.
            ApplicationVersionPaymentDevice otherAppVersion = (ApplicationVersionPaymentDevice) other;

            // Uses the same fields as hashCode; brandModel and terminalId are not compared.
            return
                psp.equalsIgnoreCase( otherAppVersion.getPsp() ) &&
                    integrator.equalsIgnoreCase( otherAppVersion.getIntegrator() ) &&
                    versionLevel1 == otherAppVersion.getVersionLevel1() &&
                    versionLevel2 == otherAppVersion.versionLevel2 &&
                    versionLevel3 == otherAppVersion.versionLevel3;
        }

        return false;
    }

    @Override public int hashCode() {
        int result = caseInsensitiveHash( psp );
        result = 31 * result + caseInsensitiveHash( integrator );
        result = 31 * result + versionLevel1;
        result = 31 * result + versionLevel2;
        result = 31 * result + versionLevel3;
        return result;
    }

    private static int caseInsensitiveHash( String value ) {
        int hash = 0;
        if( value != null ) {
            for( int i = 0; i < value.length(); i++ ) {
                // Each character is upper-cased then lower-cased, so strings that equalsIgnoreCase
                // treats as equal also hash alike, which keeps hashCode consistent with equals. A
                // null string hashes to 0.
                hash = 31 * hash + Character.toLowerCase( Character.toUpperCase( value.charAt( i ) ) );
            }
        }
        return hash;
    }

    @Override public String toString() {
        // terminalId is not included in the text.
        return
            ( String.format( "ApplicationVersionPaymentDevice[brandModel:%s,psp:%s,integrator:%s,versionLevel1:%s," +
                "versionLevel2:%s,versionLevel3:%s]", brandModel, psp, integrator, versionLevel1, versionLevel2, versionLevel3 ) ).toString();
    }
}
