/*
 * Converts a hex string to a bit string, decodes it five bits at a time through the table below
 * into a character string, and cuts that string at fixed positions into the public fields. The
 * fields are filled as soon as the object is constructed. Parse can be called again on the same
 * instance; it overwrites the positional fields, but the two Named fields are assigned only when a
 * code matches, so otherwise they keep the value from an earlier call or stay null.
 */
package com.melbevio.keylink.utils.helpers;

public class FascnParser {

    /**
     * Each constant is the five-character bit pattern that the loop below maps to the digit or
     * letter in its name.
     */
    private String BCD_0 = "00001";
    private String BCD_1 = "10000";
    private String BCD_2 = "01000";
    private String BCD_3 = "11001";
    private String BCD_4 = "00100";
    private String BCD_5 = "10101";
    private String BCD_6 = "01101";
    private String BCD_7 = "11100";
    private String BCD_8 = "00010";
    private String BCD_9 = "10011";
    private String BCD_S = "11010";
    private String BCD_F = "10110";
    private String BCD_E = "11111";

    /**
     * All of these are substrings of the decoded character string; OrganizationCategoryNamed and
     * PersonOrganizationAssociationNamed are labels looked up from two of them.
     */
    public String AgencyCode;
    public String SystemCode;
    public String CredentialNumber;
    public String CredentialSeries;
    public String IndividualCredentialIssue;
    public String PersonIdentifier;
    public String OrganizationCategory;
    public String OrganizationIdentifier;
    public String PersonOrganizationAssociation;
    public String PersonOrganizationAssociationNamed;
    public String OrganizationCategoryNamed;

    public FascnParser(String hexData){
        this.Parse(hexData);
    }

    public void Parse(String hexData){
        // The result is used as a string of '0' and '1' characters, which the loop cuts into
        // groups of five.
        String bin = cConversion.HexStrToBin(hexData);
        System.out.println(bin);
        String AgencyBCD;
        // Bits 5 to 24 are the four groups after the first one, the same groups that become
        // AgencyCode below; they are only printed.
        AgencyBCD = bin.substring(5,25);
        System.out.println("Agency Code BCD "+ AgencyBCD);
        String currentBCD = "";
        String newString = "";
        // Decode each 5-bit BCD group into its character
        for(int i = 0; i < bin.length() -1; i+=5){
            currentBCD = bin.substring(i,i+5);
            if(BCD_0.equals(currentBCD)){
                newString+="0";
            }
            else if(BCD_1.equals(currentBCD)){
                newString+="1";
            }
            else if(BCD_2.equals(currentBCD)){
                newString+="2";
            }
            else if(BCD_3.equals(currentBCD)){
                newString+="3";
            }
            else if(BCD_4.equals(currentBCD)){
                newString+="4";
            }
            else if(BCD_5.equals(currentBCD)){
                newString+="5";
            }
            else if(BCD_6.equals(currentBCD)){
                newString+="6";
            }
            else if(BCD_7.equals(currentBCD)){
                newString+="7";
            }
            else if(BCD_8.equals(currentBCD)){
                newString+="8";
            }
            else if(BCD_9.equals(currentBCD)){
                newString+="9";
            }
            else if(BCD_S.equals(currentBCD)){
                newString+="S";
            }
            else if(BCD_F.equals(currentBCD)){
                newString+="F";
            }
            else if(BCD_E.equals(currentBCD)){
                newString+="E";
            }
        }
        System.out.println("fascn converted "+ newString);
        // These offsets assume a full decode: index 0 and the indices skipped between ranges (5,
        // 10, 17, 19, 21) hold the characters that come between the fields. The decoded string
        // must be at least 38 characters long, or substring throws
        // StringIndexOutOfBoundsException.
        AgencyCode = newString.substring(1,5);
        SystemCode = newString.substring(6,10);
        CredentialNumber = newString.substring(11,17);
        CredentialSeries = newString.substring(18,19);
        IndividualCredentialIssue = newString.substring(20,21);
        PersonIdentifier = newString.substring(22,32);
        OrganizationCategory = newString.substring(32,33);
        OrganizationIdentifier = newString.substring(33,37);
        PersonOrganizationAssociation  = newString.substring(37,38);

        // A category other than 1 to 4 leaves OrganizationCategoryNamed unchanged.
        if(OrganizationCategory.equals("1")) OrganizationCategoryNamed = "Federal";
        else if(OrganizationCategory.equals("2")) OrganizationCategoryNamed = "State";
        else if(OrganizationCategory.equals("3")) OrganizationCategoryNamed = "Commericial";
        else if(OrganizationCategory.equals("4")) OrganizationCategoryNamed = "Foreign";

        // A code other than 1 to 7 leaves PersonOrganizationAssociationNamed unchanged.
        if(PersonOrganizationAssociation.equals("1")) PersonOrganizationAssociationNamed = "Employee";
        else if(PersonOrganizationAssociation.equals("2")) PersonOrganizationAssociationNamed = "Civil";
        else if(PersonOrganizationAssociation.equals("3")) PersonOrganizationAssociationNamed = "Executive Staff";
        else if(PersonOrganizationAssociation.equals("4")) PersonOrganizationAssociationNamed = "Uniformed Service";
        else if(PersonOrganizationAssociation.equals("5")) PersonOrganizationAssociationNamed = "Contractor";
        else if(PersonOrganizationAssociation.equals("6")) PersonOrganizationAssociationNamed = "Organizational Affliate";
        else if(PersonOrganizationAssociation.equals("7")) PersonOrganizationAssociationNamed = "Organizational Beneficiary";

        // Debug output only; it prints the raw codes, not the Named labels.
        System.out.format("Agency code %s System code %s CredentialNumber %s \n CredntialSeries %s IndividualCredntialIssue %s PersonID %s \n OrgCat %s OrgID %s POrgAss %s",
                AgencyCode,SystemCode,CredentialNumber,CredentialSeries,IndividualCredentialIssue,
                PersonIdentifier,OrganizationCategory,OrganizationIdentifier,PersonOrganizationAssociation);
        System.out.println();
    }
}
